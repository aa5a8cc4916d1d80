// Stand-in for ObnoRix.Base's SBUtils unit, which can't be had here: freeing, array, date and
// conversion helpers, DSA signature (DER) packing through BouncyCastle, and the licence check.
// This stand-in holds no licence key and has no way to take one, so no licensed package is
// ever included.
package ObnoRix.Base;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.BigIntegers;
import org.freepascal.rtl.TObject;

public final class SBUtils
{
	/** TDateTime 0 (1899-12-30 00:00 UTC), the "no date" value. */
	private static final long EmptyDateTimeMillis = -2209161600000L;

	private SBUtils()
	{
	}

	/** FreeAndNil: sets Holder[0] to nil and frees the object it held (if it is a TObject). */
	public static void freeAndNil(Object[] Holder)
	{
		if (Holder == null || Holder.length == 0)
			return;
		Object o = Holder[0];
		Holder[0] = null;
		if (o instanceof TObject)
			((TObject)o).Free();
	}

	public static void releaseString(String[] Holder)
	{
		Holder[0] = "";
	}

	public static void releaseString(String[] Holder, boolean Zeroize)
	{
		Holder[0] = "";
	}

	/** Drops the array held in Holder[0] (it may be shared, so it is not wiped). */
	public static void releaseArray(byte[][] Holder)
	{
		Holder[0] = new byte[0];
	}

	public static void releaseArray(byte[][][] Holder)
	{
		Holder[0] = new byte[0][];
	}

	public static void releaseArray(int[][] Holder)
	{
		Holder[0] = new int[0];
	}

	public static void releaseArrays(byte[][] Holder1, byte[][] Holder2)
	{
		releaseArray(Holder1);
		releaseArray(Holder2);
	}

	public static byte[] emptyArray()
	{
		return new byte[0];
	}

	public static byte[] cloneArray(byte[] Arr)
	{
		return Arr == null ? new byte[0] : Arr.clone();
	}

	public static int[] cloneArray(int[] Arr)
	{
		return Arr == null ? new int[0] : Arr.clone();
	}

	/** Move: copies Count bytes from Src[SrcOffset] to Dst[DstOffset]. */
	public static void sbMove(byte[] Src, int SrcOffset, byte[] Dst, int DstOffset, int Count)
	{
		if (Count > 0)
			System.arraycopy(Src, SrcOffset, Dst, DstOffset, Count);
	}

	private static int len(byte[] Arr)
	{
		return Arr == null ? 0 : Arr.length;
	}

	/** True when both arrays have the same length and bytes (nil is empty). */
	public static boolean compareMem(byte[] Arr1, byte[] Arr2)
	{
		return Arrays.equals(cloneIfNull(Arr1), cloneIfNull(Arr2));
	}

	/** True when Count bytes of Arr1 from Offset1 equal those of Arr2 from Offset2. */
	public static boolean compareMem(byte[] Arr1, int Offset1, byte[] Arr2, int Offset2, int Count)
	{
		if (Count <= 0)
			return true;
		if (Offset1 < 0 || Offset2 < 0 || Offset1 + Count > len(Arr1) || Offset2 + Count > len(Arr2))
			return false;
		return Arrays.equals(Arr1, Offset1, Offset1 + Count, Arr2, Offset2, Offset2 + Count);
	}

	public static boolean compareContent(byte[] Arr1, byte[] Arr2)
	{
		return compareMem(Arr1, Arr2);
	}

	private static byte[] cloneIfNull(byte[] Arr)
	{
		return Arr == null ? new byte[0] : Arr;
	}

	public static byte[] sbConcatArrays(byte[] Arr1, byte[] Arr2)
	{
		byte[] result = new byte[len(Arr1) + len(Arr2)];
		sbMove(Arr1, 0, result, 0, len(Arr1));
		sbMove(Arr2, 0, result, len(Arr1), len(Arr2));
		return result;
	}

	public static byte[] sbConcatArrays(byte[] Arr1, byte[] Arr2, byte[] Arr3)
	{
		return sbConcatArrays(sbConcatArrays(Arr1, Arr2), Arr3);
	}

	public static Date emptyDateTime()
	{
		return new Date(EmptyDateTimeMillis);
	}

	private static long millis(Date D)
	{
		return D == null ? EmptyDateTimeMillis : D.getTime();
	}

	/** Nil counts as the empty date. */
	public static boolean dateTimeEquals(Date D1, Date D2)
	{
		return millis(D1) == millis(D2);
	}

	/** Negative, 0 or positive as D1 is before, at or after D2 (nil counts as the empty date). */
	public static int dateTimeCompare(Date D1, Date D2)
	{
		return Long.compare(millis(D1), millis(D2));
	}

	public static Date utcNow()
	{
		return new Date();
	}

	/** The string's characters as bytes, one byte each (ISO-8859-1), so stringOfBytes gives them back. */
	public static byte[] bytesOfString(String S)
	{
		return S == null ? new byte[0] : S.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static String stringOfBytes(byte[] Buf)
	{
		return Buf == null ? "" : new String(Buf, StandardCharsets.ISO_8859_1);
	}

	/** Upper-case hex of the bytes. */
	public static String binaryToString(byte[] Buf)
	{
		return binaryToString(Buf, 0, len(Buf));
	}

	public static String binaryToString(byte[] Buf, int Offset, int Count)
	{
		final String digits = "0123456789ABCDEF";
		StringBuilder sb = new StringBuilder(Math.max(Count, 0) * 2);
		for (int i = Offset; i < Offset + Count; i++)
			sb.append(digits.charAt((Buf[i] >> 4) & 0xF)).append(digits.charAt(Buf[i] & 0xF));
		return sb.toString();
	}

	/**
	 * Hex text to bytes. SizeRef[0] gives the room in Buffer; when it is too small (or the text is
	 * no hex) the answer is false, and SizeRef[0] holds the size needed (0 for bad text).
	 */
	public static boolean stringToBinary(String S, byte[] Buffer, int[] SizeRef)
	{
		S = S == null ? "" : S;
		if ((S.length() & 1) != 0)
		{
			SizeRef[0] = 0;
			return false;
		}
		int n = S.length() >> 1;
		if (SizeRef[0] < n || len(Buffer) < n)
		{
			SizeRef[0] = n;
			return false;
		}
		for (int i = 0; i < n; i++)
		{
			int hi = SBMath.hexToDecDigit(S.charAt(2 * i));
			int lo = SBMath.hexToDecDigit(S.charAt(2 * i + 1));
			if (hi < 0 || lo < 0)
			{
				SizeRef[0] = 0;
				return false;
			}
			Buffer[i] = (byte)((hi << 4) | lo);
		}
		SizeRef[0] = n;
		return true;
	}

	/** IntToHex: upper-case hex, zero-padded to at least Digits digits. */
	public static String intToHex(long Value, int Digits)
	{
		StringBuilder sb = new StringBuilder(Long.toHexString(Value).toUpperCase());
		while (sb.length() < Digits)
			sb.insert(0, '0');
		return sb.toString();
	}

	/** The 16 bytes of an MD5 digest, as a new array. */
	public static byte[] digestToBinary128(byte[] Digest)
	{
		return cloneArray(Digest);
	}

	/** The 20 bytes of a SHA-1 digest, as a new array. */
	public static byte[] digestToBinary160(byte[] Digest)
	{
		return cloneArray(Digest);
	}

	public static byte[] digestToByteArray160(byte[] Digest)
	{
		return cloneArray(Digest);
	}

	public static byte[] getByteArrayFromDWordBE(int Value)
	{
		return new byte[] { (byte)(Value >>> 24), (byte)(Value >>> 16), (byte)(Value >>> 8), (byte)Value };
	}

	/** Digest size in bits for the hash-algorithm ids of SBXMLSec.digestMethodToHashAlgorithm; -1 if unknown. */
	public static int getDigestSizeBits(int Algorithm)
	{
		switch (Algorithm)
		{
			case 28930: // MD5
				return 128;
			case 28929: // SHA-1
			case 28937: // RIPEMD-160
				return 160;
			case 28935: // SHA-224
			case 28943: // SHA3-224
				return 224;
			case 28932: // SHA-256
			case 28940: // GOST R 34.11-94
			case 28946: // SHA3-256
				return 256;
			case 28933: // SHA-384
			case 28944: // SHA3-384
				return 384;
			case 28934: // SHA-512
			case 28941: // Whirlpool
			case 28945: // SHA3-512
				return 512;
			default:
				return -1;
		}
	}

	public static boolean isWindowsOS()
	{
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	/** True for the exceptions that must not be swallowed (an interrupted thread); false for the rest. */
	public static boolean defaultExceptionHandler(Throwable E)
	{
		return E instanceof InterruptedException;
	}

	/**
	 * DER SEQUENCE { INTEGER r, INTEGER s } of the unsigned big-endian R and S. SizeRef[0] gives the
	 * room in SigRef[0]; when it is too small, the answer is false and SizeRef[0] holds the size needed.
	 */
	public static boolean encodeDSASignature(byte[] R, byte[] S, byte[][] SigRef, int[] SizeRef)
	{
		byte[] der;
		try
		{
			der = new DERSequence(new ASN1Integer[] { new ASN1Integer(new BigInteger(1, cloneIfNull(R))), new ASN1Integer(new BigInteger(1, cloneIfNull(S))) }).getEncoded(ASN1Encoding.DER);
		}
		catch (IOException e)
		{
			SizeRef[0] = 0;
			return false;
		}
		if (SizeRef[0] < der.length || len(SigRef[0]) < der.length)
		{
			SizeRef[0] = der.length;
			return false;
		}
		System.arraycopy(der, 0, SigRef[0], 0, der.length);
		SizeRef[0] = der.length;
		return true;
	}

	/**
	 * Reads r and s (as unsigned big-endian bytes) from a DER SEQUENCE { INTEGER r, INTEGER s }.
	 * When RSizeRef[0]/SSizeRef[0] give too little room, the answer is false and they hold the
	 * sizes needed; for data that is no such SEQUENCE, false with both sizes 0.
	 */
	public static boolean decodeDSASignature(byte[] Sig, byte[][] RRef, int[] RSizeRef, byte[][] SRef, int[] SSizeRef)
	{
		byte[] r;
		byte[] s;
		try
		{
			ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(cloneIfNull(Sig)));
			if (seq.size() != 2)
				throw new IllegalArgumentException("not a DSA signature");
			BigInteger rv = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
			BigInteger sv = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
			if (rv.signum() < 0 || sv.signum() < 0)
				throw new IllegalArgumentException("not a DSA signature");
			r = BigIntegers.asUnsignedByteArray(rv);
			s = BigIntegers.asUnsignedByteArray(sv);
		}
		catch (IOException | RuntimeException e)
		{
			RSizeRef[0] = 0;
			SSizeRef[0] = 0;
			return false;
		}
		if (RSizeRef[0] < r.length || len(RRef[0]) < r.length || SSizeRef[0] < s.length || len(SRef[0]) < s.length)
		{
			RSizeRef[0] = r.length;
			SSizeRef[0] = s.length;
			return false;
		}
		System.arraycopy(r, 0, RRef[0], 0, r.length);
		System.arraycopy(s, 0, SRef[0], 0, s.length);
		RSizeRef[0] = r.length;
		SSizeRef[0] = s.length;
		return true;
	}

	/** No licence key is held here and none can be set, so there is nothing to check. */
	public static void checkLicenseKey()
	{
	}

	/** No licence key is held, so no package is included. */
	public static boolean swSPackageIncluded(int Package)
	{
		return false;
	}

	/** No time-limited licence is held: 0. */
	public static int getTimeLen()
	{
		return 0;
	}
}
