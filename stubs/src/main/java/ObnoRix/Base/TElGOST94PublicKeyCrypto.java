// Stand-in for ObnoRix.Base's TElGOST94PublicKeyCrypto, which can't be had here: GOST R 34.10-94
// signatures over a GOST R 34.11-94 hash (s then r, big-endian halves), made by BouncyCastle's
// GOST3410 signer.
package ObnoRix.Base;

import java.math.BigInteger;
import java.security.InvalidKeyException;

import org.bouncycastle.crypto.params.GOST3410KeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.GOST3410Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.GOST3410Util;

public class TElGOST94PublicKeyCrypto extends TElPublicKeyCrypto
{
	public TElGOST94PublicKeyCrypto(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		super(Manager, CryptoProvider);
	}

	protected GOST3410KeyParameters keyParameters(java.security.Key AKey)
	{
		try
		{
			if (AKey instanceof java.security.PublicKey)
				return (GOST3410KeyParameters)GOST3410Util.generatePublicKeyParameter((java.security.PublicKey)AKey);
			return (GOST3410KeyParameters)GOST3410Util.generatePrivateKeyParameter((java.security.PrivateKey)AKey);
		}
		catch (InvalidKeyException | ClassCastException e)
		{
			throw new EElPublicKeyCryptoError("Not a GOST R 34.10-94 key");
		}
	}

	protected int halfSize()
	{
		return (keyParameters(anyKey()).getParameters().getQ().bitLength() + 7) >> 3;
	}

	/** S then R, each a big-endian half of Half bytes. */
	static byte[] joinSR(BigInteger S, BigInteger R, int Half)
	{
		byte[] result = new byte[2 * Half];
		byte[] s = CryptoStandInUtils.unsigned(S, Half);
		byte[] r = CryptoStandInUtils.unsigned(R, Half);
		System.arraycopy(s, 0, result, 0, Half);
		System.arraycopy(r, 0, result, Half, Half);
		return result;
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
		GOST3410Signer signer = new GOST3410Signer();
		signer.init(true, new ParametersWithRandom(keyParameters(privateKey()), CryptoStandInUtils.RANDOM));
		BigInteger[] rs = signer.generateSignature(Hash);
		return joinSR(rs[1], rs[0], half);
	}

	@Override
	protected boolean verifyHash(byte[] Hash, byte[] Sig)
	{
		int half = halfSize();
		if (Sig.length != 2 * half)
			return false;
		GOST3410Signer signer = new GOST3410Signer();
		signer.init(false, keyParameters(publicKey()));
		return signer.verifySignature(Hash, CryptoStandInUtils.toBigInteger(CryptoStandInUtils.copyOf(Sig, half, half)), CryptoStandInUtils.toBigInteger(CryptoStandInUtils.copyOf(Sig, 0, half)));
	}
}
