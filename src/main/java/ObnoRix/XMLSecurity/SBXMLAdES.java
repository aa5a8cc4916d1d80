package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

/**
 * Unit-level helpers of the XAdES code: namespaces by version, the ordering of XAdES forms, and
 * reading of timestamps.
 * Versions: 1 = v1.1.1, 2 = v1.2.2, 3 = v1.3.2, 4 = v1.4.1. Forms: 1 XAdES (v1.1.1), 2 BES,
 * 3 EPES, 4 T, 5 C, 6 X, 7 X-L, 8 A; 9 to 16 are the extended forms E-BES, E-EPES, E-T, E-C, E-X,
 * E-X-Long, E-X-L and E-A.
 */
public class SBXMLAdES
{

	/**
	 * Version 4 keeps the v1.3.2 namespace for the elements it shares with v1.3.2; only the
	 * elements new in v1.4.1 (SupportedV141) use the v1.4.1 namespace. Unknown versions give an
	 * empty string.
	 */
	public static final String getXAdESNamespaceURI(short XAdESVersion, boolean SupportedV141)
	{
		String result = "";
		switch (XAdESVersion)
		{
			case 1:
				result = "http://uri.etsi.org/01903/v1.1.1#";
				break;
			case 2:
				result = "http://uri.etsi.org/01903/v1.2.2#";
				break;
			case 3:
				result = "http://uri.etsi.org/01903/v1.3.2#";
				break;
			case 4:
				if (SupportedV141)
					result = "http://uri.etsi.org/01903/v1.4.1#";
				else
					result = "http://uri.etsi.org/01903/v1.3.2#";
				break;
			default:
				result = "";
				break;
		}
		return result;
	}

	/**
	 * Version 4 gives the v1.3.2 namespace here; callers that need v1.4.1 must use the
	 * two-argument form.
	 */
	public static final String getXAdESNamespaceURI(short XAdESVersion)
	{
		String result = getXAdESNamespaceURI(XAdESVersion, false);
		return result;
	}

	/**
	 * Form 1 (XAdES v1.1.1) counts as standard, not extended.
	 */
	public static final boolean isExtendedXAdESForm(short XAdESForm)
	{
		boolean result = false;
		result = (XAdESForm >= 9) && (XAdESForm <= 16);
		return result;
	}

	/**
	 * Both E-X-Long (14) and E-X-L (15) map to X-L (7). Standard forms are returned unchanged.
	 */
	public static final short xAdESFormToStandardForm(short XAdESForm)
	{
		// Starting from the input keeps standard forms and unknown values unchanged.
		short result = XAdESForm;
		switch (XAdESForm)
		{
			case 9:
				result = 2;
				break;
			case 10:
				result = 3;
				break;
			case 11:
				result = 4;
				break;
			case 12:
				result = 5;
				break;
			case 13:
				result = 6;
				break;
			case 14:
			case 15:
				result = 7;
				break;
			case 16:
				result = 8;
				break;
		}
		return result;
	}

	/**
	 * X-L (7) maps to E-X-L (15); callers lower it to E-X-Long (14) when no V2 timestamps exist.
	 * Extended forms are returned unchanged.
	 */
	public static final short xAdESFormToExtendedForm(short XAdESForm)
	{
		short result = XAdESForm;
		switch (XAdESForm)
		{
			// XAdES v1.1.1 (1) and BES (2) both become E-BES (9), so the mapping is not reversible
			// for 1: E-BES maps back to 2.
			case 1:
			case 2:
				result = 9;
				break;
			case 3:
				result = 10;
				break;
			case 4:
				result = 11;
				break;
			case 5:
				result = 12;
				break;
			case 6:
				result = 13;
				break;
			case 7:
				result = 15;
				break;
			case 8:
				result = 16;
				break;
		}
		return result;
	}

	/**
	 * Forms are compared by the level of their standard counterpart, so for example E-T (11) ranks
	 * as T (4): greater than BES (2), but not greater than T.
	 */
	public static final boolean xAdESFormGreaterThan(short XAdESForm1, short XAdESForm2)
	{
		boolean result = false;
		result = xAdESFormToStandardForm(XAdESForm1) > xAdESFormToStandardForm(XAdESForm2);
		return result;
	}

	/**
	 * E-X-Long (14) and X-L (7) compare equal here, since both rank as 7.
	 */
	public static final boolean xAdESFormGreaterOrEqual(short XAdESForm1, short XAdESForm2)
	{
		boolean result = false;
		result = xAdESFormToStandardForm(XAdESForm1) >= xAdESFormToStandardForm(XAdESForm2);
		return result;
	}

	/**
	 * Reads one timestamp element into the class that matches the version and adds it to
	 * Timestamps. For version 4, an element in the v1.4.1 namespace keeps that namespace. A
	 * timestamp that fails to load is freed and the error rethrown.
	 */
	public static final void loadTimestamp(TElXMLCustomTimestampList Timestamps, TElXMLDOMElement Element, short XAdESVersion, String Name)
	{
		TElXMLCustomTimestamp Timestamp = null;
		boolean SupportedV141 = false;
		// Versions 3, 4 and any other value use the generic timestamp class.
		switch (XAdESVersion)
		{
			case 1:
				Timestamp = new TElXMLTimestamp(XAdESVersion, Name);
				break;
			case 2:
				Timestamp = new TElXMLTimestamp_v1_2_2(XAdESVersion, Name);
				break;
			default:
				// Element is tested for null before its namespace is read.
				SupportedV141 = (XAdESVersion == 4) && (Element != null) && (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), getXAdESNamespaceURI(XAdESVersion, true)) == 0);
				Timestamp = new TElXMLGenericTimestamp(XAdESVersion, Name, SupportedV141);
				break;
		}
		try
		{
			Timestamp.loadFromXML(Element);
			Timestamps.add(Timestamp);
		}
		catch (Throwable e)
		{
			// The timestamp is added to the list only after it loads, so freeing it here leaves no
			// entry behind in Timestamps.
			Object[] holder = new Object[] { Timestamp };
			SBUtils.freeAndNil(holder);
			Timestamp = (TElXMLCustomTimestamp) holder[0];
			throw e;
		}
	}

	/**
	 * Parses an encapsulated time-stamp token (CMS). The info is returned even when the token
	 * does not validate; its LastValidationResult then tells why. The caller owns the result.
	 */
	public static final TElClientTSPInfo parseTimestampInfo(byte[] Data)
	{
		TElClientTSPInfo result = null;
		result = new TElClientTSPInfo();
		try
		{
			result.parseCMS(Data);
		}
		catch (Throwable e)
		{
			// The caller receives nothing on failure, so the info is freed before rethrowing.
			Object[] holder = new Object[] { result };
			SBUtils.freeAndNil(holder);
			result = (TElClientTSPInfo) holder[0];
			throw e;
		}
		return result;
	}

	/**
	 * Gives the hash algorithm of the token's message imprint and stores the imprinted digest in
	 * Digest[0]. Returns 0, with an empty digest, when Info is null or has no imprint.
	 */
	public static final int parseTimestampMessageImprint(TElClientTSPInfo Info, byte[][] Digest)
	{
		int result = 0;
		byte[] Imprint = null;
		// Set before any early return, so Digest[0] never keeps a value from an earlier call.
		// Digest needs at least one slot.
		Digest[0] = SBUtils.emptyArray();
		if (Info == null)
			return result;
		Imprint = Info.getHashedData();
		// A null imprint counts as empty.
		if ((Imprint == null ? 0 : Imprint.length) == 0)
			return result;
		Digest[0] = SBUtils.cloneArray(Imprint);
		result = Info.getHashAlgorithm();
		return result;
	}

}
