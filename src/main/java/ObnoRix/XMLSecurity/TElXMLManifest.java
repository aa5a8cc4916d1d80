/*
 * Holds an XML-DSig Manifest, which is an optional Id plus the ordered reference list inherited
 * from TElXMLReferenceList. loadFromXML clears the object and checks the given element. It then
 * keeps that element and loads one TElXMLReference for each matching child. saveToXML builds a new
 * element from the Id and the list, letting each reference write itself or handing it to a
 * formatter. Both paths record their element in FXMLElement, which getXMLElement returns.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElXMLManifest extends TElXMLReferenceList
{
	/**
	 * Element last read by loadFromXML or built by saveToXML, and set back to null by clear, the
	 * constructor and Destroy.
	 */
	protected TElXMLDOMElement FXMLElement;
	
	protected String FID;
	
	public void clear()
	{
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		FXMLElement = null;
	}
	
	public final boolean isEmpty()
	{
		boolean result;
		// A null Id and a zero-length Id count the same, so a manifest with no Id and no
		// references is empty.
		result = (((FID == null) ? 0 : FID.length()) == 0) && (getCount() <= 0);
		return result;
	}
	
	public final void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode Node = null;
		TElXMLReference Reference = null;
		clear();
		if (! (Element != null))
		{
			throw new EElXMLSecurityError(725006, "No XML element available.");
		}
		// The local name must be exactly Manifest. The namespace test passes if either the URI is
		// the XML-DSig one or the prefix is ds, so a ds-prefixed element in another namespace is
		// accepted.
		if ((system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Manifest") != 0) || ((system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0) && (system.fpc_unicodestr_compare_equal(Element.getPrefix(), "ds") != 0)))
		{
			throw new EElXMLSecurityError(725009, "Invalid XML element.");
		}
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		Node = Element.getFirstChild();
		while (Node != null)
		{
			// Only element nodes are examined, so text, comments and elements with other names are
			// skipped without error.
			if (Node.getNodeType() == 1)
			{
				if ((system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Reference") == 0) && ((system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0) || (system.fpc_unicodestr_compare_equal(Node.getPrefix(), "ds") == 0)))
				{
					Reference = new TElXMLReference();
					// The reference joins the list before it is loaded, so list order follows
					// document order.
					add(Reference);
					Reference.loadFromXML((TElXMLDOMElement) Node);
				}
			}
			Node = Node.getNextSibling();
		}
	}
	
	public final TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result;
		int i = 0;
		TElXMLDOMElement Element = null;
		if (! (Document != null))
		{
			throw new EElXMLSecurityError(725002, "No XML document available.");
		}
		Element = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "Manifest");
		// Replaces any element kept from an earlier load.
		FXMLElement = Element;
		// A null or empty Id writes no Id attribute.
		if (((FID == null) ? 0 : FID.length()) > 0)
		{
			Element.setAttribStrings("Id", FID);
		}
		for (i = 0; i <= (getCount() - 1); i++)
		{
			if (Formatter == null)
			{
				Element.appendChild(((TElXMLCustomElement)getReference(i)).saveToXML(Document));
			}
			else
			{
				Formatter.appendElement(Element, getReference(i), Document);
			}
		}
		result = Element;
		return result;
	}
	
	public TElXMLDOMElement getXMLElement()
	{
		TElXMLDOMElement result = null;
		result = FXMLElement;
		return result;
	}
	
	public void setXMLElement(TElXMLDOMElement value)
	{
		FXMLElement = value;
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
	
	public TElXMLManifest()
	{
		FID = SBXMLDefs.EmptyXMLString;
		FXMLElement = null;
	}
	
	public void Destroy()
	{
		// The string goes in a one-element array and is read back, so the field takes whatever the
		// release helper leaves in that slot.
		String[] ss = new String[] {FID};
		SBUtils.releaseString(ss);
		FID = ss[0];
		FXMLElement = null;
		super.Destroy();
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	static
	{
		fpc_init_typed_consts_helper();
	}
}
