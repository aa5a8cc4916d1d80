// Stand-in for ObnoRix.XML's TElXPath, which can't be had here: the library's XPath 1.0 evaluator.
// Evaluation is the JDK's (javax.xml.xpath) with the given namespace map; a call of a function that
// XPath 1.0 doesn't define (as here()) is answered by the OnCustomFunction handler.
package ObnoRix.XML;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionException;
import javax.xml.xpath.XPathFunctionResolver;

import ObnoRix.Base.ArrayList;

import org.freepascal.rtl.TObject;
import org.w3c.dom.Attr;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TElXPath extends TObject
{
	/** Namespace that unprefixed custom function calls are moved into for the JDK's evaluator. */
	static final String CustomFunctionNS = "urn:ObnoRix:XML:xpath-custom-function";
	static final String CustomFunctionPrefix = "sbxpathfn";
	static final java.util.Set<String> XPathNames = new java.util.HashSet<String>(java.util.Arrays.asList(
		"last", "position", "count", "id", "local-name", "namespace-uri", "name", "string", "concat",
		"starts-with", "contains", "substring-before", "substring-after", "substring", "string-length",
		"normalize-space", "translate", "boolean", "not", "true", "false", "lang", "number", "sum",
		"floor", "ceiling", "round", "node", "text", "comment", "processing-instruction",
		"and", "or", "div", "mod"));

	protected TSBXPathCustomFunctionEvent FOnCustomFunction = new TSBXPathCustomFunctionEvent();
	/** What the handler threw, handed on as it is once the JDK's evaluator gives up. */
	protected RuntimeException FHandlerError;

	public TElXPath()
	{
	}

	public void setOnCustomFunction(TSBXPathCustomFunctionEvent Value)
	{
		Value.fpcDeepCopy(FOnCustomFunction);
	}

	/**
	 * Adds to NodeSet, in document order, the nodes Expression selects from ContextNode. Prefixes
	 * resolve through NamespaceMap (its empty prefix is not used: XPath 1.0 has no default
	 * namespace). Variables is not used.
	 */
	public void processQuery(String Expression, TElXMLNodeSet NodeSet, TElXMLDOMNode ContextNode, TElXMLNamespaceMap NamespaceMap, Object Variables)
	{
		final Map<String, String> ns = new HashMap<String, String>();
		if (NamespaceMap != null)
			for (int i = 0; i < NamespaceMap.getCount(); i++)
				if (!NamespaceMap.getPrefix(i).isEmpty())
					ns.put(NamespaceMap.getPrefix(i), NamespaceMap.getURI(i));
		ns.put(CustomFunctionPrefix, CustomFunctionNS);
		XPath xp = XPathFactory.newInstance().newXPath();
		xp.setNamespaceContext(new NamespaceContext()
		{
			public String getNamespaceURI(String Prefix)
			{
				if (Prefix.equals("xml"))
					return XMLConstants.XML_NS_URI;
				String u = ns.get(Prefix);
				return u == null ? XMLConstants.NULL_NS_URI : u;
			}

			public String getPrefix(String URI)
			{
				return null;
			}

			public Iterator<String> getPrefixes(String URI)
			{
				return java.util.Collections.emptyIterator();
			}
		});
		xp.setXPathFunctionResolver(new XPathFunctionResolver()
		{
			public XPathFunction resolveFunction(final QName Name, int Arity)
			{
				if (!CustomFunctionNS.equals(Name.getNamespaceURI()))
					return null;
				return new XPathFunction()
				{
					public Object evaluate(List Args) throws XPathFunctionException
					{
						try
						{
							return callCustomFunction(Name.getLocalPart());
						}
						catch (RuntimeException e)
						{
							FHandlerError = e;
							throw new XPathFunctionException(e);
						}
					}
				};
			}
		});
		NodeList res;
		FHandlerError = null;
		// the JDK's evaluator finds no root for a tree that hangs under no document, as a detached
		// copy does: such a tree is evaluated under a fragment, which XPath takes as the root
		Node top = ContextNode.FNode;
		for (Node p = top.getParentNode(); p != null; p = p.getParentNode())
			top = p;
		DocumentFragment holder = null;
		if (top.getNodeType() != Node.DOCUMENT_NODE && top.getNodeType() != Node.DOCUMENT_FRAGMENT_NODE && top.getNodeType() != Node.ATTRIBUTE_NODE)
		{
			holder = top.getOwnerDocument().createDocumentFragment();
			holder.appendChild(top);
		}
		try
		{
			res = (NodeList)xp.evaluate(moveCustomFunctions(Expression), ContextNode.FNode, XPathConstants.NODESET);
		}
		catch (Exception e)
		{
			if (FHandlerError != null)
				throw FHandlerError;
			throw new EElXMLError(e.getMessage(), e);
		}
		finally
		{
			if (holder != null)
				holder.removeChild(top);
		}
		for (int i = 0; i < res.getLength(); i++)
		{
			Node n = res.item(i);
			if (n == holder)
				continue;
			// namespace nodes that are no attribute of the tree (the implicit xml one) are left out
			if (n.getNodeType() == Node.ATTRIBUTE_NODE && (((Attr)n).getOwnerElement() == null
				|| ((Attr)n).getOwnerElement().getAttributeNodeNS(n.getNamespaceURI(), n.getLocalName()) != n))
				continue;
			// XPath takes a run of adjacent text and CDATA as one text node, of which the JDK gives the first
			do
			{
				TElXMLDOMNode w = TElXMLDOMNode.fromDOMNode(n);
				if (!NodeSet.hasNode(w))
					NodeSet.add(w);
				n = SBXMLUtils.isText(n) && SBXMLUtils.isText(n.getNextSibling()) ? n.getNextSibling() : null;
			}
			while (n != null);
		}
	}

	NodeList callCustomFunction(String Name) throws XPathFunctionException
	{
		ArrayList[] list = new ArrayList[1];
		if (FOnCustomFunction.method.code != null)
			FOnCustomFunction.invoke(this, Name, list);
		if (list[0] == null)
			throw new XPathFunctionException("Unknown XPath function " + Name + "()");
		final java.util.ArrayList<Node> nodes = new java.util.ArrayList<Node>();
		for (int i = 0; i < list[0].getCount(); i++)
			nodes.add(((TElXMLDOMNode)list[0].getItem(i)).FNode);
		return new NodeList()
		{
			public Node item(int Index)
			{
				return Index < nodes.size() ? nodes.get(Index) : null;
			}

			public int getLength()
			{
				return nodes.size();
			}
		};
	}

	static boolean nameStart(char c)
	{
		return Character.isLetter(c) || c == '_';
	}

	static boolean nameChar(char c)
	{
		return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
	}

	/** Gives calls of unprefixed functions that XPath 1.0 doesn't define the custom-function prefix. */
	static String moveCustomFunctions(String Expression)
	{
		StringBuilder sb = new StringBuilder();
		int i = 0;
		int n = Expression.length();
		while (i < n)
		{
			char c = Expression.charAt(i);
			if (c == '"' || c == '\'')
			{
				int j = Expression.indexOf(c, i + 1);
				j = j < 0 ? n : j + 1;
				sb.append(Expression, i, j);
				i = j;
			}
			else if (nameStart(c) && (i == 0 || !nameChar(Expression.charAt(i - 1))))
			{
				int j = i;
				while (j < n && nameChar(Expression.charAt(j)))
					j++;
				String name = Expression.substring(i, j);
				int k = j;
				while (k < n && Character.isWhitespace(Expression.charAt(k)))
					k++;
				boolean prefixed = i > 0 && Expression.charAt(i - 1) == ':';
				boolean call = k < n && Expression.charAt(k) == '(';
				if (call && !prefixed && !XPathNames.contains(name) && (i == 0 || Expression.charAt(i - 1) != '$'))
					sb.append(CustomFunctionPrefix).append(':');
				sb.append(name);
				i = j;
			}
			else
			{
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}
}
