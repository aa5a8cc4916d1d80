// Example for library users: signs an XML file enveloped with the RSA key and certificate of a
// PKCS#12 file, saves the result and verifies it, printing what the library answers.
// Usage: SignExample <input.xml> <keystore.p12> <password> <output.xml>

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBObject;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XMLSecurity.SBXMLSec;
import ObnoRix.XMLSecurity.TElXMLKeyInfoX509Data;
import ObnoRix.XMLSecurity.TElXMLReference;
import ObnoRix.XMLSecurity.TElXMLSigner;
import ObnoRix.XMLSecurity.TElXMLVerifier;

/**
 * Signs with the first key entry of the PKCS#12 file, then checks the file it wrote.
 */
public class SignExample
{
	public static void main(String[] args) throws Exception
	{
		if (args.length != 4)
		{
			System.err.println("Usage: SignExample <input.xml> <keystore.p12> <password> <output.xml>");
			// Exit code 2 means wrong arguments; nothing has been read yet.
			System.exit(2);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[1]))
		{
			ks.load(in, args[2].toCharArray());
		}
		// Only the first alias is used. An empty keystore makes nextElement throw
		// NoSuchElementException.
		String alias = ks.aliases().nextElement();
		// The keystore password also unlocks the key.
		byte[] key = ((PrivateKey)ks.getKey(alias, args[2].toCharArray())).getEncoded();
		TElX509Certificate cert = new TElX509Certificate();
		cert.loadFromBuffer(((X509Certificate)ks.getCertificate(alias)).getEncoded());
		// The key is attached to the certificate, so the key data handed to the signer carries
		// both.
		cert.loadKeyFromBuffer(key, 0, key.length);
		TElXMLKeyInfoX509Data keyData = new TElXMLKeyInfoX509Data(true);
		keyData.setCertificate(cert);

		TElXMLDOMDocument doc = load(Path.of(args[0]));
		TElXMLReference ref = new TElXMLReference();
		// An empty URI with the root element as URI node makes the reference cover the whole
		// document.
		ref.setURI("");
		ref.setURINode(doc.getDocumentElement());
		ref.setDigestMethod(SBXMLSec.xdmSHA256);
		// The signature is inserted after digesting, so without this transform the verifier would
		// digest a document that now contains the Signature and the reference would not match.
		ref.getTransformChain().addEnvelopedSignatureTransform();
		TElXMLSigner signer = new TElXMLSigner();
		signer.setSignatureType(SBXMLSec.xstEnveloped);
		signer.setSignatureMethod(SBXMLSec.xsmRSA_SHA256);
		signer.setKeyData(keyData);
		signer.getReferences().add(ref);
		try
		{
			signer.generateSignature();
			signer.save(new TSBObject(doc.getDocumentElement()));
			Files.writeString(Path.of(args[3]), doc.getOuterXML());
			System.out.println("Signed: " + args[3]);

			TElXMLVerifier verifier = new TElXMLVerifier();
			// Verifies a fresh parse of the saved file, so what is checked is the output on disk,
			// not the in-memory tree.
			verifier.load(load(Path.of(args[3])).getDocumentElement());
			System.out.println("Signature valid: " + verifier.validateSignature());
			System.out.println("References valid: " + verifier.validateReferences());
		}
		catch (EElLicenseError e)
		{
			// Only license errors are caught; any other failure leaves main with its exception.
			System.out.println("The library refused: " + e.getMessage());
		}
	}

	static TElXMLDOMDocument load(Path file) throws Exception
	{
		TElXMLDOMDocument doc = new TElXMLDOMDocument();
		doc.loadFromStream(new TElMemoryStream(Files.readAllBytes(file)));
		return doc;
	}
}
