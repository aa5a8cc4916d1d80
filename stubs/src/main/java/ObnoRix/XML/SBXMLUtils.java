// Stand-in for ObnoRix.XML's SBXMLUtils, which can't be had here: the XML units' helpers (finding
// elements, element text, base64/hex/big-integer and dateTime conversions, canonicalization method
// URIs, parsing XML text into a document), done with the JDK.
package ObnoRix.XML;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class SBXMLUtils
{
	private SBXMLUtils()
	{
	}

	/** Appends Text to Element as a text node. */
	public static void addTextToXMLElement(String Text, TElXMLDOMElement Element)
	{
		if (Text == null || Text.isEmpty())
			return;
		Element.FNode.appendChild(Element.FNode.getOwnerDocument().createTextNode(Text));
	}

	/** Puts Text into Element just before Child (at the end when Child is null). */
	public static void insertTextBeforeXMLElement(String Text, TElXMLDOMElement Element, TElXMLDOMNode Child)
	{
		if (Text == null || Text.isEmpty())
			return;
		Element.FNode.insertBefore(Element.FNode.getOwnerDocument().createTextNode(Text), Child == null ? null : Child.FNode);
	}

	/** All the text inside Element (its string value). */
	public static String getTextFromXMLElement(TElXMLDOMElement Element)
	{
		if (Element == null)
			return "";
		return TElXMLDOMNode.nz(Element.FNode.getTextContent());
	}

	/** Only the text and CDATA children of Element, joined. */
	public static String getStrictTextFromXMLElement(TElXMLDOMElement Element)
	{
		StringBuilder sb = new StringBuilder();
		if (Element != null)
			for (Node c = Element.FNode.getFirstChild(); c != null; c = c.getNextSibling())
				if (isText(c))
					sb.append(c.getNodeValue());
		return sb.toString();
	}

	/** Whether N is a text or CDATA node, which XPath and the text getters take as one kind. */
	static boolean isText(Node N)
	{
		return N != null && (N.getNodeType() == Node.TEXT_NODE || N.getNodeType() == Node.CDATA_SECTION_NODE);
	}

	static boolean named(Node n, String Name, String NamespaceURI)
	{
		return n.getNodeType() == Node.ELEMENT_NODE
			&& Name.equals(TElXMLDOMNode.fromDOMNode(n).getLocalName())
			&& TElXMLDOMNode.nz(NamespaceURI).equals(TElXMLDOMNode.nz(n.getNamespaceURI()));
	}

	/** The first child element of Element with that local name and namespace (Prefix is the one the library writes; it doesn't take part in the match). */
	public static TElXMLDOMElement findChildElement(TElXMLDOMElement Element, String Name, String NamespaceURI, String Prefix)
	{
		if (Element == null)
			return null;
		for (Node c = Element.FNode.getFirstChild(); c != null; c = c.getNextSibling())
			if (named(c, Name, NamespaceURI))
				return (TElXMLDOMElement)TElXMLDOMNode.fromDOMNode(c);
		return null;
	}

	/** The first element, depth first from Element itself, with that local name and namespace. */
	public static TElXMLDOMElement findElementByName(TElXMLDOMElement Element, String Name, String NamespaceURI)
	{
		if (Element == null)
			return null;
		Node n = find(Element.FNode, Name, NamespaceURI, null, false);
		return (TElXMLDOMElement)TElXMLDOMNode.fromDOMNode(n);
	}

	/** The first element, depth first from Element itself, whose Id (or ID, id) attribute without namespace is ID. */
	public static TElXMLDOMElement findElementById(TElXMLDOMElement Element, String ID)
	{
		if (Element == null)
			return null;
		return (TElXMLDOMElement)TElXMLDOMNode.fromDOMNode(find(Element.FNode, null, null, ID, true));
	}

	/** As above, with the Id attribute in namespace NamespaceURI. */
	public static TElXMLDOMElement findElementById(TElXMLDOMElement Element, String ID, String NamespaceURI)
	{
		if (Element == null)
			return null;
		return (TElXMLDOMElement)TElXMLDOMNode.fromDOMNode(find(Element.FNode, null, NamespaceURI, ID, true));
	}

	static String idOf(Element e, String NamespaceURI)
	{
		String ns = (NamespaceURI == null || NamespaceURI.isEmpty()) ? null : NamespaceURI;
		for (String n : new String[]{"Id", "ID", "id"})
		{
			Attr a = e.getAttributeNodeNS(ns, n);
			if (a == null && ns == null)
				a = e.getAttributeNode(n);
			if (a != null)
				return a.getValue();
		}
		return null;
	}

	static Node find(Node n, String Name, String NamespaceURI, String ID, boolean ById)
	{
		if (n.getNodeType() == Node.ELEMENT_NODE)
		{
			if (ById ? ID.equals(idOf((Element)n, NamespaceURI)) : named(n, Name, NamespaceURI))
				return n;
			for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			{
				Node r = find(c, Name, NamespaceURI, ID, ById);
				if (r != null)
					return r;
			}
		}
		return null;
	}

	/** The value of Element's Id (or ID, id) attribute without namespace, "" when it has none. */
	public static String getElementId(TElXMLDOMElement Element)
	{
		if (Element == null)
			return "";
		return TElXMLDOMNode.nz(idOf((Element)Element.FNode, null));
	}

	/**
	 * True for a same-document URI: "#id" and "#xpointer(id('id'))" give the id, "" and
	 * "#xpointer(/)" an empty one.
	 */
	public static boolean extractIdFromLocalURI(String URI, String[] ID)
	{
		ID[0] = "";
		if (URI == null || URI.isEmpty())
			return true;
		if (URI.charAt(0) != '#')
			return false;
		String s = URI.substring(1);
		if (s.startsWith("xpointer(id(") && s.endsWith("))") && s.length() >= 16)
		{
			s = s.substring(12, s.length() - 2);
			if ((s.startsWith("'") && s.endsWith("'")) || (s.startsWith("\"") && s.endsWith("\"")))
				s = s.substring(1, s.length() - 1);
		}
		else if (s.equals("xpointer(/)"))
			s = "";
		ID[0] = s;
		return true;
	}

	/** Gives Prefix to Element and to the elements below it in namespace NamespaceURI, declared on Element. */
	public static void addPrefixes(TElXMLDOMElement Element, String Prefix, String NamespaceURI)
	{
		if (Element == null)
			return;
		String[] tokens = Prefix == null ? new String[0] : Prefix.trim().split("\\s+");
		if (tokens.length > 1)
		{
			for (int i = tokens.length - 1; i >= 0; i--)
				addPrefixes(Element, tokens[i].equals("#default") ? "" : tokens[i], NamespaceURI);
			return;
		}
		if ("#default".equals(Prefix))
			Prefix = "";
		String p = (Prefix == null || Prefix.isEmpty()) ? null : Prefix;
		boolean renamed = setPrefixes(Element.FNode, p, NamespaceURI);
		if (renamed && (p != null || NamespaceURI.equals(Element.FNode.getNamespaceURI())))
			((Element)Element.FNode).setAttributeNS(TElXMLDOMNode.XMLNSNamespace, p == null ? "xmlns" : "xmlns:" + p, NamespaceURI);
	}

	static boolean setPrefixes(Node n, String Prefix, String NamespaceURI)
	{
		boolean result = false;
		if (n.getNodeType() != Node.ELEMENT_NODE)
			return result;
		if (NamespaceURI.equals(n.getNamespaceURI()))
		{
			n.setPrefix(Prefix);
			result = true;
		}
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			result = setPrefixes(c, Prefix, NamespaceURI) | result;
		return result;
	}

	/** Base64 text, in one line. */
	public static String convertToBase64String(byte[] Data)
	{
		return Base64.getEncoder().encodeToString(Data == null ? new byte[0] : Data);
	}

	/** Decodes base64 text; white space in it is skipped. */
	public static byte[] convertFromBase64String(String Text)
	{
		return Base64.getMimeDecoder().decode(Text == null ? "" : Text);
	}

	/** Decodes hex text; white space in it is skipped. */
	public static byte[] convertHexToBinary(String Text)
	{
		String s = Text == null ? "" : Text.replaceAll("\\s", "");
		if (s.length() % 2 != 0)
			s = "0" + s;
		byte[] result = new byte[s.length() / 2];
		for (int i = 0; i < result.length; i++)
			result[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return result;
	}

	/** The big-endian bytes of a decimal integer: two's complement when Signed, else the bare magnitude. */
	public static byte[] convertBigIntToBinary(String Value, boolean Signed)
	{
		BigInteger v = new BigInteger(Value.trim());
		byte[] result = v.toByteArray();
		if (!Signed && result.length > 1 && result[0] == 0)
			result = java.util.Arrays.copyOfRange(result, 1, result.length);
		return result;
	}

	/** The decimal integer of big-endian bytes: read as two's complement when Signed, else as unsigned. */
	public static String convertBinaryToBigInt(byte[] Value, boolean Signed)
	{
		if (Value == null || Value.length == 0)
			return "0";
		return (Signed ? new BigInteger(Value) : new BigInteger(1, Value)).toString();
	}

	/** xs:dateTime in UTC, as 2001-02-03T04:05:06Z. */
	public static String dateTimeToXMLString(Date Value)
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(Value);
	}

	/** Reads xs:dateTime (a value without zone is taken as UTC); null for empty text. */
	public static Date xmlStringToDateTime(String Value)
	{
		if (Value == null || Value.trim().isEmpty())
			return null;
		try
		{
			XMLGregorianCalendar c = DatatypeFactory.newInstance().newXMLGregorianCalendar(Value.trim());
			if (c.getTimezone() == javax.xml.datatype.DatatypeConstants.FIELD_UNDEFINED)
				c.setTimezone(0);
			return c.toGregorianCalendar().getTime();
		}
		catch (javax.xml.datatype.DatatypeConfigurationException e)
		{
			throw new EElXMLError(e.getMessage(), e);
		}
	}

	/** The algorithm URI of a canonicalization method id (1..7), "" for others. */
	public static String canonicalizationMethodToURI(short Method)
	{
		switch (Method)
		{
			case 1: return SBXMLDefs.xmlCanonicalization.getDefaultVersion();
			case 2: return SBXMLDefs.xmlCanonicalizationWithComments.getDefaultVersion();
			case 3: return SBXMLDefs.xmlCanonicalizationExcl.getDefaultVersion();
			case 4: return SBXMLDefs.xmlCanonicalizationExclWithComments.getDefaultVersion();
			case 5: return "http://www.w3.org/2000/09/xmldsig#minimal";
			case 6: return SBXMLDefs.xmlCanonicalization_v1_1.getDefaultVersion();
			case 7: return SBXMLDefs.xmlCanonicalizationWithComments_v1_1.getDefaultVersion();
			default: return SBXMLDefs.EmptyXMLString;
		}
	}

	/** The canonicalization method id of an algorithm URI, 0 for an unknown one. */
	public static short uriToCanonicalizationMethod(String URI)
	{
		if (SBXMLDefs.xmlCanonicalization.isEqual(URI))
			return 1;
		if (SBXMLDefs.xmlCanonicalizationWithComments.isEqual(URI))
			return 2;
		if (SBXMLDefs.xmlCanonicalizationExcl.isEqual(URI))
			return 3;
		if (SBXMLDefs.xmlCanonicalizationExclWithComments.isEqual(URI))
			return 4;
		if ("http://www.w3.org/2000/09/xmldsig#minimal".equals(URI))
			return 5;
		if (SBXMLDefs.xmlCanonicalization_v1_1.isEqual(URI))
			return 6;
		if (SBXMLDefs.xmlCanonicalizationWithComments_v1_1.isEqual(URI))
			return 7;
		return 0;
	}

	/** Parses Text (one element) into an element of Document, not yet placed in it. */
	public static TElXMLDOMElement parseElementFromXMLString(String Text, TElXMLDOMDocument Document)
	{
		Document d = TElXMLDOMDocument.parse(Text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		return (TElXMLDOMElement)TElXMLDOMNode.fromDOMNode(((Document)Document.FNode).importNode(d.getDocumentElement(), true));
	}

	/** Parses Text (any content) into nodes of Document, listed under a root of their own that the list owns. */
	public static TElXMLDOMNodeList parseNodeListFromXMLString(String Text, TElXMLDOMDocument Document)
	{
		Element parsed = TElXMLDOMDocument.parseFragment(Text, new HashMap<String, String>());
		TElXMLDOMElement root = Document.createElement(" ");
		for (Node c = parsed.getFirstChild(); c != null; c = c.getNextSibling())
			root.FNode.appendChild(((Document)Document.FNode).importNode(c, true));
		return new TElXMLDOMNodeList(root, true);
	}
}
