/*
 * Implements ConcatKDF key derivation for XML encryption key info. loadFromXML reads a
 * ConcatKDFParams element into the byte-array fields and digest URI: hex attributes AlgorithmID,
 * PartyUInfo and PartyVInfo, optional SuppPubInfo and SuppPrivInfo, and a DigestMethod child.
 * saveToXML writes the same fields back. derive combines a shared secret with these fields to
 * produce key bytes, so the fields must be loaded or set through the accessors before derive is
 * called. Destroy releases every field before the base teardown runs.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElXMLKeyInfoConcatKDFDerivationMethod extends TElXMLKeyInfoKeyDerivationMethod 
{
	protected byte[] FAlgorithmID = SBUtils.emptyArray();
	protected byte[] FPartyUInfo = SBUtils.emptyArray();
	protected byte[] FPartyVInfo = SBUtils.emptyArray();
	protected byte[] FSuppPubInfo = SBUtils.emptyArray();
	protected byte[] FSuppPrivInfo = SBUtils.emptyArray();
	/**
	 * Default digest is SHA-256. derive accepts only the four URIs it compares against, and any
	 * other value set here fails only when derive runs.
	 */
	protected String FDigestMethod = "http://www.w3.org/2001/04/xmlenc#sha256";
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	public TElXMLKeyInfoConcatKDFDerivationMethod()
	{
		super();
		// loadFromXML later requires FAlgorithm to equal this same ConcatKDF URI.
		FAlgorithm = "http://www.w3.org/2009/xmlenc11#ConcatKDF";
	}

	
	@Override
	public void Destroy()
	{
		// Each field is passed through a one-element array so releaseArray can replace the
		// reference, and the possibly changed value is written back to the field; the string field
		// is handled the same way with releaseString.
		byte[][] tempArray1 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempArray1, 0);
		tempArray1[0] = FAlgorithmID;
		SBUtils.releaseArray(tempArray1);
		FAlgorithmID = tempArray1[0];
		byte[][] tempArray2 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempArray2, 0);
		tempArray2[0] = FPartyUInfo;
		SBUtils.releaseArray(tempArray2);
		FPartyUInfo = tempArray2[0];
		byte[][] tempArray3 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempArray3, 0);
		tempArray3[0] = FPartyVInfo;
		SBUtils.releaseArray(tempArray3);
		FPartyVInfo = tempArray3[0];
		byte[][] tempArray4 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempArray4, 0);
		tempArray4[0] = FSuppPubInfo;
		SBUtils.releaseArray(tempArray4);
		FSuppPubInfo = tempArray4[0];
		byte[][] tempArray5 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempArray5, 0);
		tempArray5[0] = FSuppPrivInfo;
		SBUtils.releaseArray(tempArray5);
		FSuppPrivInfo = tempArray5[0];
		String[] tempArray6 = new String[1];
		system.fpc_initialize_array_unicodestring(tempArray6, 0);
		tempArray6[0] = FDigestMethod;
		SBUtils.releaseString(tempArray6);
		FDigestMethod = tempArray6[0];
		super.Destroy();
	}
	
	
	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		String S = "";
		ObnoRix.XML.TElXMLDOMElement Elem, elem = null;
		super.loadFromXML(Element);
		// Once the base class has loaded the element, any algorithm URI other than ConcatKDF is
		// rejected before the parameters are read.
		if (!SBStrUtils.stringEquals(super.FAlgorithm, "http://www.w3.org/2009/xmlenc11#ConcatKDF"))
			throw new EElXMLError(725009, "Invalid XML element.");

		elem = SBXMLUtils.findElementByName(Element, "ConcatKDFParams", "http://www.w3.org/2009/xmlenc11#");
		if (elem != null)
		{
			// AlgorithmID, PartyUInfo and PartyVInfo are mandatory: a missing or empty attribute
			// throws 725009 and aborts the load, leaving any fields already assigned in place.
			S = elem.getAttribStrings("AlgorithmID");
			if (!SBStrUtils.stringIsEmpty(S))
			{
				FAlgorithmID = SBXMLSec.hexToArray(S);
			}
			else
				throw new EElXMLError(725009, "Invalid XML element.");

			S = elem.getAttribStrings("PartyUInfo");
			if (!SBStrUtils.stringIsEmpty(S))
				FPartyUInfo = SBXMLSec.hexToArray(S);
			else
				throw new EElXMLError(725009, "Invalid XML element.");
			S = elem.getAttribStrings("PartyVInfo");
			if (!SBStrUtils.stringIsEmpty(S))
				FPartyVInfo = SBXMLSec.hexToArray(S);
			else
				throw new EElXMLError(725009, "Invalid XML element.");
			// The optional values are reset to empty when absent, so values left from an earlier
			// load or setter cannot leak into a later derive.
			S = elem.getAttribStrings("SuppPubInfo");
			if (!SBStrUtils.stringIsEmpty(S))
				FSuppPubInfo = SBXMLSec.hexToArray(S);
			else
				FSuppPubInfo = SBUtils.emptyArray();
			S = elem.getAttribStrings("SuppPrivInfo");
			if (!SBStrUtils.stringIsEmpty(S))
				FSuppPrivInfo = SBXMLSec.hexToArray(S);
			else
				FSuppPrivInfo = SBUtils.emptyArray();
			// DigestMethod is searched under the xmldsig namespace inside ConcatKDFParams and must
			// exist. Its Algorithm value is stored without validation.
			Elem = SBXMLUtils.findElementByName(elem, "DigestMethod", "http://www.w3.org/2000/09/xmldsig#");
			if (Elem != null)
			{
				FDigestMethod = Elem.getAttribStrings("Algorithm");
			}
			else
				throw new EElXMLError(725009, "Invalid XML element.");
		}
		else
			throw new EElXMLError(725009, "Invalid XML element.");
	}
	
	
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, 
		TElXMLCustomFormatter Formatter)
	{
		ObnoRix.XML.TElXMLDOMElement result, elem, subElem = null;
		result = super.saveToXML(Document, Formatter);
		elem = Document.createElementNS("http://www.w3.org/2009/xmlenc11#", "ConcatKDFParams");
		((TElXMLDOMNode) result).appendChild(elem);
		elem.setAttribute("AlgorithmID", SBXMLSec.arrayToHex(FAlgorithmID));
		elem.setAttribute("PartyUInfo", SBXMLSec.arrayToHex(FPartyUInfo));
		elem.setAttribute("PartyVInfo", SBXMLSec.arrayToHex(FPartyVInfo));
		// Optional attributes are written only when non-empty, which matches the loader treating
		// an absent attribute as an empty array.
		if ((FSuppPubInfo != null ? FSuppPubInfo.length : 0) > 0)
			elem.setAttribute("SuppPubInfo", SBXMLSec.arrayToHex(FSuppPubInfo));
		if ((FSuppPrivInfo != null ? FSuppPrivInfo.length : 0) > 0)
			elem.setAttribute("SuppPrivInfo", SBXMLSec.arrayToHex(FSuppPrivInfo));
		subElem = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
		((TElXMLDOMNode) elem).appendChild(subElem);
		subElem.setAttribute("Algorithm", FDigestMethod);
		return result;
	}
	
	
	@Override
	public byte[] derive(byte[] SharedSecret, int KeyDataLen)
	{
		byte[] result = new byte[0];
		byte[] OtherInfo = new byte[0];
		byte[] Tmp, H = new byte[0];
		TElHashFunction Hash = null;
		int Reps, HashAlgorithm, HashLen, KeyLenBytes, i = 0;
		double RepsDbl;
		result = new byte[0];
		// HashLen and KeyDataLen are in bits
		if (system.fpc_unicodestr_compare_equal(FDigestMethod, "http://www.w3.org/2000/09/xmldsig#sha1") == 0)
		{
			// HashLen is the digest size in bits and is used to count how many hash blocks cover
			// KeyDataLen.
			HashAlgorithm = 28929; // SHA-1
			HashLen = 160;
		}
		else
		if (system.fpc_unicodestr_compare_equal(FDigestMethod, "http://www.w3.org/2001/04/xmlenc#sha256") == 0)
		{
			HashAlgorithm = 28932; // SHA-256
			HashLen = 256;
		}
		else
		if (system.fpc_unicodestr_compare_equal(FDigestMethod, "http://www.w3.org/2001/04/xmldsig-more#sha384") == 0)
		{
			HashAlgorithm = 28933; // SHA-384
			HashLen = 384;
		}
		else
		if (system.fpc_unicodestr_compare_equal(FDigestMethod, "http://www.w3.org/2001/04/xmlenc#sha512") == 0)
		{
			HashAlgorithm = 28934; // SHA-512
			HashLen = 512;
		}
		else
			throw new EElXMLError(725763, "Hash algorithm not supported");
		// Example: KeyDataLen 384 with SHA-256 gives 384/256 = 1.5, which is ceiled to 2 blocks
		// (64 bytes) and later trimmed to 48 bytes. A KeyDataLen of 0 gives 0 blocks and an empty
		// result.
		RepsDbl = ((double) (KeyDataLen)) / HashLen;
		Reps = (int) Math.ceil(RepsDbl);
		// OtherInfo is plain concatenation with no length prefixes added here, so each field must
		// already hold exactly the bytes to be hashed. Empty optional fields contribute nothing.
		OtherInfo = SBUtils.sbConcatArrays(FAlgorithmID, FPartyUInfo, FPartyVInfo);
		if ((FSuppPubInfo != null ? FSuppPubInfo.length : 0) > 0)
			OtherInfo = SBUtils.sbConcatArrays(OtherInfo, FSuppPubInfo);
		if ((FSuppPrivInfo != null ? FSuppPrivInfo.length : 0) > 0)
			OtherInfo = SBUtils.sbConcatArrays(OtherInfo, FSuppPrivInfo);
		Hash = new TElHashFunction(HashAlgorithm, null);
		try
		{
			// each block is Hash(counter || SharedSecret || OtherInfo)
			for (i = 1; i<=(Reps); i++)
			{
				// The counter is a 32-bit big-endian value starting at 1, so the first block
				// hashes 00 00 00 01 followed by SharedSecret and OtherInfo.
				Tmp = SBUtils.getByteArrayFromDWordBE(i);
				// The same hash object serves every block, so it is reset before each one; without
				// the reset, block two would hash on top of block one's state.
				Hash.reset();
				Hash.update(Tmp);
				Hash.update(SharedSecret);
				Hash.update(OtherInfo);
				H = Hash.finish();
				result = SBUtils.sbConcatArrays(result, H);
				byte[][] tempArray8 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempArray8, 0);
				tempArray8[0] = Tmp;
				byte[][] tempArray9 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempArray9, 0);
				tempArray9[0] = H;
				SBUtils.releaseArrays(tempArray8, tempArray9);
				Tmp = tempArray8[0];
				H = tempArray9[0];
			}
		}
		finally
		{
			// The hash object is freed in finally, so it is released even when hashing throws.
			Object[] tempArray10 = new Object[1];
			tempArray10[0] = Hash;
			SBUtils.freeAndNil(tempArray10);
			Hash = (TElHashFunction) tempArray10[0];
		}
		// Integer division rounds a bit length down to whole bytes. For example, 100 bits with
		// SHA-256 gives one 32-byte block cut to 12 bytes.
		KeyLenBytes = KeyDataLen / 8;
		if ((result != null ? result.length : 0) > KeyLenBytes)
			result = SBStrUtils.sbCopy(result, 0, KeyLenBytes);
		return result;
	}
	
	
	/**
	 * Returns the stored array itself; changing the returned array changes what derive and
	 * saveToXML use.
	 */
	public byte[] getAlgorithmID()
	{
		byte[] result = new byte[0];
		result = FAlgorithmID;
		return result;
	}
	
	
	/**
	 * Stores the caller's array reference. A null value is tolerated by the optional-field length
	 * checks, but the three mandatory fields are passed to hex encoding and concatenation as they
	 * are.
	 */
	public void setAlgorithmID(byte[] value)
	{
		FAlgorithmID = value;
	}
	
	
	public byte[] getPartyUInfo()
	{
		byte[] result = new byte[0];
		result = FPartyUInfo;
		return result;
	}
	
	
	public void setPartyUInfo(byte[] value)
	{
		FPartyUInfo = value;
	}
	
	
	public byte[] getPartyVInfo()
	{
		byte[] result = new byte[0];
		result = FPartyVInfo;
		return result;
	}
	
	
	public void setPartyVInfo(byte[] value)
	{
		FPartyVInfo = value;
	}
	
	
	public byte[] getSuppPubInfo()
	{
		byte[] result = new byte[0];
		result = FSuppPubInfo;
		return result;
	}
	
	
	public void setSuppPubInfo(byte[] value)
	{
		FSuppPubInfo = value;
	}
	
	
	public byte[] getSuppPrivInfo()
	{
		byte[] result = new byte[0];
		result = FSuppPrivInfo;
		return result;
	}
	
	
	public void setSuppPrivInfo(byte[] value)
	{
		FSuppPrivInfo = value;
	}
	
	
	/**
	 * Returns the digest URI exactly as loaded or set, even when derive would reject it.
	 */
	public String getDigestMethod()
	{
		String result = "";
		result = FDigestMethod;
		return result;
	}
	
	
	public void setDigestMethod(String value)
	{
		FDigestMethod = value;
	}

	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
}
