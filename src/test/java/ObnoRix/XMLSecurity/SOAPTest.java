package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBPublicKeyVerificationResult;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

class SOAPTest
{
	static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
	static final String PASSWORD_DIGEST = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest";

	@Test
	void soap11And12EnvelopesWithHeaderBlockAndBodyLoadBack()
	{
		for (short ver = 1; ver <= 2; ver++)
		{
			TElXMLDOMDocument doc = new TElXMLDOMDocument();
			TElXMLSOAPMessage msg = newMessage(doc, ver);
			msg.getEnvelope().createHeader();
			TElXMLDOMElement el = doc.createElementNS("urn:example:tx", "tx:Transaction");
			el.setTextContent("5");
			msg.getEnvelope().getHeader().getXMLElement().appendChild(el);
			msg.getEnvelope().getHeader().loadBlockFromXML(el).setMustUnderstand("1");

			TElXMLSOAPMessage back = new TElXMLSOAPMessage();
			back.loadFromXML(reload(doc));
			TElXMLSOAPEnvelope env = back.getEnvelope();
			assertEquals(ver, back.getSOAPVersion());
			assertEquals(ver == 1 ? SOAP11 : SOAP12, env.getNamespaceURI());
			// the Header made after the Body goes before it
			assertEquals("Header", env.getXMLElement().getFirstChild().getLocalName());
			assertEquals(1, env.getHeader().getBlockCount());
			assertEquals("Transaction", env.getHeader().getBlock(0).getXMLElement().getLocalName());
			assertEquals("1", env.getHeader().getBlock(0).getMustUnderstand());
			assertEquals(1, env.getBody().getEntryCount());
			assertEquals("IBM", env.getBody().getEntry(0).getXMLElement().getTextContent());
		}
	}

	@Test
	void usernameTokenWithPasswordDigestNonceCreatedAndTimestampLoadBack() throws Exception
	{
		TElXMLDOMDocument doc = new TElXMLDOMDocument();
		TElXMLSOAPMessage msg = newMessage(doc, (short) 2);
		TElXMLWSSESecurity sec = msg.getSecurityHeader(msg.addSecurityHeader());
		byte[] nonce = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
		Date created = new Date(1700000000000L);
		TElXMLWSSEUsernameToken ut = new TElXMLWSSEUsernameToken();
		sec.addToken(ut);
		ut.createUsername();
		ut.getUsername().setData("alice");
		ut.createNonce();
		ut.getNonce().setData(Base64.getEncoder().encodeToString(nonce));
		ut.setCreatedUTC(created);
		ut.createPassword();
		ut.getPassword().setData(passwordDigest("secret", nonce, ut.getCreated().getValue()));
		ut.getPassword().getXMLElement().setAttribStrings("Type", PASSWORD_DIGEST);
		// built straight under the header by its parent constructor, in the wsu namespace
		TElXMLWSUTimestamp ts = new TElXMLWSUTimestamp(sec.getXMLElement());
		ts.setCreatedUTC(created);
		ts.setExpiresUTC(new Date(created.getTime() + 300000));

		TElXMLSOAPMessage back = new TElXMLSOAPMessage();
		back.loadFromXML(reload(doc));
		assertEquals(1, back.getSecurityHeaderCount());
		TElXMLWSSESecurity sec2 = back.getSecurityHeader(0);
		assertEquals(2, sec2.getTokenCount());
		TElXMLWSSEUsernameToken ut2 = (TElXMLWSSEUsernameToken) sec2.getToken(0);
		assertEquals("alice", ut2.getUsername().getData());
		byte[] nonce2 = Base64.getDecoder().decode(ut2.getNonce().getData());
		assertArrayEquals(nonce, nonce2);
		assertEquals(created, ut2.getCreatedUTC());
		assertEquals(PASSWORD_DIGEST, ut2.getPassword().getXMLElement().getAttribStrings("Type"));
		assertEquals(passwordDigest("secret", nonce2, ut2.getCreated().getValue()), ut2.getPassword().getData());
		TElXMLWSUTimestamp ts2 = (TElXMLWSUTimestamp) sec2.getToken(1);
		assertEquals(created, ts2.getCreatedUTC());
		assertEquals(new Date(created.getTime() + 300000), ts2.getExpiresUTC());
	}

	@Test
	void wssAndSoapSecSignedBodiesLoadWithTheirOwnHandlerAndValidate() throws Exception
	{
		TElX509Certificate cert = makeCertificate();
		for (int kind = 0; kind <= 1; kind++)
		{
			TElXMLDOMDocument doc = new TElXMLDOMDocument();
			TElXMLSOAPMessage msg = newMessage(doc, (short) 1);
			TElXMLSOAPBaseSignatureHandler h = kind == 0 ? new TElXMLWSSSignatureHandler() : new TElXMLSOAPSignatureHandler(null);
			assertThrows(EElLicenseError.class, () -> msg.addSignature(h));
			// what addSignature does after its licence check
			h.reset();
			h.FSOAPMessage = msg;
			h.addReference(msg.getEnvelope().getBody(), true);
			if (kind == 0)
			{
				// what the WSS handler's sign(Certificate) does before the signer runs: the
				// certificate goes into a BinarySecurityToken that a SecurityTokenReference names
				TElXMLWSSSignatureHandler w = (TElXMLWSSSignatureHandler) h;
				w.ensureSecurityHeader();
				TElXMLWSSEBinarySecurityToken bst = new TElXMLWSSEBinarySecurityToken();
				w.getSecurityHeader().addToken(bst);
				bst.setCertificate(cert, TSBXMLWSSETokenType.wttX509v3);
				bst.setID("cert-1");
				w.FSecurityTokenReference = new TElXMLWSSESecurityTokenReference(true);
				w.FSecurityTokenReference.setReferenceType((short) 1);
				w.FSecurityTokenReference.getReference().setURI("#cert-1");
				w.FSecurityTokenReference.getReference().setValueType(SBXMLWSSCore.wsseTokenTypeToURI(TSBXMLWSSETokenType.wttX509v3));
				signBehindCheck(h, w.getSecurityHeader().getXMLElement(), cert, false);
			}
			else
				signBehindCheck(h, ((TElXMLSOAPSignatureHandler) h).createSOAPSignatureElement(), cert, true);

			TElXMLSOAPMessage back = new TElXMLSOAPMessage();
			back.loadFromXML(reload(doc));
			assertEquals(1, back.getSignatureHandlerCount());
			assertEquals(kind == 0 ? TElXMLWSSSignatureHandler.class : TElXMLSOAPSignatureHandler.class, back.getSignatureHandler(0).getClass());
			TElXMLSOAPBaseSignatureHandler h2 = (TElXMLSOAPBaseSignatureHandler) back.getSignatureHandler(0);
			assertThrows(EElLicenseError.class, () -> h2.validate());
			// the certificate is found through the KeyInfo, or for WSS through the token reference
			assertEquals(1, h2.getCertificates().getCount());
			assertArrayEquals(cert.getCertificateBinary(), h2.getCertificates().getCertificate(0).getCertificateBinary());
			assertValidBehindCheck(h2);

			back.getEnvelope().getBody().getEntry(0).getXMLElement().setTextContent("MSFT");
			TElXMLReference ref = h2.getReferences().getReference(0);
			byte[] digest = ref.getDigestValue();
			ref.updateDigestValue();
			assertFalse(java.util.Arrays.equals(digest, ref.getDigestValue()));
		}
	}

	/**
	 * What sign(ParentElement, Certificate, ...) and internalSign do, with the signer's steps after
	 * its licence check (internalGenerateSignature, then save) in place of generateSignature().
	 */
	static void signBehindCheck(TElXMLSOAPBaseSignatureHandler h, TElXMLDOMElement parent, TElX509Certificate cert, boolean includeKey)
	{
		TElXMLSigner signer = saveSignatureBehindCheck(h, parent, cert, includeKey, true);
		signer.FSignedInfo = SBStrUtils.strToUTF8(signer.getSignature().getSignedInfo().getXMLElement().getOuterXMLCanonical(signer.getCanonicalizationMethod(), signer.getInclusiveNamespacesPrefixList()));
		signer.calculateSignatureValue(signer.FSignedInfo);
		signer.replaceSignatureValue(null);
		h.doAfterSign(signer);
		h.loadFromXML(signer.getSignature().getXMLElement(), h.getSOAPMessage());
	}

	/**
	 * The handler's internalSign up to the signer's save, with what internalGenerateSignature runs
	 * after its licence check: the signature is saved under parent with an empty SignatureValue.
	 * With SecretKey the signer takes the certificate's private key, as signing does.
	 */
	static TElXMLSigner saveSignatureBehindCheck(TElXMLSOAPBaseSignatureHandler h, TElXMLDOMElement parent, TElX509Certificate cert, boolean includeKey, boolean SecretKey)
	{
		TElXMLKeyInfoX509Data x509 = new TElXMLKeyInfoX509Data(false, null, null);
		x509.setCertificate(cert);
		x509.setIncludeDataParams((short) 8);
		x509.setIncludeKeyValue(true);
		TElXMLSigner signer = new TElXMLSigner(null);
		signer.setReferences(h.getReferences());
		signer.setSignatureType((short) 4);
		signer.setCanonicalizationMethod((short) 1);
		signer.setSignatureMethod((short) 2);
		signer.setIncludeKey(includeKey);
		signer.setKeyData(x509);
		h.doPrepareSignature(signer);
		signer.clear();
		TElXMLSignature sig = signer.getSignature();
		sig.getSignedInfo().setCanonicalizationMethod(SBXMLUtils.canonicalizationMethodToURI(signer.getCanonicalizationMethod()));
		sig.getSignedInfo().setInclusiveNamespacesPrefixList(signer.getInclusiveNamespacesPrefixList());
		sig.getSignedInfo().getSignatureMethod().setAlgorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
		sig.getSignedInfo().setReferences(signer.getReferences());
		signer.updateKeyMaterial(SecretKey, null);
		if (SecretKey)
			signer.canSign();
		if (includeKey)
			sig.getKeyInfo().setKeyData(x509);
		h.doBeforeSign(signer);
		signer.internalSaveSignature(TSBObject.assign(parent), null);
		return signer;
	}

	/**
	 * What validate() does with the handler's certificate, with the verifier's steps after its
	 * licence checks in place of validateSignature and validateReference.
	 */
	static void assertValidBehindCheck(TElXMLSOAPBaseSignatureHandler h)
	{
		TElXMLVerifier v = h.getVerifier();
		TElXMLKeyInfoX509Data x509 = new TElXMLKeyInfoX509Data(false, null, null);
		x509.setCertificate(h.getCertificates().getCertificate(0));
		v.setKeyData(x509);
		v.updateKeyMaterial(false, null);
		assertEquals(TSBPublicKeyVerificationResult.pkvrSuccess, v.verifyRSA(v.FSignedInfo, v.getSignature().getSignatureValue().getValue(), (TElRSAKeyMaterial) v.FKeyMaterial, v.getSignatureMethod()));
		assertTrue(v.getReferences().getCount() > 0);
		for (int i = 0; i < v.getReferences().getCount(); i++)
		{
			TElXMLReference ref = v.getReferences().getReference(i);
			// the handler resolved the reference by its own Id attribute (wsu:Id, SOAP-SEC:id)
			assertTrue(ref.isURIResolved());
			byte[] digest = ref.getDigestValue();
			ref.updateDigestValue();
			assertArrayEquals(digest, ref.getDigestValue());
		}
	}

	/** Base64(SHA-1(nonce + created + password)), as the UsernameToken profile defines it. */
	static String passwordDigest(String password, byte[] nonce, String created) throws Exception
	{
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(nonce);
		sha1.update(created.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(sha1.digest(password.getBytes(StandardCharsets.UTF_8)));
	}

	static TElXMLSOAPMessage newMessage(TElXMLDOMDocument doc, short ver)
	{
		TElXMLSOAPMessage msg = new TElXMLSOAPMessage();
		msg.createEnvelope(doc, ver);
		msg.getEnvelope().createBody();
		TElXMLDOMElement el = doc.createElementNS("urn:example:m", "m:GetPrice");
		el.setTextContent("IBM");
		msg.getEnvelope().getBody().getXMLElement().appendChild(el);
		msg.getEnvelope().getBody().reloadEntries();
		return msg;
	}

	/** Saves the document as XML text and parses it into a new one. */
	static TElXMLDOMDocument reload(TElXMLDOMDocument doc)
	{
		TElXMLDOMDocument result = new TElXMLDOMDocument();
		result.loadFromStream(new TElMemoryStream(doc.getDocumentElement().getOuterXML().getBytes(StandardCharsets.UTF_8)));
		return result;
	}

	static TElX509Certificate makeCertificate() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		X500Name name = new X500Name("CN=SOAP Test");
		byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(7), new Date(System.currentTimeMillis() - 86400000L),
			new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
		TElX509Certificate cert = new TElX509Certificate(null);
		cert.loadFromBuffer(der);
		byte[] key = kp.getPrivate().getEncoded();
		cert.loadKeyFromBuffer(key, 0, key.length);
		return cert;
	}
}
