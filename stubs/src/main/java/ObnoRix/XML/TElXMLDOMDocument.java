// Stand-in for ObnoRix.XML's TElXMLDOMDocument, which can't be had here: the library's XML document,
// wrapping an org.w3c.dom.Document; loading parses with the JDK's namespace-aware parser
// (javax.xml.parsers).
package ObnoRix.XML;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import ObnoRix.Base.TElStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class TElXMLDOMDocument extends TElXMLDOMNode
{
	public TElXMLDOMDocument()
	{
		super(newDocument());
	}

	TElXMLDOMDocument(Document ADocument)
	{
		super(ADocument);
	}

	Document document()
	{
		return (Document)FNode;
	}

	/** A plain (namespace-less) element; the project also makes its " " list roots with it. */
	public TElXMLDOMElement createElement(String Name)
	{
		boolean strict = document().getStrictErrorChecking();
		document().setStrictErrorChecking(false);
		try
		{
			return (TElXMLDOMElement)fromDOMNode(document().createElementNS(null, Name));
		}
		finally
		{
			document().setStrictErrorChecking(strict);
		}
	}

	/** QualifiedName may carry a prefix; the declaration is written when the XML is. */
	public TElXMLDOMElement createElementNS(String NamespaceURI, String QualifiedName)
	{
		return (TElXMLDOMElement)fromDOMNode(document().createElementNS((NamespaceURI == null || NamespaceURI.isEmpty()) ? null : NamespaceURI, QualifiedName));
	}

	public TElXMLDOMText createTextNode(String Data)
	{
		return (TElXMLDOMText)fromDOMNode(document().createTextNode(Data));
	}

	public TElXMLDOMElement getDocumentElement()
	{
		return (TElXMLDOMElement)fromDOMNode(document().getDocumentElement());
	}

	static DocumentBuilder newBuilder()
	{
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// no external entity or DTD is fetched: such a reference is an error
			f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			f.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(new ErrorHandler()
			{
				public void warning(SAXParseException e)
				{
				}

				public void error(SAXParseException e)
				{
				}

				public void fatalError(SAXParseException e) throws SAXParseException
				{
					throw e;
				}
			});
			return b;
		}
		catch (Exception e)
		{
			throw new EElXMLError(e.getMessage(), e);
		}
	}

	static Document parse(byte[] Data)
	{
		try
		{
			return newBuilder().parse(new ByteArrayInputStream(Data));
		}
		catch (Exception e)
		{
			throw new EElXMLError(e.getMessage(), e);
		}
	}

	/** Parses Text as the content of an element that has the given bindings in scope; answers that element. */
	static Element parseFragment(String Text, Map<String, String> Scope)
	{
		StringBuilder sb = new StringBuilder("<r");
		for (Map.Entry<String, String> b : Scope.entrySet())
		{
			sb.append(b.getKey().isEmpty() ? " xmlns" : " xmlns:" + b.getKey()).append("=\"");
			escape(sb, b.getValue(), true);
			sb.append('"');
		}
		sb.append('>').append(Text).append("</r>");
		return parse(sb.toString().getBytes(StandardCharsets.UTF_8)).getDocumentElement();
	}

	/** Reads the rest of Stream and takes the parsed document as this one's content. */
	public void loadFromStream(TElStream Stream)
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = Stream.read(buf, 0, buf.length)) > 0)
			data.write(buf, 0, n);
		Document doc = parse(data.toByteArray());
		FNode.setUserData(WrapperKey, null, null);
		FNode = doc;
		FNode.setUserData(WrapperKey, this, null);
	}
}
