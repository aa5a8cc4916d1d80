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
 * XAdES CRLIdentifier element of a CRLRef: the CRL's Issuer, IssueTime and optional Number, and
 * an optional URI attribute where the CRL can be found.
 */
public class TElXMLCRLIdentifier extends TElXMLAdESElement
{
	protected String FURI;
	protected String FIssuer;
	protected Date FIssueTime;
	protected byte[] FNumber;

	public TElXMLCRLIdentifier(short AVersion)
	{
		// Uses the default element name and the namespace without v1.4.1 support.
		this(AVersion, "CRLIdentifier", false);
	}

	public TElXMLCRLIdentifier(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		FURI = SBXMLDefs.EmptyXMLString;
		FIssuer = SBXMLDefs.EmptyXMLString;
		// The empty date marks "not set"; isEmpty compares against it.
		FIssueTime = SBUtils.emptyDateTime();
		FNumber = SBUtils.emptyArray();
	}

	@Override
	public void Destroy()
	{
		String[] strRef = new String[] { FURI };
		SBUtils.releaseString(strRef);
		FURI = strRef[0];
		strRef = new String[] { FIssuer };
		SBUtils.releaseString(strRef);
		FIssuer = strRef[0];
		byte[][] bufRef = new byte[][] { FNumber };
		SBUtils.releaseArray(bufRef);
		FNumber = bufRef[0];
		super.Destroy();
	}

	@Override
	public void assign(TElXMLAdESElement Source)
	{
		if (!(Source instanceof TElXMLCRLIdentifier))
			throw new EElXMLAdESError(726275, "Invalid type cast");
		super.assign(Source);
		// The strings and the IssueTime Date are shared with Source, so a change made to that Date
		// object shows in both. Number goes through cloneArray.
		FURI = ((TElXMLCRLIdentifier) Source).FURI;
		FIssuer = ((TElXMLCRLIdentifier) Source).FIssuer;
		FIssueTime = ((TElXMLCRLIdentifier) Source).FIssueTime;
		FNumber = SBUtils.cloneArray(((TElXMLCRLIdentifier) Source).FNumber);
	}

	@Override
	public void clear()
	{
		super.clear();
		FURI = SBXMLDefs.EmptyXMLString;
		FIssuer = SBXMLDefs.EmptyXMLString;
		FIssueTime = SBUtils.emptyDateTime();
		FNumber = SBUtils.emptyArray();
	}

	@Override
	public boolean isEmpty()
	{
		boolean result = false;
		// Empty only when all four fields are unset; a null string or array counts as empty.
		result = ((FURI == null ? 0 : FURI.length()) == 0) && ((FIssuer == null ? 0 : FIssuer.length()) == 0) && SBUtils.dateTimeEquals(FIssueTime, SBUtils.emptyDateTime()) && ((FNumber == null ? 0 : FNumber.length) == 0);
		return result;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;
		// clear runs before the checks, so a rejected element still leaves this object empty.
		clear();
		if (Element == null)
			throw new EElXMLAdESError(725003, "No XML element available.");
		// local name is compared case-insensitively, namespace exactly
		if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(FName)) != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0)
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		// The element is kept only after its name and namespace pass the check.
		FXMLElement = Element;
		FURI = Element.getAttribStrings("URI");
		T = SBXMLSec.findChildElementXAdES(Element, "Issuer", FNamespaceURI);
		// Missing children keep the values clear just set.
		if (T != null)
			FIssuer = SBXMLUtils.getStrictTextFromXMLElement(T);
		T = SBXMLSec.findChildElementXAdES(Element, "IssueTime", FNamespaceURI);
		if (T != null)
			FIssueTime = SBXMLUtils.xmlStringToDateTime(SBStrUtils.stringTrim(SBXMLUtils.getStrictTextFromXMLElement(T)));
		T = SBXMLSec.findChildElementXAdES(Element, "Number", FNamespaceURI);
		if (T != null)
			FNumber = SBXMLUtils.convertBigIntToBinary(SBStrUtils.stringTrim(SBXMLUtils.getStrictTextFromXMLElement(T)), true);
	}

	/**
	 * Issuer and IssueTime are mandatory and always written; Number only when known.
	 */
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		if ((FURI == null ? 0 : FURI.length()) > 0)
			result.setAttribStrings("URI", FURI);
		appendTextElement(Document, Formatter, result, "Issuer", FIssuer);
		// Written even when unset; the empty date is formatted as it stands.
		appendTextElement(Document, Formatter, result, "IssueTime", SBXMLUtils.dateTimeToXMLString(FIssueTime));
		if ((FNumber == null ? 0 : FNumber.length) > 0)
			appendTextElement(Document, Formatter, result, "Number", SBXMLUtils.convertBinaryToBigInt(FNumber, true));
		return result;
	}

	protected final void appendTextElement(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter, TElXMLDOMElement Parent, String Name, String Value)
	{
		TElXMLDOMElement T = null;
		T = Document.createElementNS(FNamespaceURI, Name);
		// Without a formatter the text and the append are done here; with one, the formatter does
		// both.
		if (Formatter == null)
		{
			SBXMLUtils.addTextToXMLElement(Value, T);
			Parent.appendChild(T);
		}
		else
			Formatter.appendElementWithText(Parent, T, Value, (short) 0);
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

	public void setIssuer(String Value)
	{
		FIssuer = Value;
	}

	public void setIssueTimeUTC(Date Value)
	{
		FIssueTime = Value;
	}

	public void setNumber(byte[] Value)
	{
		FNumber = SBUtils.cloneArray(Value);
	}

}
