package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

/**
 * XAdES SignatureProductionPlaceV2 element (EN 319 132, in the v1.3.2 namespace): City,
 * StreetAddress, PostOfficeBox, PostalCode, StateOrProvince and CountryName, all optional.
 */
public class TElXMLSignatureProductionPlaceV2 extends TElXMLAdESElement
{
	protected String FCity;
	protected String FStreetAddress;
	protected String FPostOfficeBox;
	protected String FPostalCode;
	protected String FStateOrProvince;
	protected String FCountryName;

	public TElXMLSignatureProductionPlaceV2(short AVersion)
	{
		// The default name; the other constructor lets the same content be loaded and saved under
		// another name.
		this(AVersion, "SignatureProductionPlaceV2", false);
	}

	public TElXMLSignatureProductionPlaceV2(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		FCity = SBXMLDefs.EmptyXMLString;
		FStreetAddress = SBXMLDefs.EmptyXMLString;
		FPostOfficeBox = SBXMLDefs.EmptyXMLString;
		FPostalCode = SBXMLDefs.EmptyXMLString;
		FStateOrProvince = SBXMLDefs.EmptyXMLString;
		FCountryName = SBXMLDefs.EmptyXMLString;
	}

	@Override
	public void Destroy()
	{
		String[] strRef;
		strRef = new String[] { FCity };
		SBUtils.releaseString(strRef);
		FCity = strRef[0];
		strRef = new String[] { FStreetAddress };
		SBUtils.releaseString(strRef);
		FStreetAddress = strRef[0];
		strRef = new String[] { FPostOfficeBox };
		SBUtils.releaseString(strRef);
		FPostOfficeBox = strRef[0];
		strRef = new String[] { FPostalCode };
		SBUtils.releaseString(strRef);
		FPostalCode = strRef[0];
		strRef = new String[] { FStateOrProvince };
		SBUtils.releaseString(strRef);
		FStateOrProvince = strRef[0];
		strRef = new String[] { FCountryName };
		SBUtils.releaseString(strRef);
		FCountryName = strRef[0];
		super.Destroy();
	}

	/**
	 * Copies the values only; version and namespace stay this object's own.
	 */
	@Override
	public void assign(TElXMLAdESElement Source)
	{
		// A Source of another type throws before anything is copied.
		if (!(Source instanceof TElXMLSignatureProductionPlaceV2))
			throw new EElXMLAdESError(726275, "Invalid type cast");
		super.assign(Source);
		FCity = ((TElXMLSignatureProductionPlaceV2) Source).FCity;
		FStreetAddress = ((TElXMLSignatureProductionPlaceV2) Source).FStreetAddress;
		FPostOfficeBox = ((TElXMLSignatureProductionPlaceV2) Source).FPostOfficeBox;
		FPostalCode = ((TElXMLSignatureProductionPlaceV2) Source).FPostalCode;
		FStateOrProvince = ((TElXMLSignatureProductionPlaceV2) Source).FStateOrProvince;
		FCountryName = ((TElXMLSignatureProductionPlaceV2) Source).FCountryName;
	}

	@Override
	public void clear()
	{
		super.clear();
		FCity = SBXMLDefs.EmptyXMLString;
		FStreetAddress = SBXMLDefs.EmptyXMLString;
		FPostOfficeBox = SBXMLDefs.EmptyXMLString;
		FPostalCode = SBXMLDefs.EmptyXMLString;
		FStateOrProvince = SBXMLDefs.EmptyXMLString;
		FCountryName = SBXMLDefs.EmptyXMLString;
	}

	@Override
	public boolean isEmpty()
	{
		// Null and empty strings both count as absent.
		boolean result = false;
		result = ((FCity == null ? 0 : FCity.length()) == 0) && ((FStreetAddress == null ? 0 : FStreetAddress.length()) == 0) && ((FPostOfficeBox == null ? 0 : FPostOfficeBox.length()) == 0) && ((FPostalCode == null ? 0 : FPostalCode.length()) == 0) && ((FStateOrProvince == null ? 0 : FStateOrProvince.length()) == 0) && ((FCountryName == null ? 0 : FCountryName.length()) == 0);
		return result;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;
		// Cleared first, so children missing from Element stay empty.
		clear();
		if (Element == null)
			throw new EElXMLAdESError(725003, "No XML element available.");
		// local name is compared case-insensitively, namespace exactly
		if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(FName)) != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0)
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		FXMLElement = Element;
		// Children are looked up in this element's own namespace; ones in another namespace are
		// not read.
		T = SBXMLSec.findChildElementXAdES(Element, "City", FNamespaceURI);
		if (T != null)
			FCity = SBXMLUtils.getStrictTextFromXMLElement(T);
		T = SBXMLSec.findChildElementXAdES(Element, "StreetAddress", FNamespaceURI);
		if (T != null)
			FStreetAddress = SBXMLUtils.getStrictTextFromXMLElement(T);
		T = SBXMLSec.findChildElementXAdES(Element, "PostOfficeBox", FNamespaceURI);
		if (T != null)
			FPostOfficeBox = SBXMLUtils.getStrictTextFromXMLElement(T);
		T = SBXMLSec.findChildElementXAdES(Element, "PostalCode", FNamespaceURI);
		if (T != null)
			FPostalCode = SBXMLUtils.getStrictTextFromXMLElement(T);
		T = SBXMLSec.findChildElementXAdES(Element, "StateOrProvince", FNamespaceURI);
		if (T != null)
			FStateOrProvince = SBXMLUtils.getStrictTextFromXMLElement(T);
		T = SBXMLSec.findChildElementXAdES(Element, "CountryName", FNamespaceURI);
		if (T != null)
			FCountryName = SBXMLUtils.getStrictTextFromXMLElement(T);
	}

	/**
	 * Children are written in schema order; empty values are left out.
	 */
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		// The element is made even when isEmpty is true, and then it has no children.
		result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		// The order differs from SignatureProductionPlace: StreetAddress and PostOfficeBox follow
		// City, and PostalCode comes before StateOrProvince.
		appendTextElement(Document, Formatter, result, "City", FCity);
		appendTextElement(Document, Formatter, result, "StreetAddress", FStreetAddress);
		appendTextElement(Document, Formatter, result, "PostOfficeBox", FPostOfficeBox);
		appendTextElement(Document, Formatter, result, "PostalCode", FPostalCode);
		appendTextElement(Document, Formatter, result, "StateOrProvince", FStateOrProvince);
		appendTextElement(Document, Formatter, result, "CountryName", FCountryName);
		return result;
	}

	protected final void appendTextElement(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter, TElXMLDOMElement Parent, String Name, String Value)
	{
		TElXMLDOMElement T = null;
		// Null or empty values write no child.
		if ((Value == null ? 0 : Value.length()) == 0)
			return;
		T = Document.createElementNS(FNamespaceURI, Name);
		if (Formatter == null)
		{
			SBXMLUtils.addTextToXMLElement(Value, T);
			Parent.appendChild(T);
		}
		else
			Formatter.appendElementWithText(Parent, T, Value, (short) 0);
	}

	public String getCity()
	{
		String result = "";
		result = FCity;
		return result;
	}

	public void setCity(String Value)
	{
		FCity = Value;
	}

	public String getStreetAddress()
	{
		String result = "";
		result = FStreetAddress;
		return result;
	}

	public void setStreetAddress(String Value)
	{
		FStreetAddress = Value;
	}

	public String getPostOfficeBox()
	{
		String result = "";
		result = FPostOfficeBox;
		return result;
	}

	public void setPostOfficeBox(String Value)
	{
		FPostOfficeBox = Value;
	}

	public String getPostalCode()
	{
		String result = "";
		result = FPostalCode;
		return result;
	}

	public void setPostalCode(String Value)
	{
		FPostalCode = Value;
	}

	public String getStateOrProvince()
	{
		String result = "";
		result = FStateOrProvince;
		return result;
	}

	public void setStateOrProvince(String Value)
	{
		FStateOrProvince = Value;
	}

	public String getCountryName()
	{
		String result = "";
		result = FCountryName;
		return result;
	}

	public void setCountryName(String Value)
	{
		FCountryName = Value;
	}

}
