package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

/**
 * XAdES SignedProperties element: an optional Id plus SignedSignatureProperties and
 * SignedDataObjectProperties, each created on first access.
 */
public class TElXMLSignedProperties extends TElXMLAdESElement
{
	protected String FID;
	protected TElXMLSignedSignatureProperties FSignedSignatureProperties;
	protected TElXMLSignedDataObjectProperties FSignedDataObjectProperties;

	/**
	 * Never returns null; the child takes this element's version.
	 */
	public final TElXMLSignedSignatureProperties getSignedSignatureProperties()
	{
		TElXMLSignedSignatureProperties result = null;
		// Created lazily with this element's version, so a child that was never touched costs
		// nothing and counts as empty.
		if (FSignedSignatureProperties == null)
			FSignedSignatureProperties = new TElXMLSignedSignatureProperties(FVersion);
		result = FSignedSignatureProperties;
		return result;
	}

	public final TElXMLSignedDataObjectProperties getSignedDataObjectProperties()
	{
		TElXMLSignedDataObjectProperties result = null;
		if (FSignedDataObjectProperties == null)
			FSignedDataObjectProperties = new TElXMLSignedDataObjectProperties(FVersion);
		result = FSignedDataObjectProperties;
		return result;
	}

	public TElXMLSignedProperties(short AVersion)
	{
		// Uses the element name SignedProperties with SupportedV141 false.
		this(AVersion, "SignedProperties", false);
	}

	public TElXMLSignedProperties(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		FID = SBXMLDefs.EmptyXMLString;
		FSignedSignatureProperties = null;
		FSignedDataObjectProperties = null;
	}

	@Override
	public void Destroy()
	{
		// Each child is freed through a one-slot array, and the field takes back what freeAndNil
		// leaves in the slot.
		Object[] objRef = new Object[] { FSignedSignatureProperties };
		SBUtils.freeAndNil(objRef);
		FSignedSignatureProperties = (TElXMLSignedSignatureProperties) objRef[0];
		objRef = new Object[] { FSignedDataObjectProperties };
		SBUtils.freeAndNil(objRef);
		FSignedDataObjectProperties = (TElXMLSignedDataObjectProperties) objRef[0];
		String[] strRef = new String[] { FID };
		SBUtils.releaseString(strRef);
		FID = strRef[0];
		super.Destroy();
	}

	/**
	 * Both children are freed, so the getters build new ones.
	 */
	@Override
	public void clear()
	{
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		Object[] objRef = new Object[] { FSignedSignatureProperties };
		SBUtils.freeAndNil(objRef);
		FSignedSignatureProperties = (TElXMLSignedSignatureProperties) objRef[0];
		objRef = new Object[] { FSignedDataObjectProperties };
		SBUtils.freeAndNil(objRef);
		FSignedDataObjectProperties = (TElXMLSignedDataObjectProperties) objRef[0];
	}

	/**
	 * A child that was never created counts as empty.
	 */
	@Override
	public boolean isEmpty()
	{
		boolean result = false;
		// An Id alone is enough to make the element non-empty.
		result = ((FID == null ? 0 : FID.length()) == 0) && ((FSignedSignatureProperties == null) || FSignedSignatureProperties.isEmpty()) && ((FSignedDataObjectProperties == null) || FSignedDataObjectProperties.isEmpty());
		return result;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;
		// Clears first, so after a rejected element both children are gone and the getters build
		// fresh ones.
		clear();
		if (Element == null)
			throw new EElXMLAdESError(725003, "No XML element available.");
		// local name is compared case-insensitively, namespace exactly
		if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(FName)) != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0)
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		// A missing child is not an error; it stays uncreated and counts as empty.
		T = SBXMLSec.findChildElementXAdES(Element, "SignedSignatureProperties", FNamespaceURI);
		if (T != null)
			getSignedSignatureProperties().loadFromXML(T);
		T = SBXMLSec.findChildElementXAdES(Element, "SignedDataObjectProperties", FNamespaceURI);
		if (T != null)
			getSignedDataObjectProperties().loadFromXML(T);
	}

	/**
	 * Empty or never-created children are left out.
	 */
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		if ((FID == null ? 0 : FID.length()) > 0)
			result.setAttribStrings("Id", FID);
		if ((FSignedSignatureProperties != null) && !FSignedSignatureProperties.isEmpty())
		{
			if (Formatter == null)
				result.appendChild(FSignedSignatureProperties.saveToXML(Document));
			else
				Formatter.appendElement(result, FSignedSignatureProperties, Document);
		}
		if ((FSignedDataObjectProperties != null) && !FSignedDataObjectProperties.isEmpty())
		{
			if (Formatter == null)
				result.appendChild(FSignedDataObjectProperties.saveToXML(Document));
			else
				Formatter.appendElement(result, FSignedDataObjectProperties, Document);
		}
		return result;
	}

	public String getID()
	{
		String result = "";
		result = FID;
		return result;
	}

	public void setID(String Value)
	{
		FID = Value;
	}

}
