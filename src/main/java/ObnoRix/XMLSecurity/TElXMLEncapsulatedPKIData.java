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
 * XAdES EncapsulatedPKIDataType: base64 content with optional Id and, from v1.2.2 on, Encoding
 * attributes. Encoding: 0 none, 1 DER, 2 BER, 3 CER, 4 PER, 5 XER.
 */
public class TElXMLEncapsulatedPKIData extends TElXMLAdESElement
{
	protected String FID;
	protected byte[] FData;
	protected short FEncoding;

	public TElXMLEncapsulatedPKIData(short AVersion)
	{
		this(AVersion, "EncapsulatedPKIData", false);
	}

	public TElXMLEncapsulatedPKIData(short AVersion, String AName)
	{
		this(AVersion, AName, false);
	}

	public TElXMLEncapsulatedPKIData(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		FID = SBXMLDefs.EmptyXMLString;
		FData = SBUtils.emptyArray();
		FEncoding = 0;
	}

	public TElXMLEncapsulatedPKIData()
	{
	}

	@Override
	public void Destroy()
	{
		String[] strRef = new String[] { FID };
		SBUtils.releaseString(strRef);
		FID = strRef[0];
		byte[][] bufRef = new byte[][] { FData };
		SBUtils.releaseArray(bufRef);
		FData = bufRef[0];
		super.Destroy();
	}

	/**
	 * The data is copied, not shared; version and namespace stay this object's own.
	 */
	@Override
	public void assign(TElXMLAdESElement Source)
	{
		if (!(Source instanceof TElXMLEncapsulatedPKIData))
			throw new EElXMLAdESError(726275, "Invalid type cast");
		super.assign(Source);
		FID = ((TElXMLEncapsulatedPKIData) Source).FID;
		// The encoding is copied along with Id and data.
		FData = SBUtils.cloneArray(((TElXMLEncapsulatedPKIData) Source).FData);
		FEncoding = ((TElXMLEncapsulatedPKIData) Source).FEncoding;
	}

	@Override
	public void clear()
	{
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		FData = SBUtils.emptyArray();
		FEncoding = 0;
	}

	@Override
	public boolean isEmpty()
	{
		boolean result = false;
		// Encoding is not considered: an object with only an encoding set still counts as empty.
		result = ((FID == null ? 0 : FID.length()) == 0) && ((FData == null ? 0 : FData.length) == 0);
		return result;
	}

	/**
	 * Version 1 has no Encoding attribute, so any found there is ignored; an unknown encoding URI
	 * reads as 0.
	 */
	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// clear runs first, so a rejected element leaves this object empty rather than holding old
		// content.
		clear();
		if (Element == null)
			throw new EElXMLAdESError(725003, "No XML element available.");
		// local name is compared case-insensitively, namespace exactly
		if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(FName)) != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0)
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		FXMLElement = Element;
		// A missing Id attribute yields whatever getAttribStrings returns for an absent attribute,
		// so nothing is set here for it.
		FID = Element.getAttribStrings("Id");
		if (FVersion != 1)
			FEncoding = uriToEncoding(Element.getAttribStrings("Encoding"));
		// The element's whole text content is decoded as base64.
		FData = SBXMLUtils.convertFromBase64String(SBXMLUtils.getTextFromXMLElement(Element));
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		// Id is written only when non-empty, so a cleared object writes no Id attribute.
		if ((FID == null ? 0 : FID.length()) > 0)
			result.setAttribStrings("Id", FID);
		// Encoding 0 means none, so no attribute is written for it.
		if ((FVersion != 1) && (FEncoding != 0))
			result.setAttribStrings("Encoding", encodingToURI(FEncoding));
		if (Formatter == null)
			SBXMLUtils.addTextToXMLElement(SBXMLUtils.convertToBase64String(FData), result);
		else
			Formatter.appendText(result, SBXMLUtils.convertToBase64String(FData), (short) 1);
		return result;
	}

	/**
	 * The encoding URIs are defined in the v1.2.2 namespace and kept by later versions.
	 */
	protected static String encodingToURI(short Encoding)
	{
		// Any value outside 1..5, including 0, gives an empty string.
		String result = "";
		switch (Encoding)
		{
			case 1:
				result = "http://uri.etsi.org/01903/v1.2.2#DER";
				break;
			case 2:
				result = "http://uri.etsi.org/01903/v1.2.2#BER";
				break;
			case 3:
				result = "http://uri.etsi.org/01903/v1.2.2#CER";
				break;
			case 4:
				result = "http://uri.etsi.org/01903/v1.2.2#PER";
				break;
			case 5:
				result = "http://uri.etsi.org/01903/v1.2.2#XER";
				break;
		}
		return result;
	}

	protected static short uriToEncoding(String URI)
	{
		short result = 0;
		short i;
		for (i = 1; i <= 5; i++)
		{
			if (system.fpc_unicodestr_compare_equal(URI, encodingToURI(i)) == 0)
			{
				result = i;
				break;
			}
		}
		return result;
	}

	public byte[] getData()
	{
		byte[] result = null;
		// Returns the stored array, not a copy.
		result = FData;
		return result;
	}

	public void setData(byte[] Value)
	{
		FData = SBUtils.cloneArray(Value);
	}

	public void setEncoding(short Value)
	{
		FEncoding = Value;
	}

}
