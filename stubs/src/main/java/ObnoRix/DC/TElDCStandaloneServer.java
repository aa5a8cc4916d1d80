// Stand-in for a DC remote-signing server, which can't be had here: it takes the async state that
// initiateAsyncSign made, signs the request's hash with the private key it was given (RSA,
// PKCS#1 v1.5: DigestInfo for the request's hash algorithm, then NONEwithRSA) and adds the
// response message to the state, so that completeAsyncSign can run.
package ObnoRix.DC;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElDCOperationRequestMessage;
import ObnoRix.Base.TElDCOperationResponseMessage;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.iso.ISOIECObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.freepascal.rtl.TObject;

public class TElDCStandaloneServer extends TObject
{
	protected PrivateKey FKey;

	public TElDCStandaloneServer(PrivateKey Key)
	{
		FKey = Key;
	}

	/** Answers the signing request held by State. */
	public void process(TElDCAsyncState State)
	{
		TElDCOperationRequestMessage Req = (TElDCOperationRequestMessage)State.findMessageByType(TElDCOperationRequestMessage.class);
		if (Req == null)
			throw new EObnoRixError("No signing request in the asynchronous state");
		try
		{
			byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(hashOID(Req.getHashAlgorithm()), DERNull.INSTANCE), Req.getHash()).getEncoded(ASN1Encoding.DER);
			Signature sig = Signature.getInstance("NONEwithRSA");
			sig.initSign(FKey);
			sig.update(digestInfo);
			State.addMessage(new TElDCOperationResponseMessage(sig.sign()));
		}
		catch (GeneralSecurityException | IOException e)
		{
			throw new EObnoRixError("Remote signing failed: " + e.getMessage(), e);
		}
	}

	// Hash algorithm ids as SBXMLSec numbers them
	protected static ASN1ObjectIdentifier hashOID(int HashAlgorithm)
	{
		switch (HashAlgorithm)
		{
			case 28930:
				return PKCSObjectIdentifiers.md5;
			case 28929:
				return OIWObjectIdentifiers.idSHA1;
			case 28935:
				return NISTObjectIdentifiers.id_sha224;
			case 28932:
				return NISTObjectIdentifiers.id_sha256;
			case 28933:
				return NISTObjectIdentifiers.id_sha384;
			case 28934:
				return NISTObjectIdentifiers.id_sha512;
			case 28937:
				return TeleTrusTObjectIdentifiers.ripemd160;
			case 28941:
				return ISOIECObjectIdentifiers.whirlpool;
			case 28943:
				return NISTObjectIdentifiers.id_sha3_224;
			case 28946:
				return NISTObjectIdentifiers.id_sha3_256;
			case 28944:
				return NISTObjectIdentifiers.id_sha3_384;
			case 28945:
				return NISTObjectIdentifiers.id_sha3_512;
			default:
				throw new EObnoRixError("Unsupported hash algorithm " + HashAlgorithm);
		}
	}
}
