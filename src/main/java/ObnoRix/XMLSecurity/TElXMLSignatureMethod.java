package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

/**
 * The SignatureMethod element of SignedInfo: the algorithm URI, the HMAC output length (written
 * only when positive) and the algorithm parameters (RSA-PSS or GOST R 34.11), which are owned.
 */
public class TElXMLSignatureMethod extends TElXMLCustomElement
{
	protected String FAlgorithm;
	/**
	 * Zero means absent; only a positive value is written.
	 */
	protected int FHMACOutputLength;
	/**
	 * Owned: freed by setParameters, clear and Destroy.
	 */
	protected TElXMLAlgorithmParameters FParameters;

	public TElXMLSignatureMethod()
	{
		super();
		FAlgorithm = SBXMLDefs.EmptyXMLString;
		FHMACOutputLength = 0;
		FParameters = null;
	}

	@Override
	public void Destroy()
	{
		Object[] holder = new Object[] { FParameters };
		SBUtils.freeAndNil(holder);
		FParameters = (TElXMLAlgorithmParameters) holder[0];
		String[] ss = new String[] { FAlgorithm };
		SBUtils.releaseString(ss);
		FAlgorithm = ss[0];
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		FAlgorithm = SBXMLDefs.EmptyXMLString;
		FHMACOutputLength = 0;
		setParameters(null);
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;
		clear();
		if (Element == null)
			throw new EElXMLError(725003, "No XML element available.");
		// Accepted in the XML-DSig namespace or, whatever the namespace, with the ds prefix.
		if ((system.fpc_unicodestr_compare_equal(Element.getLocalName(), "SignatureMethod") != 0) || ((system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0) && (system.fpc_unicodestr_compare_equal(Element.getPrefix(), "ds") != 0)))
			throw new EElXMLError(725009, "Invalid XML element.");
		FXMLElement = Element;
		FAlgorithm = Element.getAttribStrings("Algorithm");
		T = SBXMLSec.findChildElementSig(Element, "HMACOutputLength");
		if (T != null)
			FHMACOutputLength = SBStrUtils.strToInt(SBStrUtils.stringTrim(SBXMLUtils.getTextFromXMLElement(T)));
		T = SBXMLUtils.findChildElement(Element, "RSAPSSParams", "http://www.w3.org/2007/05/xmldsig-more#", "pss");
		if (T != null)
		{
			FParameters = new TElXMLRSAPSSParameters();
			FParameters.loadFromXML(T);
		}
		T = SBXMLUtils.findChildElement(Element, "ParametersR3411", "urn:ietf:params:xml:ns:cpxmlsec", "cpxmlsec");
		// RSA-PSS parameters win when both are present, and the GOST ones are then ignored.
		if ((T != null) && (FParameters == null))
		{
			FParameters = new TElXMLGOSTR3411Parameters();
			FParameters.loadFromXML(T);
		}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement T = null;
		if (Document == null)
			throw new EElXMLError(725002, "No XML document available.");
		result = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "SignatureMethod");
		FXMLElement = result;
		// Always written, even when the algorithm is empty.
		result.setAttribStrings("Algorithm", FAlgorithm);
		if (FHMACOutputLength > 0)
		{
			T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "HMACOutputLength");
			if (Formatter == null)
			{
				SBXMLUtils.addTextToXMLElement(SBStrUtils.intToStr(FHMACOutputLength), T);
				result.appendChild(T);
			}
			else
				Formatter.appendElementWithText(result, T, SBStrUtils.intToStr(FHMACOutputLength), (short) 0);
		}
		// Parameters equal to the defaults save to nothing, and then no child is written.
		if (FParameters != null)
		{
			if (Formatter == null)
			{
				T = FParameters.saveToXML(Document);
				if (T != null)
					result.appendChild(T);
			}
			else
				Formatter.appendElement(result, FParameters, Document);
		}
		return result;
	}

	public String getAlgorithm()
	{
		String result = "";
		result = FAlgorithm;
		return result;
	}

	public void setAlgorithm(String value)
	{
		FAlgorithm = value;
	}

	public int getHMACOutputLength()
	{
		int result = 0;
		result = FHMACOutputLength;
		return result;
	}

	public void setHMACOutputLength(int value)
	{
		FHMACOutputLength = value;
	}

	public TElXMLAlgorithmParameters getParameters()
	{
		TElXMLAlgorithmParameters result = null;
		result = FParameters;
		return result;
	}

	/**
	 * The parameters become owned here; those held before are freed.
	 */
	public final void setParameters(TElXMLAlgorithmParameters Value)
	{
		// Passing the held parameters again keeps them; any other value frees the old ones first.
		if (FParameters != Value)
		{
			Object[] holder = new Object[] { FParameters };
			SBUtils.freeAndNil(holder);
			FParameters = Value;
		}
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
