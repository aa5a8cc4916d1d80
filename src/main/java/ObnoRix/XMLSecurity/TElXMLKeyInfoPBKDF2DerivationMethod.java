/*
 * Models a PBKDF2 key-derivation method from XML Encryption 1.1. Loading checks the Algorithm URI
 * and reads a required PBKDF2-params block with IterationCount, KeyLength, Salt and PRF, and
 * saving writes the same block under the base element. The derive step maps the PRF URI to an HMAC
 * choice on a PKCS#5 PBE object, gives it the specified salt and the iteration count, and derives
 * a key sized from KeyLength. The salt and PRF objects are created in the constructor and freed in
 * Destroy.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElPKCS5PBE;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

public class TElXMLKeyInfoPBKDF2DerivationMethod extends TElXMLKeyInfoKeyDerivationMethod
{
	protected TElXMLPBKDF2Salt FSalt;
	
	protected int FIterationCount;
	
	protected int FKeyLength;
	
	protected TElXMLPRFAlgorithmIdentifierType FPRFAlgorithm;

	
	public TElXMLKeyInfoPBKDF2DerivationMethod()
	{
		FSalt = new TElXMLPBKDF2Salt();
		FPRFAlgorithm = new TElXMLPRFAlgorithmIdentifierType();
		FIterationCount = 0;
		FKeyLength = 0;
		// The base constructor has already set an empty Algorithm, so this assignment replaces it
		// with the PBKDF2 URI that loadFromXML later insists on.
		super.FAlgorithm =  "http://www.w3.org/2009/xmlenc11#pbkdf2";
	}


	@Override
	public void Destroy()
	{
		// Frees whatever salt and PRF objects the fields hold at this point, including ones
		// installed through the setters, before the base class releases the Algorithm string.
		Object[] holder = new Object[1];
		holder[0] = FSalt;
		SBUtils.freeAndNil(holder);
		FSalt = (TElXMLPBKDF2Salt)holder[0];
		Object[] holder1 = new Object[1];
		holder1[0] = FPRFAlgorithm;
		SBUtils.freeAndNil(holder1);
		FPRFAlgorithm = (TElXMLPRFAlgorithmIdentifierType)holder1[0];
		super.Destroy();
	}


	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement Node = null;
		TElXMLDOMElement Sub = null;
		// The base call checks the element name and namespace and reads Algorithm; it throws on a
		// null or mismatched element before any parameter is read.
		super.loadFromXML(Element);
		if (!SBStrUtils.stringEquals(super.FAlgorithm, "http://www.w3.org/2009/xmlenc11#pbkdf2"))
		{
			throw new EElXMLError(725009, "Invalid XML element.");
		}
		TElXMLDOMElement paramsElem = SBXMLUtils.findElementByName(Element, "PBKDF2-params", "http://www.w3.org/2009/xmlenc11#");
		Node = paramsElem;
		// Each of PBKDF2-params, IterationCount, KeyLength, Salt and PRF is required, and a
		// missing one throws the same error; fields read before the failure keep their new values.
		if (Node != null)
		{
			TElXMLDOMElement iterationElem = SBXMLUtils.findElementByName(Node, "IterationCount", "http://www.w3.org/2009/xmlenc11#");
			Sub = iterationElem;
			if (Sub != null)
			{
				FIterationCount = SBStrUtils.strToInt(Sub.getTextContent());
				TElXMLDOMElement keyLengthElem = SBXMLUtils.findElementByName(Node, "KeyLength", "http://www.w3.org/2009/xmlenc11#");
				Sub = keyLengthElem;
				if (Sub != null)
				{
					FKeyLength = SBStrUtils.strToInt(Sub.getTextContent());
					// XOR with the sign bit maps only 0 to Integer.MIN_VALUE, so this rejects
					// exactly zero. IterationCount 0 gives MIN_VALUE and throws, while 1000
					// passes, and so does -1 (0x7FFFFFFF after the flip).
					if (((FIterationCount ^ 0x80000000) <= Integer.MIN_VALUE) || ((FKeyLength ^ 0x80000000) <= Integer.MIN_VALUE))
					{
						throw new EElXMLError(725009, "Invalid XML element.");
					}
					TElXMLDOMElement saltElem = SBXMLUtils.findElementByName(Node, "Salt", "http://www.w3.org/2009/xmlenc11#");
					Sub = saltElem;
					if (Sub != null)
					{
						FSalt.loadFromXML(Sub);
						TElXMLDOMElement prfElem = SBXMLUtils.findElementByName(Node, "PRF", "http://www.w3.org/2009/xmlenc11#");
						Sub = prfElem;
						if (Sub != null)
						{
							FPRFAlgorithm.loadFromXML(Sub);
							return;
						}
						else
						{
							throw new EElXMLError(725009, "Invalid XML element.");
						}
					}
					else
					{
						throw new EElXMLError(725009, "Invalid XML element.");
					}
				}
				else
				{
					throw new EElXMLError(725009, "Invalid XML element.");
				}
			}
			else
			{
				throw new EElXMLError(725009, "Invalid XML element.");
			}
		}
		else
		{
			throw new EElXMLError(725009, "Invalid XML element.");
		}
	}


	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement Elem = null;
		TElXMLDOMElement Sub = null;
		Sub = null;
		// The same zero check runs before any element is created, so an unset count or length
		// (both start at 0) fails without touching Document.
		if (((FIterationCount ^ 0x80000000) <= Integer.MIN_VALUE) || ((FKeyLength ^ 0x80000000) <= Integer.MIN_VALUE))
		{
			throw new EElXMLError(725009, "Invalid XML element.");
		}
		// A null Document makes the base call throw, so Document is non-null for the
		// createElementNS calls that follow.
		result = super.saveToXML(Document, Formatter);
		Elem = Document.createElementNS("http://www.w3.org/2009/xmlenc11#", "PBKDF2-params");
		result.appendChild(Elem);
		Sub = FSalt.saveToXML(Document, Formatter);
		Elem.appendChild(Sub);
		Sub = Document.createElementNS("http://www.w3.org/2009/xmlenc11#", "IterationCount");
		// Masking with 0xffffffffL passes the int as an unsigned 32-bit value, so a stored -1 is
		// written as 4294967295.
		Sub.setTextContent(SBStrUtils.intToStr((FIterationCount & 0xffffffffL)));
		Elem.appendChild(Sub);
		Sub = Document.createElementNS("http://www.w3.org/2009/xmlenc11#", "KeyLength");
		Sub.setTextContent(SBStrUtils.intToStr((FKeyLength & 0xffffffffL)));
		Elem.appendChild(Sub);
		Sub = FPRFAlgorithm.saveToXML(Document, Formatter);
		Elem.appendChild(Sub);
		return result;
	}

	@Override
	public byte[] derive(byte[] SharedSecret, int KeyDataLen)
	{
		byte[] result = new byte[0];
		String Alg =  "";
		TElPKCS5PBE PBE = null;
		// PBE is created before the try, so the finally block frees it both after a successful
		// derivation and when an unsupported PRF throws.
		PBE = new TElPKCS5PBE(28677, 28932, true);
		try
		{

			Alg = FPRFAlgorithm.getAlgorithm();
			// Only HMAC with SHA-1, SHA-256, SHA-384 or SHA-512, matched by exact URI, is
			// accepted; any other PRF URI throws before the salt or the count is set.
			if (SBStrUtils.stringEquals(Alg, "http://www.w3.org/2000/09/xmldsig#hmac-sha1"))
			{
				PBE.setPseudoRandomFunction(29441);
			}
			else
			{
				if (SBStrUtils.stringEquals(Alg, "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256"))
				{
					PBE.setPseudoRandomFunction(29443);
				}
				else
				{
					if (SBStrUtils.stringEquals(Alg, "http://www.w3.org/2001/04/xmldsig-more#hmac-sha384"))
					{
						PBE.setPseudoRandomFunction(29444);
					}
					else
					{
						if (SBStrUtils.stringEquals(Alg, "http://www.w3.org/2001/04/xmldsig-more#hmac-sha512"))
						{
							PBE.setPseudoRandomFunction(29445);
						}
						else
						{
							throw new EElXMLError(725763, "Hash algorithm not supported");
						}
					}
				}
			}

			PBE.setSalt(FSalt.getSpecified());
			PBE.setIterationCount(FIterationCount);
			// The length passed is KeyLength shifted left by three, that is multiplied by eight,
			// so a KeyLength of 32 gives 256.
			result = PBE.deriveKey(SharedSecret, (FKeyLength << 3));
		}
		finally
		{

			Object[] holder = new Object[1];
			holder[0] = PBE;
			SBUtils.freeAndNil(holder);
			PBE = (TElPKCS5PBE)holder[0];
		}
		return result;
	}
	
	public TElXMLPBKDF2Salt getSalt()
	{
		TElXMLPBKDF2Salt result = null;
		result = FSalt;
		return result;
	}

	
	public void setSalt(TElXMLPBKDF2Salt value)
	{
		FSalt = value;
	}


	public int getIterationCount()
	{
		int result = 0;
		result = FIterationCount;
		return result;
	}

	
	public void setIterationCount(int value)
	{
		FIterationCount = value;
	}


	public int getKeyLength()
	{
		int result = 0;
		result = FKeyLength;
		return result;
	}

	
	public void setKeyLength(int value)
	{
		FKeyLength = value;
	}


	public TElXMLPRFAlgorithmIdentifierType getPRFAlgorithm()
	{
		TElXMLPRFAlgorithmIdentifierType result = null;
		result = FPRFAlgorithm;
		return result;
	}

	
	public void setPRFAlgorithm(TElXMLPRFAlgorithmIdentifierType value)
	{
		FPRFAlgorithm = value;
	}


static 	
{
	fpc_init_typed_consts_helper();
}
	static public void fpc_init_typed_consts_helper() 
	{ 
	} 
}
