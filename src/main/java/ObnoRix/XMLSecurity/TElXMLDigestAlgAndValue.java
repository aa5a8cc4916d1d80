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
 * XAdES DigestAlgAndValueType (CertDigest, SigPolicyHash, DigestAlgAndValue): a ds:DigestMethod
 * URI and a ds:DigestValue.
 */
public class TElXMLDigestAlgAndValue extends TElXMLAdESElement
{
	protected String FDigestMethod;
	protected byte[] FDigestValue;

	public TElXMLDigestAlgAndValue(short AVersion, String AName)
	{
		this(AVersion, AName, false);
	}

	public TElXMLDigestAlgAndValue(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		FDigestMethod = SBXMLDefs.EmptyXMLString;
		FDigestValue = SBUtils.emptyArray();
	}

	@Override
	public void Destroy()
	{
		String[] strRef = new String[] { FDigestMethod };
		SBUtils.releaseString(strRef);
		FDigestMethod = strRef[0];
		byte[][] bufRef = new byte[][] { FDigestValue };
		SBUtils.releaseArray(bufRef);
		FDigestValue = bufRef[0];
		super.Destroy();
	}

	/**
	 * The digest is copied, not shared; version and namespace stay this object's own.
	 */
	@Override
	public void assign(TElXMLAdESElement Source)
	{
		// The type is checked before anything is copied, so a wrong source throws with this object
		// unchanged.
		if (!(Source instanceof TElXMLDigestAlgAndValue))
			throw new EElXMLAdESError(726275, "Invalid type cast");
		super.assign(Source);
		// The string is shared because strings are immutable; the byte array below is cloned.
		FDigestMethod = ((TElXMLDigestAlgAndValue) Source).FDigestMethod;
		FDigestValue = SBUtils.cloneArray(((TElXMLDigestAlgAndValue) Source).FDigestValue);
	}

	@Override
	public void clear()
	{
		super.clear();
		// Resets to the same values the constructor sets.
		FDigestMethod = SBXMLDefs.EmptyXMLString;
		FDigestValue = SBUtils.emptyArray();
	}

	@Override
	public boolean isEmpty()
	{
		boolean result = false;
		// Empty only when both method and value are empty; a null counts as empty.
		result = ((FDigestMethod == null ? 0 : FDigestMethod.length()) == 0) && ((FDigestValue == null ? 0 : FDigestValue.length) == 0);
		return result;
	}

	/**
	 * A missing DigestMethod or DigestValue leaves that part empty.
	 */
	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;
		// clear runs before the checks, so a rejected or null element leaves this object empty
		// rather than holding its previous content.
		clear();
		if (Element == null)
			throw new EElXMLAdESError(725003, "No XML element available.");
		// local name is compared case-insensitively, namespace exactly
		if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(FName)) != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0)
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		// Recorded only after the element has passed both checks.
		FXMLElement = Element;
		T = SBXMLSec.findChildElementSig(Element, "DigestMethod");
		if (T != null)
			FDigestMethod = T.getAttribStrings("Algorithm");
		T = SBXMLSec.findChildElementSig(Element, "DigestValue");
		if (T != null)
			FDigestValue = SBXMLUtils.convertFromBase64String(SBXMLUtils.getTextFromXMLElement(T));
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement T = null;
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		// Both children are mandatory in the schema and always written, method first.
		T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
		T.setAttribStrings("Algorithm", FDigestMethod);
		if (Formatter == null)
			result.appendChild(T);
		else
			Formatter.appendElement(result, T);
		T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "DigestValue");
		if (Formatter == null)
		{
			// Without a formatter, the text goes into DigestValue before it is attached.
			SBXMLUtils.addTextToXMLElement(SBXMLUtils.convertToBase64String(FDigestValue), T);
			result.appendChild(T);
		}
		else
			Formatter.appendElementWithText(result, T, SBXMLUtils.convertToBase64String(FDigestValue), (short) 1);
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

	public byte[] getDigestValue()
	{
		byte[] result = null;
		// Returns the stored array, not a copy; setDigestValue, by contrast, stores a copy of its
		// argument.
		result = FDigestValue;
		return result;
	}

	public void setDigestValue(byte[] Value)
	{
		FDigestValue = SBUtils.cloneArray(Value);
	}

}
