package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

/**
 * The Signature element: SignedInfo, SignatureValue, KeyInfo, Objects and, for XAdES, the
 * QualifyingProperties and QualifyingPropertiesReferences, each written in an Object of its own.
 * Compliance 0 (xscDSIG) writes ds:Signature with FSignaturePrefix, 1 (xscEBICS) the EBICS
 * AuthSignature, whose children have no prefix. Qualifying properties and their references set
 * from outside are borrowed; those made by loading are owned.
 */
public class TElXMLSignature extends TElXMLCustomElement
{
	/**
	 * Empty means no Id attribute is written; setSignaturePropertiesReference makes one when
	 * signed properties need a target.
	 */
	protected String FID;
	protected TElXMLSignedInfo FSignedInfo;
	protected TElXMLSignatureValue FSignatureValue;
	protected TElXMLKeyInfo FKeyInfo;
	protected TElXMLObjectList FObjects;
	protected TElXMLQualifyingProperties FQualifyingProperties;
	/**
	 * True only for properties made by loadFromXML; only then do setQualifyingProperties and
	 * clearParts free them.
	 */
	protected boolean FOwnQualifyingProperties;
	protected TElXMLQualifyingPropertiesReferenceList FQualifyingPropertiesReferences;
	/**
	 * True only for a list made by loadFromXML; saveToXML writes the list in a new Object only
	 * when this is false.
	 */
	protected boolean FOwnQualifyingPropertiesReferences;
	protected short FSignatureCompliance;
	/**
	 * Taken from the SignedInfo prefix on load; not used for EBICS, which writes no prefix.
	 */
	protected String FSignaturePrefix;
	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	public TElXMLSignature()
	{
		super();
		FID = SBXMLDefs.EmptyXMLString;
		FSignedInfo = new TElXMLSignedInfo();
		FSignatureValue = new TElXMLSignatureValue();
		FKeyInfo = null;
		FObjects = null;
		FQualifyingProperties = null;
		FOwnQualifyingProperties = false;
		FQualifyingPropertiesReferences = null;
		FOwnQualifyingPropertiesReferences = false;
		FSignatureCompliance = 0;
		FSignaturePrefix = "ds";
		FCryptoProviderManager = null;
	}

	@Override
	public void Destroy()
	{
		clearParts();
		Object[] holder = new Object[] { FSignedInfo };
		SBUtils.freeAndNil(holder);
		FSignedInfo = (TElXMLSignedInfo) holder[0];
		holder[0] = FSignatureValue;
		SBUtils.freeAndNil(holder);
		FSignatureValue = (TElXMLSignatureValue) holder[0];
		String[] ss = new String[] { FID };
		SBUtils.releaseString(ss);
		FID = ss[0];
		ss[0] = FSignaturePrefix;
		SBUtils.releaseString(ss);
		FSignaturePrefix = ss[0];
		FCryptoProviderManager = null;
		super.Destroy();
	}

	/**
	 * Shared by clear and Destroy. Going through the setters means borrowed properties and
	 * references are only let go, while owned ones are freed.
	 */
	protected final void clearParts()
	{
		Object[] holder = new Object[] { FKeyInfo };
		SBUtils.freeAndNil(holder);
		FKeyInfo = (TElXMLKeyInfo) holder[0];
		holder[0] = FObjects;
		SBUtils.freeAndNil(holder);
		FObjects = (TElXMLObjectList) holder[0];
		setQualifyingProperties(null);
		setQualifyingPropertiesReferences(null);
	}

	@Override
	public void clear()
	{
		super.clear();
		clearParts();
		FSignedInfo.clear();
		FSignatureValue.clear();
		FID = SBXMLDefs.EmptyXMLString;
		// Back to a plain ds:Signature with the ds prefix, as after construction.
		FSignatureCompliance = 0;
		FSignaturePrefix = "ds";
	}

	/**
	 * True for an element (node type 1) with the given local name that is in the XML-DSig
	 * namespace or, whatever its namespace, has the ds prefix.
	 */
	protected static boolean isSigElement(TElXMLDOMNode Node, String Name)
	{
		boolean result = false;
		result = (Node.getNodeType() == 1) && (system.fpc_unicodestr_compare_equal(Node.getLocalName(), Name) == 0) && ((system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0) || (system.fpc_unicodestr_compare_equal(Node.getPrefix(), "ds") == 0));
		return result;
	}

	/**
	 * The XAdES version of a QualifyingProperties element, told by its namespace; a v1.3.2 one
	 * that uses the v1.4.1 namespace anywhere inside is version 4. Zero when not XAdES.
	 */
	protected static short getXAdESVersion(TElXMLDOMElement Element)
	{
		short result = 0;
		for (short v = 1; v <= 3; v++)
		{
			if (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), SBXMLAdES.getXAdESNamespaceURI(v, false)) == 0)
			{
				result = v;
				break;
			}
		}
		if ((result == 3) && usesNamespace(Element, SBXMLAdES.getXAdESNamespaceURI((short) 4, true)))
			result = 4;
		return result;
	}

	/**
	 * Depth-first over elements only; other nodes neither match nor are searched. The search stops
	 * at the first match.
	 */
	protected static boolean usesNamespace(TElXMLDOMNode Node, String NamespaceURI)
	{
		boolean result = false;
		TElXMLDOMNode Child = null;
		if (Node.getNodeType() != 1)
			return result;
		if (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), NamespaceURI) == 0)
			return true;
		Child = Node.getFirstChild();
		while ((Child != null) && !result)
		{
			result = usesNamespace(Child, NamespaceURI);
			Child = Child.getNextSibling();
		}
		return result;
	}

	/**
	 * Accepts ds:Signature (in the namespace or by its prefix) and the EBICS AuthSignature. Every
	 * Object goes into the object list; XAdES QualifyingProperties and
	 * QualifyingPropertiesReference found in them are loaded besides.
	 */
	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;
		TElXMLDOMNode Node = null;
		TElXMLDOMNode Child = null;
		TElXMLObject AObject = null;
		TElXMLQualifyingPropertiesReference QPRef = null;
		short Version = 0;
		// Cleared before any check, so even a load that throws leaves nothing from before.
		clear();
		if (Element == null)
			throw new EElXMLError(725003, "No XML element available.");
		// EBICS is told by local name and H003 namespace only; any other element must be a
		// Signature.
		if ((system.fpc_unicodestr_compare_equal(Element.getLocalName(), "AuthSignature") == 0) && (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.ebics.org/H003") == 0))
			FSignatureCompliance = SBXMLSec.xscEBICS;
		else if (isSigElement(Element, "Signature"))
			FSignatureCompliance = SBXMLSec.xscDSIG;
		else
			throw new EElXMLError(725009, "Invalid XML element.");
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		T = SBXMLSec.findChildElementSig(Element, "SignedInfo");
		if (T == null)
			throw new EElXMLError(725010, "XML element '%s' not found.", "Signature\\SignedInfo");
		// The prefix of SignedInfo is kept so that saving writes the same prefix.
		FSignaturePrefix = T.getPrefix();
		FSignedInfo.loadFromXML(T);
		T = SBXMLSec.findChildElementSig(Element, "SignatureValue");
		if (T == null)
			throw new EElXMLError(725010, "XML element '%s' not found.", "Signature\\SignatureValue");
		FSignatureValue.loadFromXML(T);
		// KeyInfo is optional and is made only when present.
		T = SBXMLSec.findChildElementSig(Element, "KeyInfo");
		if (T != null)
			getKeyInfo().loadFromXML(T);
		Node = Element.getFirstChild();
		while (Node != null)
		{
			if (isSigElement(Node, "Object"))
			{
				AObject = new TElXMLObject();
				// Added before loading, so the Object is in the list even when its loading throws.
				getObjects().add(AObject);
				AObject.loadFromXML((TElXMLDOMElement) Node);
				Child = Node.getFirstChild();
				while (Child != null)
				{
					if (Child.getNodeType() == 1)
					{
						// Children outside a XAdES namespace give version 0 and are passed over.
						Version = getXAdESVersion((TElXMLDOMElement) Child);
						// Only the first QualifyingProperties is loaded; later ones are kept only
						// inside their Object.
						if ((Version > 0) && (FQualifyingProperties == null) && (system.fpc_unicodestr_compare_equal(Child.getLocalName(), "QualifyingProperties") == 0))
						{
							FQualifyingProperties = new TElXMLQualifyingProperties(Version);
							FOwnQualifyingProperties = true;
							FQualifyingProperties.loadFromXML((TElXMLDOMElement) Child);
						}
						else if ((Version > 0) && (system.fpc_unicodestr_compare_equal(Child.getLocalName(), "QualifyingPropertiesReference") == 0))
						{
							if (FQualifyingPropertiesReferences == null)
							{
								FQualifyingPropertiesReferences = new TElXMLQualifyingPropertiesReferenceList();
								FOwnQualifyingPropertiesReferences = true;
							}
							// Each reference keeps the version told by its own namespace.
							QPRef = new TElXMLQualifyingPropertiesReference(Version);
							FQualifyingPropertiesReferences.add(QPRef);
							QPRef.loadFromXML((TElXMLDOMElement) Child);
						}
					}
					Child = Child.getNextSibling();
				}
			}
			Node = Node.getNextSibling();
		}
	}

	/**
	 * An Object of the list that holds the loaded QualifyingProperties is written from the
	 * properties themselves, so it is skipped.
	 */
	protected final boolean isQualifyingPropertiesHolder(TElXMLObject AObject)
	{
		boolean result = false;
		Object Item = null;
		if (FQualifyingProperties == null)
			return result;
		// Matched by local name only, so while any properties are held, loaded or set, every
		// Object holding a QualifyingProperties element is left out of the output.
		for (int i = 0; i <= AObject.getDataList().getCount() - 1; i++)
		{
			Item = AObject.getDataList().getItem(i);
			if ((Item instanceof TElXMLDOMElement) && (system.fpc_unicodestr_compare_equal(((TElXMLDOMElement) Item).getLocalName(), "QualifyingProperties") == 0))
			{
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement O = null;
		if (Document == null)
			throw new EElXMLError(725002, "No XML document available.");
		if (FSignatureCompliance == SBXMLSec.xscEBICS)
			result = Document.createElementNS("http://www.ebics.org/H003", "AuthSignature");
		else
			result = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
		FXMLElement = result;
		// A null or empty Id writes no attribute.
		if ((FID == null ? 0 : FID.length()) > 0)
			result.setAttribStrings("Id", FID);
		// Children go in the order SignedInfo, SignatureValue, KeyInfo, then Objects; a KeyInfo
		// with nothing in it is left out.
		saveChild(FSignedInfo, result, Document, Formatter);
		saveChild(FSignatureValue, result, Document, Formatter);
		if ((FKeyInfo != null) && !FKeyInfo.isEmpty())
			saveChild(FKeyInfo, result, Document, Formatter);
		if (FObjects != null)
		{
			for (int i = 0; i <= FObjects.getCount() - 1; i++)
			{
				if (!isQualifyingPropertiesHolder(FObjects.getObject(i)))
					saveChild(FObjects.getObject(i), result, Document, Formatter);
			}
		}
		// Empty properties write no Object at all.
		if ((FQualifyingProperties != null) && !FQualifyingProperties.isEmpty())
		{
			// Without an Id the target is left as it was.
			if ((FID == null ? 0 : FID.length()) > 0)
				FQualifyingProperties.setTarget("#" + FID);
			O = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "Object");
			saveInObject(FQualifyingProperties, O, result, Document, Formatter);
			appendObject(O, result, Formatter);
			// The SignedProperties reference is digested over the element just written.
			if (FSignedInfo.FSigPropRef != null)
				FSignedInfo.FSigPropRef.setURINode(FQualifyingProperties.getSignedProperties().getXMLElement());
		}
		// Loaded references are written back with the Object that holds them in the list.
		if ((FQualifyingPropertiesReferences != null) && !FOwnQualifyingPropertiesReferences && (FQualifyingPropertiesReferences.getCount() > 0))
		{
			O = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "Object");
			for (int i = 0; i <= FQualifyingPropertiesReferences.getCount() - 1; i++)
				saveInObject(FQualifyingPropertiesReferences.getQualifyingPropertiesReference(i), O, result, Document, Formatter);
			appendObject(O, result, Formatter);
		}
		// An empty prefix writes the signature in the default namespace.
		SBXMLUtils.addPrefixes(result, (FSignatureCompliance == SBXMLSec.xscEBICS) ? SBXMLDefs.EmptyXMLString : FSignaturePrefix, "http://www.w3.org/2000/09/xmldsig#");
		return result;
	}

	/**
	 * Without a formatter the child is appended as saved; with one, the formatter places it.
	 */
	protected static void saveChild(TElXMLCustomElement Child, TElXMLDOMElement Parent, TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Formatter == null)
			Parent.appendChild(Child.saveToXML(Document));
		else
			Formatter.appendElement(Parent, Child, Document);
	}

	protected static void saveInObject(TElXMLCustomElement Child, TElXMLDOMElement AObject, TElXMLDOMElement Parent, TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Formatter == null)
			AObject.appendChild(Child.saveToXML(Document));
		else
		{
			// The Object is not in the tree yet, so the signature is pushed to give its children
			// their depth.
			Formatter.push(Parent);
			try
			{
				Formatter.appendElement(AObject, Child, Document);
			}
			finally
			{
				Formatter.pop();
			}
		}
	}

	protected static void appendObject(TElXMLDOMElement AObject, TElXMLDOMElement Parent, TElXMLCustomFormatter Formatter)
	{
		if (Formatter == null)
			Parent.appendChild(AObject);
		else
			Formatter.appendElement(Parent, AObject);
	}

	/**
	 * Makes the reference to the XAdES SignedProperties when there are signed properties, giving
	 * them and the signature an Id if they have none. The reference type follows the XAdES
	 * version.
	 */
	public final void setSignaturePropertiesReference()
	{
		String ID = "";
		TElXMLReference Ref = null;
		// Dropped first, so with no properties or with empty signed properties SignedInfo ends up
		// with no such reference.
		FSignedInfo.setSigPropRef(null);
		if ((FQualifyingProperties == null) || FQualifyingProperties.getSignedProperties().isEmpty())
			return;
		ID = FQualifyingProperties.getSignedProperties().getID();
		if ((ID == null ? 0 : ID.length()) == 0)
		{
			// A random decimal suffix, for example SignedProperties-123456789; the mask keeps the
			// number non-negative.
			ID = "SignedProperties-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 4294967295L);
			FQualifyingProperties.getSignedProperties().setID(ID);
		}
		// QualifyingProperties target the signature by its Id.
		if ((FID == null ? 0 : FID.length()) == 0)
			FID = "Signature-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 4294967295L);
		Ref = new TElXMLReference();
		Ref.setURI("#" + ID);
		// XAdES versions 1 and 2 have their own type URIs; every other version gets the
		// versionless one.
		switch (FQualifyingProperties.getXAdESVersion())
		{
			case 1:
				Ref.setRefType("http://uri.etsi.org/01903/v1.1.1#SignedProperties");
				break;
			case 2:
				Ref.setRefType("http://uri.etsi.org/01903/v1.2.2#SignedProperties");
				break;
			default:
				Ref.setRefType("http://uri.etsi.org/01903#SignedProperties");
				break;
		}
		FSignedInfo.setSigPropRef(Ref);
	}

	public void setID(String value)
	{
		FID = value;
	}

	public TElXMLSignedInfo getSignedInfo()
	{
		TElXMLSignedInfo result = null;
		result = FSignedInfo;
		return result;
	}

	public TElXMLSignatureValue getSignatureValue()
	{
		TElXMLSignatureValue result = null;
		result = FSignatureValue;
		return result;
	}

	/**
	 * Made on first use with the crypto provider manager of that moment.
	 */
	public final TElXMLKeyInfo getKeyInfo()
	{
		TElXMLKeyInfo result = null;
		if (FKeyInfo == null)
		{
			FKeyInfo = new TElXMLKeyInfo();
			FKeyInfo.setCryptoProviderManager(FCryptoProviderManager);
		}
		result = FKeyInfo;
		return result;
	}

	public final TElXMLObjectList getObjects()
	{
		TElXMLObjectList result = null;
		if (FObjects == null)
			FObjects = new TElXMLObjectList();
		result = FObjects;
		return result;
	}

	public TElXMLQualifyingProperties getQualifyingProperties()
	{
		TElXMLQualifyingProperties result = null;
		result = FQualifyingProperties;
		return result;
	}

	/**
	 * The properties are borrowed; loaded ones held before are freed.
	 */
	public final void setQualifyingProperties(TElXMLQualifyingProperties Value)
	{
		// Setting the held object again changes nothing, ownership included.
		if (FQualifyingProperties != Value)
		{
			if (FOwnQualifyingProperties)
			{
				Object[] holder = new Object[] { FQualifyingProperties };
				SBUtils.freeAndNil(holder);
			}
			FQualifyingProperties = Value;
			FOwnQualifyingProperties = false;
		}
	}

	public TElXMLQualifyingPropertiesReferenceList getQualifyingPropertiesReferences()
	{
		TElXMLQualifyingPropertiesReferenceList result = null;
		result = FQualifyingPropertiesReferences;
		return result;
	}

	/**
	 * The list is borrowed; a loaded one held before is freed.
	 */
	public final void setQualifyingPropertiesReferences(TElXMLQualifyingPropertiesReferenceList Value)
	{
		// Setting the held list again changes nothing, ownership included.
		if (FQualifyingPropertiesReferences != Value)
		{
			if (FOwnQualifyingPropertiesReferences)
			{
				Object[] holder = new Object[] { FQualifyingPropertiesReferences };
				SBUtils.freeAndNil(holder);
			}
			FQualifyingPropertiesReferences = Value;
			FOwnQualifyingPropertiesReferences = false;
		}
	}

	public short getSignatureCompliance()
	{
		short result = 0;
		result = FSignatureCompliance;
		return result;
	}

	public void setSignatureCompliance(short value)
	{
		FSignatureCompliance = value;
	}

	public void setSignaturePrefix(String value)
	{
		FSignaturePrefix = value;
	}

	/**
	 * Passed on to a KeyInfo already made; one made later gets it through getKeyInfo.
	 */
	public void setCryptoProviderManager(TElCustomCryptoProviderManager value)
	{
		FCryptoProviderManager = value;
		if (FKeyInfo != null)
			FKeyInfo.setCryptoProviderManager(value);
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
