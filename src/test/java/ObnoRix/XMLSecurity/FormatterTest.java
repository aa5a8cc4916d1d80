package ObnoRix.XMLSecurity;

import static ObnoRix.XMLSecurity.SignatureTest.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TSBObject;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * Formatted output: with format handlers assigned, the signer and the encryptor save
 * through a TElXMLFormatter, which puts the handlers' whitespace around each element it adds and
 * their text in place of each base64 value.
 */
class FormatterTest
{
	/**
	 * Each element on its own line, two spaces a level; a closing line for an element that holds
	 * elements, or nothing yet (a container filled after its event); base64 values cut into lines
	 * of 64 characters.
	 */
	static final TSBXMLFormatElementEvent INDENT = new TSBXMLFormatElementEvent(
		(sender, element, level, path, params) ->
		{
			// For example, level 2 gives "\n" followed by four spaces.
			params.StartTagWhitespace = "\n" + "  ".repeat(level);
			// An empty element with no attributes also gets a closing line, because it may be a
			// container filled after this event.
			if (hasChildElement(element) || (element.getFirstChild() == null && element.getAttributes().getCount() == 0))
				params.EndTagWhitespace = "\n" + "  ".repeat(level);
		});
	static final TSBXMLFormatTextEvent WRAP = new TSBXMLFormatTextEvent(
		(sender, text, type, level, path) -> type == 1 ? text.replaceAll("(.{64})(?=.)", "$1\n") : text);

	@Test
	void signerIndentsTheSignatureAndItStillVerifies() throws Exception
	{
		TElXMLDOMDocument doc = parse(DOC);
		TElXMLSigner signer = new TElXMLSigner();
		signer.setKeyData(rsaKey());
		signer.setSignatureMethod(SBXMLSec.xsmRSA_SHA256);
		signer.setOnFormatElement(INDENT);
		signer.setOnFormatText(WRAP);
		TElXMLReference ref = reference("", parse(DOC).getDocumentElement());
		ref.getTransformChain().addEnvelopedSignatureTransform();
		signer.getReferences().add(ref);
		// the signature parts, as internalGenerateSignature makes them (on a copy of the document)
		sign(signer, ref.getURINode(), "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		// then what save() runs, with the formatter createFormatter gives, on the document itself
		ref.setURINode(doc.getDocumentElement());
		ref.setDigestValue(new byte[0]);
		TElXMLCustomFormatter formatter = signer.createFormatter();
		assertTrue(formatter instanceof TElXMLFormatter);
		signer.internalSaveSignature(new TSBObject(doc.getDocumentElement()), formatter);
		// SignedInfo is canonicalized only after saving, so the signature value covers the
		// formatter's whitespace exactly as written.
		signer.FSignedInfo = SBStrUtils.strToUTF8(signer.getSignature().getSignedInfo().getXMLElement().getOuterXMLCanonical(signer.getCanonicalizationMethod(), signer.getInclusiveNamespacesPrefixList()));
		signer.calculateSignatureValue(signer.FSignedInfo);
		signer.replaceSignatureValue(formatter);
		String xml = doc.getOuterXML();
		// Level 1, because the Signature is a child of the root.
		assertIndented(signer.getSignature().getXMLElement(), 1);

		TElXMLVerifier v = load(xml);
		assertTrue(signatureValid(v, null));
		assertTrue(referencesValid(v));
		// An independent verification with the JDK shows the indented output is still a standard
		// signature.
		assertTrue(SignatureAlgorithmsTest.jdkVerifies(xml, ((TElXMLKeyInfoRSAData)signer.getKeyData()).getRSAKeyMaterial().getJavaPublicKey()));
	}

	@Test
	void encryptorIndentsTheEncryptedDataAndItStillDecrypts()
	{
		TElXMLDOMDocument doc = EncryptionTest.parse(EncryptionTest.XML);
		TElXMLDOMElement item = EncryptionTest.item(doc);
		String expected = EncryptionTest.canonical(item);
		TElXMLKeyInfoRSAData kek = rsaKey();
		TElXMLEncryptor encryptor = new TElXMLEncryptor();
		encryptor.setEncryptionMethod(EncryptionTest.AES);
		encryptor.setKeyData(EncryptionTest.symmetric(32));
		encryptor.setEncryptKey(true);
		encryptor.setKeyEncryptionType((short)0);
		encryptor.setKeyTransportMethod((short)1);
		encryptor.setKeyEncryptionKeyData(kek);
		encryptor.setOnFormatElement(INDENT);
		encryptor.setOnFormatText(WRAP);
		encryptor.internalEncrypt(EncryptionTest.utf8(item.getOuterXML()));
		TElXMLDOMElement encrypted = encryptor.save(doc);
		doc.getDocumentElement().replaceChild(encrypted, item);
		assertIndented(encrypted, 1);

		// The formatted text is parsed back, so the added whitespace nodes must not disturb
		// decryption.
		TElXMLDOMDocument loaded = EncryptionTest.parse(doc.getOuterXML());
		TElXMLDecryptor decryptor = new TElXMLDecryptor();
		decryptor.load(loaded.getDocumentElement());
		decryptor.setKeyEncryptionKeyData(kek);
		assertEquals(0, decryptor.internalDecrypt(loaded));
		assertEquals(expected, EncryptionTest.canonical(decryptor.getDecryptedNode()));
	}

	/**
	 * Every element below top starts a line indented two spaces a level, top being at level; an
	 * element holding elements ends with a line at its own level; a base64 value over 64
	 * characters is cut into lines.
	 */
	static void assertIndented(TElXMLDOMElement top, int level)
	{
		boolean nested = false;
		TElXMLDOMNode previous = null;
		for (TElXMLDOMNode n = top.getFirstChild(); n != null; previous = n, n = n.getNextSibling())
			if (n.getNodeType() == 1)
			{
				nested = true;
				// Node type 1 is an element and 3 is text. Each child element must follow a text
				// node holding exactly its indent.
				assertTrue(previous != null && previous.getNodeType() == 3, n.getNodeName());
				assertEquals("\n" + "  ".repeat(level + 1), previous.getNodeValue(), n.getNodeName());
				assertIndented((TElXMLDOMElement)n, level + 1);
			}
		if (nested)
			assertEquals("\n" + "  ".repeat(level), top.getLastChild().getNodeValue(), top.getNodeName());
		else if (top.getTextContent().length() > 64 && top.getTextContent().matches("[A-Za-z0-9+/=\\n]+"))
			assertEquals('\n', top.getTextContent().charAt(64), top.getNodeName());
	}

	static boolean hasChildElement(TElXMLDOMElement element)
	{
		for (TElXMLDOMNode n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == 1)
				return true;
		return false;
	}
}
