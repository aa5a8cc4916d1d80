// Stand-in for ObnoRix.Base's TElDSAPublicKeyCrypto, which can't be had here: DSA signatures over a
// hash (DER SEQUENCE of r and s), made by BouncyCastle's DSA signer.
package ObnoRix.Base;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAKey;

import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.jcajce.provider.asymmetric.dsa.DSAUtil;

public class TElDSAPublicKeyCrypto extends TElPublicKeyCrypto
{
	public TElDSAPublicKeyCrypto(int Algorithm, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		super(Manager, CryptoProvider);
	}

	@Override
	protected int getMaxSignatureSize()
	{
		Key k = anyKey();
		if (!(k instanceof DSAKey))
			throw new EElPublicKeyCryptoError("Not a DSA key");
		return maxDERSize(((DSAKey)k).getParams().getQ().bitLength());
	}

	@Override
	protected byte[] signHash(byte[] Hash)
	{
		PrivateKey key = privateKey();
		try
		{
			DSASigner signer = new DSASigner();
			signer.init(true, new ParametersWithRandom(DSAUtil.generatePrivateKeyParameter(key), CryptoStandInUtils.RANDOM));
			BigInteger[] rs = signer.generateSignature(Hash);
			return encodeDER(rs[0], rs[1]);
		}
		catch (InvalidKeyException e)
		{
			throw new EElPublicKeyCryptoError("Not a DSA key");
		}
	}

	@Override
	protected boolean verifyHash(byte[] Hash, byte[] Sig)
	{
		PublicKey key = publicKey();
		BigInteger[] rs = decodeDER(Sig);
		if (rs == null)
			return false;
		try
		{
			DSASigner signer = new DSASigner();
			signer.init(false, DSAUtil.generatePublicKeyParameter(key));
			return signer.verifySignature(Hash, rs[0], rs[1]);
		}
		catch (InvalidKeyException e)
		{
			throw new EElPublicKeyCryptoError("Not a DSA key");
		}
	}
}
