package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

/**
 * Base of the SignatureProperties and EncryptionProperties elements: an Id and a list of
 * xxxProperty elements. Subclasses set the name prefix ("Signature", "Encryption"), namespace and
 * prefix. The property elements are kept as copies and written back unchanged.
 */
public class TElXMLProperties extends TElXMLCustomElement
{
	protected String FNamePrefix;
	protected String FNamespaceURI;
	protected String FPrefix;
	protected String FID;
	/**
	 * Holds deep clones of the property nodes. This element owns them and frees them in
	 * clearProperties.
	 */
	protected ArrayList FProperties = new ArrayList();

	public TElXMLProperties()
	{
		super();
		FNamePrefix = SBXMLDefs.EmptyXMLString;
		FNamespaceURI = SBXMLDefs.EmptyXMLString;
		FPrefix = SBXMLDefs.EmptyXMLString;
		FID = SBXMLDefs.EmptyXMLString;
	}

	protected final void clearProperties()
	{
		// Each node is freed, and its slot nulled, before the list is emptied.
		for (int i = 0; i <= FProperties.getCount() - 1; i++)
		{
			((TElXMLDOMNode) FProperties.getItem(i)).Free();
			FProperties.setItem(i, null);
		}
		FProperties.clear();
	}

	@Override
	public void Destroy()
	{
		clearProperties();
		Object[] holder = new Object[] { FProperties };
		SBUtils.freeAndNil(holder);
		FProperties = (ArrayList) holder[0];
		String[] ss = new String[] { FID };
		SBUtils.releaseString(ss);
		FID = ss[0];
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		// Besides clearing the list, this frees the stored nodes.
		clearProperties();
		FID = SBXMLDefs.EmptyXMLString;
	}

	public boolean isEmpty()
	{
		boolean result = false;
		result = ((FID == null ? 0 : FID.length()) == 0) && (FProperties.getCount() == 0);
		return result;
	}

	/**
	 * Accepts the xxxProperties element by its namespace or its prefix; only its xxxProperty
	 * children are kept, other nodes are skipped.
	 */
	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode Node = null;
		clear();
		if (Element == null)
			throw new EElXMLSecurityError(725003, "No XML element available.");
		// The local name is the prefix plus "Properties", for example "SignatureProperties".
		// Either the namespace or the prefix is accepted.
		if ((system.fpc_unicodestr_compare_equal(Element.getLocalName(), FNamePrefix + "Properties") != 0) || ((system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0) && (system.fpc_unicodestr_compare_equal(Element.getPrefix(), FPrefix) != 0)))
			throw new EElXMLSecurityError(725009, "Invalid XML element.");
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		Node = Element.getFirstChild();
		while (Node != null)
		{
			// Only element children (type 1) named prefix plus "Property" are kept, again matched
			// by namespace or prefix.
			if ((Node.getNodeType() == 1) && (system.fpc_unicodestr_compare_equal(Node.getLocalName(), FNamePrefix + "Property") == 0) && ((system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), FNamespaceURI) == 0) || (system.fpc_unicodestr_compare_equal(Node.getPrefix(), FPrefix) == 0)))
			{
				// A deep clone is stored, so the stored node does not depend on the loaded
				// document.
				FProperties.add(Node.cloneNode(true));
			}
			Node = Node.getNextSibling();
		}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement T = null;
		if (Document == null)
			throw new EElXMLSecurityError(725002, "No XML document available.");
		result = Document.createElementNS(FNamespaceURI, FNamePrefix + "Properties");
		FXMLElement = result;
		// Id is written only when it is not empty.
		if ((FID == null ? 0 : FID.length()) > 0)
			result.setAttribStrings("Id", FID);
		for (int i = 0; i <= FProperties.getCount() - 1; i++)
		{
			// Each stored node is cloned again into the target document. The stored copies stay
			// owned here, so saving can be repeated.
			T = (TElXMLDOMElement) ((TElXMLDOMNode) FProperties.getItem(i)).cloneNode(true, Document);
			if (Formatter == null)
				result.appendChild(T);
			else
				Formatter.appendElement(result, T);
		}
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
