package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ObnoRix.Base.TElAbstractCRL;
import ObnoRix.Base.TElLocalTSPClient;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;

/**
 * XAdES extended forms (T, C, X, X-L, A), counter-signatures, the v1.4.1 upgrade, extraction of
 * validation data and the signed data object properties, made behind the licence check as in
 * XAdESTest, whose keys, certificates and helpers are reused.
 */
class XAdESFormsTest
{
	@BeforeAll
	static void makePKI() throws Exception
	{
		XAdESTest.makePKI();
	}

	@Test
	void archiveFormMadeBySignerCarriesEveryTimestampAndValidationData()
	{
		TElXAdESSigner xs = XAdESTest.newXAdESSigner(client());
		xs.setXAdESForm((short) 8);
		xs.generate();
		trust(xs, XAdESTest.crl);
		TElXMLDOMDocument doc = XAdESTest.sign(new TElXMLSigner(), xs);
		System.out.println(doc.getOuterXML());

		TElXAdESVerifier xv = new TElXAdESVerifier();
		XAdESTest.load(doc, xv).updateKeyMaterial(false, null);
		assertEquals(8, xv.getXAdESForm());
		assertEquals(1, xv.getSignatureTimestampCount());
		assertEquals(1, xv.getSigAndRefsTimestampCount());
		assertEquals(1, xv.getRefsOnlyTimestampCount());
		assertEquals(1, xv.getArchiveTimestampCount());
		assertTrue(xv.checkTimestamp(xv.getSignatureTimestamps(0)));
		assertTrue(xv.checkTimestamp(xv.getSigAndRefsTimestamps(0)));
		assertTrue(xv.checkTimestamp(xv.getRefsOnlyTimestamps(0)));
		assertTrue(xv.checkTimestamp(xv.getArchiveTimestamps(0)));
		trust(xv, XAdESTest.crl);
		TElXAdESVerifierResult r = xv.validate();
		assertEquals(TSBXAdESValidity.xsvValid, r.Validity, "reasons " + r.Reasons);
	}

	@Test
	void v141ArchiveFormMadeBySigner()
	{
		TElXAdESSigner xs = XAdESTest.newXAdESSigner(client());
		xs.setXAdESVersion((short) 4);
		xs.setXAdESForm((short) 16);
		xs.generate();
		trust(xs, XAdESTest.crl);
		TElXMLDOMDocument doc = XAdESTest.sign(new TElXMLSigner(), xs);
		System.out.println(doc.getOuterXML());

		TElXAdESVerifier xv = new TElXAdESVerifier();
		XAdESTest.load(doc, xv).updateKeyMaterial(false, null);
		assertEquals(16, xv.getXAdESForm());
		assertEquals(4, xv.getXAdESVersion());
		assertEquals(1, xv.getSignatureTimestampCount());
		assertEquals(1, xv.getSigAndRefsTimestampCount());
		assertEquals(1, xv.getRefsOnlyTimestampCount());
		assertEquals(1, xv.getArchiveTimestampCount());
		assertTrue(xv.checkTimestamp(xv.getSignatureTimestamps(0)));
		assertTrue(xv.checkTimestamp(xv.getSigAndRefsTimestamps(0)));
		assertTrue(xv.checkTimestamp(xv.getRefsOnlyTimestamps(0)));
		assertTrue(xv.checkTimestamp(xv.getArchiveTimestamps(0)));
		trust(xv, XAdESTest.crl);
		TElXAdESVerifierResult r = xv.validate();
		assertEquals(TSBXAdESValidity.xsvValid, r.Validity, "reasons " + r.Reasons);
	}

	@Test
	void verifierExtendsToArchive()
	{
		TElXAdESVerifier xv = new TElXAdESVerifier();
		XAdESTest.load(XAdESTest.sign(new TElXMLSigner(), XAdESTest.newXAdESSigner(null)), xv).updateKeyMaterial(false, null);
		trust(xv, XAdESTest.crl);
		assertEquals(0, xv.addSignatureTimestamp(client()));
		System.out.println("form after T " + xv.getXAdESForm());
		assertEquals(TSBXAdESValidity.xsvValid, xv.addValidationDataRefs());
		System.out.println("form after C " + xv.getXAdESForm());
		assertEquals(0, xv.addSigAndRefsTimestamp(client()));
		assertEquals(0, xv.addRefsOnlyTimestamp(client()));
		System.out.println("form after X " + xv.getXAdESForm());
		assertEquals(TSBXAdESValidity.xsvValid, xv.addValidationDataValues());
		System.out.println("form after XL " + xv.getXAdESForm());
		assertEquals(0, xv.addArchiveTimestamp(client()));
		System.out.println("form after A " + xv.getXAdESForm());
		TElXMLDOMDocument doc = ((ObnoRix.XML.TElXMLDOMElement) xv.getQualifyingProperties().getXMLElement()).getOwnerDocument();
		System.out.println(doc.getOuterXML());
		TElXAdESVerifier again = new TElXAdESVerifier();
		XAdESTest.load(doc, again).updateKeyMaterial(false, null);
		assertEquals(8, again.getXAdESForm());
		assertTrue(again.checkTimestamp(again.getSignatureTimestamps(0)));
		assertTrue(again.checkTimestamp(again.getSigAndRefsTimestamps(0)));
		assertTrue(again.checkTimestamp(again.getRefsOnlyTimestamps(0)));
		assertTrue(again.checkTimestamp(again.getArchiveTimestamps(0)));
		trust(again, XAdESTest.crl);
		TElXAdESVerifierResult r = again.validate();
		assertEquals(TSBXAdESValidity.xsvValid, r.Validity, "reasons " + r.Reasons);
	}

	@Test
	void verifierExtendsToV141Archive()
	{
		TElXAdESVerifier xv = new TElXAdESVerifier();
		XAdESTest.load(XAdESTest.sign(new TElXMLSigner(), XAdESTest.newXAdESSigner(client())), xv).updateKeyMaterial(false, null);
		trust(xv, XAdESTest.crl);
		xv.upgradeToXAdESv141();
		assertEquals(4, xv.getXAdESVersion());
		assertEquals(TSBXAdESValidity.xsvValid, xv.addValidationDataRefs());
		assertEquals(0, xv.addRefsOnlyTimestampV2(client()));
		assertEquals(TSBXAdESValidity.xsvValid, xv.addValidationDataValues());
		assertEquals(TSBXAdESValidity.xsvValid, xv.addTimestampValidationData());
		assertEquals(0, xv.addArchiveTimestampV141(client()));
		System.out.println("form " + xv.getXAdESForm());
		TElXMLDOMDocument doc = ((ObnoRix.XML.TElXMLDOMElement) xv.getQualifyingProperties().getXMLElement()).getOwnerDocument();
		System.out.println(doc.getOuterXML());
		TElXAdESVerifier again = new TElXAdESVerifier();
		XAdESTest.load(doc, again).updateKeyMaterial(false, null);
		System.out.println("form again " + again.getXAdESForm() + " v " + again.getXAdESVersion());
		assertTrue(again.checkTimestamp(again.getSignatureTimestamps(0)));
		assertTrue(again.checkTimestamp(again.getRefsOnlyTimestamps(0)));
		assertTrue(again.checkTimestamp(again.getArchiveTimestamps(0)));
		assertEquals(1, again.getTimeStampValidationDataList().getCount());
		trust(again, XAdESTest.crl);
		TElXAdESVerifierResult r = again.validate();
		assertEquals(TSBXAdESValidity.xsvValid, r.Validity, "reasons " + r.Reasons);
	}

	@Test
	void counterSignature()
	{
		String xml = XAdESTest.sign(new TElXMLSigner(), XAdESTest.newXAdESSigner(null)).getOuterXML();
		xml = xml.replace("<SignatureValue xmlns", "<SignatureValue Id=\"SV-1\" xmlns");
		TElXAdESVerifier xv = new TElXAdESVerifier();
		XAdESTest.load(XAdESTest.parse(xml), xv);
		TElXMLSigner cs = counterSigner("#SV-1");
		xv.addCounterSignature(cs);
		TElXMLDOMDocument doc = ((ObnoRix.XML.TElXMLDOMElement) xv.getQualifyingProperties().getXMLElement()).getOwnerDocument();
		System.out.println(doc.getOuterXML());
		TElXAdESVerifier again = new TElXAdESVerifier();
		XAdESTest.load(doc, again);
		TElXMLCounterSignatureList list = again.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties().getCounterSignatures();
		assertEquals(1, list.getCount());
		TElXMLVerifier v = new TElXMLVerifier();
		v.load(list.getCounterSignature(0).getSignature());
		assertTrue(SignatureTest.signatureValid(v, null));
		assertTrue(SignatureTest.referencesValid(v));
	}

	/** A signer over the SignatureValue with the given URI, made as internalGenerateSignature does after the licence check. */
	static TElXMLSigner counterSigner(String uri)
	{
		TElXMLSigner s = new TElXMLSigner();
		TElXMLReference ref = new TElXMLReference();
		ref.setURI(uri);
		ref.setRefType("http://uri.etsi.org/01903#CountersignedSignature");
		ref.setDigestMethod(SBXMLSec.xdmSHA256);
		s.getReferences().add(ref);
		s.setSignatureMethod(SBXMLSec.xsmRSA_SHA256);
		TElXMLKeyInfoX509Data keyData = new TElXMLKeyInfoX509Data(false);
		keyData.setCertificate(XAdESTest.other);
		s.setKeyData(keyData);
		s.clear();
		TElXMLSignature sig = s.getSignature();
		sig.getSignedInfo().setCanonicalizationMethod(SBXMLUtils.canonicalizationMethodToURI(s.getCanonicalizationMethod()));
		sig.getSignedInfo().getSignatureMethod().setAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		sig.getSignedInfo().setReferences(s.getReferences());
		s.updateKeyMaterial(true, null);
		s.canSign();
		sig.getKeyInfo().setKeyData(s.getKeyData());
		return s;
	}

	static TElLocalTSPClient client()
	{
		TElLocalTSPClient client = new TElLocalTSPClient();
		client.setServer(XAdESTest.authority);
		return client;
	}

	static void trust(TElXAdESProcessor p, TElAbstractCRL knownCrl)
	{
		TElMemoryCertStorage trusted = new TElMemoryCertStorage();
		trusted.add(XAdESTest.ca, false);
		p.setTrustedCertificates(trusted);
		TElMemoryCRLStorage crls = new TElMemoryCRLStorage();
		crls.add(knownCrl);
		TElX509CertificateValidator validator = new TElX509CertificateValidator();
		validator.setCheckOCSP(false);
		validator.addKnownCRLs(crls);
		p.setCertificateValidator(validator);
	}
}
