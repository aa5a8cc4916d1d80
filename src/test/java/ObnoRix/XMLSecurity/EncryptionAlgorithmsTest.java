package ObnoRix.XMLSecurity;

import static ObnoRix.XMLSecurity.EncryptionTest.canonical;
import static ObnoRix.XMLSecurity.EncryptionTest.item;
import static ObnoRix.XMLSecurity.EncryptionTest.parse;
import static ObnoRix.XMLSecurity.EncryptionTest.random;
import static ObnoRix.XMLSecurity.EncryptionTest.symmetric;
import static ObnoRix.XMLSecurity.EncryptionTest.utf8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.xml.security.encryption.keys.content.derivedKey.ConcatKDF;
import org.apache.xml.security.encryption.params.ConcatKDFParams;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Encryption and decryption beyond EncryptionTest: the other data ciphers and key protections, key agreement
 * and derivation, and the decryption transforms, all behind the licence check.
 */
class EncryptionAlgorithmsTest
{
	static final Provider BC = new BouncyCastleProvider();
	static TElXMLKeyInfoRSAData rsa;

	@BeforeAll
	static void makeRSAKey()
	{
		rsa = SignatureTest.rsaKey();
	}

	/**
	 * Each cipher the encryptor offers, each with one way to send its key (none, RSA 1.5 or a key
	 * wrap); what is saved decrypts back through the decryptor, and with BouncyCastle's own
	 * cipher and unwrap.
	 */
	@ParameterizedTest(name = "{1} with {3}")
	@CsvSource({
		"2, Camellia/CBC/NoPadding, 16, kw-camellia128, 4, 16, CamelliaWrap",
		"3, DES/CBC/NoPadding, 8, rsa-1_5, 0, 0, RSA/ECB/PKCS1Padding",
		"4, RC4, 16, none, 0, 0, ''",
		"5, SEED/CBC/NoPadding, 16, kw-seed128, 7, 16, SEEDWrap",
		"6, AES/GCM/NoPadding, 16, rsa-1_5, 0, 0, RSA/ECB/PKCS1Padding",
		"6, AES/GCM/NoPadding, 32, kw-aes256, 3, 32, AESWrap",
		"1, AES/CBC/NoPadding, 24, kw-aes192, 2, 24, AESWrap"})
	void everyCipherAndKeyProtectionRoundTrips(short method, String jceCipher, int keyLength, String protection,
		short wrapMethod, int kekLength, String jceUnwrap) throws Exception
	{
		TElXMLDOMDocument doc = parse(EncryptionTest.XML);
		TElXMLDOMElement item = item(doc);
		String expected = canonical(item);
		TElXMLKeyInfoSymmetricData key = symmetric(keyLength);
		// The key-encryption key follows the protection column: the RSA key for rsa-1_5, a fresh
		// symmetric key of kekLength bytes for a key wrap, and none for none.
		TElXMLKeyInfoData kek = protection.startsWith("rsa") ? rsa : protection.startsWith("kw") ? symmetric(kekLength) : null;

		TElXMLEncryptor encryptor = new TElXMLEncryptor();
		encryptor.setEncryptionMethod(method);
		encryptor.setKeyData(key);
		encryptor.setEncryptKey(kek != null);
		encryptor.setKeyEncryptionType(kek == rsa ? (short) 0 : (short) 1);
		encryptor.setKeyTransportMethod((short) 0);
		encryptor.setKeyWrapMethod(wrapMethod);
		encryptor.setKeyEncryptionKeyData(kek);
		encryptor.internalEncrypt(utf8(item.getOuterXML()));
		doc.getDocumentElement().replaceChild(encryptor.save(doc), item);
		String saved = doc.getDocumentElement().getOuterXML();
		// The item's text must not survive in the saved document once it is replaced by
		// ciphertext.
		assertEquals(-1, saved.indexOf("world"));
		if (kek != null)
			assertTrue(saved.contains(protection + "\""), saved);

		TElXMLDOMDocument loaded = parse(saved);
		TElXMLDecryptor decryptor = new TElXMLDecryptor();
		decryptor.load(loaded.getDocumentElement());
		// With no protection, the decryptor is given the data key itself. Otherwise it gets only
		// the key-encryption key and must recover the data key from the EncryptedKey.
		if (kek == null)
			decryptor.setKeyData(key);
		else
			decryptor.setKeyEncryptionKeyData(kek);
		assertEquals(0, decryptor.internalDecrypt(loaded));
		assertEquals(expected, canonical(decryptor.getDecryptedNode()));

		// the same with BouncyCastle: the key as the recipient gets it, then the data
		TElXMLEncryptedData written = decryptor.getEncryptedData();
		byte[] content = key.getKey().getKey();
		if (kek != null)
		{
			Cipher unwrap = Cipher.getInstance(jceUnwrap, BC);
			Key unwrapKey = kek == rsa ? rsa.getRSAKeyMaterial().getJavaPrivateKey()
				: new SecretKeySpec(((TElXMLKeyInfoSymmetricData) kek).getKey().getKey(), jceUnwrap.replace("Wrap", ""));
			unwrap.init(Cipher.UNWRAP_MODE, unwrapKey);
			// AES is named as the unwrapped key's algorithm for every cipher; only the encoded key
			// bytes are compared.
			assertArrayEquals(content, unwrap.unwrap(written.getEncryptedKey().getCipherData().getCipherValue(), "AES", Cipher.SECRET_KEY).getEncoded());
		}
		byte[] value = written.getCipherData().getCipherValue();
		String name = jceCipher.split("/")[0];
		Cipher cipher = Cipher.getInstance(jceCipher, BC);
		// IV length: none for RC4 (method 4), 12 bytes for GCM (method 6), and one block for the
		// CBC ciphers, such as 8 for DES and 16 for AES.
		int ivLength = method == 4 ? 0 : method == 6 ? 12 : cipher.getBlockSize();
		if (method == 4)
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(content, name));
		else if (method == 6)
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(content, name), new GCMParameterSpec(128, value, 0, 12));
		else
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(content, name), new IvParameterSpec(value, 0, ivLength));
		// The IV leads the cipher value, so decryption starts after it; a 24-byte AES value leaves
		// 8 bytes once the 16-byte IV is skipped.
		byte[] plain = cipher.doFinal(value, ivLength, value.length - ivLength);
		// XML Encryption block padding: the last byte counts the padding bytes
		if (jceCipher.contains("CBC"))
			plain = Arrays.copyOf(plain, plain.length - plain[plain.length - 1]);
		// With padding dropped (a last byte of 5 strips 5 bytes), the plain text must equal the
		// item's raw outer XML, not its canonical form.
		assertEquals(item.getOuterXML(), new String(plain, StandardCharsets.UTF_8));
	}

	/**
	 * A key derived (XML Encryption 1.1, DerivedKey) by ConcatKDF from an ECDH agreement whose
	 * originator key travels in an AgreementMethod, or by PBKDF2 from a password: the recipient
	 * finds both in the saved KeyInfo, derives the same key and decrypts. The keys are the ones
	 * Santuario's ConcatKDF and the JDK's PBKDF2 give.
	 */
	@ParameterizedTest(name = "{0}")
	@CsvSource({"ConcatKDF", "PBKDF2"})
	void derivedKeyFromAgreementOrPasswordRoundTrips(String kdf) throws Exception
	{
		boolean concat = kdf.equals("ConcatKDF");
		TElXMLKeyInfoECData recipient = ecKey(), originator = ecKey();
		byte[] password = utf8("correct horse battery staple");
		TElXMLKeyInfoDerivedKeyData derived = new TElXMLKeyInfoDerivedKeyData(true);
		derived.setMasterKeyName("recipient");
		byte[] expectedKey;
		if (concat)
		{
			TElXMLKeyInfoConcatKDFDerivationMethod method = new TElXMLKeyInfoConcatKDFDerivationMethod();
			// the values as bit strings; written, each gets the byte that counts its padding bits (00)
			method.setAlgorithmID(utf8("http://www.w3.org/2009/xmlenc11#aes256-gcm"));
			method.setPartyUInfo(Hex.decode("A1B2"));
			method.setPartyVInfo(Hex.decode("C3D4"));
			derived.setKeyDerivationMethod(method);
			// The originator's private key with the recipient's public key gives the same Z as the
			// recipient's private key with the originator's public key, used below.
			derived.derive(ecdh(originator, recipient), 256);
			org.apache.xml.security.Init.init();
			// Santuario takes hex with the padding-bits byte 00 in front, so A1B2 becomes 00A1B2,
			// the same value the saved PartyUInfo is checked for.
			expectedKey = new ConcatKDF().deriveKey(ecdh(recipient, originator), ConcatKDFParams.createBuilder(256, method.getDigestMethod())
				.algorithmID("00" + Hex.toHexString(method.getAlgorithmID())).partyUInfo("00A1B2").partyVInfo("00C3D4").build());
		}
		else
		{
			TElXMLKeyInfoPBKDF2DerivationMethod method = new TElXMLKeyInfoPBKDF2DerivationMethod();
			method.getSalt().setSpecified(random(16));
			method.setIterationCount(1000);
			method.setKeyLength(32);
			method.getPRFAlgorithm().setAlgorithm("http://www.w3.org/2001/04/xmldsig-more#hmac-sha256");
			derived.setKeyDerivationMethod(method);
			// Size 0 here, where ConcatKDF takes 256. The PBKDF2 method's own KeyLength of 32
			// bytes sets the size.
			derived.derive(password, 0);
			// The JDK spec takes bits: 32 bytes * 8 = 256.
			expectedKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(
				new String(password, StandardCharsets.UTF_8).toCharArray(), method.getSalt().getSpecified(), 1000, 256)).getEncoded();
		}
		assertArrayEquals(expectedKey, derived.getKey().getKey());

		TElXMLDOMDocument doc = parse(EncryptionTest.XML);
		TElXMLDOMElement item = item(doc);
		String expected = canonical(item);
		TElXMLEncryptor encryptor = new TElXMLEncryptor();
		encryptor.setEncryptionMethod(SBXMLSec.xemAES_GCM);
		encryptor.setKeyData(derived);
		encryptor.internalEncrypt(utf8(item.getOuterXML()));
		if (concat)
		{
			TElXMLKeyInfoAgreementMethod agreement = new TElXMLKeyInfoAgreementMethod();
			agreement.setAlgorithm("http://www.w3.org/2009/xmlenc11#ECDH-ES");
			agreement.getOriginatorKeyInfo().setKeyData(originator);
			agreement.getRecipientKeyInfo().setKeyName("recipient");
			encryptor.getEncryptedData().getKeyInfo().add(agreement);
		}
		doc.getDocumentElement().replaceChild(encryptor.save(doc), item);
		String saved = doc.getDocumentElement().getOuterXML();
		assertTrue(saved.contains(concat ? "PartyUInfo=\"00A1B2\"" : "<IterationCount>1000<"), saved);

		TElXMLDOMDocument loaded = parse(saved);
		TElXMLDecryptor decryptor = new TElXMLDecryptor();
		decryptor.load(loaded.getDocumentElement());
		// Reloaded as derived-key data with its master key name; the key is derived again below
		// before internalDecrypt.
		TElXMLKeyInfoDerivedKeyData received = (TElXMLKeyInfoDerivedKeyData) decryptor.getKeyData();
		assertEquals("recipient", received.getMasterKeyName());
		if (concat)
		{
			TElXMLKeyInfo keyInfo = decryptor.getEncryptedData().getKeyInfo();
			TElXMLKeyInfoAgreementMethod agreement = null;
			// The last AgreementMethod found wins. If there is none, agreement stays null and the
			// next line throws NullPointerException.
			for (int i = 0; i < keyInfo.getCount(); i++)
				if (keyInfo.getItem(i) instanceof TElXMLKeyInfoAgreementMethod)
					agreement = (TElXMLKeyInfoAgreementMethod) keyInfo.getItem(i);
			assertEquals("recipient", agreement.getRecipientKeyInfo().getKeyName());
			// The recipient's private key with the originator's public key, read from the saved
			// AgreementMethod, gives the same Z.
			received.derive(ecdh(recipient, (TElXMLKeyInfoECData) agreement.getOriginatorKeyInfo().getItem(0)), 256);
		}
		else
			received.derive(password, 0);
		assertArrayEquals(expectedKey, received.getKey().getKey());
		assertEquals(0, decryptor.internalDecrypt(loaded));
		assertEquals(expected, canonical(decryptor.getDecryptedNode()));
	}

	/**
	 * Decryption Transform for XML Signature. Signed: the whole document, with the part encrypted
	 * before signing named in an Except, and the data element alone, outside which that part lies.
	 * Both references hold and the first digests as if there were no decryption transform; a
	 * changed cipher value of the excepted part breaks it. Data encrypted after signing has to be
	 * decrypted: each transform asks OnKeyData for its key and then stops at the decryptor's
	 * licence check, as the binary decryption transform does.
	 */
	@Test
	void decryptionTransformKeepsExceptedDataAndDecryptsTheRest()
	{
		TElXMLDOMDocument doc = parse("<doc><data Id=\"d\">hello</data><card>1234</card></doc>");
		// The card is encrypted before signing, and its EncryptedData gets Id pre, which the
		// Except names.
		encryptInPlace(doc, "card", "pre", false);
		TElXMLSigner signer = new TElXMLSigner();
		signer.setKeyData(rsa);
		signer.setSignatureMethod(SBXMLSec.xsmRSA_SHA256);
		TElXMLReference whole = SignatureTest.reference("", doc.getDocumentElement());
		whole.getTransformChain().addEnvelopedSignatureTransform();
		TElXMLDecryptionTransform transform = new TElXMLDecryptionTransform();
		// Excepts the pre-encrypted card, so the transform leaves it encrypted and the digest
		// covers its cipher value.
		transform.add("", "#pre");
		whole.getTransformChain().add(transform);
		signer.getReferences().add(whole);
		TElXMLReference data = SignatureTest.reference("#d", SBXMLUtils.findElementByName(doc.getDocumentElement(), "data", ""));
		data.getTransformChain().add(new TElXMLDecryptionTransform());
		signer.getReferences().add(data);
		String signed = SignatureTest.sign(signer, doc.getDocumentElement(), "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		assertTrue(signed.contains("<Except xmlns=\"http://www.w3.org/2002/07/decrypt#\" URI=\"#pre\"/>"), signed);

		TElXMLVerifier verifier = SignatureTest.load(signed);
		assertTrue(SignatureTest.signatureValid(verifier, null));
		assertTrue(SignatureTest.referencesValid(verifier));
		// the excepted part is left as it stands: without the transform the digest is the same
		verifier.getReferences().getReference(0).getTransformChain().delete(1);
		assertTrue(SignatureTest.referencesValid(verifier));
		// The first character is swapped between A and B, so the cipher value always changes and
		// stays Base64.
		String cipherValue = signed.replaceAll("(?s).*<CipherValue>(.*?)</CipherValue>.*", "$1");
		String changed = (cipherValue.startsWith("A") ? "B" : "A") + cipherValue.substring(1);
		assertFalse(SignatureTest.referencesValid(SignatureTest.load(signed.replace(cipherValue, changed))));

		TElXMLDOMDocument later = SignatureTest.parse(signed);
		// The content of data, encrypted after signing with Id post, must be decrypted again for
		// the digests to match.
		TElXMLKeyInfoSymmetricData key = encryptInPlace(later, "data", "post", true);
		List<String> asked = new ArrayList<>();
		TSBXMLDecryptKeyDataEvent onKeyData = new TSBXMLDecryptKeyDataEvent((sender, encryptedData, decryptor, errorCode, params) ->
		{
			asked.add(encryptedData.getAttribute("Id") + " " + errorCode);
			params.KeyData = key;
			params.Result = true;
		});
		TElXMLVerifier laterVerifier = SignatureTest.load(later.getOuterXML());
		for (int i = 0; i < 2; i++)
		{
			TElXMLReference reference = laterVerifier.getReferences().getReference(i);
			((TElXMLDecryptionTransform) reference.getTransformChain().getTransform(1 - i)).setOnKeyData(onKeyData);
			assertThrows(EElLicenseError.class, reference::updateDigestValue);
		}
		TElXMLBinaryDecryptionTransform binary = new TElXMLBinaryDecryptionTransform();
		binary.add("", "#pre");
		binary.setOnKeyData(onKeyData);
		assertThrows(EElLicenseError.class, () -> binary.transformData(later.getDocumentElement(), null));
		// Three requests, one per transform, all for post with the same error code: pre is
		// excepted in two transforms and lies outside data in the other.
		assertEquals(List.of("post 34303", "post 34303", "post 34303"), asked);
	}

	/** Encrypts the element named, or its content, in place under a fresh AES key, which it answers. */
	static TElXMLKeyInfoSymmetricData encryptInPlace(TElXMLDOMDocument doc, String name, String id, boolean content)
	{
		TElXMLDOMElement element = SBXMLUtils.findElementByName(doc.getDocumentElement(), name, "");
		TElXMLKeyInfoSymmetricData result = symmetric(16);
		TElXMLEncryptor encryptor = new TElXMLEncryptor();
		encryptor.setEncryptedDataType(content ? (short) 1 : (short) 0);
		encryptor.setEncryptionMethod(SBXMLSec.xemAES);
		encryptor.setKeyData(result);
		encryptor.internalEncrypt(utf8(content ? element.getInnerXML() : element.getOuterXML()));
		encryptor.getEncryptedData().setID(id);
		if (content)
		{
			// Removes only the first child, so the element's content must be a single node, as the
			// text of data is here.
			element.removeChild(element.getFirstChild());
			element.appendChild(encryptor.save(doc));
		}
		else
			element.getParentNode().replaceChild(encryptor.save(doc), element);
		return result;
	}

	static TElXMLKeyInfoECData ecKey()
	{
		TElXMLKeyInfoECData result = new TElXMLKeyInfoECData(true);
		// P-256, the curve both ECDH sides must share.
		result.getECKeyMaterial().setCurveOID(SBStrUtils.strToOID("1.2.840.10045.3.1.7"));
		result.getECKeyMaterial().generate();
		return result;
	}

	/** The shared secret Z, by the JDK. */
	static byte[] ecdh(TElXMLKeyInfoECData own, TElXMLKeyInfoECData other) throws Exception
	{
		KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
		agreement.init(own.getECKeyMaterial().getJavaPrivateKey());
		agreement.doPhase(other.getECKeyMaterial().getJavaPublicKey(), true);
		// On P-256 this is the 32-byte x-coordinate of the shared point.
		return agreement.generateSecret();
	}
}
