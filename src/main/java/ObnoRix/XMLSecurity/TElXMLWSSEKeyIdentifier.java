package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

/**
 * Wraps a WS-Security KeyIdentifier element: its text value (the identifier, e.g. a Base64 subject
 * key identifier) and its ValueType and EncodingType attributes, loaded from and written back to
 * the DOM.
 */
public class TElXMLWSSEKeyIdentifier extends TElXMLCustomElement
{
	protected String FValue;
	protected String FValueType;
	protected String FEncodingType;

	static
	{
		// Runs the empty helper at class load; it sets nothing.
		fpc_init_typed_consts_helper();
	}

	public void Destroy()
	{
		String[] valueHolder = new String[]{FValue};
		SBUtils.releaseString(valueHolder);
		FValue = valueHolder[0];
		String[] valueTypeHolder = new String[]{FValueType};
		SBUtils.releaseString(valueTypeHolder);
		FValueType = valueTypeHolder[0];
		String[] encodingTypeHolder = new String[]{FEncodingType};
		SBUtils.releaseString(encodingTypeHolder);
		FEncodingType = encodingTypeHolder[0];
		super.Destroy();
	}

	public void clear()
	{
		super.clear();
		FValue = SBXMLDefs.EmptyXMLString;
		FValueType = SBXMLDefs.EmptyXMLString;
		FEncodingType = SBXMLDefs.EmptyXMLString;
	}

	/**
	 * Accepts only a KeyIdentifier element in the WSS secext 1.0 namespace; anything else fails
	 * with 725009 after the fields were cleared.
	 */
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		if (Element == null)
			throw new EElXMLWSSError(725003, "No XML element available.");
		if ((system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getLocalName(), "KeyIdentifier") == 0) && (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getNamespaceURI(), "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd") == 0))
		{
			FXMLElement = Element;
			// The value is kept as the element's text; nothing is decoded here, so EncodingType
			// only describes it.
			FValue = SBXMLUtils.getTextFromXMLElement(Element);
			FValueType = Element.getAttribStrings("ValueType");
			FEncodingType = Element.getAttribStrings("EncodingType");
		}
		else
			throw new EElXMLWSSError(725009, "Invalid XML element.");
	}

	/**
	 * Builds a new element each time; empty ValueType and EncodingType are left out.
	 */
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result;
		if (Document == null)
			throw new EElXMLWSSError(725002, "No XML document available.");
		// Always the secext 1.0 namespace, the only one loadFromXML accepts.
		result = Document.createElementNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "KeyIdentifier");
		// From here on FXMLElement points at the new element, not at any loaded one.
		FXMLElement = result;
		if (FValueType != null && FValueType.length() > 0)
			result.setAttribStrings("ValueType", FValueType);
		if (FEncodingType != null && FEncodingType.length() > 0)
			result.setAttribStrings("EncodingType", FEncodingType);
		// A null or empty value writes no text.
		if (FValue != null && FValue.length() > 0)
			result.setTextContent(FValue);
		return result;
	}

	public String getValue()
	{
		String result = "";
		// Returns the text exactly as loaded or set.
		result = FValue;
		return result;
	}

	public void setValue(String Value)
	{
		FValue = Value;
	}

	public String getValueType()
	{
		String result = "";
		result = FValueType;
		return result;
	}

	public void setValueType(String Value)
	{
		FValueType = Value;
	}

	public String getEncodingType()
	{
		String result = "";
		result = FEncodingType;
		return result;
	}

	public void setEncodingType(String Value)
	{
		FEncodingType = Value;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
