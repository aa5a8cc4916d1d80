package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.junit.jupiter.api.Test;

/**
 * C14N and XPath transforms against the W3C canonical forms (the whole-document ones as xmllint
 * --c14n, --c14n11 and --exc-c14n give them, less the comments outside the root element).
 */
class TransformTest
{
	static final String DOC = "<?xml version=\"1.0\"?>\n<!-- head -->\n"
		+ "<r:Root xmlns:r=\"urn:r\" xmlns:u=\"urn:unused\" xmlns=\"urn:d\" z=\"1\" a=\"2\" xml:lang=\"en\" xml:id=\"r1\">\n"
		+ "  <!-- inner -->\n"
		+ "  <Item b=\"x\" r:a=\"y\">a &amp; b &lt; c</Item>\n"
		+ "  <r:Sub xmlns:r=\"urn:r\"><x:Leaf xmlns:x=\"urn:x\" r:attr=\"v\"/></r:Sub>\n"
		+ "</r:Root>\n<!-- tail -->";

	static final String INCL_ROOT = "<r:Root xmlns=\"urn:d\" xmlns:r=\"urn:r\" xmlns:u=\"urn:unused\" a=\"2\" z=\"1\" xml:id=\"r1\" xml:lang=\"en\">";
	static final String EXCL_ROOT = "<r:Root xmlns:r=\"urn:r\" a=\"2\" z=\"1\" xml:id=\"r1\" xml:lang=\"en\">";
	static final String BODY = "\n  <Item b=\"x\" r:a=\"y\">a &amp; b &lt; c</Item>\n"
		+ "  <r:Sub><x:Leaf xmlns:x=\"urn:x\" r:attr=\"v\"></x:Leaf></r:Sub>\n</r:Root>";
	static final String INCL = INCL_ROOT + "\n  " + BODY;
	static final String INCL_COMMENTS = INCL_ROOT + "\n  <!-- inner -->" + BODY;
	static final String EXCL = EXCL_ROOT + "\n  " + BODY.replace("<Item ", "<Item xmlns=\"urn:d\" ");
	static final String EXCL_COMMENTS = EXCL_ROOT + "\n  <!-- inner -->" + BODY.replace("<Item ", "<Item xmlns=\"urn:d\" ");
	static final String LEAF = "<x:Leaf xmlns:x=\"urn:x\" r:attr=\"v\"></x:Leaf></r:Sub>";

	static String c14n(short Method, byte[] Data)
	{
		TElXMLC14NTransform t = new TElXMLC14NTransform(Method);
		t.transformData(Data);
		return new String(t.getTransformedData(), StandardCharsets.UTF_8);
	}

	static String xpathThenC14n(TElXMLTransform XPath, TElXMLDOMElement Node, short Method)
	{
		XPath.transformData(Node, null);
		TElXMLC14NTransform t = new TElXMLC14NTransform(Method);
		t.transformData(XPath.getTransformedNodes(), XPath.getReferenceNodes());
		return new String(t.getTransformedData(), StandardCharsets.UTF_8);
	}

	@Test
	void c14nTransformGivesTheW3CFormForEachMethod()
	{
		byte[] doc = DOC.getBytes(StandardCharsets.UTF_8);
		assertEquals(INCL, c14n((short)1, doc));
		assertEquals(INCL_COMMENTS, c14n((short)2, doc));
		assertEquals(EXCL, c14n((short)3, doc));
		assertEquals(EXCL_COMMENTS, c14n((short)4, doc));
		assertEquals(INCL, c14n((short)6, doc));
		assertEquals(INCL_COMMENTS, c14n((short)7, doc));
		TElXMLC14NTransform t = new TElXMLC14NTransform((short)3);
		t.setInclusiveNamespacesPrefixList("#default u");
		t.transformData(doc);
		assertEquals(INCL, new String(t.getTransformedData(), StandardCharsets.UTF_8));
		// in a chain, C14N with comments keeps them, and after a C14N has none left to keep
		TElXMLTransformChain chain = new TElXMLTransformChain("");
		chain.addCanonicalizationTransform((short)2);
		assertEquals(INCL_COMMENTS, new String(chain.transformData(doc, (short)1), StandardCharsets.UTF_8));
		chain.insert(0, new TElXMLC14NTransform((short)1));
		assertEquals(INCL, new String(chain.transformData(doc, (short)1), StandardCharsets.UTF_8));
	}

	@Test
	void minimalC14nKeepsTheContentWithLineFeedsOnly()
	{
		String minimal = c14n((short)5, DOC.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8));
		assertFalse(minimal.contains("\r"));
		assertEquals(INCL, c14n((short)1, minimal.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void xpathTransformKeepsTheSubtreeInItsAncestorsContext()
	{
		TElXMLDOMDocument doc = SBXMLTransform.loadDocumentFromData(DOC.getBytes(StandardCharsets.UTF_8));
		TElXMLXPathTransform x = new TElXMLXPathTransform();
		x.setXPath("ancestor-or-self::r:Sub");
		x.getNamespaceMap().addNamespace("r", "urn:r");
		// C14N 1.0 inherits every xml:* attribute into the subset, 1.1 not xml:id, exclusive none
		assertEquals("<r:Sub xmlns=\"urn:d\" xmlns:r=\"urn:r\" xmlns:u=\"urn:unused\" xml:id=\"r1\" xml:lang=\"en\">" + LEAF,
			xpathThenC14n(x, doc.getDocumentElement(), (short)1));
		assertEquals("<r:Sub xmlns=\"urn:d\" xmlns:r=\"urn:r\" xmlns:u=\"urn:unused\" xml:lang=\"en\">" + LEAF,
			xpathThenC14n(x, doc.getDocumentElement(), (short)6));
		assertEquals("<r:Sub xmlns:r=\"urn:r\">" + LEAF, xpathThenC14n(x, doc.getDocumentElement(), (short)3));
		x.setXPath("not(self::comment())");
		assertEquals(INCL, xpathThenC14n(x, doc.getDocumentElement(), (short)2));
	}

	@Test
	void xpathTransformKeepsTheTextAroundACDATASection()
	{
		// XPath's data model joins the text and CDATA of Item into one text node
		TElXMLDOMDocument doc = SBXMLTransform.loadDocumentFromData(
			"<r:Root xmlns:r=\"urn:r\"><Item>a &amp; b <![CDATA[<cdata> & ]]>\n</Item><r:Sub/></r:Root>".getBytes(StandardCharsets.UTF_8));
		TElXMLXPathTransform x = new TElXMLXPathTransform();
		x.setXPath("not(ancestor-or-self::r:Sub)");
		x.getNamespaceMap().addNamespace("r", "urn:r");
		assertEquals("<r:Root xmlns:r=\"urn:r\"><Item>a &amp; b &lt;cdata&gt; &amp; \n</Item></r:Root>",
			xpathThenC14n(x, doc.getDocumentElement(), (short)1));
	}

	@Test
	void xpathFilter2SubtractsANodeBelowAnUnexpandedAncestor()
	{
		TElXMLDOMDocument doc = SBXMLTransform.loadDocumentFromData(DOC.getBytes(StandardCharsets.UTF_8));
		TElXMLXPathFilter2Transform f = new TElXMLXPathFilter2Transform();
		f.add(SignatureAlgorithmsTest.filterItem(SBXMLTransform.xfSubtract, "//r:Sub/*"));
		assertEquals(INCL.replace(LEAF, "</r:Sub>"), xpathThenC14n(f, doc.getDocumentElement(), (short)1));
	}

	@Test
	void xpathHereIsTheLoadedXPathElementAndNeedsOne()
	{
		String text = "<doc xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><a>1</a><!--c--><ds:Signature>"
			+ "<ds:Transform Algorithm=\"http://www.w3.org/TR/1999/REC-xpath-19991116\"><ds:XPath>"
			+ "count(ancestor-or-self::ds:Signature | here()/ancestor::ds:Signature[1]) &gt; count(ancestor-or-self::ds:Signature)"
			+ "</ds:XPath></ds:Transform></ds:Signature></doc>";
		TElXMLDOMDocument doc = SBXMLTransform.loadDocumentFromData(text.getBytes(StandardCharsets.UTF_8));
		TElXMLXPathTransform x = new TElXMLXPathTransform();
		x.loadFromXML(SBXMLUtils.findElementByName(doc.getDocumentElement(), "Transform", "http://www.w3.org/2000/09/xmldsig#"));
		assertEquals("<doc xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><a>1</a><!--c--></doc>",
			xpathThenC14n(x, doc.getDocumentElement(), (short)2));
		// a prefix declared on the Transform element is bound in the expression
		TElXMLDOMDocument declared = SBXMLTransform.loadDocumentFromData(("<ds:Transform xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:r=\"urn:r\" "
			+ "Algorithm=\"http://www.w3.org/TR/1999/REC-xpath-19991116\"><ds:XPath>ancestor-or-self::r:Sub</ds:XPath></ds:Transform>").getBytes(StandardCharsets.UTF_8));
		TElXMLXPathTransform onTransform = new TElXMLXPathTransform();
		onTransform.loadFromXML(declared.getDocumentElement());
		assertEquals("<r:Sub xmlns:r=\"urn:r\">" + LEAF,
			xpathThenC14n(onTransform, SBXMLTransform.loadDocumentFromData(DOC.getBytes(StandardCharsets.UTF_8)).getDocumentElement(), (short)3));
		TElXMLXPathTransform unsaved = new TElXMLXPathTransform();
		unsaved.setXPath("count(here()) = 1");
		EElXMLTransformError e = assertThrows(EElXMLTransformError.class, () -> unsaved.transformData(doc.getDocumentElement(), null));
		assertEquals(725512, e.getErrorCode());
	}
}
