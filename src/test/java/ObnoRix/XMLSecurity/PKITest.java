package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.SBRDN;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElLocalTSPServer;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Date;

import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * X.509 key info and time-stamp replies through the project's own code, with keys and
 * certificates made here and the stand-in time-stamping authority.
 */
class PKITest
{
	static KeyPair key;
	static TElX509Certificate cert;
	static TElLocalTSPServer tsa;

	@BeforeAll
	static void makeCertificates() throws Exception
	{
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		key = gen.generateKeyPair();
		// The escaped "+" puts a literal plus in the CN, which tests that escaping survives saving
		// and loading the names.
		cert = certificate("CN=Signer \\+ Co,O=Example,C=DE", key, null);
		tsa = new TElLocalTSPServer();
		// The TSA uses the same key pair. Its time-stamping key usage is marked critical.
		tsa.setCertificate(certificate("CN=Test TSA,O=Example,C=DE", key, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)));
	}

	static TElX509Certificate certificate(String subject, KeyPair pair, ExtendedKeyUsage eku) throws Exception
	{
		X500Name name = new X500Name(subject);
		Date now = new Date();
		// The serial is the current time in milliseconds. Validity runs from one minute before now
		// to 86400000 ms (24 hours) after, so slight clock differences do not make the certificate
		// not yet valid.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()),
			new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000L), name, pair.getPublic());
		b.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(pair.getPublic()));
		if (eku != null)
			b.addExtension(Extension.extendedKeyUsage, true, eku);
		// The signature algorithm follows the key type: ECDSA for EC keys, RSA otherwise.
		byte[] der = b.build(new JcaContentSignerBuilder(pair.getPublic().getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA").build(pair.getPrivate())).getEncoded();
		TElX509Certificate result = new TElX509Certificate(null);
		result.loadFromBuffer(der);
		byte[] pkcs8 = pair.getPrivate().getEncoded();
		// The PKCS#8 private key is attached so the certificate also carries its key.
		result.loadKeyFromBuffer(pkcs8, 0, pkcs8.length);
		return result;
	}

	@Test
	void x509DataSavesAndLoadsBackTheCertificateAndItsNames()
	{
		TElXMLKeyInfoX509Data data = new TElXMLKeyInfoX509Data(false);
		data.setCertificate(cert);
		// The four flags combine to 15, and the load must report the same value back.
		data.setIncludeDataParams((short) (1 | 2 | 4 | 8));
		data.update();
		TElXMLDOMDocument doc = new TElXMLDOMDocument();
		doc.appendChild(data.saveToXML(doc, null));
		String xml = doc.getDocumentElement().getOuterXML();

		TElXMLKeyInfoX509Data loaded = new TElXMLKeyInfoX509Data(true);
		loaded.loadFromXML(SBXMLTransform.loadDocumentFromData(xml.getBytes(StandardCharsets.UTF_8)).getDocumentElement());
		assertEquals(15, loaded.getIncludeDataParams());
		assertEquals(cert, loaded.getCertificate());
		assertArrayEquals(cert.getSerialNumber(), loaded.getSerialNumber(0));
		// Names are compared loosely, since the RDN's string form may differ after the round trip.
		assertTrue(SBRDN.nonstrictCompareRDNAsStrings(cert.getIssuerRDN(), loaded.getIssuerRDN(0)));
		assertTrue(SBRDN.nonstrictCompareRDNAsStrings(cert.getSubjectRDN(), loaded.getSubjectRDN(0)));
		assertArrayEquals(cert.getExtensions().getSubjectKeyIdentifier().getKeyIdentifier(), loaded.getSKI(0));

		TElXMLDOMElement notX509 = SBXMLTransform.loadDocumentFromData("<a/>".getBytes(StandardCharsets.UTF_8)).getDocumentElement();
		// An element that is not X509Data is refused with an error.
		assertThrows(EElXMLError.class, () -> loaded.loadFromXML(notX509));
	}

	@Test
	void twoCertificatesMoveIntoAStorage() throws Exception
	{
		TElXMLKeyInfoX509Data data = new TElXMLKeyInfoX509Data(false);
		String b64 = java.util.Base64.getEncoder().encodeToString(cert.getCertificateBinary());
		String other = java.util.Base64.getEncoder().encodeToString(certificate("CN=Other", key, null).getCertificateBinary());
		String xml = "<X509Data xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><X509Certificate>" + b64
			+ "</X509Certificate><X509Certificate>" + other + "</X509Certificate></X509Data>";
		data.loadFromXML(SBXMLTransform.loadDocumentFromData(xml.getBytes(StandardCharsets.UTF_8)).getDocumentElement());
		// With two certificates none is picked as the certificate. Both go to the storage in
		// document order.
		assertNull(data.getCertificate());
		assertEquals(2, data.getCertStorage().getCount());
		assertEquals(cert, data.getCertStorage().getCertificate(0));
	}

	@Test
	void processReplyExtReadsAGrantedReplyAndARejection() throws Exception
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("data".getBytes(StandardCharsets.UTF_8));
		TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
		gen.setCertReq(true);
		byte[] granted = tsa.processRequest(gen.generate(NISTObjectIdentifiers.id_sha256, digest, BigInteger.TEN).getEncoded());

		TElFileTSPClientExt client = new TElFileTSPClientExt();
		// One-element arrays serve as output parameters.
		int[] status = new int[1], failure = new int[1];
		byte[][] token = new byte[1][];
		assertEquals(0, client.processReplyExt(granted, status, failure, token));
		assertEquals(PKIStatus.GRANTED, status[0]);
		assertEquals(0, failure[0]);
		assertNotEquals(0, token[0].length);

		byte[] md5 = MessageDigest.getInstance("MD5").digest("data".getBytes(StandardCharsets.UTF_8));
		// An MD5 request is rejected with badAlg. The reused token array must be emptied, not left
		// holding the earlier token.
		byte[] rejected = tsa.processRequest(gen.generate(PKCSObjectIdentifiers.md5, md5, BigInteger.ONE).getEncoded());
		assertEquals(TElCustomTSPClient.SB_TSP_ERROR_REQUEST_REJECTED, client.processReplyExt(rejected, status, failure, token));
		assertEquals(PKIStatus.REJECTION, status[0]);
		assertEquals(PKIFailureInfo.badAlg, failure[0]);
		assertEquals(0, token[0].length);

		// Bytes that are not a reply give a non-zero result.
		assertNotEquals(0, client.processReplyExt(new byte[] {1, 2, 3}, status, failure, token));
	}
}
