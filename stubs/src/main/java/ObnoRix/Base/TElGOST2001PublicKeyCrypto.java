// Stand-in for ObnoRix.Base's TElGOST2001PublicKeyCrypto, which can't be had here: GOST R 34.10-2001
// signatures over a GOST R 34.11-94 hash (s then r, big-endian halves), made by BouncyCastle's
// ECGOST3410 signer.
package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;

public class TElGOST2001PublicKeyCrypto extends TElPublicKeyCrypto
{
	public TElGOST2001PublicKeyCrypto(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		super(Manager, CryptoProvider);
	}

	protected int halfSize()
	{
		java.security.Key k = anyKey();
		org.bouncycastle.crypto.params.ECKeyParameters p = (k instanceof java.security.PublicKey) ? TElECDSAPublicKeyCrypto.publicParameters((java.security.PublicKey)k) : TElECDSAPublicKeyCrypto.privateParameters((java.security.PrivateKey)k);
		return (p.getParameters().getN().bitLength() + 7) >> 3;
	}

	@Override
	protected int getMaxSignatureSize()
	{
		return 2 * halfSize();
	}

	@Override
	protected byte[] signHash(byte[] Hash)
	{
		int half = halfSize();
		ECGOST3410Signer signer = new ECGOST3410Signer();
		signer.init(true, new ParametersWithRandom(TElECDSAPublicKeyCrypto.privateParameters(privateKey()), CryptoStandInUtils.RANDOM));
		BigInteger[] rs = signer.generateSignature(Hash);
		return TElGOST94PublicKeyCrypto.joinSR(rs[1], rs[0], half);
	}

	@Override
	protected boolean verifyHash(byte[] Hash, byte[] Sig)
	{
		int half = halfSize();
		if (Sig.length != 2 * half)
			return false;
		ECGOST3410Signer signer = new ECGOST3410Signer();
		signer.init(false, TElECDSAPublicKeyCrypto.publicParameters(publicKey()));
		return signer.verifySignature(Hash, CryptoStandInUtils.toBigInteger(CryptoStandInUtils.copyOf(Sig, half, half)), CryptoStandInUtils.toBigInteger(CryptoStandInUtils.copyOf(Sig, 0, half)));
	}
}
