// Stand-in for ObnoRix.XML's TElXMLDOMNode, which can't be had here: a node of the library's DOM.
// Each wraps one node of a namespace-aware org.w3c.dom tree (JDK); a w3c node has one wrapper, kept
// in its user data, so == and instanceof hold. Canonical forms come from Apache Santuario's
// canonicalizer; outer XML is written here, declaring the namespaces the DOM leaves undeclared.
package ObnoRix.XML;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.c14n.Canonicalizer;
import org.freepascal.rtl.TObject;
import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class TElXMLDOMNode extends TObject
{
	static final String WrapperKey = "ObnoRix.XML.TElXMLDOMNode";
	static final String XMLNSNamespace = "http://www.w3.org/2000/xmlns/";
	static final String XMLNamespace = "http://www.w3.org/XML/1998/namespace";

	protected Node FNode;

	protected TElXMLDOMNode(Node ANode)
	{
		FNode = ANode;
		ANode.setUserData(WrapperKey, this, null);
	}

	/** The one wrapper of a w3c node, made on first use. */
	public static TElXMLDOMNode fromDOMNode(Node ANode)
	{
		if (ANode == null)
			return null;
		Object w = ANode.getUserData(WrapperKey);
		if (w instanceof TElXMLDOMNode)
			return (TElXMLDOMNode)w;
		switch (ANode.getNodeType())
		{
			case Node.ELEMENT_NODE:
				return new TElXMLDOMElement((Element)ANode);
			case Node.ATTRIBUTE_NODE:
				return new TElXMLDOMAttr((Attr)ANode);
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				return new TElXMLDOMText((Text)ANode);
			case Node.COMMENT_NODE:
				return new TElXMLDOMCharacterData((CharacterData)ANode);
			case Node.DOCUMENT_NODE:
				return new TElXMLDOMDocument((Document)ANode);
			case Node.DOCUMENT_TYPE_NODE:
				return new TElXMLDOMDocumentType((DocumentType)ANode);
			default:
				return new TElXMLDOMNode(ANode);
		}
	}

	static String nz(String s)
	{
		return s == null ? "" : s;
	}

	static Document newDocument()
	{
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().newDocument();
		}
		catch (ParserConfigurationException e)
		{
			throw new EElXMLError(e.getMessage(), e);
		}
	}

	public short getNodeType()
	{
		return FNode.getNodeType();
	}

	public String getNodeName()
	{
		return FNode.getNodeName();
	}

	/** A default namespace declaration reads as prefix "xmlns" with an empty local name. */
	public String getLocalName()
	{
		if (isDefaultNSDeclaration(FNode))
			return "";
		String result = FNode.getLocalName();
		if (result == null && (FNode.getNodeType() == Node.ELEMENT_NODE || FNode.getNodeType() == Node.ATTRIBUTE_NODE))
		{
			result = FNode.getNodeName();
			result = result.substring(result.indexOf(':') + 1);
		}
		return nz(result);
	}

	public String getPrefix()
	{
		if (isDefaultNSDeclaration(FNode))
			return "xmlns";
		String result = FNode.getPrefix();
		if (result == null && FNode.getLocalName() == null && (FNode.getNodeType() == Node.ELEMENT_NODE || FNode.getNodeType() == Node.ATTRIBUTE_NODE))
		{
			int i = FNode.getNodeName().indexOf(':');
			if (i > 0)
				result = FNode.getNodeName().substring(0, i);
		}
		return nz(result);
	}

	public String getNamespaceURI()
	{
		return nz(FNode.getNamespaceURI());
	}

	public String getNodeValue()
	{
		return nz(FNode.getNodeValue());
	}

	public void setNodeValue(String Value)
	{
		FNode.setNodeValue(Value);
	}

	public String getTextContent()
	{
		return nz(FNode.getTextContent());
	}

	public void setTextContent(String Value)
	{
		FNode.setTextContent(Value);
	}

	/** An attribute's parent is its element. */
	public TElXMLDOMNode getParentNode()
	{
		if (FNode.getNodeType() == Node.ATTRIBUTE_NODE)
			return fromDOMNode(((Attr)FNode).getOwnerElement());
		return fromDOMNode(FNode.getParentNode());
	}

	public TElXMLDOMNode getFirstChild()
	{
		return fromDOMNode(FNode.getFirstChild());
	}

	public TElXMLDOMNode getLastChild()
	{
		return fromDOMNode(FNode.getLastChild());
	}

	public TElXMLDOMNode getNextSibling()
	{
		return fromDOMNode(FNode.getNextSibling());
	}

	public TElXMLDOMNode getPreviousSibling()
	{
		return fromDOMNode(FNode.getPreviousSibling());
	}

	/** The node's position among its parent's children (so siblings compare in document order). */
	public int getRelativeIndex()
	{
		int result = 0;
		for (Node n = FNode.getPreviousSibling(); n != null; n = n.getPreviousSibling())
			result++;
		return result;
	}

	public boolean hasChildNodes()
	{
		return FNode.hasChildNodes();
	}

	public TElXMLDOMNodeList getChildNodes()
	{
		return new TElXMLDOMNodeList(this, false);
	}

	/** The attributes of an element (null for other nodes). */
	public TElXMLDOMNamedNodeMap getAttributes()
	{
		if (FNode.getNodeType() != Node.ELEMENT_NODE)
			return null;
		return new TElXMLDOMNamedNodeMap((TElXMLDOMElement)this);
	}

	/** A document answers itself. */
	public TElXMLDOMDocument getOwnerDocument()
	{
		if (FNode.getNodeType() == Node.DOCUMENT_NODE)
			return (TElXMLDOMDocument)this;
		return (TElXMLDOMDocument)fromDOMNode(FNode.getOwnerDocument());
	}

	Document ownerDOMDocument()
	{
		return FNode.getNodeType() == Node.DOCUMENT_NODE ? (Document)FNode : FNode.getOwnerDocument();
	}

	/** A node of another document is moved into this one (same node, same wrapper). */
	Node adopted(TElXMLDOMNode Child)
	{
		Document doc = ownerDOMDocument();
		if (Child.FNode.getOwnerDocument() != doc)
			doc.adoptNode(Child.FNode);
		return Child.FNode;
	}

	public TElXMLDOMNode appendChild(TElXMLDOMNode NewChild)
	{
		FNode.appendChild(adopted(NewChild));
		return NewChild;
	}

	/** The project passes true when appending fresh clones; the JDK's DOM needs nothing more for that. */
	public TElXMLDOMNode appendChild(TElXMLDOMNode NewChild, boolean Flag)
	{
		return appendChild(NewChild);
	}

	public TElXMLDOMNode insertBefore(TElXMLDOMNode NewChild, TElXMLDOMNode RefChild)
	{
		FNode.insertBefore(adopted(NewChild), RefChild == null ? null : RefChild.FNode);
		return NewChild;
	}

	public TElXMLDOMNode replaceChild(TElXMLDOMNode NewChild, TElXMLDOMNode OldChild)
	{
		FNode.replaceChild(adopted(NewChild), OldChild.FNode);
		return OldChild;
	}

	public TElXMLDOMNode removeChild(TElXMLDOMNode OldChild)
	{
		FNode.removeChild(OldChild.FNode);
		return OldChild;
	}

	public TElXMLDOMNode cloneNode(boolean Deep)
	{
		return fromDOMNode(FNode.cloneNode(Deep));
	}

	/** A copy owned by Document. */
	public TElXMLDOMNode cloneNode(boolean Deep, TElXMLDOMDocument Document)
	{
		return fromDOMNode(((Document)Document.FNode).importNode(FNode, Deep));
	}

	/** The node as XML text; an element also declares the namespaces in scope at it. */
	public String getOuterXML()
	{
		StringBuilder sb = new StringBuilder();
		writeNode(sb, FNode, FNode.getNodeType() == Node.ELEMENT_NODE ? scopeAt(contextOf(FNode)) : new HashMap<String, String>(), true);
		return sb.toString();
	}

	public String getOuterXMLCanonical(short Method)
	{
		return canonicalize(FNode, contextOf(FNode), Method, null);
	}

	/** InclNSPrefixList is the InclusiveNamespaces PrefixList of the exclusive methods; the others ignore it. */
	public String getOuterXMLCanonical(short Method, String InclNSPrefixList)
	{
		return canonicalize(FNode, contextOf(FNode), Method, InclNSPrefixList);
	}

	public TElXMLNodeSet selectNodes(String XPath, TElXMLNamespaceMap NamespaceMap)
	{
		TElXMLNodeSet result = new TElXMLNodeSet(false);
		TElXPath x = new TElXPath();
		x.processQuery(XPath, result, this, NamespaceMap, null);
		return result;
	}

	// ---- namespaces ----

	static boolean isDefaultNSDeclaration(Node n)
	{
		return n.getNodeType() == Node.ATTRIBUTE_NODE && XMLNSNamespace.equals(n.getNamespaceURI()) && n.getPrefix() == null;
	}

	/** The prefix a namespace declaration binds ("" for xmlns). */
	static String declaredPrefix(Attr a)
	{
		return a.getPrefix() == null ? "" : a.getLocalName();
	}

	static Node contextOf(Node n)
	{
		return n.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr)n).getOwnerElement() : n.getParentNode();
	}

	static List<Element> elementChain(Node Context)
	{
		List<Element> chain = new ArrayList<Element>();
		for (Node n = Context; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode())
			chain.add(0, (Element)n);
		return chain;
	}

	/** Prefix to URI bindings in scope below Context: declarations, and the names' own bindings where undeclared. */
	static Map<String, String> scopeAt(Node Context)
	{
		Map<String, String> scope = new HashMap<String, String>();
		for (Element e : elementChain(Context))
			bindElement(e, scope, null);
		return scope;
	}

	/** Takes e's declarations into scope, then binds its own and its attributes' names where scope lacks them; each such binding is also declared on Target when given. */
	static void bindElement(Element e, Map<String, String> scope, Element Target)
	{
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Attr a = (Attr)attrs.item(i);
			if (XMLNSNamespace.equals(a.getNamespaceURI()))
				scope.put(declaredPrefix(a), a.getValue());
		}
		bind(nz(e.getPrefix()), nz(e.getNamespaceURI()), scope, Target);
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Attr a = (Attr)attrs.item(i);
			if (a.getNamespaceURI() != null && !XMLNSNamespace.equals(a.getNamespaceURI()) && a.getPrefix() != null)
				bind(a.getPrefix(), a.getNamespaceURI(), scope, Target);
		}
	}

	static void bind(String Prefix, String URI, Map<String, String> scope, Element Target)
	{
		if (Prefix.equals("xml"))
			return;
		String current = scope.get(Prefix);
		if (URI.equals(current == null ? (Prefix.isEmpty() ? "" : null) : current))
			return;
		if (!Prefix.isEmpty() && URI.isEmpty())
			return;
		scope.put(Prefix, URI);
		if (Target != null)
			Target.setAttributeNS(XMLNSNamespace, Prefix.isEmpty() ? "xmlns" : "xmlns:" + Prefix, URI);
	}

	/** Declares on the elements of a copied subtree the bindings their names need and scope lacks. */
	static void fixup(Element e, Map<String, String> scope)
	{
		Map<String, String> s = new HashMap<String, String>(scope);
		bindElement(e, s, e);
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE)
				fixup((Element)c, s);
	}

	// ---- outer XML ----

	static void escape(StringBuilder sb, String s, boolean attr)
	{
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': if (attr) sb.append(c); else sb.append("&gt;"); break;
				case '"': if (attr) sb.append("&quot;"); else sb.append(c); break;
				case '\t': if (attr) sb.append("&#x9;"); else sb.append(c); break;
				case '\n': if (attr) sb.append("&#xA;"); else sb.append(c); break;
				case '\r': sb.append("&#xD;"); break;
				default: sb.append(c);
			}
		}
	}

	static void writeNode(StringBuilder sb, Node n, Map<String, String> scope, boolean top)
	{
		switch (n.getNodeType())
		{
			case Node.DOCUMENT_NODE:
				for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
				{
					if (c != n.getFirstChild())
						sb.append('\n');
					writeNode(sb, c, new HashMap<String, String>(), false);
				}
				break;
			case Node.ELEMENT_NODE:
			{
				Element e = (Element)n;
				Map<String, String> s = new HashMap<String, String>(scope);
				Map<String, String> declared = new HashMap<String, String>();
				NamedNodeMap attrs = e.getAttributes();
				for (int i = 0; i < attrs.getLength(); i++)
				{
					Attr a = (Attr)attrs.item(i);
					if (XMLNSNamespace.equals(a.getNamespaceURI()))
						declared.put(declaredPrefix(a), a.getValue());
				}
				sb.append('<').append(e.getNodeName());
				Map<String, String> extra = new java.util.TreeMap<String, String>();
				if (top)
					for (Map.Entry<String, String> b : scope.entrySet())
						if (!declared.containsKey(b.getKey()) && !(b.getKey().isEmpty() && b.getValue().isEmpty()))
							extra.put(b.getKey(), b.getValue());
				s.putAll(declared);
				Map<String, String> before = new HashMap<String, String>(s);
				bindElement(e, s, null);
				for (Map.Entry<String, String> b : s.entrySet())
					if (!b.getValue().equals(before.get(b.getKey())) && !declared.containsKey(b.getKey()))
						extra.put(b.getKey(), b.getValue());
				for (Map.Entry<String, String> b : extra.entrySet())
				{
					sb.append(b.getKey().isEmpty() ? " xmlns" : " xmlns:" + b.getKey()).append("=\"");
					escape(sb, b.getValue(), true);
					sb.append('"');
				}
				for (int i = 0; i < attrs.getLength(); i++)
				{
					Attr a = (Attr)attrs.item(i);
					sb.append(' ').append(a.getNodeName()).append("=\"");
					escape(sb, a.getValue(), true);
					sb.append('"');
				}
				if (!e.hasChildNodes())
					sb.append("/>");
				else
				{
					sb.append('>');
					for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
						writeNode(sb, c, s, false);
					sb.append("</").append(e.getNodeName()).append('>');
				}
				break;
			}
			case Node.ATTRIBUTE_NODE:
				sb.append(n.getNodeName()).append("=\"");
				escape(sb, n.getNodeValue(), true);
				sb.append('"');
				break;
			case Node.TEXT_NODE:
				escape(sb, n.getNodeValue(), false);
				break;
			case Node.CDATA_SECTION_NODE:
				sb.append("<![CDATA[").append(n.getNodeValue()).append("]]>");
				break;
			case Node.COMMENT_NODE:
				sb.append("<!--").append(n.getNodeValue()).append("-->");
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
			{
				ProcessingInstruction pi = (ProcessingInstruction)n;
				sb.append("<?").append(pi.getTarget());
				if (pi.getData() != null && !pi.getData().isEmpty())
					sb.append(' ').append(pi.getData());
				sb.append("?>");
				break;
			}
			case Node.ENTITY_REFERENCE_NODE:
				sb.append('&').append(n.getNodeName()).append(';');
				break;
			case Node.DOCUMENT_TYPE_NODE:
			{
				DocumentType dt = (DocumentType)n;
				sb.append("<!DOCTYPE ").append(dt.getName());
				if (dt.getPublicId() != null)
					sb.append(" PUBLIC \"").append(dt.getPublicId()).append("\" \"").append(nz(dt.getSystemId())).append('"');
				else if (dt.getSystemId() != null)
					sb.append(" SYSTEM \"").append(dt.getSystemId()).append('"');
				if (dt.getInternalSubset() != null && !dt.getInternalSubset().isEmpty())
					sb.append(" [").append(dt.getInternalSubset()).append(']');
				sb.append('>');
				break;
			}
			default:
				break;
		}
	}

	// ---- canonicalization ----

	static boolean SantuarioReady = false;

	static synchronized void initSantuario()
	{
		if (!SantuarioReady)
		{
			org.apache.xml.security.Init.init();
			SantuarioReady = true;
		}
	}

	/** Santuario's algorithm for the library's method ids: 1, 2 inclusive 1.0, 3, 4 exclusive, 6, 7 inclusive 1.1 (the even ones and 7 with comments). */
	static String algorithmOf(short Method)
	{
		switch (Method)
		{
			case 1: return Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS;
			case 2: return Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS;
			case 3: return Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS;
			case 4: return Canonicalizer.ALGO_ID_C14N_EXCL_WITH_COMMENTS;
			case 6: return Canonicalizer.ALGO_ID_C14N11_OMIT_COMMENTS;
			case 7: return Canonicalizer.ALGO_ID_C14N11_WITH_COMMENTS;
			default: throw new EElXMLError(725057, "Bad canonicalization method.");
		}
	}

	/**
	 * The canonical form of Node as it would stand under Context (an element, a document or null):
	 * in scope are Context's namespaces and, for the inclusive methods, its inherited xml:*
	 * attributes. Method 0 is no canonicalization and 5 the minimal one (the text with line ends
	 * normalized). Text, comments and processing instructions are written here as C14N writes them
	 * inside an element; elements and documents go through Santuario.
	 */
	static String canonicalize(Node Node, Node Context, short Method, String InclNSPrefixList)
	{
		if (Method == 0 || Method == 5)
		{
			StringBuilder sb = new StringBuilder();
			writeNode(sb, Node, Node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE ? scopeAt(Context) : new HashMap<String, String>(), true);
			return Method == 0 ? sb.toString() : sb.toString().replace("\r\n", "\n").replace('\r', '\n');
		}
		String algorithm = algorithmOf(Method);
		boolean comments = Method == 2 || Method == 4 || Method == 7;
		StringBuilder sb = new StringBuilder();
		switch (Node.getNodeType())
		{
			case org.w3c.dom.Node.DOCUMENT_NODE:
			{
				Document copy = (Document)Node.cloneNode(true);
				if (copy.getDocumentElement() != null)
					fixup(copy.getDocumentElement(), new HashMap<String, String>());
				return runCanonicalizer(algorithm, copy, null);
			}
			case org.w3c.dom.Node.ELEMENT_NODE:
				return runCanonicalizer(algorithm, placeUnder((Element)Node, Context), (Method == 3 || Method == 4) ? InclNSPrefixList : null);
			case org.w3c.dom.Node.TEXT_NODE:
			case org.w3c.dom.Node.CDATA_SECTION_NODE:
				escape(sb, Node.getNodeValue(), false);
				return sb.toString();
			case org.w3c.dom.Node.COMMENT_NODE:
				return comments ? "<!--" + Node.getNodeValue() + "-->" : "";
			case org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE:
				writeNode(sb, Node, null, false);
				return sb.toString();
			default:
				return "";
		}
	}

	/**
	 * A copy of Node in a fresh document, under stand-ins for Context and its ancestors that carry
	 * their namespace declarations (and the bindings their own names need) and their xml:*
	 * attributes; the copy then declares what its own names need.
	 */
	static Element placeUnder(Element Node, Node Context)
	{
		Document tmp = newDocument();
		Node cur = tmp;
		Map<String, String> scope = new HashMap<String, String>();
		for (Element anc : elementChain(Context))
		{
			Element e = tmp.createElementNS(null, "c");
			NamedNodeMap attrs = anc.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++)
			{
				Attr a = (Attr)attrs.item(i);
				if (XMLNSNamespace.equals(a.getNamespaceURI()) || XMLNamespace.equals(a.getNamespaceURI()))
					e.setAttributeNS(a.getNamespaceURI(), a.getNodeName(), a.getValue());
			}
			Map<String, String> s = new HashMap<String, String>(scope);
			bindElement(anc, s, null);
			for (Map.Entry<String, String> b : s.entrySet())
				if (!b.getValue().equals(scope.get(b.getKey())) && !e.hasAttributeNS(XMLNSNamespace, b.getKey().isEmpty() ? "xmlns" : b.getKey()))
					e.setAttributeNS(XMLNSNamespace, b.getKey().isEmpty() ? "xmlns" : "xmlns:" + b.getKey(), b.getValue());
			scope = s;
			cur.appendChild(e);
			cur = e;
		}
		Element copy = (Element)tmp.importNode(Node, true);
		cur.appendChild(copy);
		fixup(copy, scope);
		return copy;
	}

	static String runCanonicalizer(String Algorithm, Node Node, String InclNSPrefixList)
	{
		initSantuario();
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Canonicalizer c = Canonicalizer.getInstance(Algorithm);
			if (InclNSPrefixList != null && !InclNSPrefixList.trim().isEmpty())
				c.canonicalizeSubtree(Node, InclNSPrefixList, out);
			else
				c.canonicalizeSubtree(Node, out);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			throw new EElXMLError(e.getMessage(), e);
		}
	}
}
