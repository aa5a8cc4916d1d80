package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBDCDef;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBString;
import ObnoRix.DC.TElDCStandaloneServer;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class SOAPSignatureTest
{
	static final String SOAPSEC = "http://schemas.xmlsoap.org/soap/security/2000-12";
	static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	static final String WSS_BASE64 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";
	static final String WSS_X509 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";
	static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

	@Test
	void soapHandlersRefuseInitiateAsyncSignAndMessageCompletesServerSignedState() throws Exception
	{
		TElX509Certificate cert = SOAPTest.makeCertificate();
		for (int kind = 0; kind <= 1; kind++)
		{
			TElXMLDOMDocument doc = new TElXMLDOMDocument();
			TElXMLSOAPMessage msg = SOAPTest.newMessage(doc, (short) 1);
			TElXMLSOAPBaseSignatureHandler h = kind == 0 ? new TElXMLWSSSignatureHandler() : new TElXMLSOAPSignatureHandler(null);
			// what addSignature does after its licence check
			h.reset();
			h.FSOAPMessage = msg;
			h.addReference(msg.getEnvelope().getBody(), true);
			TElXMLDOMElement parent;
			if (kind == 0)
			{
				TElXMLWSSSignatureHandler w = (TElXMLWSSSignatureHandler) h;
				// the token and its reference are made before the signer's licence check refuses
				assertThrows(EElLicenseError.class, () -> w.initiateAsyncSign(cert));
				assertEquals(1, w.getSecurityHeader().getTokenCount());
				parent = w.getSecurityHeader().getXMLElement();
			}
			else
			{
				TElXMLSOAPSignatureHandler s = (TElXMLSOAPSignatureHandler) h;
				s.setActor("urn:next");
				s.setID("sig-1");
				assertThrows(EElLicenseError.class, () -> s.initiateAsyncSign(cert));
				// the refused call leaves no empty SOAP-SEC:Signature in the header
				assertNull(SBXMLUtils.findChildElement(msg.getEnvelope().getHeader().getXMLElement(), "Signature", SOAPSEC, ""));
				parent = s.createSOAPSignatureElement();
			}
			TElDCAsyncState state = preSignBehindCheck(h, parent, cert, kind == 1);
			new TElDCStandaloneServer(cert.getJavaPrivateKey()).process(state);
			// a handler that holds no signature has nothing to complete
			assertSOAPError(729605, () -> msg.completeAsyncSign(new TElXMLWSSSignatureHandler(), state));

			// completed later on the message as it was sent
			TElXMLSOAPMessage sent = new TElXMLSOAPMessage();
			sent.loadFromXML(SOAPTest.reload(doc));
			assertEquals(1, sent.getSignatureHandlerCount());
			TElXMLSOAPBaseSignatureHandler h2 = (TElXMLSOAPBaseSignatureHandler) sent.getSignatureHandler(0);
			assertEquals(h.getClass(), h2.getClass());
			assertEquals(0, h2.getVerifier().getSignature().getSignatureValue().getValue().length);
			sent.completeAsyncSign(h2, state);
			assertTrue(h2.getVerifier().getSignature().getSignatureValue().getValue().length > 0);

			TElXMLSOAPMessage back = new TElXMLSOAPMessage();
			back.loadFromXML(SOAPTest.reload(sent.getEnvelope().getXMLElement().getOwnerDocument()));
			TElXMLSOAPBaseSignatureHandler h3 = (TElXMLSOAPBaseSignatureHandler) back.getSignatureHandler(0);
			assertArrayEquals(cert.getCertificateBinary(), h3.getCertificates().getCertificate(0).getCertificateBinary());
			SOAPTest.assertValidBehindCheck(h3);
			if (kind == 1)
			{
				TElXMLSOAPSignatureHandler s3 = (TElXMLSOAPSignatureHandler) h3;
				assertEquals("urn:next", s3.getActor());
				assertEquals("1", s3.getMustUnderstand());
				assertEquals("sig-1", s3.getID());
			}
		}
	}

	@Test
	void wssEmbedModesPutTheCertificateWhereTheLoadedHandlerFindsIt() throws Exception
	{
		TElX509Certificate cert = SOAPTest.makeCertificate();
		// the signed token alone is something to sign
		TElXMLWSSSignatureHandler t = new TElXMLWSSSignatureHandler();
		t.FSOAPMessage = SOAPTest.newMessage(new TElXMLDOMDocument(), (short) 1);
		assertThrows(EElLicenseError.class, () -> t.sign(cert, TSBXMLWSSEmbedCertificate.wecInSignedBinarySecurityToken));
		assertEquals(1, t.getReferences().getCount());
		for (TSBXMLWSSEmbedCertificate mode : TSBXMLWSSEmbedCertificate.values())
		{
			TElXMLDOMDocument doc = new TElXMLDOMDocument();
			TElXMLSOAPMessage msg = SOAPTest.newMessage(doc, (short) 2);
			TElXMLWSSSignatureHandler h = new TElXMLWSSSignatureHandler();
			h.reset();
			h.FSOAPMessage = msg;
			h.addReference(msg.getEnvelope().getBody(), true);
			// sign(Certificate, mode) makes the token and its references before the signer refuses
			assertThrows(EElLicenseError.class, () -> h.sign(cert, mode));
			boolean includeKey = mode == TSBXMLWSSEmbedCertificate.wecNone || mode == TSBXMLWSSEmbedCertificate.wecInBinarySecurityTokenAndSignature;
			SOAPTest.signBehindCheck(h, h.getSecurityHeader().getXMLElement(), cert, includeKey);

			TElXMLSOAPMessage back = new TElXMLSOAPMessage();
			back.loadFromXML(SOAPTest.reload(doc));
			TElXMLWSSSignatureHandler h2 = (TElXMLWSSSignatureHandler) back.getSignatureHandler(0);
			TElXMLKeyInfo ki = h2.getVerifier().getSignature().getKeyInfo();
			boolean x509 = false, str = false;
			for (int i = 0; i < ki.getCount(); i++)
			{
				x509 |= ki.getItem(i) instanceof TElXMLKeyInfoX509Data;
				str |= ki.getItem(i) instanceof TElXMLKeyInfoNode;
			}
			assertEquals(includeKey, x509, mode.name());
			assertEquals(mode != TSBXMLWSSEmbedCertificate.wecNone, str, mode.name());
			assertEquals(mode == TSBXMLWSSEmbedCertificate.wecNone ? 0 : 1, back.getSecurityHeader(0).getTokenCount());
			assertEquals(mode == TSBXMLWSSEmbedCertificate.wecInSignedBinarySecurityToken ? 2 : 1, h2.getReferences().getCount());
			assertArrayEquals(cert.getCertificateBinary(), h2.getCertificates().getCertificate(0).getCertificateBinary());
			SOAPTest.assertValidBehindCheck(h2);

			if (mode == TSBXMLWSSEmbedCertificate.wecInSignedBinarySecurityToken)
			{
				// the token is signed: a changed token no longer matches its digest
				TElXMLReference ref = h2.getReferences().getReference(1);
				byte[] digest = ref.getDigestValue();
				((TElXMLWSSEBinarySecurityToken) back.getSecurityHeader(0).getToken(0)).setData(Base64.getEncoder().encodeToString(new byte[] {1, 2, 3}));
				ref.updateDigestValue();
				assertFalse(Arrays.equals(digest, ref.getDigestValue()));
			}
			if (mode == TSBXMLWSSEmbedCertificate.wecInBinarySecurityToken)
			{
				// with the token gone the reference names nothing, and no certificate is found
				TElXMLDOMDocument sent = SOAPTest.reload(doc);
				TElXMLDOMElement token = SBXMLUtils.findElementById(sent.getDocumentElement(), msg.getSecurityHeader(0).getToken(0).getXMLElement().getAttributeNS(WSU, "Id"), WSU);
				token.getParentNode().removeChild(token);
				back.loadFromXML(sent);
				assertEquals(0, ((TElXMLWSSSignatureHandler) back.getSignatureHandler(0)).getCertificates().getCount());
			}
		}
	}

	@Test
	void wssMessageSignedBySantuarioLoadsWithTokenCertificateAndValidates() throws Exception
	{
		TElX509Certificate cert = SOAPTest.makeCertificate();
		String text = "<s:Envelope xmlns:s=\"" + SOAPTest.SOAP11 + "\"><s:Header><wsse:Security xmlns:wsse=\"" + WSSE + "\" xmlns:wsu=\"" + WSU
			+ "\" s:mustUnderstand=\"1\"><wsse:BinarySecurityToken EncodingType=\"" + WSS_BASE64 + "\" ValueType=\"" + WSS_X509
			+ "\" wsu:Id=\"X509-1\">" + Base64.getEncoder().encodeToString(cert.getCertificateBinary()) + "</wsse:BinarySecurityToken></wsse:Security></s:Header>"
			+ "<s:Body xmlns:wsu=\"" + WSU + "\" wsu:Id=\"Body-1\"><m:GetPrice xmlns:m=\"urn:example:m\">IBM</m:GetPrice></s:Body></s:Envelope>";
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document d = f.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
		Element body = (Element) d.getElementsByTagNameNS(SOAPTest.SOAP11, "Body").item(0);
		body.setIdAttributeNS(WSU, "Id", true);
		Element security = (Element) d.getElementsByTagNameNS(WSSE, "Security").item(0);
		org.apache.xml.security.Init.init();
		XMLSignature sig = new XMLSignature(d, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256, Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		security.appendChild(sig.getElement());
		Transforms t = new Transforms(d);
		t.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
		sig.addDocument("#Body-1", t, "http://www.w3.org/2001/04/xmlenc#sha256");
		Element str = d.createElementNS(WSSE, "wsse:SecurityTokenReference");
		Element ref = d.createElementNS(WSSE, "wsse:Reference");
		ref.setAttribute("URI", "#X509-1");
		ref.setAttribute("ValueType", WSS_X509);
		str.appendChild(ref);
		sig.getKeyInfo().addUnknownElement(str);
		sig.sign(cert.getJavaPrivateKey());
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(out));

		TElXMLSOAPMessage msg = new TElXMLSOAPMessage();
		msg.loadFromXML(AsyncPGPTest.load(out.toString()));
		assertEquals("1", msg.getEnvelope().getHeader().getBlock(0).getMustUnderstand());
		assertEquals(1, msg.getSecurityHeaderCount());
		assertTrue(msg.getSecurityHeader(0).getToken(0) instanceof TElXMLWSSEBinarySecurityToken);
		assertEquals(1, msg.getSignatureHandlerCount());
		TElXMLWSSSignatureHandler h = (TElXMLWSSSignatureHandler) msg.getSignatureHandler(0);
		assertEquals(1, h.getCertificates().getCount());
		assertArrayEquals(cert.getCertificateBinary(), h.getCertificates().getCertificate(0).getCertificateBinary());
		SOAPTest.assertValidBehindCheck(h);
	}

	@Test
	void headerBlockAttributesAreReadInTheEnvelopeVersionsNamespace()
	{
		String next11 = "http://schemas.xmlsoap.org/soap/actor/next";
		String next12 = "http://www.w3.org/2003/05/soap-envelope/role/next";
		TElXMLSOAPMessage msg = new TElXMLSOAPMessage();
		msg.loadFromXML(AsyncPGPTest.load("<s:Envelope xmlns:s=\"" + SOAPTest.SOAP11 + "\" xmlns:e=\"" + SOAPTest.SOAP12 + "\"><s:Header>"
			+ "<t:Tx xmlns:t=\"urn:t\" s:actor=\"" + next11 + "\" s:mustUnderstand=\"1\" e:role=\"" + next12 + "\">5</t:Tx></s:Header><s:Body/></s:Envelope>"));
		TElXMLSOAPHeaderBlock b = msg.getEnvelope().getHeader().getBlock(0);
		assertEquals(next11, b.getActor());
		assertEquals("1", b.getMustUnderstand());
		assertEquals("", b.getRole());

		msg.loadFromXML(AsyncPGPTest.load("<e:Envelope xmlns:e=\"" + SOAPTest.SOAP12 + "\" xmlns:s=\"" + SOAPTest.SOAP11 + "\"><e:Header>"
			+ "<t:Tx xmlns:t=\"urn:t\" e:role=\"" + next12 + "\" e:mustUnderstand=\"true\" e:relay=\"true\" s:actor=\"" + next11 + "\">5</t:Tx></e:Header><e:Body/></e:Envelope>"));
		b = msg.getEnvelope().getHeader().getBlock(0);
		assertEquals(next12, b.getRole());
		assertEquals("true", b.getMustUnderstand());
		assertEquals("true", b.getRelay());
		assertEquals("", b.getActor());
		b.setRole("urn:other");
		TElXMLSOAPMessage back = new TElXMLSOAPMessage();
		back.loadFromXML(SOAPTest.reload(msg.getEnvelope().getXMLElement().getOwnerDocument()));
		assertEquals("urn:other", back.getEnvelope().getHeader().getBlock(0).getRole());
	}

	@Test
	void malformedEnvelopesAndMisuseGiveTheirSOAPErrorCodes()
	{
		TElXMLSOAPMessage msg = new TElXMLSOAPMessage();
		assertSOAPError(729105, () -> msg.getSOAPVersion());
		assertSOAPError(729105, () -> msg.addSecurityHeader());
		assertSOAPError(725009, () -> msg.loadFromXML(AsyncPGPTest.load("<Envelope xmlns=\"urn:not-soap\"><Body/></Envelope>")));
		assertSOAPError(725009, () -> msg.loadFromXML(AsyncPGPTest.load("<s:Body xmlns:s=\"" + SOAPTest.SOAP11 + "\"/>")));
		// Header and Body of another SOAP version are not taken as the envelope's own
		msg.loadFromXML(AsyncPGPTest.load("<e:Envelope xmlns:e=\"" + SOAPTest.SOAP12 + "\" xmlns:s=\"" + SOAPTest.SOAP11 + "\"><s:Header/><s:Body/></e:Envelope>"));
		assertNull(msg.getEnvelope().getHeader());
		assertNull(msg.getEnvelope().getBody());
		// a failed load leaves the message empty
		assertSOAPError(725002, () -> msg.loadFromXML((TElXMLDOMDocument) null));
		assertNull(msg.getEnvelope());

		TElXMLDOMDocument doc = new TElXMLDOMDocument();
		TElXMLSOAPMessage built = SOAPTest.newMessage(doc, (short) 2);
		assertSOAPError(729099, () -> new TElXMLSOAPMessage().createEnvelope(doc, (short) 2));
		assertSOAPError(729100, () -> built.getEnvelope().createBody());
		built.getEnvelope().createHeader();
		assertSOAPError(729101, () -> built.getEnvelope().createHeader());
		EElXMLSOAPError e = assertSOAPError(724995, () -> built.getEnvelope().getHeader().getBlock(3));
		assertTrue(e.getMessage().contains("(3)"), e.getMessage());
	}

	static EElXMLSOAPError assertSOAPError(int code, Executable call)
	{
		EElXMLSOAPError result = assertThrows(EElXMLSOAPError.class, call);
		assertEquals(code, result.getErrorCode());
		return result;
	}

	/**
	 * What the handler's internalSign does in async mode, with the signer's steps after its
	 * licence check (internalGenerateSignature(true), then initiateAsyncSign's save and request)
	 * in place of generateSignatureAsync(): the signature is saved under Parent with an empty
	 * SignatureValue, and a DC request for the hash of its canonical SignedInfo is made.
	 */
	static TElDCAsyncState preSignBehindCheck(TElXMLSOAPBaseSignatureHandler h, TElXMLDOMElement parent, TElX509Certificate cert, boolean includeKey)
	{
		TElXMLSigner signer = SOAPTest.saveSignatureBehindCheck(h, parent, cert, includeKey, false);
		TElXMLSignature sig = signer.getSignature();
		byte[] signedInfo = SBStrUtils.strToUTF8(sig.getSignedInfo().getXMLElement().getOuterXMLCanonical(signer.getCanonicalizationMethod(), signer.getInclusiveNamespacesPrefixList()));
		short dm = SBXMLSec.getDigestMethodFromSignatureMethod(signer.getSignatureMethod());
		TElDCAsyncState result = SBDCDef.defaultDCRequestFactory().createPKCS1SignRequest("MainOperation", SBXMLSec.calculateDigest(signedInfo, dm, null, null),
			SBXMLSec.digestMethodToHashAlgorithm(dm), includeKey, new byte[0], null, new TSBString());
		h.doAfterSign(signer);
		h.loadFromXML(sig.getXMLElement(), h.getSOAPMessage());
		return result;
	}
}
