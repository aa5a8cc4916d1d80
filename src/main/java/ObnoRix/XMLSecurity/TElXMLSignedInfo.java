package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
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
 * The SignedInfo element: canonicalization method URI (with the exclusive C14N prefix list),
 * signature method and references. A reference list set from outside is borrowed; one made by
 * loading is owned. FSigPropRef is the reference to the XAdES SignedProperties: made by the
 * signature (owned) or, after loading, the loaded reference of that type (owned by the list).
 * FSigPropRefDigestElement is its DigestValue element in the last saved or loaded XML.
 */
public class TElXMLSignedInfo extends TElXMLCustomElement
{
	protected String FID;
	protected String FCanonicalizationMethod;
	protected String FInclusiveNamespacesPrefixList;
	protected TElXMLSignatureMethod FSignatureMethod;
	protected TElXMLReferenceList FReferences;
	protected boolean FOwnReferences;
	protected TElXMLReference FSigPropRef;
	protected boolean FOwnSigPropRef;
	protected TElXMLDOMElement FSigPropRefDigestElement;

	public TElXMLSignedInfo()
	{
		super();
		// The canonicalization method stays empty until set, so an unsigned signature can be told
		// from a generated or loaded one.
		FID = SBXMLDefs.EmptyXMLString;
		FCanonicalizationMethod = SBXMLDefs.EmptyXMLString;
		FInclusiveNamespacesPrefixList = SBXMLDefs.EmptyXMLString;
		FSignatureMethod = new TElXMLSignatureMethod();
		FReferences = null;
		FOwnReferences = false;
		FSigPropRef = null;
		FOwnSigPropRef = false;
		FSigPropRefDigestElement = null;
	}

	@Override
	public void Destroy()
	{
		// The SignedProperties reference is dropped before the list is freed, since a loaded one
		// lives in that list.
		clearSigPropRef();
		setReferences(null);
		Object[] holder = new Object[] { FSignatureMethod };
		SBUtils.freeAndNil(holder);
		FSignatureMethod = (TElXMLSignatureMethod) holder[0];
		String[] ss = new String[] { FID };
		SBUtils.releaseString(ss);
		FID = ss[0];
		ss[0] = FCanonicalizationMethod;
		SBUtils.releaseString(ss);
		FCanonicalizationMethod = ss[0];
		ss[0] = FInclusiveNamespacesPrefixList;
		SBUtils.releaseString(ss);
		FInclusiveNamespacesPrefixList = ss[0];
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		// Same order as in Destroy: drop the SignedProperties reference, then free an owned list.
		clearSigPropRef();
		setReferences(null);
		FSignatureMethod.clear();
		FID = SBXMLDefs.EmptyXMLString;
		FCanonicalizationMethod = SBXMLDefs.EmptyXMLString;
		FInclusiveNamespacesPrefixList = SBXMLDefs.EmptyXMLString;
	}

	protected final void clearSigPropRef()
	{
		// Only a reference made by the signature is freed; a loaded one belongs to the reference
		// list.
		if (FOwnSigPropRef)
		{
			Object[] holder = new Object[] { FSigPropRef };
			SBUtils.freeAndNil(holder);
		}
		FSigPropRef = null;
		FOwnSigPropRef = false;
		// The DigestValue element belonged to the old reference, so it is reset too.
		FSigPropRefDigestElement = null;
	}

	/**
	 * Makes Ref the SignedProperties reference, owned here, replacing the one held before.
	 */
	protected final void setSigPropRef(TElXMLReference Ref)
	{
		// Clearing first frees an owned earlier reference; passing null only clears.
		clearSigPropRef();
		FSigPropRef = Ref;
		FOwnSigPropRef = (Ref != null);
	}

	protected static boolean isSignedPropertiesType(String RefType)
	{
		boolean result = false;
		// Matches the 1.1.1, 1.2.2 and unversioned ETSI SignedProperties type URIs exactly; any
		// other type is a plain reference.
		result = (system.fpc_unicodestr_compare_equal(RefType, "http://uri.etsi.org/01903/v1.1.1#SignedProperties") == 0) || (system.fpc_unicodestr_compare_equal(RefType, "http://uri.etsi.org/01903/v1.2.2#SignedProperties") == 0) || (system.fpc_unicodestr_compare_equal(RefType, "http://uri.etsi.org/01903#SignedProperties") == 0);
		return result;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;
		TElXMLDOMNode Node = null;
		TElXMLReference Ref = null;
		clear();
		if (Element == null)
			throw new EElXMLError(725003, "No XML element available.");
		if ((system.fpc_unicodestr_compare_equal(Element.getLocalName(), "SignedInfo") != 0) || ((system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0) && (system.fpc_unicodestr_compare_equal(Element.getPrefix(), "ds") != 0)))
			throw new EElXMLError(725009, "Invalid XML element.");
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		// CanonicalizationMethod and SignatureMethod are required; a missing one throws 725010
		// with the fields already cleared.
		T = SBXMLSec.findChildElementSig(Element, "CanonicalizationMethod");
		if (T == null)
			throw new EElXMLError(725010, "XML element '%s' not found.", "SignedInfo\\CanonicalizationMethod");
		FCanonicalizationMethod = T.getAttribStrings("Algorithm");
		// The prefix list is read from an ec:InclusiveNamespaces child of CanonicalizationMethod,
		// if there is one.
		T = SBXMLUtils.findChildElement(T, "InclusiveNamespaces", "http://www.w3.org/2001/10/xml-exc-c14n#", "ec");
		if (T != null)
			FInclusiveNamespacesPrefixList = T.getAttribStrings("PrefixList");
		T = SBXMLSec.findChildElementSig(Element, "SignatureMethod");
		if (T == null)
			throw new EElXMLError(725010, "XML element '%s' not found.", "SignedInfo\\SignatureMethod");
		FSignatureMethod.loadFromXML(T);
		// A loaded list is owned, so the next clear or setReferences frees it.
		FReferences = new TElXMLReferenceList();
		FOwnReferences = true;
		Node = Element.getFirstChild();
		while (Node != null)
		{
			// Only element nodes (type 1) named Reference count, in the xmldsig namespace or with
			// the ds prefix; other children are skipped.
			if ((Node.getNodeType() == 1) && (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Reference") == 0) && ((system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0) || (system.fpc_unicodestr_compare_equal(Node.getPrefix(), "ds") == 0)))
			{
				Ref = new TElXMLReference();
				// Added before loading, so the owned list holds the reference even if loading it
				// throws.
				FReferences.add(Ref);
				Ref.loadFromXML((TElXMLDOMElement) Node);
				// The SignedProperties reference stays in the list, which owns it.
				if ((FSigPropRef == null) && isSignedPropertiesType(Ref.getRefType()))
				{
					// Only the first matching reference is taken; later ones stay plain
					// references.
					FSigPropRef = Ref;
					FOwnSigPropRef = false;
					FSigPropRefDigestElement = SBXMLSec.findChildElementSig((TElXMLDOMElement) Node, "DigestValue");
				}
			}
			Node = Node.getNextSibling();
		}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement C = null;
		TElXMLDOMElement T = null;
		if (Document == null)
			throw new EElXMLError(725002, "No XML document available.");
		result = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "SignedInfo");
		FXMLElement = result;
		if ((FID == null ? 0 : FID.length()) > 0)
			result.setAttribStrings("Id", FID);
		C = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod");
		C.setAttribStrings("Algorithm", FCanonicalizationMethod);
		// The prefix list goes with the exclusive methods only.
		if ((SBXMLDefs.xmlCanonicalizationExcl.isEqual(FCanonicalizationMethod) || SBXMLDefs.xmlCanonicalizationExclWithComments.isEqual(FCanonicalizationMethod)) && ((FInclusiveNamespacesPrefixList == null ? 0 : FInclusiveNamespacesPrefixList.length()) > 0))
		{
			T = Document.createElementNS("http://www.w3.org/2001/10/xml-exc-c14n#", "InclusiveNamespaces");
			SBXMLUtils.addPrefixes(T, "ec", "http://www.w3.org/2001/10/xml-exc-c14n#");
			T.setAttribStrings("PrefixList", FInclusiveNamespacesPrefixList);
			if (Formatter == null)
				C.appendChild(T);
			else
			{
				Formatter.push(result);
				Formatter.appendElement(C, T);
				Formatter.pop();
			}
		}
		// The written order is CanonicalizationMethod (with its child already in place),
		// SignatureMethod, then the references in list order.
		if (Formatter == null)
			result.appendChild(C);
		else
			Formatter.appendElement(result, C);
		if (Formatter == null)
			result.appendChild(FSignatureMethod.saveToXML(Document));
		else
			Formatter.appendElement(result, FSignatureMethod, Document);
		if (FReferences != null)
		{
			for (int i = 0; i <= FReferences.getCount() - 1; i++)
				saveReference(FReferences.getReference(i), result, Document, Formatter);
		}
		// A SignedProperties reference made by the signature is not in the list and goes last.
		if ((FSigPropRef != null) && FOwnSigPropRef)
			saveReference(FSigPropRef, result, Document, Formatter);
		// Reset first, so a save without a SignedProperties reference leaves no stale DigestValue
		// element.
		FSigPropRefDigestElement = null;
		if ((FSigPropRef != null) && (FSigPropRef.getXMLElement() != null))
			FSigPropRefDigestElement = SBXMLSec.findChildElementSig(FSigPropRef.getXMLElement(), "DigestValue");
		return result;
	}

	protected static void saveReference(TElXMLReference Ref, TElXMLDOMElement Parent, TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Formatter == null)
			Parent.appendChild(Ref.saveToXML(Document));
		else
			Formatter.appendElement(Parent, Ref, Document);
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

	public String getCanonicalizationMethod()
	{
		String result = "";
		result = FCanonicalizationMethod;
		return result;
	}

	public void setCanonicalizationMethod(String value)
	{
		FCanonicalizationMethod = value;
	}

	public String getInclusiveNamespacesPrefixList()
	{
		String result = "";
		result = FInclusiveNamespacesPrefixList;
		return result;
	}

	public void setInclusiveNamespacesPrefixList(String value)
	{
		FInclusiveNamespacesPrefixList = value;
	}

	public TElXMLSignatureMethod getSignatureMethod()
	{
		TElXMLSignatureMethod result = null;
		result = FSignatureMethod;
		return result;
	}

	public TElXMLReferenceList getReferences()
	{
		TElXMLReferenceList result = null;
		result = FReferences;
		return result;
	}

	/**
	 * The list is borrowed: it is not freed here. A list this SignedInfo loaded itself is freed
	 * first.
	 */
	public final void setReferences(TElXMLReferenceList Value)
	{
		// Setting the same list again does nothing, so an owned list is never freed while still in
		// use.
		if (FReferences != Value)
		{
			if (FOwnReferences)
			{
				// A loaded SignedProperties reference lives in the list and goes with it.
				if (!FOwnSigPropRef)
				{
					FSigPropRef = null;
					FSigPropRefDigestElement = null;
				}
				Object[] holder = new Object[] { FReferences };
				SBUtils.freeAndNil(holder);
			}
			FReferences = Value;
			// Any list set from outside, null included, is marked borrowed.
			FOwnReferences = false;
		}
	}

	public TElXMLReference getSigPropRef()
	{
		TElXMLReference result = null;
		result = FSigPropRef;
		return result;
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
