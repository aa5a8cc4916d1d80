package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Validation data refs added to a loaded signature, with XAdESTest's keys, certificates and CRL.
 */
class XAdESValidationDataRefsTest
{
	@BeforeAll
	static void makePKI() throws Exception
	{
		XAdESFormsTest.makePKI();
	}

	@Test
	void refsAreBuiltForTheSigningCertificateGivenWhenKeyInfoHasNone()
	{
		String xml = XAdESFormsTest.sign(XAdESFormsTest.newXAdESSigner((short) 3, (short) 4)).getOuterXML();
		// (?s) lets the match cross line breaks, and the lazy .*? stops at the first closing tag,
		// so exactly the KeyInfo element is dropped.
		String noKeyInfo = xml.replaceAll("(?s)<ds:KeyInfo>.*?</ds:KeyInfo>", "");
		// Fails when the pattern matched nothing, so the verifier really loads a signature that
		// has no KeyInfo.
		assertNotEquals(xml, noKeyInfo);
		TElXAdESVerifier xv = new TElXAdESVerifier();
		XAdESTest.load(XAdESTest.parse(noKeyInfo), xv);
		XAdESFormsTest.trust(xv);
		assertEquals(TSBXAdESValidity.xsvValid, xv.addValidationDataRefs(XAdESTest.signer, (short) 1, true, null));
		assertEquals(5, xv.getXAdESForm());
	}
}
