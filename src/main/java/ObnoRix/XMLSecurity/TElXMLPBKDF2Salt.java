package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

/**
 * The xenc11 Salt element of PBKDF2-params. Of its choice only Specified (the salt bytes, base64)
 * is supported; a Salt from OtherSource is refused on load.
 */
public class TElXMLPBKDF2Salt extends TElXMLCustomElement
{
	protected byte[] FSpecified = new byte[0];

	static
	{
		fpc_init_typed_consts_helper();
	}

	public TElXMLPBKDF2Salt()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		byte[][] holder = new byte[][] {FSpecified};
		SBUtils.releaseArray(holder);
		FSpecified = holder[0];
		super.Destroy();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement Sub = null;
		if (Element == null)
			throw new EElXMLError(725003, "No XML element available.");
		// The local name must be exactly Salt. Either the xenc11 namespace or the xenc11 prefix is
		// accepted.
		if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Salt") != 0 || (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2009/xmlenc11#") != 0 && system.fpc_unicodestr_compare_equal(Element.getPrefix(), "xenc11") != 0))
			throw new EElXMLError(725009, "Invalid XML element.");
		super.FXMLElement = Element;
		Sub = SBXMLUtils.findChildElement(Element, "Specified", "http://www.w3.org/2009/xmlenc11#", "xenc11");
		// A Salt without Specified, such as one from OtherSource, is refused with error 725010.
		if (Sub == null)
			throw new EElXMLError(725010, "XML element '%s' not found.", "Specified");
		// Earlier errors leave FSpecified unchanged, because nothing clears it before this line.
		FSpecified = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement(Sub));
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement Sub = null;
		if (Document == null)
			throw new EElXMLError(725002, "No XML document available.");
		result = Document.createElementNS("http://www.w3.org/2009/xmlenc11#", "Salt");
		super.FXMLElement = result;
		Sub = Document.createElementNS("http://www.w3.org/2009/xmlenc11#", "Specified");
		// The Formatter is not used. Specified is always written, as empty base64 when there is no
		// salt.
		Sub.setTextContent(SBXMLUtils.convertToBase64String(FSpecified));
		result.appendChild(Sub);
		return result;
	}

	public byte[] getSpecified()
	{
		byte[] result = new byte[0];
		// The stored array itself is returned, not a copy. setSpecified stores a clone.
		result = FSpecified;
		return result;
	}

	public void setSpecified(byte[] Value)
	{
		FSpecified = SBUtils.cloneArray(Value);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
