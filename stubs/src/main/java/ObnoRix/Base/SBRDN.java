// Stand-in for ObnoRix.Base's SBRDN unit, which can't be had here: reading an RDN attribute as a
// string and comparing names loosely.
package ObnoRix.Base;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class SBRDN
{
	private SBRDN()
	{
	}

	/** The attribute's value decoded according to its ASN.1 string tag. */
	public static String getRDNStringValue(TElRelativeDistinguishedName RDN, int Index)
	{
		byte[] v = RDN.getValue(Index);
		Charset cs;
		switch (RDN.getTag(Index) & 0x1F)
		{
			case 12:
				cs = StandardCharsets.UTF_8;
				break;
			case 30:
				cs = StandardCharsets.UTF_16BE;
				break;
			case 28:
				cs = Charset.forName("UTF-32BE");
				break;
			case 20:
				cs = StandardCharsets.ISO_8859_1;
				break;
			default:
				cs = StandardCharsets.US_ASCII;
				break;
		}
		return new String(v, cs);
	}

	/**
	 * True when both names hold the same attributes, in any order, with values that are equal as
	 * strings after trimming, collapsing white space and ignoring case.
	 */
	public static boolean nonstrictCompareRDNAsStrings(TElRelativeDistinguishedName First, TElRelativeDistinguishedName Second)
	{
		if (First.getCount() != Second.getCount())
			return false;
		boolean[] used = new boolean[Second.getCount()];
		for (int i = 0; i < First.getCount(); i++)
		{
			boolean found = false;
			for (int j = 0; j < Second.getCount() && !found; j++)
				if (!used[j] && java.util.Arrays.equals(First.getOID(i), Second.getOID(j))
					&& normalize(getRDNStringValue(First, i)).equals(normalize(getRDNStringValue(Second, j))))
				{
					used[j] = true;
					found = true;
				}
			if (!found)
				return false;
		}
		return true;
	}

	private static String normalize(String s)
	{
		return s.trim().replaceAll("\\s+", " ").toLowerCase(java.util.Locale.ROOT);
	}
}
