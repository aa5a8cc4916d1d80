package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBCRL;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElAbstractCRL;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElLocalTSPClient;
import ObnoRix.Base.TElLocalTSPServer;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBObject;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * XAdES signing and verifying and extending. The signature is made behind the
 * licence check: the test runs the members that TElXMLSigner.internalGenerateSignature and save
 * run after it.
 */
class XAdESTest
{
	static KeyPair caKeys, signerKeys, otherKeys;
	static X509Certificate caJava;
	static TElX509Certificate ca, signer, other, tsa;
	static TElAbstractCRL crl, revokingCrl;
	static TElLocalTSPServer authority;
	static final Date SIGNING_TIME = new Date((System.currentTimeMillis() - 60000) / 1000 * 1000);
	static final byte[] POLICY = "signature policy text".getBytes(StandardCharsets.UTF_8);

	@BeforeAll
	static void makePKI() throws Exception
	{
		Security.addProvider(new BouncyCastleProvider());
		caKeys = keys();
		signerKeys = keys();
		otherKeys = keys();
		KeyPair tsaKeys = keys();
		caJava = cert("CN=XAdES Test CA,O=XAdES Tests", caKeys, null, 1, true, false);
		ca = load(caJava, null);
		signer = load(cert("CN=XAdES Signer", signerKeys, caJava, 2, false, false), signerKeys.getPrivate());
		other = load(cert("CN=Someone Else", otherKeys, caJava, 3, false, false), otherKeys.getPrivate());
		tsa = load(cert("CN=XAdES Test TSA", tsaKeys, caJava, 4, false, true), tsaKeys.getPrivate());
		crl = crl(null);
		revokingCrl = crl(BigInteger.valueOf(2));
		authority = new TElLocalTSPServer();
		authority.setCertificate(tsa);
	}

	@Test
	void signsXAdESPropertiesThatLoadBackAndValidateOnlyAgainstTheSigningCertificate()
	{
		TElXMLSigner xmlSigner = new TElXMLSigner();
		TElXAdESSigner xs = newXAdESSigner(null);
		TElXMLDOMDocument doc = sign(xmlSigner, xs);
		assertThrows(EElLicenseError.class, xmlSigner::generateSignature);

		TElXAdESVerifier xv = new TElXAdESVerifier();
		TElXMLVerifier v = load(doc, xv);
		// what validateSignature and validateReference run after the licence check
		v.updateKeyMaterial(false, null);
		assertEquals(0, v.verifyRSA(v.FSignedInfo, v.getSignature().getSignatureValue().getValue(), (TElRSAKeyMaterial) v.FKeyMaterial, v.getSignatureMethod()).fpcOrdinal());
		TElXMLReference propRef = v.getSignature().getSignedInfo().getSigPropRef();
		assertSame(xv.getQualifyingProperties().getSignedProperties().getXMLElement(), propRef.getURINode());
		byte[] digest = propRef.getDigestValue();
		propRef.updateDigestValue(null, null);
		assertArrayEquals(digest, propRef.getDigestValue());

		assertEquals(3, xv.getXAdESVersion());
		assertEquals(3, xv.getXAdESForm());
		assertEquals(SIGNING_TIME, xv.getSigningTime());
		assertEquals(1, xv.getCertIDCount());
		assertTrue(xv.getCertIDs(0).isMatch(signer));
		assertEquals("urn:oid:1.2.3.4.5", xv.getPolicyId().getSigPolicyId().getIdentifier());
		assertArrayEquals(sha256(POLICY), xv.getPolicyId().getSigPolicyHash().getDigestValue());
		assertEquals(1, xv.getSignerRole().getClaimedRoles().getCount());
		assertEquals("Approver", xv.getSignerRole().getClaimedRoles().getItem(0).getValue().getTextContent());
		assertEquals(1, xv.getIncluded());

		trust(xv, crl);
		TElXAdESVerifierResult good = xv.validate(signer);
		assertEquals(TSBXAdESValidity.xsvValid, good.Validity, "reasons " + good.Reasons);
		TElXAdESVerifierResult wrong = xv.validate(other);
		assertEquals(TSBXAdESValidity.xsvInvalid, wrong.Validity);
		assertEquals(64, wrong.Reasons);
	}

	@Test
	void addsASignatureTimestampThatCheckTimestampAccepts()
	{
		TElLocalTSPClient client = new TElLocalTSPClient();
		client.setServer(authority);
		TElXAdESSigner xs = newXAdESSigner(client);
		TElXMLDOMDocument doc = sign(new TElXMLSigner(), xs);

		TElXAdESVerifier xv = new TElXAdESVerifier();
		load(doc, xv);
		assertEquals(4, xv.getXAdESForm());
		assertEquals(1, xv.getSignatureTimestampCount());
		TElClientTSPInfo info = xv.getSignatureTimestamps(0);
		assertEquals(0, info.getLastValidationResult());
		assertTrue(xv.checkTimestamp(info));
		assertTrue(tsa.equals(info.getSignerCertificate()));
		// an info that belongs to no timestamp of this signature is not accepted
		assertFalse(xv.checkTimestamp(new TElClientTSPInfo()));
	}

	@Test
	void validationDataRefsAndValuesRecordTheChainAndTheGivenCRL()
	{
		TElXAdESVerifier xv = new TElXAdESVerifier();
		TElXMLVerifier v = load(sign(new TElXMLSigner(), newXAdESSigner(null)), xv);
		v.updateKeyMaterial(false, null);
		trust(xv, crl);

		assertEquals(TSBXAdESValidity.xsvValid, xv.addValidationDataRefs());
		TElXMLUnsignedSignatureProperties props = xv.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties();
		// the refs name the chain above the signing certificate, and the CRL that was used
		assertEquals(1, props.getCompleteCertificateRefs().getCertRefs().getCount());
		assertTrue(props.getCompleteCertificateRefs().getCertRefs().getCertID(0).isMatch(ca));
		TElXMLCRLRefs crlRefs = props.getCompleteRevocationRefs().getCRLRefs();
		assertEquals(1, crlRefs.getCount());
		assertTrue(crlRefs.getCRLRef(0).isMatch(crl));
		assertFalse(crlRefs.getCRLRef(0).isMatch(revokingCrl));

		assertEquals(TSBXAdESValidity.xsvValid, xv.addValidationDataValues());
		TElXMLEncapsulatedX509Certificates values = props.getCertificateValues().getEncapsulatedX509Certificates();
		assertEquals(2, values.getCount());
		assertTrue(values.getCertificate(0).equals(signer) || values.getCertificate(1).equals(signer));
		assertTrue(values.getCertificate(0).equals(ca) || values.getCertificate(1).equals(ca));
		assertEquals(1, props.getRevocationValues().getCRLValues().getCount());
		assertTrue(props.getRevocationValues().getCRLValues().getCRL(0).sameCRL(crl, true));

		// written into the signature: a reload finds them and the X-L form
		TElXAdESVerifier again = new TElXAdESVerifier();
		load(((TElXMLDOMElement) xv.getQualifyingProperties().getXMLElement()).getOwnerDocument(), again);
		assertEquals(7, again.getXAdESForm());
		assertTrue(again.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties().getCompleteRevocationRefs().getCRLRefs().getCRLRef(0).isMatch(crl));
	}

	@Test
	void v141SigAndRefsTimestampV2IsWrittenInItsNamespaceAndReadBack()
	{
		TElLocalTSPClient client = new TElLocalTSPClient();
		client.setServer(authority);
		TElXAdESSigner xs = newXAdESSigner(client);
		xs.setXAdESVersion((short) 4);
		xs.setXAdESForm((short) 11);
		xs.generate();
		TElXAdESVerifier xv = new TElXAdESVerifier();
		load(sign(new TElXMLSigner(), xs), xv).updateKeyMaterial(false, null);
		assertEquals(11, xv.getXAdESForm());
		assertEquals(1, xv.getCertIDV2Count());
		trust(xv, crl);
		assertEquals(TSBXAdESValidity.xsvValid, xv.addValidationDataRefs());
		assertEquals(0, xv.addSigAndRefsTimestampV2(client));

		TElXAdESVerifier again = new TElXAdESVerifier();
		load(((TElXMLDOMElement) xv.getQualifyingProperties().getXMLElement()).getOwnerDocument(), again);
		assertEquals(1, again.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties().getSigAndRefsTimestampsV2().getCount());
		assertEquals(13, again.getXAdESForm());
		assertTrue(again.checkTimestamp(again.getSigAndRefsTimestamps(0)));
	}

	@Test
	void signingCertificateValidatesOnlyWithATrustedIssuerAndNoRevocation() throws Exception
	{
		TElXMLDOMDocument doc = sign(new TElXMLSigner(), newXAdESSigner(null));

		TElXAdESVerifier trusted = new TElXAdESVerifier();
		load(doc, trusted).updateKeyMaterial(false, null);
		trust(trusted, crl);
		assertEquals(TSBXAdESValidity.xsvValid, trusted.validate(signer).Validity);
		// the CA's key signed it, but its issuer name holds the CA's RDNs in another order
		long now = System.currentTimeMillis();
		X509Certificate reordered = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("O=XAdES Tests,CN=XAdES Test CA"),
			BigInteger.TEN, new Date(now - 3600000L), new Date(now + 86400000L), new X500Name("CN=XAdES Signer"), signerKeys.getPublic())
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
		assertEquals(TSBXAdESValidity.xsvIncomplete, trusted.validateCertificate(load(reordered, null)));

		TElXAdESVerifier unknownIssuer = new TElXAdESVerifier();
		load(doc, unknownIssuer).updateKeyMaterial(false, null);
		TElX509CertificateValidator validator = new TElX509CertificateValidator();
		unknownIssuer.setCertificateValidator(validator);
		TElXAdESVerifierResult r = unknownIssuer.validate(signer);
		assertNotEquals(TSBXAdESValidity.xsvValid, r.Validity);
		assertEquals(16, r.Reasons & 16);

		TElXAdESVerifier revoked = new TElXAdESVerifier();
		load(doc, revoked).updateKeyMaterial(false, null);
		trust(revoked, revokingCrl);
		r = revoked.validate(signer);
		assertEquals(TSBXAdESValidity.xsvInvalid, r.Validity);
		assertEquals(32, r.Reasons & 32);
	}

	@Test
	void v141ArchiveTimeStampLoadsIntoItsNamespace()
	{
		// an ArchiveTimeStamp of v1.4.1 loads into an element of that namespace
		TElXMLGenericTimestampList list = new TElXMLGenericTimestampList();
		TElXMLDOMDocument doc = new TElXMLDOMDocument();
		TElXMLDOMElement e = doc.createElementNS("http://uri.etsi.org/01903/v1.4.1#", "xadesv141:ArchiveTimeStamp");
		SBXMLAdES.loadTimestamp(list, e, (short) 4, "ArchiveTimeStamp");
		assertEquals("http://uri.etsi.org/01903/v1.4.1#", list.getTimestamp_2(0).FNamespaceURI);
	}

	@Test
	void pkiDataAndRefsRoundTripPerVersion()
	{
		TElXMLDOMDocument doc = new TElXMLDOMDocument();
		TElXMLCRLRefs refs = new TElXMLCRLRefs();
		refs.addCRL(crl, (short) 3, (short) 3);
		TElXMLCRLRef ref = new TElXMLCRLRef((short) 3);
		ref.loadFromXML(refs.getCRLRef(0).saveToXML(doc));
		assertTrue(ref.isMatch(crl));
		// what was loaded (IssueTime, Number) is written back as it was
		TElXMLDOMElement again = ref.saveToXML(doc);
		assertEquals(refs.getCRLRef(0).saveToXML(doc).getOuterXML(), again.getOuterXML());
		assertTrue(again.getOuterXML().matches("(?s).*<Number[^>]*>1</Number>.*"));

		TElXMLEncapsulatedPKIData data = new TElXMLEncapsulatedPKIData((short) 2, "EncapsulatedX509Certificate");
		data.setData(ca.getCertificateBinary());
		data.setEncoding((short) 1);
		TElXMLDOMElement saved = data.saveToXML(doc);
		assertEquals("http://uri.etsi.org/01903/v1.2.2#DER", saved.getAttribStrings("Encoding"));
		TElXMLEncapsulatedPKIData back = new TElXMLEncapsulatedPKIData((short) 2, "EncapsulatedX509Certificate");
		back.loadFromXML(saved);
		assertArrayEquals(ca.getCertificateBinary(), back.getData());
		assertEquals("http://uri.etsi.org/01903/v1.2.2#DER", back.saveToXML(doc).getAttribStrings("Encoding"));
		// version 1.1.1 has no Encoding attribute
		data = new TElXMLEncapsulatedPKIData((short) 1, "EncapsulatedX509Certificate");
		data.setData(ca.getCertificateBinary());
		data.setEncoding((short) 1);
		assertEquals("", data.saveToXML(doc).getAttribStrings("Encoding"));
		// a wrong element name is refused
		assertThrows(ObnoRix.XML.EElXMLAdESError.class, () -> back.loadFromXML(doc.createElementNS("http://uri.etsi.org/01903/v1.2.2#", "CRLValue")));
	}

	// ---- signing and loading through the project's own members ----

	static TElXAdESSigner newXAdESSigner(TElLocalTSPClient client)
	{
		TElXAdESSigner xs = new TElXAdESSigner();
		xs.setXAdESVersion((short) 3);
		xs.setXAdESForm((short) 2);
		xs.setSigningTime(SIGNING_TIME);
		TElMemoryCertStorage certs = new TElMemoryCertStorage();
		certs.add(signer, false);
		xs.setSigningCertificates(certs);
		xs.getPolicyId().getSigPolicyId().setIdentifier("urn:oid:1.2.3.4.5");
		xs.getPolicyId().getSigPolicyHash().setDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256");
		xs.getPolicyId().getSigPolicyHash().setDigestValue(sha256(POLICY));
		TElXMLDOMDocument d = new TElXMLDOMDocument();
		TElXMLDOMElement role = d.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "ClaimedRole");
		role.appendChild(d.createTextNode("Approver"));
		TElXMLClaimedRole claimed = new TElXMLClaimedRole((short) 1);
		claimed.setValue(role);
		xs.getSignerRole().getClaimedRoles().add(claimed);
		xs.setIncluded(1);
		if (client != null)
			xs.setTSPClient(client);
		xs.generate();
		return xs;
	}

	/**
	 * Enveloped RSA-SHA256 signature over a small document, with the XAdES properties of xs, the
	 * reference Id a user gives and the Ids that internalGenerateSignature gives the parts of a
	 * v1.1.1 or v1.2.2 signature after the licence check.
	 */
	static TElXMLDOMDocument sign(TElXMLSigner s, TElXAdESSigner xs)
	{
		TElXMLDOMDocument doc = parse("<doc><data>hello</data></doc>");
		TElXMLReference ref = new TElXMLReference();
		ref.setID("Ref-1");
		ref.setURI("");
		ref.setURINode(doc.getDocumentElement());
		ref.getTransformChain().addEnvelopedSignatureTransform();
		ref.setDigestMethod(SBXMLSec.xdmSHA256);
		s.getReferences().add(ref);
		s.setSignatureMethod(SBXMLSec.xsmRSA_SHA256);
		TElXMLKeyInfoX509Data keyData = new TElXMLKeyInfoX509Data(false);
		keyData.setCertificate(signer);
		s.setKeyData(keyData);
		s.setXAdESProcessor(xs);

		// what internalGenerateSignature runs after the licence check
		s.clear();
		TElXMLSignature sig = s.getSignature();
		sig.getSignedInfo().setCanonicalizationMethod(SBXMLUtils.canonicalizationMethodToURI(s.getCanonicalizationMethod()));
		sig.getSignedInfo().setInclusiveNamespacesPrefixList(s.getInclusiveNamespacesPrefixList());
		sig.getSignedInfo().getSignatureMethod().setAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		sig.getSignedInfo().setReferences(s.getReferences());
		sig.setQualifyingProperties(xs.getQualifyingProperties());
		sig.setQualifyingPropertiesReferences(xs.getQualifyingPropertiesReferences());
		sig.setSignaturePropertiesReference();
		sig.getSignedInfo().getSigPropRef().setDigestMethod(xs.getSignedPropertiesReferenceDigestMethod());
		s.updateKeyMaterial(true, null);
		s.canSign();
		sig.getKeyInfo().setKeyData(s.getKeyData());
		if (xs.getXAdESVersion() <= 2)
		{
			sig.getSignedInfo().setID("SignedInfo-1");
			sig.getSignedInfo().getSigPropRef().setID("Ref-2");
		}
		if (xs.getXAdESVersion() == 1)
			xs.getQualifyingProperties().getSignedProperties().getSignedSignatureProperties().setID("SignedSignatureProperties-1");
		if (xs.getTSPClient() != null)
			sig.getSignatureValue().setID("SignatureValue-1");

		// what save runs: write the signature, sign the canonical SignedInfo, timestamp
		TSBObject node = new TSBObject(doc.getDocumentElement());
		s.internalSaveSignature(node, null);
		s.FSignedInfo = SBStrUtils.strToUTF8(sig.getSignedInfo().getXMLElement().getOuterXMLCanonical(s.getCanonicalizationMethod(), s.getInclusiveNamespacesPrefixList()));
		s.calculateSignatureValue(s.FSignedInfo);
		s.replaceSignatureValue(null);
		s.internalTimestamp(null);
		// through text, so the loaded signature is the one written out
		return parse(doc.getOuterXML());
	}

	static TElXMLVerifier load(TElXMLDOMDocument doc, TElXAdESVerifier xv)
	{
		TElXMLVerifier v = new TElXMLVerifier();
		v.load(parse(doc.getOuterXML()).getDocumentElement());
		xv.load(v);
		return v;
	}

	/** The CA is trusted and the CRL known to the validator. */
	static void trust(TElXAdESVerifier xv, TElAbstractCRL knownCrl)
	{
		TElMemoryCertStorage trusted = new TElMemoryCertStorage();
		trusted.add(ca, false);
		xv.setTrustedCertificates(trusted);
		TElMemoryCRLStorage crls = new TElMemoryCRLStorage();
		crls.add(knownCrl);
		TElX509CertificateValidator validator = new TElX509CertificateValidator();
		validator.setCheckOCSP(false);
		validator.addKnownCRLs(crls);
		xv.setCertificateValidator(validator);
	}

	static TElXMLDOMDocument parse(String xml)
	{
		TElXMLDOMDocument doc = new TElXMLDOMDocument();
		doc.loadFromStream(new TElMemoryStream(xml.getBytes(StandardCharsets.UTF_8)));
		return doc;
	}

	// ---- keys, certificates and CRLs made here ----

	static KeyPair keys() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	static X509Certificate cert(String subject, KeyPair kp, X509Certificate issuer, long serial, boolean isCA, boolean isTSA) throws Exception
	{
		long now = System.currentTimeMillis();
		X500Name issuerName = issuer == null ? new X500Name(subject) : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(serial),
			new Date(now - 3600000L), new Date(now + 86400000L), new X500Name(subject), kp.getPublic());
		if (isCA)
		{
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		}
		else
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		if (isTSA)
			b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		PrivateKey signingKey = issuer == null ? kp.getPrivate() : caKeys.getPrivate();
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signingKey)));
	}

	static TElX509Certificate load(X509Certificate c, PrivateKey key) throws Exception
	{
		TElX509Certificate result = new TElX509Certificate();
		result.loadFromBuffer(c.getEncoded());
		if (key != null)
			result.loadKeyFromBuffer(key.getEncoded(), 0, key.getEncoded().length);
		return result;
	}

	static TElAbstractCRL crl(BigInteger revokedSerial) throws Exception
	{
		long now = System.currentTimeMillis();
		X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(caJava.getSubjectX500Principal().getEncoded()), new Date(now - 120000L));
		b.setNextUpdate(new Date(now + 86400000L));
		if (revokedSerial != null)
			b.addCRLEntry(revokedSerial, new Date(now - 120000L), CRLReason.keyCompromise);
		b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.ONE));
		byte[] der = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded();
		TElAbstractCRL result = SBCRL.crlObjectFactory().createDefaultCRLObject();
		result.loadFromBuffer(der);
		return result;
	}

	static byte[] sha256(byte[] data)
	{
		try
		{
			return MessageDigest.getInstance("SHA-256").digest(data);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
