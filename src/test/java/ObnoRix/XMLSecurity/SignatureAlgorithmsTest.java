package ObnoRix.XMLSecurity;

import static ObnoRix.XMLSecurity.SignatureTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.jupiter.api.Test;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBPublicKeyVerificationResult;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLDOMDocument;

/**
 * XML signatures with the other public-key methods and forms (jobs 1 and 2), made and checked
 * behind the licence check with SignatureTest's helpers; the signature value is checked by the
 * verify* member validateSignature dispatches to for the loaded method.
 */
class SignatureAlgorithmsTest
{
	@Test
	void dsaEcdsaPssAndGostSignaturesVerifyThroughTheirKeyValues()
	{
		TElXMLKeyInfoDSAData dsa = new TElXMLKeyInfoDSAData(true);
		dsa.getDSAKeyMaterial().generate(2048);
		dsa.update();
		TElXMLKeyInfoECData ec = new TElXMLKeyInfoECData(true);
		ec.getECKeyMaterial().setCurveOID(SBStrUtils.strToOID("1.2.840.10045.3.1.7"));
		ec.getECKeyMaterial().generate();
		TElXMLKeyInfoGOST2001Data gost = new TElXMLKeyInfoGOST2001Data(true);
		gost.getGOST2001KeyMaterial().generate();
		gost.update();
		TElXMLKeyInfoRSAData rsa = rsaKey();

		check(dsa, SBXMLSec.xsmDSA_SHA256, "http://www.w3.org/2009/xmldsig11#dsa-sha256", TElXMLKeyInfoDSAData.class);
		check(ec, SBXMLSec.xsmECDSA_SHA256, "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", TElXMLKeyInfoECData.class);
		check(rsa, SBXMLSec.xsmRSA_PSS_SHA512_MGF1, "http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1", TElXMLKeyInfoRSAData.class);
		check(rsa, SBXMLSec.xsmRSA_PSS, "http://www.w3.org/2007/05/xmldsig-more#rsa-pss", TElXMLKeyInfoRSAData.class);
		check(gost, SBXMLSec.xsmGOST2001, SBXMLDefs.xmlSignatureAlgorithmGOSTR34102001_GOSTR3411.getDefaultVersion(), TElXMLKeyInfoGOST2001Data.class);
	}

	static void check(TElXMLKeyInfoData key, short method, String uri, Class<?> keyInfoClass)
	{
		TElXMLDOMDocument doc = parse(DOC);
		TElXMLSigner signer = new TElXMLSigner();
		signer.setKeyData(key);
		signer.setSignatureMethod(method);
		TElXMLReference ref = reference("", doc.getDocumentElement());
		ref.getTransformChain().addEnvelopedSignatureTransform();
		signer.getReferences().add(ref);
		String xml = sign(signer, doc.getDocumentElement(), uri);
		System.out.println(xml);

		TElXMLVerifier v = load(xml);
		assertEquals(method, v.getSignatureMethod());
		assertTrue(verified(v), uri);
		assertTrue(keyInfoClass.isInstance(v.getSignerKeyData()));
		assertTrue(referencesValid(v));
		v.getSignature().getSignatureValue().getValue()[5] ^= 1;
		assertFalse(verified(v), uri);
	}

	/** What validateSignature runs after the licence check for a public-key method. */
	static boolean verified(TElXMLVerifier v)
	{
		byte[] value = v.getSignature().getSignatureValue().getValue();
		short m = v.getSignatureMethod();
		v.updateKeyMaterial(false, null);
		TSBPublicKeyVerificationResult result;
		if (m == SBXMLSec.xsmDSS || m == SBXMLSec.xsmDSA_SHA256)
			result = v.verifyDSA(v.FSignedInfo, value, (TElDSAKeyMaterial)v.FKeyMaterial, m);
		else if (m == SBXMLSec.xsmGOST1994 || m == SBXMLSec.xsmGOST2001)
			result = v.verifyGOST(v.FSignedInfo, value, v.FKeyMaterial, m, v.FSignatureMethodParameters);
		else if (m == SBXMLSec.xsmECDSA_SHA1 || (m >= SBXMLSec.xsmECDSA_SHA224 && m <= SBXMLSec.xsmECDSA_Whirlpool))
			result = v.verifyECDSA(v.FSignedInfo, value, (TElECKeyMaterial)v.FKeyMaterial, m);
		else
			result = v.verifyRSA(v.FSignedInfo, value, (TElRSAKeyMaterial)v.FKeyMaterial, m);
		return result == TSBPublicKeyVerificationResult.pkvrSuccess;
	}
}
