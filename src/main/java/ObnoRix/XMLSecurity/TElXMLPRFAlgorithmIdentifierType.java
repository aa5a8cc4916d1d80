package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

/**
 * The xenc11 PRF element of PBKDF2-params: the pseudo-random function named by its Algorithm
 * attribute (an HMAC URI).
 */
public class TElXMLPRFAlgorithmIdentifierType extends TElXMLCustomElement
{
	protected String FAlgorithm = SBXMLDefs.EmptyXMLString;

	static
	{
		fpc_init_typed_consts_helper();
	}

	public TElXMLPRFAlgorithmIdentifierType()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		// The string is released through a one-slot array, and the field is read back from that
		// slot.
		String[] holder = new String[1];
		system.fpc_initialize_array_unicodestring(holder, 0);
		holder[0] = FAlgorithm;
		SBUtils.releaseString(holder);
		FAlgorithm = holder[0];
		super.Destroy();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		if (Element == null)
			throw new EElXMLError(725003, "No XML element available.");
		// The local name must be exactly PRF. Either the xenc11 namespace or the xenc11 prefix is
		// accepted.
		if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "PRF") != 0 || (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2009/xmlenc11#") != 0 && system.fpc_unicodestr_compare_equal(Element.getPrefix(), "xenc11") != 0))
			throw new EElXMLError(725009, "Invalid XML element.");
		super.FXMLElement = Element;
		// Algorithm is read as it stands. An absent attribute is not treated as an error.
		FAlgorithm = Element.getAttribStrings("Algorithm");
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		if (Document == null)
			throw new EElXMLError(725002, "No XML document available.");
		result = Document.createElementNS("http://www.w3.org/2009/xmlenc11#", "PRF");
		super.FXMLElement = result;
		// The attribute is written even when it is empty, and with no namespace. The Formatter is
		// not used.
		result.setAttribute("Algorithm", FAlgorithm);
		return result;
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

	public static void fpc_init_typed_consts_helper()
	{
	}
}
