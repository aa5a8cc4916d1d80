// Stand-in for ObnoRix.Base's SBStrUtils unit, which can't be had here: the string helpers, with
// Pascal's 1-based string positions, and OID text <-> DER OID content bytes.
package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

public final class SBStrUtils
{
	public static final String EmptyString = "";

	private SBStrUtils()
	{
	}

	private static String nz(String S)
	{
		return S == null ? "" : S;
	}

	public static String lowerCase(String S)
	{
		return nz(S).toLowerCase(Locale.ROOT);
	}

	public static String stringToLower(String S)
	{
		return lowerCase(S);
	}

	public static String intToStr(int Value)
	{
		return Integer.toString(Value);
	}

	public static String intToStr(long Value)
	{
		return Long.toString(Value);
	}

	/** Trim: removes the characters up to #32 at both ends. */
	public static String stringTrim(String S)
	{
		return nz(S).trim();
	}

	public static boolean stringIsEmpty(String S)
	{
		return S == null || S.length() == 0;
	}

	public static boolean stringEquals(String S1, String S2)
	{
		return nz(S1).equals(nz(S2));
	}

	public static boolean stringStartsWith(String S, String SubS)
	{
		return nz(S).startsWith(nz(SubS));
	}

	public static byte[] strToUTF8(String S)
	{
		return nz(S).getBytes(StandardCharsets.UTF_8);
	}

	public static String utf8ToStr(byte[] Buf)
	{
		return Buf == null ? "" : new String(Buf, StandardCharsets.UTF_8);
	}

	/** StrToInt: decimal, surrounding blanks allowed; anything else throws NumberFormatException. */
	public static int strToInt(String S)
	{
		return Integer.parseInt(stringTrim(S));
	}

	public static int strToIntDef(String S, int Default)
	{
		try
		{
			return strToInt(S);
		}
		catch (NumberFormatException e)
		{
			return Default;
		}
	}

	/** Copy(S, Index, Count) with a 1-based Index; out-of-range parts are cut off. */
	public static String stringSubstring(String S, int Index, int Count)
	{
		S = nz(S);
		int from = Math.max(Index, 1) - 1;
		if (from >= S.length() || Count <= 0)
			return "";
		int to = (int)Math.min((long)from + Count, S.length());
		return S.substring(from, to);
	}

	/** Copy(S, Index): from the 1-based Index to the end. */
	public static String stringSubstring(String S, int Index)
	{
		return stringSubstring(S, Index, Integer.MAX_VALUE);
	}

	/** Delete(S, Index, Count) with a 1-based Index; answers the string without that part. */
	public static String stringRemove(String S, int Index, int Count)
	{
		S = nz(S);
		int from = Index - 1;
		if (from < 0 || from >= S.length() || Count <= 0)
			return S;
		int to = (int)Math.min((long)from + Count, S.length());
		return S.substring(0, from) + S.substring(to);
	}

	/** 1-based position of the first C in S, 0 when there is none. */
	public static int stringIndexOf(String S, char C)
	{
		return nz(S).indexOf(C) + 1;
	}

	/** Splits "name=value" at the first '='; false (and both parts empty) when there is no '='. */
	public static boolean stringSplitPV(String S, String[] NameRef, String[] ValueRef)
	{
		S = nz(S);
		int i = S.indexOf('=');
		if (i < 0)
		{
			NameRef[0] = "";
			ValueRef[0] = "";
			return false;
		}
		NameRef[0] = S.substring(0, i);
		ValueRef[0] = S.substring(i + 1);
		return true;
	}

	/** A copy of the whole array (empty for nil). */
	public static byte[] copy(byte[] Buf)
	{
		return Buf == null ? new byte[0] : Buf.clone();
	}

	public static byte[] sbCopy(byte[] Buf)
	{
		return copy(Buf);
	}

	/** Count bytes of Buf from the 0-based Index; out-of-range parts are cut off. */
	public static byte[] sbCopy(byte[] Buf, int Index, int Count)
	{
		if (Buf == null || Index < 0 || Index >= Buf.length || Count <= 0)
			return new byte[0];
		return Arrays.copyOfRange(Buf, Index, (int)Math.min((long)Index + Count, Buf.length));
	}

	/** DER OID contents to dotted text, e.g. 2A 86 48 -> "1.2.840"; empty for an empty OID. */
	public static String oidToStr(byte[] OID)
	{
		StringBuilder sb = new StringBuilder();
		if (OID == null)
			return "";
		BigInteger v = BigInteger.ZERO;
		boolean first = true;
		for (int i = 0; i < OID.length; i++)
		{
			v = v.shiftLeft(7).or(BigInteger.valueOf(OID[i] & 0x7F));
			if ((OID[i] & 0x80) != 0)
				continue;
			if (first)
			{
				int a = v.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
				sb.append(a).append('.').append(v.subtract(BigInteger.valueOf(40L * a)));
				first = false;
			}
			else
				sb.append('.').append(v);
			v = BigInteger.ZERO;
		}
		return sb.toString();
	}

	/** Dotted text to DER OID contents; throws NumberFormatException for text that is no OID. */
	public static byte[] strToOID(String S)
	{
		String[] parts = stringTrim(S).split("\\.", -1);
		if (parts.length < 2)
			throw new NumberFormatException("Invalid OID: " + S);
		BigInteger[] arcs = new BigInteger[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			if (parts[i].isEmpty() || !parts[i].chars().allMatch(Character::isDigit))
				throw new NumberFormatException("Invalid OID: " + S);
			arcs[i] = new BigInteger(parts[i]);
		}
		if (arcs[0].intValue() > 2 || arcs[0].bitLength() > 2 || (arcs[0].intValue() < 2 && arcs[1].compareTo(BigInteger.valueOf(40)) >= 0))
			throw new NumberFormatException("Invalid OID: " + S);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeArc(out, arcs[0].multiply(BigInteger.valueOf(40)).add(arcs[1]));
		for (int i = 2; i < arcs.length; i++)
			writeArc(out, arcs[i]);
		return out.toByteArray();
	}

	private static void writeArc(ByteArrayOutputStream Out, BigInteger V)
	{
		int groups = Math.max(1, (V.bitLength() + 6) / 7);
		for (int g = groups - 1; g >= 0; g--)
		{
			int b = V.shiftRight(7 * g).intValue() & 0x7F;
			Out.write(g > 0 ? b | 0x80 : b);
		}
	}
}
