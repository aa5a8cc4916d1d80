package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElLocalTSPClient;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBObject;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * XAdES forms beyond BES/EPES (T, C, X, X-L, A and their v1.4.1 kin), counter-signatures, the
 * v1.4.1 upgrade, the validation data a signature carries, and the signed data object
 * properties. Signatures are made behind the licence check, with XAdESTest's keys, certificates,
 * CRLs, TSA and helpers.
 */
class XAdESFormsTest
{
	static final String V141 = "http://uri.etsi.org/01903/v1.4.1#";
	static TElOCSPResponse ocsp;

	@BeforeAll
	static void makePKI() throws Exception
	{
		XAdESTest.makePKI();
		ocsp = ocspGood(BigInteger.valueOf(2));
	}

	@ParameterizedTest(name = "XAdES v1.{0}")
	@ValueSource(shorts = { 1, 2, 3 })
	void signerMakesTheArchiveFormWhoseTimestampsEachCoverTheirOwnData(short version)
	{
		TElXAdESSigner xs = newXAdESSigner(version, (short) 8);
		String xml = sign(xs).getOuterXML();

		TElXAdESVerifier xv = verifier(xml);
		assertEquals(8, xv.getXAdESForm());
		assertEquals(1, xv.getRefsOnlyTimestampCount());
		assertTimestampsCheck(xv, true, true, true);
		assertEquals(TSBXAdESValidity.xsvValid, xv.validate().Validity);
		assertEquals(xv.getSignatureTimestamps(0).getTime(), xv.getCertifiedSigningTime());

		// a CRL reference changed afterwards: only the signature timestamp, which doesn't cover it, still checks
		assertTrue(xml.contains("<Number>1</Number>"));
		TElXAdESVerifier changed = verifier(xml.replace("<Number>1</Number>", "<Number>2</Number>"));
		assertTimestampsCheck(changed, true, false, false);
		assertFalse(changed.checkTimestamp(changed.getRefsOnlyTimestamps(0)));
		TElXAdESVerifierResult r = changed.validate();
		assertEquals(TSBXAdESValidity.xsvInvalid, r.Validity);
		// invalid RefsOnly, SigAndRefs and archive timestamps
		assertEquals(4194304 | 16777216 | 67108864, r.Reasons);
	}

	@Test
	void signerMakesTheExtendedArchiveFormWithV141ElementsAndV2Properties()
	{
		TElXAdESSigner xs = newXAdESSigner((short) 4, (short) 16);
		xs.getProductionPlaceV2().setStreetAddress("1 Rue de la Paix");
		xs.getProductionPlaceV2().setCity("Paris");
		xs.getProductionPlaceV2().setCountryName("FR");
		xs.getSignerRoleV2().getClaimedRoles().add(claimedRole("Auditor"));
		xs.setIncluded(4 | 8);
		xs.generate();
		String xml = sign(xs).getOuterXML();

		TElXAdESVerifier xv = verifier(xml);
		assertEquals(16, xv.getXAdESForm());
		assertEquals(4, xv.getXAdESVersion());
		assertEquals(1, xv.getCertIDV2Count());
		assertEquals("1 Rue de la Paix", xv.getProductionPlaceV2().getStreetAddress());
		assertEquals("Paris", xv.getProductionPlaceV2().getCity());
		assertEquals("FR", xv.getProductionPlaceV2().getCountryName());
		assertEquals("Auditor", xv.getSignerRoleV2().getClaimedRoles().getItem(0).getValue().getTextContent());
		TElXMLUnsignedSignatureProperties props = xv.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties();
		assertEquals(1, props.getSigAndRefsTimestampsV2().getCount());
		assertEquals(1, props.getRefsOnlyTimestampsV2().getCount());
		assertEquals(1, props.getArchiveTimestampsV141().getCount());
		assertEquals(V141, props.getArchiveTimestampsV141().getTimestamp(0).getXMLElement().getNamespaceURI());
		// the TSA's chain is kept beside the signature timestamp
		assertEquals(1, xv.getTimeStampValidationDataList().getCount());
		assertTimestampsCheck(xv, true, true, true);
		assertEquals(TSBXAdESValidity.xsvValid, xv.validate().Validity);

		// a v1.3.2 signer writes the V2 timestamps of E-X as v1.4.1 elements too, where a reload finds them
		TElXAdESVerifier x = verifier(sign(newXAdESSigner((short) 3, (short) 13)).getOuterXML());
		assertEquals(13, x.getXAdESForm());
		assertTrue(x.checkTimestamp(x.getSigAndRefsTimestamps(0)));
		assertTrue(x.checkTimestamp(x.getRefsOnlyTimestamps(0)));
	}

	@Test
	void verifierRaisesABasicSignatureFormByFormToArchive()
	{
		TElXAdESVerifier xv = verifier(sign(newXAdESSigner((short) 3, (short) 2)).getOuterXML());
		assertEquals(0, xv.addSignatureTimestamp(client()));
		assertEquals(4, xv.getXAdESForm());
		assertEquals(TSBXAdESValidity.xsvValid, xv.addValidationDataRefs());
		assertEquals(5, xv.getXAdESForm());
		assertEquals(0, xv.addSigAndRefsTimestamp(client()));
		assertEquals(0, xv.addRefsOnlyTimestamp(client()));
		assertEquals(6, xv.getXAdESForm());
		assertEquals(TSBXAdESValidity.xsvValid, xv.addValidationDataValues());
		assertEquals(7, xv.getXAdESForm());
		assertEquals(0, xv.addArchiveTimestamp(client()));
		assertEquals(8, xv.getXAdESForm());
		// nothing of a lower form goes onto it any more
		assertEquals(726291, assertThrows(EElXMLAdESError.class, xv::addValidationDataRefs).getErrorCode());
		assertEquals(726291, assertThrows(EElXMLAdESError.class, () -> xv.addCounterSignature(counterSigner("#SignatureValue-1"))).getErrorCode());

		TElXAdESVerifier again = verifier(saved(xv));
		assertEquals(8, again.getXAdESForm());
		assertTimestampsCheck(again, true, true, true);
		assertTrue(again.checkTimestamp(again.getRefsOnlyTimestamps(0)));
		assertEquals(TSBXAdESValidity.xsvValid, again.validate().Validity);
	}

	@Test
	void onlyAV132SignatureUpgradesToV141AndThenTakesV141Timestamps()
	{
		TElXAdESVerifier old = verifier(sign(newXAdESSigner((short) 2, (short) 2)).getOuterXML());
		assertEquals(726273, assertThrows(EElXMLAdESError.class, old::upgradeToXAdESv141).getErrorCode());

		TElXAdESVerifier xv = verifier(sign(newXAdESSigner((short) 3, (short) 4)).getOuterXML());
		xv.upgradeToXAdESv141();
		assertEquals(4, xv.getXAdESVersion());
		assertEquals(TSBXAdESValidity.xsvValid, xv.addValidationDataRefs());
		assertEquals(0, xv.addRefsOnlyTimestampV2(client()));
		assertEquals(TSBXAdESValidity.xsvValid, xv.addValidationDataValues());
		assertEquals(TSBXAdESValidity.xsvValid, xv.addTimestampValidationData());
		assertEquals(0, xv.addArchiveTimestampV141(client()));

		// a reload knows it for v1.4.1 by those elements alone
		TElXAdESVerifier again = verifier(saved(xv));
		assertEquals(4, again.getXAdESVersion());
		TElXMLUnsignedSignatureProperties props = again.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties();
		assertEquals(1, props.getRefsOnlyTimestampsV2().getCount());
		assertEquals(1, props.getArchiveTimestampsV141().getCount());
		assertEquals(1, again.getTimeStampValidationDataList().getCount());
		assertTrue(again.checkTimestamp(again.getSignatureTimestamps(0)));
		assertTrue(again.checkTimestamp(again.getRefsOnlyTimestamps(0)));
		assertTrue(again.checkTimestamp(again.getArchiveTimestamps(0)));
		assertEquals(TSBXAdESValidity.xsvValid, again.validate().Validity);

		// and the properties read keep those elements when saved once more
		TElXMLUnsignedSignatureProperties copy = new TElXMLUnsignedSignatureProperties((short) 4);
		copy.loadFromXML(props.saveToXML(((TElXMLDOMElement) props.getXMLElement()).getOwnerDocument()));
		assertEquals(1, copy.getArchiveTimestampsV141().getCount());
		assertEquals(1, copy.getTimeStampValidationDataList().getCount());
	}

	@Test
	void counterSignatureIsRefusedByTheLicenceCheckWithoutTraceAndBehindItSignsTheSignatureValue()
	{
		// on a loaded signature whose SignatureValue has an Id
		String basic = sign(newXAdESSigner((short) 3, (short) 2)).getOuterXML().replace("<SignatureValue xmlns", "<SignatureValue Id=\"SV-1\" xmlns");
		TElXAdESVerifier xv = verifier(basic);
		assertThrows(EElLicenseError.class, () -> xv.addCounterSignature(counterSigner("#SV-1")));
		assertFalse(saved(xv).contains("CounterSignature"));

		counterSign(xv, counterSigner("#SV-1"));
		String xml = saved(xv);
		assertTrue(counterSignatureValid(verifier(xml)));
		// it covers the SignatureValue
		assertFalse(counterSignatureValid(verifier(xml.replaceFirst("(<SignatureValue Id=\"SV-1\"[^>]*>)(.)", "$1A$2"))));

		// queued on the signer of a T form, it is attempted (and refused) before the signature
		// timestamp, not turned away for the form (726291)
		TElXAdESSigner xs = newXAdESSigner((short) 3, (short) 4);
		xs.addCounterSignature(counterSigner("#SignatureValue-1"));
		assertThrows(EElLicenseError.class, () -> sign(xs));
		assertFalse(((TElXMLDOMElement) xs.getQualifyingProperties().getXMLElement()).getOwnerDocument().getOuterXML().contains("CounterSignature"));
	}

	@Test
	void validationDataWrittenAtSigningIsExtractedAndServesAnOfflineValidation()
	{
		// with no trusted CA the validation data can't be completed: the signing fails, the form stays as set
		TElXAdESSigner untrusted = newXAdESSigner((short) 3, (short) 7);
		untrusted.setTrustedCertificates(new TElMemoryCertStorage());
		assertEquals(726286, assertThrows(EElXMLAdESError.class, () -> sign(untrusted)).getErrorCode());
		assertEquals(7, untrusted.getXAdESForm());

		TElXAdESSigner xs = newXAdESSigner((short) 3, (short) 7);
		xs.getCertificateValidator().setCheckOCSP(true);
		xs.getCertificateValidator().addKnownOCSPResponses(ocsp);
		TElXAdESVerifier xv = verifier(sign(xs).getOuterXML());
		assertEquals(7, xv.getXAdESForm());
		assertEquals(1, xv.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties().getCompleteRevocationRefs().getOCSPRefs().getCount());

		TElMemoryCertStorage certs = new TElMemoryCertStorage();
		xv.extractAllCertificates(certs);
		assertTrue(certs.indexOf(XAdESTest.signer) >= 0);
		assertTrue(certs.indexOf(XAdESTest.ca) >= 0);
		assertTrue(certs.indexOf(XAdESTest.tsa) >= 0);
		TElMemoryCRLStorage crls = new TElMemoryCRLStorage();
		xv.extractAllCRLs(crls);
		assertEquals(1, crls.getCount());
		assertTrue(crls.getCRL(0).sameCRL(XAdESTest.crl, true));
		ArrayList responses = new ArrayList();
		xv.extractAllOCSPResponses(responses);
		assertEquals(1, responses.getCount());
		assertTrue(ocsp.equalsTo((TElOCSPResponse) responses.getItem(0)));

		// a validator that knows only the trusted CA and asks for revocation data finds it in the signature
		TElMemoryCertStorage trusted = new TElMemoryCertStorage();
		trusted.add(XAdESTest.ca, false);
		xv.setTrustedCertificates(trusted);
		TElX509CertificateValidator validator = new TElX509CertificateValidator();
		validator.setMandatoryRevocationCheck(true);
		xv.setCertificateValidator(validator);
		assertEquals(TSBXAdESValidity.xsvValid, xv.validate().Validity);
	}

	@Test
	void signedDataObjectPropertiesProductionPlaceAndDataObjectsTimestampAreSignedAndReadBack()
	{
		TElXAdESSigner xs = newXAdESSigner((short) 3, (short) 3);
		xs.getProductionPlace().setCity("Lyon");
		xs.getProductionPlace().setStateOrProvince("Rhone");
		xs.getProductionPlace().setPostalCode("69001");
		xs.getProductionPlace().setCountryName("FR");
		xs.setIncluded(1 | 2);
		xs.generate();
		TElXMLSignedDataObjectProperties props = xs.getQualifyingProperties().getSignedProperties().getSignedDataObjectProperties();
		TElXMLDataObjectFormat format = new TElXMLDataObjectFormat((short) 3);
		format.setObjectReference("#Ref-1");
		format.setDescription("the data");
		format.setMimeType("text/xml");
		format.setEncoding("http://www.w3.org/2000/09/xmldsig#base64");
		format.getObjectIdentifier().setIdentifier("urn:oid:1.2.3.4");
		format.getObjectIdentifier().setIdentifierQualifier((short) 2);
		props.getDataObjectFormats().add(format);
		TElXMLCommitmentTypeIndication commitment = new TElXMLCommitmentTypeIndication((short) 3);
		commitment.getCommitmentTypeId().setIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfApproval");
		commitment.getObjectReferences().add("#Ref-1");
		props.getCommitmentTypeIndications().add(commitment);
		xs.addAllDataObjectsTimestamp(client());
		String xml = sign(xs).getOuterXML();

		TElXAdESVerifier xv = new TElXAdESVerifier();
		TElXMLVerifier v = XAdESTest.load(XAdESTest.parse(xml), xv);
		assertTrue(SignatureTest.signatureValid(v, null));
		assertTrue(SignatureTest.referencesValid(v));
		assertEquals(3, xv.getIncluded());
		assertEquals("Lyon", xv.getProductionPlace().getCity());
		assertEquals("Rhone", xv.getProductionPlace().getStateOrProvince());
		assertEquals("69001", xv.getProductionPlace().getPostalCode());
		assertEquals("FR", xv.getProductionPlace().getCountryName());
		props = xv.getQualifyingProperties().getSignedProperties().getSignedDataObjectProperties();
		format = props.getDataObjectFormats().getDataObjectFormat(0);
		assertEquals("#Ref-1", format.getObjectReference());
		assertEquals("the data", format.getDescription());
		assertEquals("text/xml", format.getMimeType());
		assertEquals("http://www.w3.org/2000/09/xmldsig#base64", format.getEncoding());
		assertEquals("urn:oid:1.2.3.4", format.getObjectIdentifier().getIdentifier());
		assertEquals(2, format.getObjectIdentifier().getIdentifierQualifier());
		commitment = props.getCommitmentTypeIndications().getCommitmentTypeIndication(0);
		assertEquals("http://uri.etsi.org/01903/v1.2.2#ProofOfApproval", commitment.getCommitmentTypeId().getIdentifier());
		assertEquals("#Ref-1", commitment.getObjectReferences().getString(0));
		assertFalse(commitment.getAllSignedDataObjects());
		assertEquals(1, xv.getAllDataObjectsTimestampCount());
		assertTrue(xv.checkTimestamp(xv.getAllDataObjectsTimestamps(0)));

		// the signed properties are covered by the signature: a changed MimeType no longer matches
		assertFalse(SignatureTest.referencesValid(XAdESTest.load(XAdESTest.parse(xml.replace(">text/xml<", ">text/plain<")), new TElXAdESVerifier())));
		// and the data by the timestamp
		TElXAdESVerifier changed = verifier(xml.replace(">hello<", ">hullo<"));
		assertFalse(changed.checkTimestamp(changed.getAllDataObjectsTimestamps(0)));
	}

	// ---- helpers ----

	/** XAdESTest's signer properties for this version and form, with a TSP client from T on, trusting the CA. */
	static TElXAdESSigner newXAdESSigner(short version, short form)
	{
		TElXAdESSigner xs = XAdESTest.newXAdESSigner(null);
		xs.setXAdESVersion(version);
		xs.setXAdESForm(form);
		if (SBXMLAdES.xAdESFormGreaterOrEqual(form, (short) 4))
			xs.setTSPClient(client());
		xs.generate();
		trust(xs);
		return xs;
	}

	static TElLocalTSPClient client()
	{
		TElLocalTSPClient client = new TElLocalTSPClient();
		client.setServer(XAdESTest.authority);
		return client;
	}

	static TElXMLDOMDocument sign(TElXAdESSigner xs)
	{
		return XAdESTest.sign(new TElXMLSigner(), xs);
	}

	/** A signer over the element with the given local URI, as a user sets it up. */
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
		return s;
	}

	/**
	 * What addCounterSignature runs with p and s when the licence check in s.generateSignature
	 * lets it through: the countersigned reference resolved, the property appended, what
	 * internalGenerateSignature runs after the check, what save runs after its own, the reload.
	 */
	static void counterSign(TElXAdESProcessor p, TElXMLSigner s)
	{
		p.ensureUnsignedSignatureProperties(null);
		for (int i = 0; i < s.getReferences().getCount(); i++)
		{
			TElXMLReference ref = s.getReferences().getReference(i);
			String[] id = new String[1];
			if (!ref.isURIResolved() && (ref.getDigestValue() == null || ref.getDigestValue().length == 0)
				&& SBXMLUtils.extractIdFromLocalURI(ref.getURI(), id) && id[0].length() > 0)
			{
				TElXMLDOMElement node = SBXMLUtils.findElementById((TElXMLDOMElement) p.FSignatureValueElement.getParentNode(), id[0]);
				if (node != null)
				{
					ref.setURINode(node);
					ref.updateDigestValue();
				}
			}
		}
		TElXMLCounterSignature cs = new TElXMLCounterSignature(p.FXAdESVersion);
		p.appendUnsignedSignatureProperty(cs, null);
		TSBObject node = new TSBObject(cs.getXMLElement());
		s.setSignatureType((short) 4);

		s.clear();
		TElXMLSignature sig = s.getSignature();
		sig.getSignedInfo().setCanonicalizationMethod(SBXMLUtils.canonicalizationMethodToURI(s.getCanonicalizationMethod()));
		sig.getSignedInfo().setInclusiveNamespacesPrefixList(s.getInclusiveNamespacesPrefixList());
		sig.getSignedInfo().getSignatureMethod().setAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		sig.getSignedInfo().setReferences(s.getReferences());
		s.updateKeyMaterial(true, null);
		s.canSign();
		sig.getKeyInfo().setKeyData(s.getKeyData());

		s.internalSaveSignature(node, null);
		s.FSignedInfo = SBStrUtils.strToUTF8(sig.getSignedInfo().getXMLElement().getOuterXMLCanonical(s.getCanonicalizationMethod(), s.getInclusiveNamespacesPrefixList()));
		s.calculateSignatureValue(s.FSignedInfo);
		s.replaceSignatureValue(null);
		SBUtils.freeAndNil(new Object[] { cs });
		p.reloadUnsignedSignatureProperties();
	}

	/** The one counter-signature of xv checks as validateSignature and validateReference would. */
	static boolean counterSignatureValid(TElXAdESVerifier xv)
	{
		TElXMLCounterSignatureList list = xv.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties().getCounterSignatures();
		assertEquals(1, list.getCount());
		TElXMLVerifier v = new TElXMLVerifier();
		v.load(list.getCounterSignature(0).getSignature());
		return SignatureTest.signatureValid(v, null) && SignatureTest.referencesValid(v);
	}

	/** Loads the signature of xml, with the CA trusted and the CRL known. */
	static TElXAdESVerifier verifier(String xml)
	{
		TElXAdESVerifier xv = new TElXAdESVerifier();
		XAdESTest.load(XAdESTest.parse(xml), xv).updateKeyMaterial(false, null);
		trust(xv);
		return xv;
	}

	/** XAdESTest.trust for a signer or verifier: the CA trusted, the CRL known. */
	static void trust(TElXAdESProcessor p)
	{
		TElMemoryCertStorage trusted = new TElMemoryCertStorage();
		trusted.add(XAdESTest.ca, false);
		p.setTrustedCertificates(trusted);
		TElMemoryCRLStorage crls = new TElMemoryCRLStorage();
		crls.add(XAdESTest.crl);
		TElX509CertificateValidator validator = new TElX509CertificateValidator();
		validator.setCheckOCSP(false);
		validator.addKnownCRLs(crls);
		p.setCertificateValidator(validator);
	}

	static String saved(TElXAdESVerifier xv)
	{
		return ((TElXMLDOMElement) xv.getQualifyingProperties().getXMLElement()).getOwnerDocument().getOuterXML();
	}

	static void assertTimestampsCheck(TElXAdESVerifier xv, boolean signature, boolean sigAndRefs, boolean archive)
	{
		assertEquals(1, xv.getSignatureTimestampCount());
		assertEquals(signature, xv.checkTimestamp(xv.getSignatureTimestamps(0)));
		assertEquals(1, xv.getSigAndRefsTimestampCount());
		assertEquals(sigAndRefs, xv.checkTimestamp(xv.getSigAndRefsTimestamps(0)));
		assertEquals(1, xv.getArchiveTimestampCount());
		assertEquals(archive, xv.checkTimestamp(xv.getArchiveTimestamps(0)));
	}

	static TElXMLClaimedRole claimedRole(String name)
	{
		TElXMLDOMDocument d = new TElXMLDOMDocument();
		TElXMLDOMElement role = d.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "ClaimedRole");
		role.appendChild(d.createTextNode(name));
		TElXMLClaimedRole result = new TElXMLClaimedRole((short) 3);
		result.setValue(role);
		return result;
	}

	/** A good OCSP status for the CA's certificate with this serial, signed by the CA. */
	static TElOCSPResponse ocspGood(BigInteger serial) throws Exception
	{
		Date produced = new Date(System.currentTimeMillis() - 60000);
		CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
			new JcaX509CertificateHolder(XAdESTest.caJava), serial);
		BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(X500Name.getInstance(XAdESTest.caJava.getSubjectX500Principal().getEncoded())));
		b.addResponse(id, CertificateStatus.GOOD, produced, new Date(produced.getTime() + 86400000L));
		byte[] der = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
			b.build(new JcaContentSignerBuilder("SHA256withRSA").build(XAdESTest.caKeys.getPrivate()), null, produced)).getEncoded();
		TElOCSPResponse result = new TElOCSPResponse();
		result.load(der, 0, der.length);
		return result;
	}
}
