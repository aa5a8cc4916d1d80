package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBPublicKeyVerificationResult;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * XML signatures. Signing and verifying are refused at the licence check; the
 * signatures here are made and checked behind it, by the members that
 * TElXMLSigner.internalGenerateSignature and save, and TElXMLVerifier.validateSignature and
 * validateReference, run after the check.
 */
class SignatureTest
{
	static final String DOC = "<doc><data>hello</data></doc>";

	@Test
	void signingAndVerifyingAreRefusedWithoutALicence()
	{
		TElXMLSigner signer = new TElXMLSigner();
		signer.setKeyData(rsaKey());
		assertThrows(EElLicenseError.class, signer::generateSignature);
		TSBObject node = new TSBObject(parse(DOC).getDocumentElement());
		assertThrows(EElLicenseError.class, () -> signer.save(node));
		TElXMLVerifier verifier = new TElXMLVerifier();
		assertThrows(EElLicenseError.class, verifier::validateSignature);
		assertThrows(EElLicenseError.class, verifier::validateReferences);
	}

	@Test
	void envelopedRSASignatureVerifiesAndFailsOnChangedContent()
	{
		TElXMLDOMDocument doc = parse(DOC);
		TElXMLSigner signer = new TElXMLSigner();
		signer.setKeyData(rsaKey());
		signer.setSignatureMethod(SBXMLSec.xsmRSA_SHA256);
		TElXMLReference ref = reference("", doc.getDocumentElement());
		ref.getTransformChain().addEnvelopedSignatureTransform();
		signer.getReferences().add(ref);
		String xml = sign(signer, doc.getDocumentElement(), "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");

		TElXMLVerifier v = load(xml);
		assertEquals(SBXMLSec.xstEnveloped, v.getSignatureType());
		assertTrue(signatureValid(v, null));
		assertTrue(referencesValid(v));
		// the key came from the written KeyInfo
		assertTrue(v.getSignerKeyData() instanceof TElXMLKeyInfoRSAData);

		v = load(xml.replace(">hello<", ">hullo<"));
		assertTrue(signatureValid(v, null));
		assertFalse(referencesValid(v));
	}

	@Test
	void envelopingRSASignatureVerifiesAndFailsOnChangedContent()
	{
		TElXMLDOMDocument doc = parse(DOC);
		TElXMLSigner signer = new TElXMLSigner();
		signer.setKeyData(rsaKey());
		signer.setSignatureType(SBXMLSec.xstEnveloping);
		signer.setEnvelopingObjectID("obj-1");
		signer.getReferences().add(reference("#obj-1", null));
		String xml = sign(signer, doc.getDocumentElement().getFirstChild(), "http://www.w3.org/2000/09/xmldsig#rsa-sha1");

		TElXMLVerifier v = load(xml);
		assertEquals(SBXMLSec.xstEnveloping, v.getSignatureType());
		assertTrue(signatureValid(v, null));
		assertTrue(referencesValid(v));

		v = load(xml.replace(">hello<", ">hullo<"));
		assertFalse(referencesValid(v));
	}

	@Test
	void ebicsComplianceWritesAnAuthSignatureThatLoadsAndVerifies()
	{
		TElXMLDOMDocument doc = parse("<doc><data Id=\"d\">hello</data></doc>");
		TElXMLSigner signer = new TElXMLSigner();
		signer.setKeyData(rsaKey());
		signer.setSignatureCompliance(SBXMLSec.xscEBICS);
		signer.getReferences().add(reference("#d", doc.getDocumentElement().getFirstChild()));
		String xml = sign(signer, doc.getDocumentElement(), "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
		assertTrue(xml.contains("<AuthSignature xmlns=\"http://www.ebics.org/H003\"><SignedInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\">"), xml);

		TElXMLVerifier v = load(xml);
		assertEquals(SBXMLSec.xscEBICS, v.getSignatureCompliance());
		assertTrue(signatureValid(v, null));
		assertTrue(referencesValid(v));
	}

	@Test
	void hmacSignatureVerifiesOnlyWithItsKeyAndContent()
	{
		TElXMLDOMDocument doc = parse(DOC);
		TElXMLKeyInfoHMACData key = hmacKey("shared secret, at least 32 bytes!");
		TElXMLSigner signer = new TElXMLSigner();
		signer.setKeyData(key);
		signer.setSignatureMethodType(SBXMLSec.xmtMAC);
		signer.setMACMethod(SBXMLSec.xmmHMAC_SHA256);
		TElXMLReference ref = reference("", doc.getDocumentElement());
		ref.getTransformChain().addEnvelopedSignatureTransform();
		signer.getReferences().add(ref);
		String xml = sign(signer, doc.getDocumentElement(), "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256");
		// HMAC key data has no KeyInfo form, so no KeyInfo is written
		assertFalse(xml.contains("KeyInfo"));

		TElXMLVerifier v = load(xml);
		assertEquals(256, v.getSignature().getSignedInfo().getSignatureMethod().getHMACOutputLength());
		assertTrue(signatureValid(v, key));
		assertTrue(referencesValid(v));
		assertFalse(signatureValid(v, hmacKey("another secret, at least 32 byte")));
		assertFalse(referencesValid(load(xml.replace(">hello<", ">hullo<"))));
	}

	@Test
	void keyInfoLoadsEachChildAsItsDataClass()
	{
		TElXMLKeyInfoRSAData rsa = rsaKey();
		TElXMLKeyInfo keyInfo = new TElXMLKeyInfo();
		keyInfo.setKeyName("signing key");
		keyInfo.setKeyData(rsa);
		String written = keyInfo.saveToXML(new TElXMLDOMDocument()).getOuterXML();
		String xml = written.replace("</KeyInfo>", "<X509Data><X509SubjectName>CN=Test</X509SubjectName></X509Data>"
			+ "<PGPData><PGPKeyID>AQIDBAUGBwg=</PGPKeyID></PGPData>"
			+ "<RetrievalMethod URI=\"#k\"/>"
			+ "<x:Token xmlns:x=\"urn:x\"/></KeyInfo>");

		TElXMLKeyInfo loaded = new TElXMLKeyInfo();
		loaded.loadFromXML(parse(xml).getDocumentElement());
		assertEquals("signing key", loaded.getKeyName());
		assertEquals(5, loaded.getCount());
		assertTrue(loaded.getItem(0) instanceof TElXMLKeyInfoRSAData);
		assertArrayEquals(rsa.getModulus(), ((TElXMLKeyInfoRSAData)loaded.getItem(0)).getRSAKeyMaterial().getPublicModulus());
		assertTrue(loaded.getItem(1) instanceof TElXMLKeyInfoX509Data);
		assertTrue(loaded.getItem(2) instanceof TElXMLKeyInfoPGPData);
		assertTrue(loaded.getItem(3) instanceof TElXMLKeyInfoRetrievalMethod);
		assertEquals("Token", ((TElXMLKeyInfoNode)loaded.getItem(4)).getValue().getLocalName());
	}

	/**
	 * xmlsec1 signs a template with a key made here, and this library verifies it; a signature
	 * made here verifies in xmlsec1.
	 */
	@Test
	void xmlsec1AndThisLibraryVerifyEachOthersEnvelopedSignatures(@TempDir Path dir) throws Exception
	{
		assumeTrue(onPath("xmlsec1"), "xmlsec1 is not installed");
		String xml = xmlsec1Sign(dir, "<doc><data>hello</data><Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><SignedInfo>"
			+ "<CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>"
			+ "<SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/>"
			+ "<Reference URI=\"\"><Transforms><Transform Algorithm=\"http://www.w3.org/2000/09/xmldsig#enveloped-signature\"/></Transforms>"
			+ "<DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/><DigestValue/></Reference></SignedInfo>"
			+ "<SignatureValue/><KeyInfo><KeyValue/></KeyInfo></Signature></doc>");

		TElXMLVerifier v = load(xml);
		assertTrue(signatureValid(v, null));
		assertTrue(referencesValid(v));
		assertFalse(referencesValid(load(xml.replace(">hello<", ">hullo<"))));

		TElXMLDOMDocument doc = parse(DOC);
		TElXMLSigner signer = new TElXMLSigner();
		signer.setKeyData(rsaKey());
		signer.setSignatureMethod(SBXMLSec.xsmRSA_SHA256);
		TElXMLReference ref = reference("", doc.getDocumentElement());
		ref.getTransformChain().addEnvelopedSignatureTransform();
		signer.getReferences().add(ref);
		Path ours = dir.resolve("ours.xml");
		Files.writeString(ours, sign(signer, doc.getDocumentElement(), "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"));
		xmlsec1("--verify", ours.toString());
	}

	// ---- helpers ----

	static TElXMLKeyInfoRSAData rsaKey()
	{
		TElXMLKeyInfoRSAData key = new TElXMLKeyInfoRSAData(true);
		key.getRSAKeyMaterial().generate(2048);
		key.update();
		return key;
	}

	static TElXMLKeyInfoHMACData hmacKey(String secret)
	{
		TElXMLKeyInfoHMACData key = new TElXMLKeyInfoHMACData(true);
		key.getKey().setKey(secret.getBytes(StandardCharsets.UTF_8));
		return key;
	}

	static TElXMLReference reference(String uri, TElXMLDOMNode node)
	{
		TElXMLReference ref = new TElXMLReference();
		ref.setURI(uri);
		ref.setURINode(node);
		ref.setDigestMethod(SBXMLSec.xdmSHA256);
		return ref;
	}

	/**
	 * What internalGenerateSignature runs after the licence check, then what save runs: write the
	 * signature, sign the canonical SignedInfo. Answers the signed document as text.
	 */
	static String sign(TElXMLSigner s, TElXMLDOMNode target, String signatureMethodURI)
	{
		s.clear();
		TElXMLSignature sig = s.getSignature();
		sig.getSignedInfo().setCanonicalizationMethod(SBXMLUtils.canonicalizationMethodToURI(s.getCanonicalizationMethod()));
		sig.getSignedInfo().setInclusiveNamespacesPrefixList(s.getInclusiveNamespacesPrefixList());
		sig.setSignatureCompliance(s.getSignatureCompliance());
		if (s.getSignatureCompliance() == SBXMLSec.xscEBICS)
			sig.setSignaturePrefix("");
		sig.getSignedInfo().getSignatureMethod().setAlgorithm(signatureMethodURI);
		if (s.getSignatureMethodType() == SBXMLSec.xmtMAC)
			sig.getSignedInfo().getSignatureMethod().setHMACOutputLength(SBXMLSig.HMACOutputLengthes[s.getMACMethod()]);
		sig.getSignedInfo().setReferences(s.getReferences());
		if (s.getSignatureMethodType() == SBXMLSec.xmtSig)
			s.updateKeyMaterial(true, null);
		s.canSign();
		sig.getKeyInfo().setKeyData(s.getKeyData());

		TSBObject node = new TSBObject(target);
		s.internalSaveSignature(node, null);
		s.FSignedInfo = SBStrUtils.strToUTF8(sig.getSignedInfo().getXMLElement().getOuterXMLCanonical(s.getCanonicalizationMethod(), s.getInclusiveNamespacesPrefixList()));
		s.calculateSignatureValue(s.FSignedInfo);
		s.replaceSignatureValue(null);
		return ((TElXMLDOMNode)node.value).getOwnerDocument().getOuterXML();
	}

	static TElXMLVerifier load(String xml)
	{
		TElXMLVerifier v = new TElXMLVerifier();
		v.load(parse(xml).getDocumentElement());
		return v;
	}

	/** What validateSignature runs after the licence check, for RSA and HMAC. */
	static boolean signatureValid(TElXMLVerifier v, TElXMLKeyInfoHMACData hmacKey)
	{
		byte[] value = v.getSignature().getSignatureValue().getValue();
		if (v.getSignatureMethodType() == SBXMLSec.xmtMAC)
			return SBUtils.compareMem(value, v.calculateHMAC(v.FSignedInfo, hmacKey.getKey(), v.getMACMethod()));
		v.updateKeyMaterial(false, null);
		return v.verifyRSA(v.FSignedInfo, value, (TElRSAKeyMaterial)v.FKeyMaterial, v.getSignatureMethod()) == TSBPublicKeyVerificationResult.pkvrSuccess;
	}

	/** What validateReference runs after the licence check, for every reference. */
	static boolean referencesValid(TElXMLVerifier v)
	{
		boolean result = v.getReferences().getCount() > 0;
		for (int i = 0; i < v.getReferences().getCount(); i++)
		{
			TElXMLReference ref = v.getReferences().getReference(i);
			byte[] written = ref.getDigestValue();
			ref.updateDigestValue();
			result &= SBUtils.compareMem(written, ref.getDigestValue());
		}
		return result;
	}

	static TElXMLDOMDocument parse(String xml)
	{
		TElXMLDOMDocument doc = new TElXMLDOMDocument();
		doc.loadFromStream(new TElMemoryStream(xml.getBytes(StandardCharsets.UTF_8)));
		return doc;
	}

	/** Runs xmlsec1, which must succeed; answers what it printed. */
	static String xmlsec1(String... args) throws Exception
	{
		String[] command = new String[args.length + 1];
		command[0] = "xmlsec1";
		System.arraycopy(args, 0, command, 1, args.length);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), output);
		return output;
	}

	/** xmlsec1 signs the template with a fresh RSA key; answers the signed text. */
	static String xmlsec1Sign(Path dir, String template) throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		Path file = Files.writeString(dir.resolve("template.xml"), template);
		Path signed = dir.resolve("signed.xml");
		xmlsec1("--sign", "--privkey-pem", pem(dir, "PRIVATE KEY", g.generateKeyPair().getPrivate().getEncoded()), "--output", signed.toString(), file.toString());
		return Files.readString(signed);
	}

	/** Writes der as a PEM file of the type in dir; answers its path. */
	static String pem(Path dir, String type, byte[] der) throws Exception
	{
		return Files.writeString(dir.resolve(type.replace(' ', '_') + ".pem"), "-----BEGIN " + type + "-----\n"
			+ Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n").toString();
	}

	static boolean onPath(String program)
	{
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
			if (new File(dir, program).canExecute())
				return true;
		return false;
	}
}
