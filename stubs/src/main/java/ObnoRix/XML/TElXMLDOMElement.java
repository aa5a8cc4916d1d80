// Stand-in for ObnoRix.XML's TElXMLDOMElement, which can't be had here: an element of the library's
// DOM, wrapping an org.w3c.dom.Element (JDK). Attribute names "xmlns" and "xmlns:p" are namespace
// declarations; a prefixed name is put in the namespace its prefix has in scope.
package ObnoRix.XML;

import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TElXMLDOMElement extends TElXMLDOMNode
{
	TElXMLDOMElement(Element AElement)
	{
		super(AElement);
	}

	Element element()
	{
		return (Element)FNode;
	}

	/** Canonical form as if the element stood under Reference (its own parent when Reference is null). */
	public String getOuterXMLCanonical(short Method, TElXMLDOMNode Reference)
	{
		return canonicalize(FNode, Reference == null ? contextOf(FNode) : Reference.FNode, Method, null);
	}

	/** The children as XML text, each element declaring the namespaces in scope at it. */
	public String getInnerXML()
	{
		StringBuilder sb = new StringBuilder();
		Map<String, String> scope = scopeAt(FNode);
		for (Node c = FNode.getFirstChild(); c != null; c = c.getNextSibling())
			writeNode(sb, c, scope, true);
		return sb.toString();
	}

	/** Replaces the children by the nodes parsed from Value, read with the namespaces in scope here. */
	public void setInnerXML(String Value)
	{
		while (FNode.getFirstChild() != null)
			FNode.removeChild(FNode.getFirstChild());
		Element root = TElXMLDOMDocument.parseFragment(Value, scopeAt(FNode));
		Document doc = FNode.getOwnerDocument();
		for (Node c = root.getFirstChild(); c != null; c = c.getNextSibling())
			FNode.appendChild(doc.importNode(c, true));
	}

	/** The namespace URI the prefix has in scope here; "" stands for the element's own prefix. */
	public String getCurrentNSURI(String Prefix)
	{
		String p = (Prefix == null || Prefix.isEmpty()) ? nz(FNode.getPrefix()) : Prefix;
		Map<String, String> scope = scopeAt(FNode);
		String result = scope.get(p);
		return nz(result);
	}

	String resolve(String QualifiedName)
	{
		int i = QualifiedName.indexOf(':');
		if (QualifiedName.equals("xmlns") || QualifiedName.startsWith("xmlns:"))
			return XMLNSNamespace;
		if (i < 0)
			return null;
		String p = QualifiedName.substring(0, i);
		if (p.equals("xml"))
			return XMLNamespace;
		String result = scopeAt(FNode).get(p);
		return (result == null || result.isEmpty()) ? null : result;
	}

	/** A namespaced attribute needs a prefix in XML text: one bound to its namespace here, else a new one. */
	String prefixFor(String NamespaceURI)
	{
		Map<String, String> scope = scopeAt(FNode);
		for (Map.Entry<String, String> b : scope.entrySet())
			if (!b.getKey().isEmpty() && b.getValue().equals(NamespaceURI))
				return b.getKey();
		int i = 1;
		while (scope.containsKey("ns" + i))
			i++;
		return "ns" + i;
	}

	void putAttribute(String NamespaceURI, String QualifiedName, String Value)
	{
		String ns = (NamespaceURI == null || NamespaceURI.isEmpty()) ? resolve(QualifiedName) : NamespaceURI;
		if (ns != null && !ns.equals(XMLNSNamespace) && QualifiedName.indexOf(':') < 0)
			QualifiedName = prefixFor(ns) + ":" + QualifiedName;
		if (ns == null && QualifiedName.indexOf(':') >= 0)
			element().setAttribute(QualifiedName, Value);
		else
			element().setAttributeNS(ns, QualifiedName, Value);
	}

	/** The attribute's value, "" when absent. */
	public String getAttribStrings(String Name)
	{
		return element().getAttribute(Name);
	}

	public void setAttribStrings(String Name, String Value)
	{
		putAttribute(null, Name, Value);
	}

	public String getAttribute(String Name)
	{
		return element().getAttribute(Name);
	}

	public void setAttribute(String Name, String Value)
	{
		putAttribute(null, Name, Value);
	}

	public String getAttributeNS(String NamespaceURI, String LocalName)
	{
		return nz(element().getAttributeNS((NamespaceURI == null || NamespaceURI.isEmpty()) ? null : NamespaceURI, LocalName));
	}

	/** An empty NamespaceURI takes the namespace from the name ("xmlns..." declarations, prefixes in scope). */
	public void setAttributeNS(String NamespaceURI, String QualifiedName, String Value)
	{
		putAttribute(NamespaceURI, QualifiedName, Value);
	}

	public TElXMLDOMAttr getAttributeNode(String Name)
	{
		return (TElXMLDOMAttr)fromDOMNode(element().getAttributeNode(Name));
	}

	public void removeAttribute(String Name)
	{
		element().removeAttribute(Name);
	}

	public boolean hasAttribute(String Name)
	{
		return element().hasAttribute(Name);
	}

	void setAttributeNode(TElXMLDOMAttr Attr)
	{
		adopted(Attr);
		Attr a = (Attr)Attr.FNode;
		if (a.getLocalName() != null)
			element().setAttributeNodeNS(a);
		else
			element().setAttributeNode(a);
	}
}
