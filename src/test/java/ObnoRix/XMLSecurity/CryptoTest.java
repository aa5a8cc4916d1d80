package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBPublicKeyVerificationResult;
import ObnoRix.XML.EElXMLDecryptionError;
import ObnoRix.XML.TElXMLDOMDocument;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The crypto under the signer, verifier, encryptor and decryptor, called behind their
 * licence checks: digests, RSA and ECDSA signatures, AES data encryption, each checked against
 * the JDK or BouncyCastle.
 */
class CryptoTest
{
	static final byte[] DATA = "<SignedInfo>data to sign</SignedInfo>".getBytes(StandardCharsets.UTF_8);
	static final SecureRandom RANDOM = new SecureRandom();

	@ParameterizedTest(name = "{1}")
	@CsvSource({"0, MD5", "1, SHA-1", "2, SHA-224", "3, SHA-256", "4, SHA-384", "5, SHA-512", "6, RIPEMD160",
		"8, GOST3411", "9, WHIRLPOOL", "10, SHA3-224", "11, SHA3-256", "12, SHA3-384", "13, SHA3-512"})
	void calculateDigestMatchesJdkAndBouncyCastle(short method, String name) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance(name, new BouncyCastleProvider());
		if (!name.equals("RIPEMD160") && !name.equals("GOST3411") && !name.equals("WHIRLPOOL"))
			md = MessageDigest.getInstance(name);
		assertArrayEquals(md.digest(DATA), SBXMLSec.calculateDigest(DATA, method));
		assertArrayEquals(md.digest(new byte[0]), SBXMLSec.calculateDigest(null, method));
	}

	@Test
	void rsaSignaturesVerifyWithJdkAndThroughAKeyValue() throws Exception
	{
		TElXMLKeyInfoRSAData key = new TElXMLKeyInfoRSAData(true);
		key.getRSAKeyMaterial().generate(2048);
		key.update();
		TElXMLKeyInfoRSAData loaded = new TElXMLKeyInfoRSAData(true);
		loaded.loadFromXML(key.saveToXML(document(), null));
		TElXMLVerifier verifier = new TElXMLVerifier();

		byte[] sig = new TElXMLSigner().signRSA(DATA, key.getRSAKeyMaterial(), SBXMLSec.xsmRSA_SHA256);
		Signature jdk = Signature.getInstance("SHA256withRSA");
		jdk.initVerify(key.getRSAKeyMaterial().getJavaPublicKey());
		jdk.update(DATA);
		assertTrue(jdk.verify(sig));
		assertEquals(TSBPublicKeyVerificationResult.pkvrSuccess, verifier.verifyRSA(DATA, sig, loaded.getRSAKeyMaterial(), SBXMLSec.xsmRSA_SHA256));
		assertEquals(TSBPublicKeyVerificationResult.pkvrInvalidSignature, verifier.verifyRSA(changed(DATA), sig, loaded.getRSAKeyMaterial(), SBXMLSec.xsmRSA_SHA256));

		// RSA-PSS with SHA-256: the signature processor gives the key a 32-byte salt for this method
		key.getRSAKeyMaterial().setSaltSize(32);
		loaded.getRSAKeyMaterial().setSaltSize(32);
		sig = new TElXMLSigner().signRSA(DATA, key.getRSAKeyMaterial(), SBXMLSec.xsmRSA_PSS_SHA256_MGF1);
		jdk = Signature.getInstance("RSASSA-PSS");
		jdk.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
		jdk.initVerify(key.getRSAKeyMaterial().getJavaPublicKey());
		jdk.update(DATA);
		assertTrue(jdk.verify(sig));
		assertEquals(TSBPublicKeyVerificationResult.pkvrSuccess, verifier.verifyRSA(DATA, sig, loaded.getRSAKeyMaterial(), SBXMLSec.xsmRSA_PSS_SHA256_MGF1));
		assertEquals(TSBPublicKeyVerificationResult.pkvrInvalidSignature, verifier.verifyRSA(DATA, changed(sig), loaded.getRSAKeyMaterial(), SBXMLSec.xsmRSA_PSS_SHA256_MGF1));
	}

	/** The signature is r || s of the field size; the key goes through an ECKeyValue or ECDSAKeyValue. */
	@ParameterizedTest(name = "{0}, {1}, format {2}, explicit {3}")
	@CsvSource({"1.2.840.10045.3.1.7, 14, 1, false, SHA256", "1.3.132.0.35, 16, 1, true, SHA512", "1.3.132.0.34, 15, 0, false, SHA384"})
	void ecdsaSignaturesVerifyWithJdkAndThroughAKeyValue(String curve, short method, short format, boolean explicit, String hash) throws Exception
	{
		TElXMLKeyInfoECData key = new TElXMLKeyInfoECData(true);
		key.getECKeyMaterial().setCurveOID(SBStrUtils.strToOID(curve));
		key.getECKeyMaterial().generate();
		key.setKeyValueFormat(format);
		key.setUseExplicitParameters(explicit);
		TElXMLKeyInfoECData loaded = new TElXMLKeyInfoECData(true);
		loaded.loadFromXML(key.saveToXML(document(), null));

		byte[] sig = new TElXMLSigner().signECDSA(DATA, key.getECKeyMaterial(), method);
		assertEquals(2 * ((key.getECKeyMaterial().getFieldBits() + 7) / 8), sig.length);
		Signature jdk = Signature.getInstance(hash + "withECDSAinP1363Format");
		jdk.initVerify(key.getECKeyMaterial().getJavaPublicKey());
		jdk.update(DATA);
		assertTrue(jdk.verify(sig));
		TElXMLVerifier verifier = new TElXMLVerifier();
		assertEquals(TSBPublicKeyVerificationResult.pkvrSuccess, verifier.verifyECDSA(DATA, sig, loaded.getECKeyMaterial(), method));
		assertEquals(TSBPublicKeyVerificationResult.pkvrInvalidSignature, verifier.verifyECDSA(changed(DATA), sig, loaded.getECKeyMaterial(), method));

		// without domain parameters only the public key is written, and a key read so is saved the same way
		key.setIncludeDomainParameters(false);
		String bare = key.saveToXML(document(), null).getOuterXML();
		assertTrue(!bare.contains("Curve") && !bare.contains("Parameters") && bare.contains("PublicKey"), bare);
		loaded.loadFromXML(key.saveToXML(document(), null));
		assertEquals(bare, loaded.saveToXML(document(), null).getOuterXML());
	}

	@Test
	void aesDataDecryptsWithJdkAndThroughTheDecryptor() throws Exception
	{
		byte[] data = random(1032);
		byte[] key = random(32);

		byte[] cbc = new TElXMLEncryptor().encryptData(data, keyMaterial(key), SBXMLSec.xemAES);
		Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
		jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(cbc, 0, 16));
		assertArrayEquals(data, jdk.doFinal(cbc, 16, cbc.length - 16));
		assertArrayEquals(data, new TElXMLDecryptor().decryptData(cbc, keyMaterial(key), SBXMLSec.xemAES));

		byte[] gcm = new TElXMLEncryptor().encryptData(data, keyMaterial(key), SBXMLSec.xemAES_GCM);
		jdk = Cipher.getInstance("AES/GCM/NoPadding");
		jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, gcm, 0, 12));
		assertArrayEquals(data, jdk.doFinal(gcm, 12, gcm.length - 12));
		assertArrayEquals(data, new TElXMLDecryptor().decryptData(gcm, keyMaterial(key), SBXMLSec.xemAES_GCM));
		assertThrows(EElXMLDecryptionError.class, () -> new TElXMLDecryptor().decryptData(changed(gcm), keyMaterial(key), SBXMLSec.xemAES_GCM));
	}

	static TElXMLDOMDocument document()
	{
		return SBXMLTransform.loadDocumentFromData("<r/>".getBytes(StandardCharsets.UTF_8));
	}

	static TElSymmetricKeyMaterial keyMaterial(byte[] key)
	{
		TElSymmetricKeyMaterial result = new TElSymmetricKeyMaterial(null);
		result.setKey(key);
		return result;
	}

	static byte[] changed(byte[] b)
	{
		byte[] result = Arrays.copyOf(b, b.length);
		result[result.length / 2] ^= 1;
		return result;
	}

	static byte[] random(int length)
	{
		byte[] result = new byte[length];
		RANDOM.nextBytes(result);
		return result;
	}
}
