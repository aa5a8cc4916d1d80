package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static ObnoRix.XMLSecurity.SignatureTest.onPath;
import static ObnoRix.XMLSecurity.SignatureTest.pem;
import static ObnoRix.XMLSecurity.SignatureTest.xmlsec1;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * XML Encryption and decryption. The public encrypt and decrypt stop at the
 * licence check; the rest runs behind it, through internalEncrypt and internalDecrypt.
 */
class EncryptionTest
{
	/**
	 * The item must be the root's first child with no whitespace before it, since item() takes
	 * getFirstChild(). "world" appears only inside the item, so its absence shows the item was
	 * encrypted.
	 */
	static final String XML = "<root xmlns=\"urn:t\"><item Id=\"a\">Hello <b>world</b></item><tail/></root>";
	/**
	 * Short codes passed to setEncryptedDataType (the first three) and setEncryptionMethod (the
	 * last two).
	 */
	static final short ELEMENT = 0, CONTENT = 1, EXTERNAL = 2, TRIPLEDES = 0, AES = 1;
	static final SecureRandom RANDOM = new SecureRandom();
	static TElXMLKeyInfoRSAData rsa, otherRsa;

	@BeforeAll
	static void makeRSAKeys()
	{
		rsa = new TElXMLKeyInfoRSAData(true);
		rsa.getRSAKeyMaterial().generate(2048);
		rsa.update();
		// Used only as the wrong RSA key, so that unwrapping the session key must fail.
		otherRsa = new TElXMLKeyInfoRSAData(true);
		otherRsa.getRSAKeyMaterial().generate(2048);
	}

	@Test
	void encryptAndDecryptAreRefusedWithoutLicence()
	{
		TElXMLDOMDocument doc = parse(XML);
		TElXMLEncryptor encryptor = new TElXMLEncryptor();
		// The key is set, so the refusal comes from the licence check and not from missing input.
		encryptor.setKeyData(symmetric(16));
		assertThrows(EElLicenseError.class, () -> encryptor.encrypt(item(doc)));
		assertThrows(EElLicenseError.class, () -> new TElXMLDecryptor().decrypt(doc));
	}

	/**
	 * 3 types × 2 ciphers × 2 key-encryption modes gives 12 cases.
	 */
	static Stream<Arguments> cases()
	{
		List<Arguments> result = new ArrayList<>();
		for (short type : new short[] {ELEMENT, CONTENT, EXTERNAL})
			for (short method : new short[] {AES, TRIPLEDES})
				for (boolean oaep : new boolean[] {true, false})
					result.add(Arguments.of(type, method, oaep));
		return result.stream();
	}

	@ParameterizedTest(name = "type {0}, method {1}, RSA-OAEP {2}")
	@MethodSource("cases")
	void savedEncryptedDataDecryptsBackAndAWrongKeyFails(short type, short method, boolean oaep)
	{
		TElXMLDOMDocument doc = parse(XML);
		TElXMLDOMElement item = item(doc);
		// EXTERNAL encrypts 100 random bytes that are not XML. ELEMENT takes the item with its
		// tags, and CONTENT only its children.
		byte[] data = type == EXTERNAL ? random(100) : utf8(type == ELEMENT ? item.getOuterXML() : item.getInnerXML());
		// Taken before the document is changed below, since the item is then replaced or emptied.
		String expected = type == ELEMENT ? canonical(item) : canonical(item.getChildNodes());
		// OAEP pairs with the RSA key. Otherwise a fresh 16-byte key wraps the session key.
		TElXMLKeyInfoData kek = oaep ? rsa : symmetric(16);

		TElXMLEncryptor encryptor = new TElXMLEncryptor();
		encryptor.setEncryptedDataType(type);
		encryptor.setEncryptionMethod(method);
		// The session key length follows the cipher: 32 bytes for AES, 24 for TripleDES.
		encryptor.setKeyData(symmetric(method == AES ? 32 : 24));
		encryptor.setEncryptKey(true);
		// Type 0 goes with the RSA key-encryption key and 1 with the symmetric one.
		encryptor.setKeyEncryptionType(oaep ? (short) 0 : (short) 1);
		encryptor.setKeyTransportMethod((short) 1);
		encryptor.setKeyWrapMethod((short) 1);
		encryptor.setKeyEncryptionKeyData(kek);
		encryptor.internalEncrypt(data);
		TElXMLDOMElement encrypted = encryptor.save(doc);
		if (type == ELEMENT)
			item.getParentNode().replaceChild(encrypted, item);
		else if (type == CONTENT)
		{
			// Every child is removed first, so the EncryptedData ends up as the item's only
			// content.
			while (item.getFirstChild() != null)
				item.removeChild(item.getFirstChild());
			item.appendChild(encrypted);
		}
		else
			doc.getDocumentElement().appendChild(encrypted);
		String saved = doc.getDocumentElement().getOuterXML();
		// For EXTERNAL the item stays in the document in clear text, so only the other two types
		// can be checked this way.
		if (type != EXTERNAL)
			assertEquals(-1, saved.indexOf("world"));

		// Parsing the saved text back means the decryption sees only what serialization kept.
		TElXMLDOMDocument loaded = parse(saved);
		TElXMLDecryptor decryptor = new TElXMLDecryptor();
		decryptor.load(loaded.getDocumentElement());
		decryptor.setKeyEncryptionKeyData(kek);
		// 0 means success.
		assertEquals(0, decryptor.internalDecrypt(loaded));
		if (type == EXTERNAL)
			assertArrayEquals(data, decryptor.getDecryptedData());
		else
			assertEquals(expected, decryptor.getDecryptedNode() != null ? canonical(decryptor.getDecryptedNode()) : canonical(decryptor.getDecryptedNodeList()));

		TElXMLDecryptor wrong = new TElXMLDecryptor();
		wrong.load(loaded.getDocumentElement());
		// symmetric(16) makes a new random key, so it differs from kek.
		wrong.setKeyEncryptionKeyData(oaep ? otherRsa : symmetric(16));
		// The test expects this exact code, not just any non-zero result.
		assertEquals(34128, wrong.internalDecrypt(loaded));
	}

	@Test
	void cipherValueElsewhereInTheDocumentIsReadThroughCipherReference()
	{
		TElXMLDOMDocument doc = parse(XML);
		byte[] data = random(40);
		TElXMLKeyInfoSymmetricData key = symmetric(16);
		TElXMLEncryptor encryptor = new TElXMLEncryptor();
		encryptor.setEncryptedDataType(EXTERNAL);
		encryptor.setEncryptionMethod(AES);
		encryptor.setKeyData(key);
		encryptor.internalEncrypt(data);
		TElXMLCipherData cipherData = encryptor.getEncryptedData().getCipherData();
		TElXMLDOMElement value = doc.createElementNS("urn:t", "value");
		value.setAttribute("Id", "cv");
		// The MIME encoder breaks lines every 76 characters, so the Base64 transform has to read
		// across line breaks.
		value.setTextContent(Base64.getMimeEncoder().encodeToString(cipherData.getCipherValue()));
		doc.getDocumentElement().appendChild(value);
		TElXMLCipherReference reference = new TElXMLCipherReference();
		reference.setURI("#cv");
		reference.getTransforms().add(new TElXMLBase64Transform());
		// The ciphertext now lives only in the value element, so a successful decrypt shows the
		// reference was followed.
		cipherData.setCipherValue(new byte[0]);
		cipherData.setCipherReference(reference);
		doc.getDocumentElement().appendChild(encryptor.save(doc));

		TElXMLDOMDocument loaded = parse(doc.getDocumentElement().getOuterXML());
		TElXMLDecryptor decryptor = new TElXMLDecryptor();
		decryptor.load(loaded.getDocumentElement());
		// No key is wrapped here, so the decryptor gets the data key itself.
		decryptor.setKeyData(key);
		assertEquals(0, decryptor.internalDecrypt(loaded));
		assertArrayEquals(data, decryptor.getDecryptedData());
	}

	/**
	 * Against another tool: xmlsec1 encrypts the item with a fresh session key sent under a key
	 * given to it (KeySize in bits, as XML Encryption has it) and the decryptor reads it back; then
	 * xmlsec1 decrypts what the encryptor made with the same key.
	 */
	@ParameterizedTest(name = "{0}")
	@CsvSource({
		"kw-aes128, aes256-cbc, <KeySize>256</KeySize>, aes-256, aeskey, 16, 1, 32",
		"kw-tripledes, tripledes-cbc, '', des-192, deskey, 24, 0, 24",
		"rsa-oaep-mgf1p, aes128-cbc, <KeySize>128</KeySize>, aes-128, rsa, 0, 1, 16"})
	void xmlsec1AndThisCodeReadEachOthersEncryptedElement(String keyTransport, String cipher, String keySize, String sessionKey,
		String keyKind, int kekLength, short method, int keyLength, @TempDir Path dir) throws Exception
	{
		// Skipped, not failed, where xmlsec1 is not installed.
		assumeTrue(onPath("xmlsec1"), "xmlsec1 is not on the PATH");
		TElXMLKeyInfoData kek = rsa;
		String[] encryptKey = {"--pubkey-pem:kek", pem(dir, "PUBLIC KEY", rsa.getRSAKeyMaterial().getJavaPublicKey().getEncoded())};
		String[] decryptKey = {"--pkcs8-pem:kek", pem(dir, "PRIVATE KEY", rsa.getRSAKeyMaterial().getJavaPrivateKey().getEncoded())};
		// kekLength 0 means RSA and the PEM files. Otherwise one raw key file serves both
		// directions.
		if (kekLength > 0)
		{
			kek = symmetric(kekLength);
			encryptKey = decryptKey = new String[] {"--" + keyKind + ":kek",
				Files.write(dir.resolve("kek.bin"), ((TElXMLKeyInfoSymmetricData) kek).getKey().getKey()).toString()};
		}
		Path data = Files.writeString(dir.resolve("data.xml"), XML);
		// The key-encryption key is named "kek" to match the name given with --pubkey-pem,
		// --pkcs8-pem or the raw key option. The empty CipherValue elements are filled by xmlsec1.
		Path template = Files.writeString(dir.resolve("template.xml"),
			"<EncryptedData xmlns=\"http://www.w3.org/2001/04/xmlenc#\" Type=\"http://www.w3.org/2001/04/xmlenc#Element\">"
			+ "<EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#" + cipher + "\">" + keySize + "</EncryptionMethod>"
			+ "<KeyInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><EncryptedKey xmlns=\"http://www.w3.org/2001/04/xmlenc#\">"
			+ "<EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#" + keyTransport + "\"/>"
			+ "<KeyInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><KeyName>kek</KeyName></KeyInfo>"
			+ "<CipherData><CipherValue/></CipherData></EncryptedKey></KeyInfo>"
			+ "<CipherData><CipherValue/></CipherData></EncryptedData>");
		Path out = dir.resolve("out.xml");
		// The node name is given as namespace URI, a colon, then local name.
		xmlsec1("encrypt", "--session-key", sessionKey, encryptKey[0], encryptKey[1], "--xml-data", data.toString(),
			"--node-name", "urn:t:item", "--output", out.toString(), template.toString());

		TElXMLDOMDocument doc = parse(Files.readString(out));
		TElXMLDecryptor decryptor = new TElXMLDecryptor();
		decryptor.load(doc.getDocumentElement());
		decryptor.setKeyEncryptionKeyData(kek);
		assertEquals(0, decryptor.internalDecrypt(doc));
		TElXMLDOMNode node = decryptor.getDecryptedNode();
		assertEquals("item", node.getLocalName());
		assertEquals("urn:t", node.getNamespaceURI());
		// Text content joins the text nodes and drops the <b> tags.
		assertEquals("Hello world", node.getTextContent());

		doc = parse(XML);
		TElXMLEncryptor encryptor = new TElXMLEncryptor();
		encryptor.setEncryptionMethod(method);
		encryptor.setKeyData(symmetric(keyLength));
		encryptor.setEncryptKey(true);
		// Only the name "kek" is sent and not the key itself, so xmlsec1 has to find its key by
		// that name.
		encryptor.setKeyName("kek");
		encryptor.setIncludeKeyEncryptionKey(false);
		encryptor.setKeyEncryptionType(kekLength > 0 ? (short) 1 : (short) 0);
		// Following the CSV rows, a 16-byte key pairs with kw-aes128 (1) and a 24-byte key with
		// kw-tripledes (0).
		encryptor.setKeyWrapMethod(kekLength == 16 ? (short) 1 : (short) 0);
		encryptor.setKeyTransportMethod((short) 1);
		encryptor.setKeyEncryptionKeyData(kek);
		encryptor.internalEncrypt(utf8(item(doc).getOuterXML()));
		doc.getDocumentElement().replaceChild(encryptor.save(doc), item(doc));
		Path ours = Files.writeString(dir.resolve("ours.xml"), doc.getDocumentElement().getOuterXML());
		String decrypted = xmlsec1("decrypt", decryptKey[0], decryptKey[1], ours.toString());
		// Checks the item's content and the element after it are back in place in xmlsec1's
		// output.
		assertTrue(decrypted.contains("Id=\"a\">Hello <b>world</b></item><tail/></root>"), decrypted);
	}

	static String canonical(TElXMLDOMNode node)
	{
		return node.getOuterXMLCanonical((short) 1);
	}

	static String canonical(TElXMLDOMNodeList nodes)
	{
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < nodes.getLength(); i++)
			result.append(canonical(nodes.getItem(i)));
		return result.toString();
	}

	static TElXMLDOMDocument parse(String xml)
	{
		return SBXMLTransform.loadDocumentFromData(utf8(xml));
	}

	static TElXMLDOMElement item(TElXMLDOMDocument doc)
	{
		// The cast holds only while XML keeps the item as the root's first child.
		return (TElXMLDOMElement) doc.getDocumentElement().getFirstChild();
	}

	static TElXMLKeyInfoSymmetricData symmetric(int length)
	{
		TElXMLKeyInfoSymmetricData result = new TElXMLKeyInfoSymmetricData(true);
		result.getKey().setKey(random(length));
		return result;
	}

	static byte[] random(int length)
	{
		byte[] result = new byte[length];
		RANDOM.nextBytes(result);
		return result;
	}

	static byte[] utf8(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
