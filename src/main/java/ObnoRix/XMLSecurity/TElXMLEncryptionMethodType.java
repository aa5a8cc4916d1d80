/*
 * Holds the Algorithm URI, key size, OAEP parameters and digest method of an XML Encryption
 * EncryptionMethod element, and converts between these fields and a DOM element. loadFromXML
 * clears every field before reading, so values from an earlier load or setter never survive.
 * saveToXML writes only the fields that are set, so a default instance produces a bare
 * EncryptionMethod element. Both methods store the element they read or build in the inherited
 * FXMLElement. KeySize and OAEPparams use the encryption namespace, while DigestMethod uses the
 * signature namespace.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLEncryptedDataStructureError;
import ObnoRix.XML.EElXMLEncryptionError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

/**
 * 
 * The EncryptionMethodType complex type represents the XML encoding method to be applied
 * to an XML element or a block of octets that are to be encrypted.
 * It is composed of optional KeySize, OAEPparams and DigestMethod elements.
 * The Algorithm attribute specifies the encryption algorithm used.
 * 
 * 
 */
public class TElXMLEncryptionMethodType extends TElXMLCustomElement
{

	protected String FAlgorithm = SBXMLDefs.EmptyXMLString;
	
	/**
	 * Zero or negative means no key size: saveToXML omits the KeySize child and isEmpty treats the
	 * value as unset.
	 */
	protected int FKeySize;
	
	protected byte[] FOAEPparams;
	
	protected String FDigestMethod = SBXMLDefs.EmptyXMLString;
	
	public final void setOAEPparams(byte[] Value) 
	{
		// Stores the result of SBUtils.cloneArray rather than Value itself, unlike getOAEPparams,
		// which returns the field directly.
		FOAEPparams = SBUtils.cloneArray(Value);
	}
	

	
	
	public TElXMLEncryptionMethodType()
	{
		FOAEPparams = new byte[0];
		FKeySize = 0;
	}
	
	public void Destroy()
	{
		// Each release helper takes a one-element array so that it can replace the reference. The
		// result is written back to the field before the base destructor runs.
		byte[][] arr = new byte[][] { FOAEPparams };
		SBUtils.releaseArray(arr);
		FOAEPparams = arr[0];
		String[] str = new String[] { FAlgorithm };
		SBUtils.releaseString(str);
		FAlgorithm = str[0];
		str = new String[] { FDigestMethod };
		SBUtils.releaseString(str);
		FDigestMethod = str[0];
		super.Destroy();
	}
	
	public void clear()
	{
		super.clear();
		FAlgorithm = SBXMLDefs.EmptyXMLString;
		FKeySize = 0;
		FOAEPparams = new byte[0];
		FDigestMethod = SBXMLDefs.EmptyXMLString;
	}
	
	public final boolean isEmpty()
	{
		boolean result = false;
		
		// True only when all four fields are unset: the strings and the byte array are null or
		// zero-length, and the key size is zero or below.
		result = (( (FAlgorithm == null) ? 0 : FAlgorithm.length()) == 0) && FKeySize <= 0 && (( (FOAEPparams != null) ? FOAEPparams.length : 0) == 0) && (( (FDigestMethod == null) ? 0 : FDigestMethod.length()) == 0);
		return result;
	}
	
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement TmpElement = null;
		
		// Clearing first means that a load which throws at the checks below leaves every field
		// cleared.
		clear();
		if (Element == null)

			throw new EElXMLEncryptedDataStructureError(725003, "No XML element available.");
		
		// The local name must be EncryptionMethod, and either the namespace URI must be the XML
		// Encryption one or the prefix must be xenc. For example, an EncryptionMethod element with
		// prefix xenc and some other namespace is still accepted.
		if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(), "EncryptionMethod") != 0 || system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(), "http://www.w3.org/2001/04/xmlenc#") != 0 && system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getPrefix(), "xenc") != 0)

			throw new EElXMLEncryptedDataStructureError(725009, "Invalid XML element.");
		
		super.FXMLElement = Element;
		FAlgorithm = Element.getAttribStrings("Algorithm");
		TmpElement = SBXMLSec.findChildElementEnc(Element, "KeySize");
		if (TmpElement != null)
		{
			// Surrounding whitespace is trimmed before the integer parse, so text such as " 256 "
			// yields 256.
			FKeySize = SBStrUtils.strToInt(SBStrUtils.stringTrim(SBXMLUtils.getStrictTextFromXMLElement(TmpElement)));
		}
		
		TmpElement = SBXMLSec.findChildElementEnc(Element, "OAEPparams");
		if (TmpElement != null)
		{
			FOAEPparams = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement(TmpElement));
		}
		
		
		// DigestMethod is looked up with the signature-namespace finder, and only its Algorithm
		// attribute is kept.
		TmpElement = SBXMLSec.findChildElementSig(Element, "DigestMethod");
		if (TmpElement != null)
		{
			FDigestMethod = TmpElement.getAttribStrings("Algorithm");
		}
	
	}
	
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		String S = "";
		TElXMLDOMElement Node = null;
		TElXMLDOMElement TmpNode = null;
		
		if (Document == null)

			throw new EElXMLEncryptionError(725002, "No XML document available.");
		
		try
		{
			Node = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#", "EncryptionMethod");
			super.FXMLElement = Node;
			if (( (FAlgorithm == null) ? 0 : FAlgorithm.length()) > 0)
				Node.setAttribStrings("Algorithm", FAlgorithm);
			
			// A key size of zero or below writes no KeySize child.
			if (getKeySize() > 0)
			{
				TmpNode = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#", "KeySize");
				S = SBStrUtils.intToStr(FKeySize);
				// Without a formatter, the text is added and the child is appended directly.
				// Otherwise the formatter appends both the child and its text.
				if (Formatter == null)
				{
					SBXMLUtils.addTextToXMLElement(S, TmpNode);
					((TElXMLDOMNode)Node).appendChild(TmpNode);
				}
				else
					Formatter.appendElementWithText(Node, TmpNode, S, (short) 0);
			}
	
			// The OAEPparams bytes are written as Base64 text, the inverse of the decoding in
			// loadFromXML.
			if (( (FOAEPparams != null) ? FOAEPparams.length : 0) > 0)
			{
				TmpNode = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#", "OAEPparams");
				S = SBXMLUtils.convertToBase64String(FOAEPparams);
				if (Formatter == null)
				{
					SBXMLUtils.addTextToXMLElement(S, TmpNode);
					((TElXMLDOMNode)Node).appendChild(TmpNode);
				}
				else
					Formatter.appendElementWithText(Node, TmpNode, S, (short) 1);
			}
			
			
			if (( (FDigestMethod == null) ? 0 : FDigestMethod.length()) > 0)
			{
				// Created in the signature namespace to match the lookup in loadFromXML. The value
				// is carried only as the Algorithm attribute, with no text content.
				TmpNode = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
				TmpNode.setAttribStrings("Algorithm", FDigestMethod);
				if (Formatter == null)
				{
					((TElXMLDOMNode)Node).appendChild(TmpNode);

				}
				else
					Formatter.appendElement(Node, TmpNode);
			}
			
		}
		finally
		{
			// The temporary string is released whether or not building the element throws.
			String[] str = new String[] { S };
			SBUtils.releaseString(str);
			S = str[0];
		}
		return Node;
	}
	
	public String getAlgorithm() 
	{
		String result = "";
		result = FAlgorithm;
		return result;
	}
	

	public void setAlgorithm(String Value) 
	{
		FAlgorithm = Value;
	}

	
	
	public int getKeySize()
	{
		int result = 0;
		result = FKeySize;
		return result;
	}
	

	public void setKeySize(int Value) 
	{
		FKeySize = Value;
	}

	
	
	public byte[] getOAEPparams() 
	{
		byte[] result = new byte[0];
		result = FOAEPparams;
		return result;
	}
	

	
	public String getDigestMethod() 
	{
		String result = "";
		result = FDigestMethod;
		return result;
	}
	

	public void setDigestMethod(String Value) 
	{
		FDigestMethod = Value;
	}
	



	
	static 
	{
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper(){
		}
}
