package ObnoRix.XMLSecurity;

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
 * The SignatureValue element: the signature bytes, written as Base64, and an optional Id.
 */
public class TElXMLSignatureValue extends TElXMLCustomElement
{
	protected byte[] FValue;
	protected String FID;

	public TElXMLSignatureValue()
	{
		super();
		FValue = new byte[0];
		FID = SBXMLDefs.EmptyXMLString;
	}

	@Override
	public void Destroy()
	{
		// Each field goes through a one-slot array because the release helpers hand back the new
		// value in that slot.
		byte[][] bs = new byte[][] { FValue };
		SBUtils.releaseArray(bs);
		FValue = bs[0];
		String[] ss = new String[] { FID };
		SBUtils.releaseString(ss);
		FID = ss[0];
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		FValue = new byte[0];
		FID = SBXMLDefs.EmptyXMLString;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// Clears first, so a rejected element leaves an empty value and Id.
		clear();
		if (Element == null)
			throw new EElXMLError(725003, "No XML element available.");
		// The local name must be SignatureValue; after that, either the xmldsig namespace or the
		// ds prefix is enough.
		if ((system.fpc_unicodestr_compare_equal(Element.getLocalName(), "SignatureValue") != 0) || ((system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0) && (system.fpc_unicodestr_compare_equal(Element.getPrefix(), "ds") != 0)))
			throw new EElXMLError(725009, "Invalid XML element.");
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		FValue = SBXMLUtils.convertFromBase64String(SBXMLUtils.getTextFromXMLElement(Element));
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		if (Document == null)
			throw new EElXMLError(725002, "No XML document available.");
		result = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue");
		FXMLElement = result;
		// A null or empty Id writes no attribute.
		if ((FID == null ? 0 : FID.length()) > 0)
			result.setAttribStrings("Id", FID);
		if (Formatter == null)
			SBXMLUtils.addTextToXMLElement(SBXMLUtils.convertToBase64String(FValue), result);
		else
			Formatter.appendText(result, SBXMLUtils.convertToBase64String(FValue), (short) 1);
		return result;
	}

	public byte[] getValue()
	{
		byte[] result = new byte[0];
		// Returns the stored array itself, so changes made by the caller reach this element.
		result = FValue;
		return result;
	}

	public void setValue(byte[] Value)
	{
		FValue = SBUtils.cloneArray(Value);
	}

	public String getID()
	{
		String result = "";
		result = FID;
		return result;
	}

	public void setID(String value)
	{
		FID = value;
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
