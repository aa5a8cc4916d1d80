package ObnoRix.XMLSecurity;

import static ObnoRix.XMLSecurity.SignatureTest.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.RSAPSSParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBPublicKeyVerificationResult;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * XML signatures with the other public-key methods, KeyInfo forms, detached data, removal and
 * reference transforms, made and checked behind the licence check with
 * SignatureTest's helpers; the signature value is checked by the verify* member that
 * validateSignature dispatches to for the loaded method, and where the JDK's XML Signature
 * provider knows the method it checks the whole document too.
 */
class SignatureAlgorithmsTest
{
	static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

	@Test
	void dsaEcdsaPssAndGostSignaturesVerifyThroughTheirKeyValues() throws Exception
	{
		TElXMLKeyInfoDSAData dsa = new TElXMLKeyInfoDSAData(true);
		dsa.getDSAKeyMaterial().generate(2048);
		dsa.update();
		TElXMLKeyInfoECData ec = new TElXMLKeyInfoECData(true);
		ec.getECKeyMaterial().setCurveOID(SBStrUtils.strToOID("1.3.132.0.34"));
		ec.getECKeyMaterial().generate();
		TElXMLKeyInfoGOST2001Data gost = new TElXMLKeyInfoGOST2001Data(true);
		gost.getGOST2001KeyMaterial().generate();
		gost.update();
		TElXMLKeyInfoRSAData rsa = rsaKey();

		check(dsa, SBXMLSec.xsmDSA_SHA256, SignatureMethod.DSA_SHA256, dsa.getDSAKeyMaterial().getJavaPublicKey());
		check(ec, SBXMLSec.xsmECDSA_SHA384, SignatureMethod.ECDSA_SHA384, ec.getECKeyMaterial().getJavaPublicKey());
		check(rsa, SBXMLSec.xsmRSA_PSS_SHA512_MGF1, "http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1", rsa.getRSAKeyMaterial().getJavaPublicKey());
		check(rsa, SBXMLSec.xsmRSA_PSS, SignatureMethod.RSA_PSS, rsa.getRSAKeyMaterial().getJavaPublicKey());
		check(gost, SBXMLSec.xsmGOST2001, SBXMLDefs.xmlSignatureAlgorithmGOSTR34102001_GOSTR3411.getDefaultVersion(), null);
	}

	static void check(TElXMLKeyInfoData key, short method, String uri, PublicKey javaKey) throws Exception
	{
		TElXMLDOMDocument doc = parse(DOC);
		TElXMLSigner signer = new TElXMLSigner();
		signer.setKeyData(key);
		signer.setSignatureMethod(method);
		TElXMLReference ref = reference("", doc.getDocumentElement());
		ref.getTransformChain().addEnvelopedSignatureTransform();
		signer.getReferences().add(ref);
		String xml = sign(signer, doc.getDocumentElement(), uri);

		TElXMLVerifier v = load(xml);
		assertEquals(method, v.getSignatureMethod());
		assertTrue(verified(v), uri);
		assertEquals(key.getClass(), v.getSignerKeyData().getClass());
		assertTrue(referencesValid(v));
		v.getSignature().getSignatureValue().setValue(CryptoTest.changed(v.getSignature().getSignatureValue().getValue()));
		assertFalse(verified(v), uri);
		if (javaKey != null)
			assertTrue(jdkVerifies(xml, javaKey), uri);
	}

	/** RSA-PSS with parameters in the SignatureMethod: the verifier takes digest and salt from them. */
	@Test
	void rsaPssParametersWrittenByTheJdkAreReadByTheVerifier() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		Document doc = jdkParse(DOC);
		Reference ref = f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null),
			List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec)null)), null, null);
		SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec)null),
			f.newSignatureMethod(SignatureMethod.RSA_PSS, new RSAPSSParameterSpec(new PSSParameterSpec("SHA-384", "MGF1", MGF1ParameterSpec.SHA384, 48, 1))),
			List.of(ref));
		KeyInfoFactory kif = f.getKeyInfoFactory();
		f.newXMLSignature(si, kif.newKeyInfo(List.of(kif.newKeyValue(kp.getPublic())))).sign(new DOMSignContext(kp.getPrivate(), doc.getDocumentElement()));
		String xml = jdkText(doc);
		// SHA-384 is written; the salt length, the digest size, is left out as RFC 6931 allows
		assertTrue(xml.contains("RSAPSSParams") && !xml.contains("SaltLength"));

		TElXMLVerifier v = load(xml);
		assertEquals(SBXMLSec.xsmRSA_PSS, v.getSignatureMethod());
		assertTrue(verified(v));
		assertTrue(referencesValid(v));
	}

	/**
	 * The certificate of an X509Data is the verifier's key; with IncludeKeyValue its public key is
	 * written as a KeyValue beside it too, which xmlsec1 verifies with on its own.
	 */
	@Test
	void x509CertificateInTheKeyInfoIsTheVerifiersKeyAndItsKeyValueIsWrittenWhenAsked(@TempDir Path dir) throws Exception
	{
		for (String algorithm : new String[] {"RSA", "EC"})
		{
			KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm);
			g.initialize(algorithm.equals("RSA") ? 2048 : 256);
			TElX509Certificate cert = PKITest.certificate("CN=XML Signer", g.generateKeyPair(), null);
			for (boolean includeKeyValue : new boolean[] {false, true})
			{
				TElXMLKeyInfoX509Data x509 = new TElXMLKeyInfoX509Data(false);
				x509.setCertificate(cert);
				x509.setIncludeKeyValue(includeKeyValue);
				TElXMLDOMDocument doc = parse(DOC);
				TElXMLSigner signer = new TElXMLSigner();
				signer.setKeyData(x509);
				signer.setSignatureMethod(algorithm.equals("RSA") ? SBXMLSec.xsmRSA_SHA256 : SBXMLSec.xsmECDSA_SHA256);
				TElXMLReference ref = reference("", doc.getDocumentElement());
				ref.getTransformChain().addEnvelopedSignatureTransform();
				signer.getReferences().add(ref);
				String xml = sign(signer, doc.getDocumentElement(), algorithm.equals("RSA")
					? "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256" : "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256");
				assertEquals(includeKeyValue, xml.contains("KeyValue>"));

				TElXMLVerifier v = load(xml);
				assertTrue(verified(v));
				assertEquals(cert, v.getSignerCertificate());
				assertTrue(referencesValid(v));
				assertTrue(jdkVerifies(xml, cert.getJavaPublicKey()));
				if (includeKeyValue)
				{
					// the KeyValue alone is the key: the JDK reads it, and xmlsec1 for RSA (it reads EC KeyValues from 1.3 on)
					String keyValueOnly = xml.replaceAll("<(ds:)?X509Data>.*</(ds:)?X509Data>", "");
					assertTrue(jdkVerifies(keyValueOnly, jdkKeyValue(keyValueOnly)));
					if (algorithm.equals("RSA") && onPath("xmlsec1"))
					{
						Files.writeString(dir.resolve("signed.xml"), keyValueOnly);
						xmlsec1("--verify", dir.resolve("signed.xml").toString());
					}
				}
			}
		}
	}

	/** A detached signature over data outside any document: the verifier is given the data for the reference's URI. */
	@Test
	void detachedSignatureOverExternalDataVerifiesWithTheDataGiven() throws Exception
	{
		byte[] data = "external data, not XML".getBytes(StandardCharsets.UTF_8);
		TElXMLSigner signer = new TElXMLSigner();
		signer.setKeyData(rsaKey());
		signer.setSignatureType(SBXMLSec.xstDetached);
		TElXMLReference ref = reference("http://example.com/data.bin", null);
		ref.setURIData(data);
		signer.getReferences().add(ref);
		String xml = sign(signer, null, "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
		assertTrue(xml.startsWith("<ds:Signature"));
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), ref.getDigestValue());

		TElXMLVerifier v = load(xml);
		assertEquals(SBXMLSec.xstDetached, v.getSignatureType());
		assertTrue(verified(v));
		TElXMLReference loaded = v.getReferences().getReference(0);
		assertEquals("http://example.com/data.bin", loaded.getURI());
		assertFalse(loaded.isURIResolved());
		// the data as a slice of a longer stream
		loaded.setURIStream(new TElMemoryStream(("[external data, not XML] and more").getBytes(StandardCharsets.UTF_8)));
		loaded.setURIStreamOffset(1);
		loaded.setURIStreamCount(data.length);
		assertTrue(referencesValid(v));
		loaded.setURIData(data);
		assertTrue(referencesValid(v));
		loaded.setURIData("External data, not XML".getBytes(StandardCharsets.UTF_8));
		assertFalse(referencesValid(v));
		// saved again, the loaded reference keeps its URI
		assertEquals("http://example.com/data.bin", loaded.saveToXML(parse("<x/>")).getAttribute("URI"));
	}

	@Test
	void removeSignatureLeavesTheEnvelopedDocumentAndUnwrapsTheEnvelopingObject()
	{
		TElXMLDOMDocument doc = parse(DOC);
		TElXMLSigner signer = new TElXMLSigner();
		signer.setKeyData(rsaKey());
		TElXMLReference ref = reference("", doc.getDocumentElement());
		ref.getTransformChain().addEnvelopedSignatureTransform();
		signer.getReferences().add(ref);
		TElXMLDOMDocument signed = parse(sign(signer, doc.getDocumentElement(), "http://www.w3.org/2000/09/xmldsig#rsa-sha1"));
		TElXMLVerifier v = new TElXMLVerifier();
		v.load(signed.getDocumentElement());
		v.removeSignature();
		assertEquals(DOC, signed.getOuterXML());
		EElXMLSecurityError e = assertThrows(EElXMLSecurityError.class, v::removeSignature);
		assertEquals(725785, e.getErrorCode());

		doc = parse(DOC);
		signer = new TElXMLSigner();
		signer.setKeyData(rsaKey());
		signer.setSignatureType(SBXMLSec.xstEnveloping);
		signer.setEnvelopingObjectID("obj-1");
		signer.getReferences().add(reference("#obj-1", null));
		signed = parse(sign(signer, doc.getDocumentElement().getFirstChild(), "http://www.w3.org/2000/09/xmldsig#rsa-sha1"));
		v = new TElXMLVerifier();
		v.load(signed.getDocumentElement());
		v.removeSignature();
		assertEquals(DOC, signed.getOuterXML());
	}

	/** An enveloping signature that is its document's root, made here and by xmlsec1, leaves the signed element as the root. */
	@Test
	void removeSignatureOnARootEnvelopingSignatureLeavesTheSignedElementAsRoot(@TempDir Path dir) throws Exception
	{
		TElXMLDOMDocument doc = parse(DOC);
		TElXMLSigner signer = new TElXMLSigner();
		signer.setKeyData(rsaKey());
		signer.setSignatureType(SBXMLSec.xstEnveloping);
		signer.setEnvelopingObjectID("obj-1");
		signer.getReferences().add(reference("#obj-1", null));
		TElXMLDOMDocument signed = parse(sign(signer, doc.getDocumentElement(), "http://www.w3.org/2000/09/xmldsig#rsa-sha1"));
		assertEquals("Signature", signed.getDocumentElement().getLocalName());
		TElXMLVerifier v = new TElXMLVerifier();
		v.load(signed.getDocumentElement());
		v.removeSignature();
		assertEquals(DOC, signed.getOuterXML());

		assumeTrue(onPath("xmlsec1"), "xmlsec1 is not installed");
		signed = parse(xmlsec1Sign(dir, "<Signature xmlns=\"" + DSIG + "\"><SignedInfo>"
			+ "<CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>"
			+ "<SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/>"
			+ "<Reference URI=\"#obj\"><DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/><DigestValue/></Reference>"
			+ "</SignedInfo><SignatureValue/><KeyInfo><KeyValue/></KeyInfo><Object Id=\"obj\">" + DOC.replace("<doc>", "<doc xmlns=\"\">") + "</Object></Signature>"));
		v = new TElXMLVerifier();
		v.load(signed.getDocumentElement());
		v.removeSignature();
		assertEquals(parse(DOC).getDocumentElement().getOuterXMLCanonical((short)1, ""),
			signed.getDocumentElement().getOuterXMLCanonical((short)1, ""));
	}

	/**
	 * References with transforms: an XPath Filter 2.0 selection (the document, less a part and the
	 * signature, with an element inside that part added back), a Base64-encoded element, and an
	 * XPath selection (a subtree less an element, but not the element inside it), with and
	 * without exclusive C14N after it, and an XPath selection on the enveloped-signature
	 * transform's detached copy; each digest is recomputed from the reloaded document, and the
	 * JDK and xmlsec1 agree on all of them.
	 */
	@Test
	void xpathFilter2Base64AndXPathC14nChainDigestsMatchOnReload(@TempDir Path dir) throws Exception
	{
		byte[] raw = {0, 1, 2, (byte)0xFF, 'b', 'i', 'n'};
		String text = "<r:doc xmlns:r=\"urn:r\"><r:part>signed</r:part><r:skip>not signed<r:keep>kept</r:keep></r:skip>"
			+ "<r:blob Id=\"b\">" + Base64.getMimeEncoder(8, "\n".getBytes()).encodeToString(raw) + "</r:blob>"
			+ "<r:sub xmlns:u=\"urn:unused\"><r:leaf>exc</r:leaf><r:out>left out<r:in>inner</r:in></r:out></r:sub></r:doc>";
		TElXMLDOMDocument doc = parse(text);
		TElXMLDOMElement root = doc.getDocumentElement();

		TElXMLReference filtered = reference("", root);
		TElXMLXPathFilter2Transform filter2 = new TElXMLXPathFilter2Transform();
		filter2.add(filterItem(SBXMLTransform.xfIntersect, "//r:doc"));
		filter2.add(filterItem(SBXMLTransform.xfSubtract, "//r:skip | here()/ancestor::ds:Signature[1]"));
		filter2.add(filterItem(SBXMLTransform.xfUnion, "//r:keep"));
		filtered.getTransformChain().add(filter2);

		TElXMLReference base64 = reference("#b", SBXMLUtils.findElementById(root, "b"));
		base64.getTransformChain().add(new TElXMLBase64Transform());

		// the same XPath selection followed by exclusive C14N, and alone (inclusive C14N at the end)
		TElXMLReference[] xpath = new TElXMLReference[2];
		for (int i = 0; i < 2; i++)
		{
			xpath[i] = reference("", root);
			TElXMLXPathTransform t = new TElXMLXPathTransform();
			t.setXPath("ancestor-or-self::r:sub and not(self::r:out or self::text()[parent::r:out])");
			t.getNamespaceMap().addNamespace("r", "urn:r");
			xpath[i].getTransformChain().add(t);
		}
		xpath[0].getTransformChain().addCanonicalizationTransform((short)3);
		// the enveloped-signature transform's copy, then an XPath selection on it
		TElXMLReference enveloped = reference("", root);
		enveloped.getTransformChain().addEnvelopedSignatureTransform();
		TElXMLXPathTransform notSkip = new TElXMLXPathTransform();
		notSkip.setXPath("not(ancestor-or-self::r:skip)");
		notSkip.getNamespaceMap().addNamespace("r", "urn:r");
		enveloped.getTransformChain().add(notSkip);

		TElXMLSigner signer = new TElXMLSigner();
		TElXMLKeyInfoRSAData key = rsaKey();
		signer.setKeyData(key);
		signer.setSignatureMethod(SBXMLSec.xsmRSA_SHA256);
		signer.getReferences().add(filtered);
		signer.getReferences().add(base64);
		signer.getReferences().add(xpath[0]);
		signer.getReferences().add(xpath[1]);
		signer.getReferences().add(enveloped);
		String xml = sign(signer, root, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		assertArrayEquals(sha256.digest(raw), base64.getDigestValue());
		String sub = "><r:leaf>exc</r:leaf><r:in>inner</r:in></r:sub>";
		assertArrayEquals(sha256.digest(("<r:sub xmlns:r=\"urn:r\"" + sub).getBytes(StandardCharsets.UTF_8)), xpath[0].getDigestValue());
		assertArrayEquals(sha256.digest(("<r:sub xmlns:r=\"urn:r\" xmlns:u=\"urn:unused\"" + sub).getBytes(StandardCharsets.UTF_8)), xpath[1].getDigestValue());
		assertArrayEquals(sha256.digest(text.replaceAll("<r:skip>.*</r:skip>", "").getBytes(StandardCharsets.UTF_8)), enveloped.getDigestValue());
		assertTrue(jdkVerifies(xml, key.getRSAKeyMaterial().getJavaPublicKey()));
		if (onPath("xmlsec1"))
		{
			Files.writeString(dir.resolve("signed.xml"), xml);
			xmlsec1("--verify", "--id-attr:Id", "blob", dir.resolve("signed.xml").toString());
		}

		TElXMLVerifier v = load(xml);
		assertTrue(v.getReferences().getReference(0).getTransformChain().getTransform(0) instanceof TElXMLXPathFilter2Transform);
		assertTrue(verified(v));
		assertTrue(referencesValid(v));
		assertTrue(referencesValid(load(xml.replace("not signed", "changed"))));
		assertFalse(referencesValid(load(xml.replace(">signed<", ">changed<"))));
		assertFalse(referencesValid(load(xml.replace(">kept<", ">changed<"))));
	}

	static TElXMLXPathFilterItem filterItem(short filter, String xpath)
	{
		TElXMLXPathFilterItem result = new TElXMLXPathFilterItem();
		result.setFilter(filter);
		result.setXPath(xpath);
		result.getNamespaceMap().addNamespace("r", "urn:r");
		result.getNamespaceMap().addNamespace("ds", DSIG);
		return result;
	}

	/** What validateSignature runs after the licence check for a public-key method. */
	static boolean verified(TElXMLVerifier v)
	{
		byte[] value = v.getSignature().getSignatureValue().getValue();
		short m = v.getSignatureMethod();
		v.updateKeyMaterial(false, null);
		TSBPublicKeyVerificationResult result;
		if (m == SBXMLSec.xsmDSS || m == SBXMLSec.xsmDSA_SHA256)
			result = v.verifyDSA(v.FSignedInfo, value, (TElDSAKeyMaterial)v.FKeyMaterial, m);
		else if (m == SBXMLSec.xsmGOST1994 || m == SBXMLSec.xsmGOST2001)
			result = v.verifyGOST(v.FSignedInfo, value, v.FKeyMaterial, m, v.FSignatureMethodParameters);
		else if (m == SBXMLSec.xsmECDSA_SHA1 || (m >= SBXMLSec.xsmECDSA_SHA224 && m <= SBXMLSec.xsmECDSA_Whirlpool))
			result = v.verifyECDSA(v.FSignedInfo, value, (TElECKeyMaterial)v.FKeyMaterial, m);
		else
			result = v.verifyRSA(v.FSignedInfo, value, (TElRSAKeyMaterial)v.FKeyMaterial, m);
		return result == TSBPublicKeyVerificationResult.pkvrSuccess;
	}

	/** The JDK's XML Signature provider validates the first Signature in the text with the key. */
	static boolean jdkVerifies(String xml, PublicKey key) throws Exception
	{
		Document doc = jdkParse(xml);
		NodeList all = doc.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++)
			if (((Element)all.item(i)).hasAttribute("Id"))
				((Element)all.item(i)).setIdAttribute("Id", true);
		DOMValidateContext context = new DOMValidateContext(key, doc.getElementsByTagNameNS(DSIG, "Signature").item(0));
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
	}

	/** The public key that the JDK reads from the KeyValue in the first Signature's KeyInfo. */
	static PublicKey jdkKeyValue(String xml) throws Exception
	{
		Element keyInfo = (Element)jdkParse(xml).getElementsByTagNameNS(DSIG, "KeyInfo").item(0);
		for (Object item : XMLSignatureFactory.getInstance("DOM").getKeyInfoFactory().unmarshalKeyInfo(new DOMStructure(keyInfo)).getContent())
			if (item instanceof KeyValue)
				return ((KeyValue)item).getPublicKey();
		return null;
	}

	static Document jdkParse(String xml) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	static String jdkText(Document doc) throws Exception
	{
		StringWriter w = new StringWriter();
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty("omit-xml-declaration", "yes");
		t.transform(new DOMSource(doc), new StreamResult(w));
		return w.toString();
	}
}
