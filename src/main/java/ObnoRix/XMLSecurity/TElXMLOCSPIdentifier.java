package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import java.util.Date;

import org.freepascal.rtl.system;

/**
 * XAdES OCSPIdentifier element of an OCSPRef: the ResponderID and ProducedAt of the response, and
 * an optional URI attribute where it can be found. Versions 1 and 2 write the responder as text
 * (type 0); from v1.3.2 on it is ByName (type 1) or ByKey (type 2, the base64 SHA-1 key hash).
 */
public class TElXMLOCSPIdentifier extends TElXMLAdESElement
{
	protected String FURI;
	protected String FResponderID;
	protected short FResponderIDType;
	protected Date FProducedAt;

	public TElXMLOCSPIdentifier(short AVersion)
	{
		this(AVersion, "OCSPIdentifier", false);
	}

	public TElXMLOCSPIdentifier(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		FURI = SBXMLDefs.EmptyXMLString;
		FResponderID = SBXMLDefs.EmptyXMLString;
		FResponderIDType = 0;
		FProducedAt = SBUtils.emptyDateTime();
	}

	@Override
	public void Destroy()
	{
		// releaseString takes its argument through a one-slot array, so the field is read back
		// from that slot afterwards.
		String[] strRef = new String[] { FURI };
		SBUtils.releaseString(strRef);
		FURI = strRef[0];
		strRef = new String[] { FResponderID };
		SBUtils.releaseString(strRef);
		FResponderID = strRef[0];
		super.Destroy();
	}

	@Override
	public void assign(TElXMLAdESElement Source)
	{
		// The type is checked before super.assign, so a wrong source raises error 726275 and
		// nothing is copied.
		if (!(Source instanceof TElXMLOCSPIdentifier))
			throw new EElXMLAdESError(726275, "Invalid type cast");
		super.assign(Source);
		FURI = ((TElXMLOCSPIdentifier) Source).FURI;
		FResponderID = ((TElXMLOCSPIdentifier) Source).FResponderID;
		FResponderIDType = ((TElXMLOCSPIdentifier) Source).FResponderIDType;
		// The Date reference is shared with the source, not copied.
		FProducedAt = ((TElXMLOCSPIdentifier) Source).FProducedAt;
	}

	@Override
	public void clear()
	{
		super.clear();
		FURI = SBXMLDefs.EmptyXMLString;
		FResponderID = SBXMLDefs.EmptyXMLString;
		FResponderIDType = 0;
		FProducedAt = SBUtils.emptyDateTime();
	}

	@Override
	public boolean isEmpty()
	{
		boolean result = false;
		// A null string counts as empty. The responder type is not checked, so an element that
		// holds only a type is still empty.
		result = ((FURI == null ? 0 : FURI.length()) == 0) && ((FResponderID == null ? 0 : FResponderID.length()) == 0) && SBUtils.dateTimeEquals(FProducedAt, SBUtils.emptyDateTime());
		return result;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;
		TElXMLDOMElement T2 = null;
		// Clearing first means a load that throws leaves the element empty, not holding old
		// values.
		clear();
		if (Element == null)
			throw new EElXMLAdESError(725003, "No XML element available.");
		// local name is compared case-insensitively, namespace exactly
		if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(FName)) != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0)
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		FXMLElement = Element;
		FURI = Element.getAttribStrings("URI");
		T = SBXMLSec.findChildElementXAdES(Element, "ResponderID", FNamespaceURI);
		if (T != null)
		{
			T2 = SBXMLSec.findChildElementXAdES(T, "ByName", FNamespaceURI);
			if (T2 != null)
			{
				FResponderID = SBXMLUtils.getStrictTextFromXMLElement(T2);
				// ByName text is kept as read. Only the ByKey text below is trimmed.
				FResponderIDType = 1;
			}
			else
			{
				T2 = SBXMLSec.findChildElementXAdES(T, "ByKey", FNamespaceURI);
				if (T2 != null)
				{
					FResponderID = SBStrUtils.stringTrim(SBXMLUtils.getStrictTextFromXMLElement(T2));
					FResponderIDType = 2;
				}
				else
					FResponderID = SBXMLUtils.getStrictTextFromXMLElement(T);
			}
		}
		T = SBXMLSec.findChildElementXAdES(Element, "ProducedAt", FNamespaceURI);
		if (T != null)
			FProducedAt = SBXMLUtils.xmlStringToDateTime(SBStrUtils.stringTrim(SBXMLUtils.getStrictTextFromXMLElement(T)));
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement T = null;
		TElXMLDOMElement T2 = null;
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		if ((FURI == null ? 0 : FURI.length()) > 0)
			result.setAttribStrings("URI", FURI);
		T = Document.createElementNS(FNamespaceURI, "ResponderID");
		// Any type other than 1 or 2 writes the responder as plain text directly inside
		// ResponderID.
		if ((FResponderIDType == 1) || (FResponderIDType == 2))
		{
			if (FResponderIDType == 1)
				T2 = Document.createElementNS(FNamespaceURI, "ByName");
			else
				T2 = Document.createElementNS(FNamespaceURI, "ByKey");
			if (Formatter == null)
			{
				SBXMLUtils.addTextToXMLElement(FResponderID, T2);
				T.appendChild(T2);
				result.appendChild(T);
			}
			else
			{
				// result is pushed as the enclosing level while ByName or ByKey goes into
				// ResponderID, and popped before ResponderID is added to result.
				Formatter.push(result);
				Formatter.appendElementWithText(T, T2, FResponderID, (short) 0);
				Formatter.pop();
				Formatter.appendElement(result, T);
			}
		}
		else
		{
			if (Formatter == null)
			{
				SBXMLUtils.addTextToXMLElement(FResponderID, T);
				result.appendChild(T);
			}
			else
				Formatter.appendElementWithText(result, T, FResponderID, (short) 0);
		}
		// ProducedAt is always written, even when it holds the empty date.
		T = Document.createElementNS(FNamespaceURI, "ProducedAt");
		if (Formatter == null)
		{
			SBXMLUtils.addTextToXMLElement(SBXMLUtils.dateTimeToXMLString(FProducedAt), T);
			result.appendChild(T);
		}
		else
			Formatter.appendElementWithText(result, T, SBXMLUtils.dateTimeToXMLString(FProducedAt), (short) 0);
		return result;
	}

	public String getURI()
	{
		String result = "";
		result = FURI;
		return result;
	}

	public void setURI(String Value)
	{
		FURI = Value;
	}

	public void setResponderID(String Value)
	{
		FResponderID = Value;
	}

	public void setResponderIDType(short Value)
	{
		FResponderIDType = Value;
	}

	public Date getProducedAtUTC()
	{
		Date result = null;
		result = FProducedAt;
		return result;
	}

	public void setProducedAtUTC(Date Value)
	{
		FProducedAt = Value;
	}

}
