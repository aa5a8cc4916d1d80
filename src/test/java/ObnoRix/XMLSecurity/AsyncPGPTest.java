package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Date;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBDCDef;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBPublicKeyVerificationResult;
import ObnoRix.Base.TSBString;
import ObnoRix.DC.TElDCStandaloneServer;
import ObnoRix.PGP.TElPGPSecretKey;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.junit.jupiter.api.Test;

class AsyncPGPTest
{
	static final String DOC = "<doc xmlns=\"urn:test\"><item>payload</item></doc>";

	static KeyPair rsaKeyPair() throws Exception
	{
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		// A fresh 2048-bit key for each test, so no test depends on a fixed key.
		gen.initialize(2048);
		return gen.generateKeyPair();
	}

	static TElXMLDOMDocument load(String Text)
	{
		TElXMLDOMDocument result = new TElXMLDOMDocument();
		result.loadFromStream(new TElMemoryStream(Text.getBytes(StandardCharsets.UTF_8)));
		return result;
	}

	static TSBObject holder(Object Value)
	{
		return new TSBObject(Value);
	}

	@Test
	void pgpDataSavesAndLoadsKeyIDOfBcpgKeyAndSignsWithIt() throws Exception
	{
		KeyPair keys = rsaKeyPair();
		PGPKeyPair pair = new JcaPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, keys, new Date());
		PGPSecretKey secret = new PGPSecretKey(pair.getPrivateKey(), pair.getPublicKey(),
			new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1), true, null);
		long id = pair.getKeyID();
		// The key ID as 8 big-endian bytes. The loop fills from the last byte, shifting the long
		// right by 8 each step; for example, 0x0102030405060708 gives 01 02 03 04 05 06 07 08.
		byte[] expected = new byte[8];
		for (int i = 7; i >= 0; i--, id >>>= 8)
			expected[i] = (byte)id;

		TElXMLKeyInfoPGPData data = new TElXMLKeyInfoPGPData(false);
		data.setSecretKey(new TElPGPSecretKey(secret, ""));
		data.update();
		TElXMLDOMDocument doc = new TElXMLDOMDocument();
		TElXMLDOMElement el = (TElXMLDOMElement)data.saveToXML(doc, null);
		doc.appendChild(el);

		TElXMLKeyInfoPGPData loaded = new TElXMLKeyInfoPGPData(false);
		// Loaded from the reparsed text, so the key ID must survive serialization, not only the
		// in-memory element.
		loaded.loadFromXML(load(doc.getOuterXML()).getDocumentElement());
		assertArrayEquals(expected, loaded.getKeyID());

		// the signer takes its RSA key from the PGP secret key; the written PGPData names the key
		TElXMLDOMDocument signed = load(DOC);
		TElXMLSigner signer = new TElXMLSigner();
		signer.setKeyData(data);
		signer.setSignatureMethod(SBXMLSec.xsmRSA_SHA256);
		TElXMLReference ref = SignatureTest.reference("", signed.getDocumentElement());
		ref.getTransformChain().addEnvelopedSignatureTransform();
		signer.getReferences().add(ref);
		TElXMLVerifier v = SignatureTest.load(SignatureTest.sign(signer, signed.getDocumentElement(), "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"));
		assertArrayEquals(expected, ((TElXMLKeyInfoPGPData)v.getSignature().getKeyInfo().getItem(0)).getKeyID());
		Signature jdk = Signature.getInstance("SHA256withRSA");
		jdk.initVerify(keys.getPublic());
		// Verifying the verifier's FSignedInfo bytes with the JDK checks the signature apart from
		// the library's own verify.
		jdk.update(v.FSignedInfo);
		assertEquals(true, jdk.verify(v.getSignature().getSignatureValue().getValue()));
	}

	@Test
	void initiateAsyncSignIsRefusedWithoutLicence()
	{
		TElXMLDOMDocument doc = load(DOC);
		TElXMLSigner signer = new TElXMLSigner(null);
		TElXMLReference ref = new TElXMLReference();
		ref.setURI("");
		ref.setURINode(doc.getDocumentElement());
		signer.getReferences().add(ref);
		// The licence check refuses before anything is signed, so completion is tested through
		// preSign below.
		assertThrows(EElLicenseError.class, () -> signer.initiateAsyncSign(holder(doc.getDocumentElement())));
	}

	@Test
	void completeAsyncSignInsertsServerSignatureOverSignedInfo() throws Exception
	{
		KeyPair keys = rsaKeyPair();
		TElXMLDOMDocument doc = load(DOC);
		TElDCAsyncState state = preSign(doc);
		new TElDCStandaloneServer(keys.getPrivate()).process(state);

		// completed later, by another signer, on the document as it was sent
		TElXMLDOMDocument sent = load(doc.getOuterXML());
		new TElXMLSigner(null).completeAsyncSign(sent, state);

		TElXMLVerifier verifier = new TElXMLVerifier(null);
		verifier.load(load(sent.getOuterXML()).getDocumentElement());
		byte[] value = verifier.getSignature().getSignatureValue().getValue();
		Signature jdk = Signature.getInstance("SHA256withRSA");
		jdk.initSign(keys.getPrivate());
		jdk.update(verifier.FSignedInfo);
		// PKCS#1 v1.5 RSA signing is deterministic, so the server's value must equal a fresh JDK
		// signature over the same SignedInfo bytes.
		assertArrayEquals(jdk.sign(), value);
		TElRSAKeyMaterial material = (TElRSAKeyMaterial)TElPublicKeyMaterial.fromJavaKeys(keys.getPublic(), null);
		assertEquals(TSBPublicKeyVerificationResult.pkvrSuccess, verifier.verifyRSA(verifier.FSignedInfo, value, material, verifier.FSignatureMethod));
	}

	@Test
	void completeAsyncSignNeedsResponseAndPresignedSignature() throws Exception
	{
		TElXMLDOMDocument doc = load(DOC);
		TElDCAsyncState unanswered = preSign(doc);
		// No server has processed this state, so completion fails for the missing response.
		EElXMLSecurityError e = assertThrows(EElXMLSecurityError.class, () -> new TElXMLSigner(null).completeAsyncSign(doc, unanswered));
		assertEquals(725781, e.getErrorCode());

		TElDCAsyncState answered = preSign(load(DOC));
		new TElDCStandaloneServer(rsaKeyPair().getPrivate()).process(answered);
		// This state is answered, but the document is a fresh parse of DOC with no presigned
		// Signature in it, so completion fails with the next code.
		e = assertThrows(EElXMLSecurityError.class, () -> new TElXMLSigner(null).completeAsyncSign(load(DOC), answered));
		assertEquals(725782, e.getErrorCode());
	}

	/**
	 * What initiateAsyncSign does after generateSignatureAsync, whose licence check stops it here:
	 * an enveloped RSA-SHA256 signature with an empty SignatureValue is saved into Doc, and a DC
	 * request for the hash of its canonical SignedInfo is made.
	 */
	static TElDCAsyncState preSign(TElXMLDOMDocument Doc)
	{
		TElXMLSigner signer = new TElXMLSigner(null);
		signer.setSignatureMethod(SBXMLSec.xsmRSA_SHA256);
		signer.setIncludeKey(false);
		TElXMLReference ref = new TElXMLReference();
		ref.setURI("");
		ref.setURINode(Doc.getDocumentElement());
		ref.setDigestMethod(SBXMLSec.xdmSHA256);
		ref.getTransformChain().addEnvelopedSignatureTransform();
		signer.getReferences().add(ref);
		TElXMLSignature sig = signer.getSignature();
		// The same canonicalization value is passed to getOuterXMLCanonical below. If the two
		// differ, the hash covers other bytes than the verifier canonicalizes.
		sig.getSignedInfo().setCanonicalizationMethod(SBXMLUtils.canonicalizationMethodToURI((short)1));
		sig.getSignedInfo().getSignatureMethod().setAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		sig.getSignedInfo().setReferences(signer.getReferences());
		// Saved before SignedInfo is canonicalized below, so it is canonicalized in place in Doc,
		// where the verifier will read it.
		signer.internalSaveSignature(holder(Doc.getDocumentElement()), null);
		byte[] signedInfo = SBStrUtils.strToUTF8(((TElXMLCustomElement)sig.getSignedInfo()).getXMLElement().getOuterXMLCanonical((short)1, ""));
		byte[] hash = SBXMLSec.calculateDigest(signedInfo, SBXMLSec.xdmSHA256, null, null);
		return SBDCDef.defaultDCRequestFactory().createPKCS1SignRequest("MainOperation", hash,
			SBXMLSec.digestMethodToHashAlgorithm(SBXMLSec.xdmSHA256), false, new byte[0], null, new TSBString());
	}
}
