// Stand-in for ObnoRix.Base's TElECDSAPublicKeyCrypto, which can't be had here: ECDSA signatures
// over a hash (DER SEQUENCE of r and s), made by BouncyCastle's ECDSA signer, and the conversion
// between that form and plain r and s.
package ObnoRix.Base;

import java.math.BigInteger;
import java.security.InvalidKeyException;

import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;

public class TElECDSAPublicKeyCrypto extends TElPublicKeyCrypto
{
	public TElECDSAPublicKeyCrypto(int Algorithm, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		super(Manager, CryptoProvider);
	}

	protected static ECKeyParameters publicParameters(java.security.PublicKey AKey)
	{
		try
		{
			return (ECKeyParameters)ECUtil.generatePublicKeyParameter(AKey);
		}
		catch (InvalidKeyException | ClassCastException e)
		{
			throw new EElPublicKeyCryptoError("Not an elliptic curve key");
		}
	}

	protected static ECKeyParameters privateParameters(java.security.PrivateKey AKey)
	{
		try
		{
			return (ECKeyParameters)ECUtil.generatePrivateKeyParameter(AKey);
		}
		catch (InvalidKeyException | ClassCastException e)
		{
			throw new EElPublicKeyCryptoError("Not an elliptic curve key");
		}
	}

	protected ECKeyParameters anyParameters()
	{
		java.security.Key k = anyKey();
		return (k instanceof java.security.PublicKey) ? publicParameters((java.security.PublicKey)k) : privateParameters((java.security.PrivateKey)k);
	}

	@Override
	protected int getMaxSignatureSize()
	{
		return maxDERSize(anyParameters().getParameters().getN().bitLength());
	}

	@Override
	protected byte[] signHash(byte[] Hash)
	{
		ECDSASigner signer = new ECDSASigner();
		signer.init(true, new ParametersWithRandom(privateParameters(privateKey()), CryptoStandInUtils.RANDOM));
		BigInteger[] rs = signer.generateSignature(Hash);
		return encodeDER(rs[0], rs[1]);
	}

	@Override
	protected boolean verifyHash(byte[] Hash, byte[] Sig)
	{
		ECKeyParameters key = publicParameters(publicKey());
		BigInteger[] rs = decodeDER(Sig);
		if (rs == null)
			return false;
		ECDSASigner signer = new ECDSASigner();
		signer.init(false, key);
		return signer.verifySignature(Hash, rs[0], rs[1]);
	}

	/** Encodes r and s (big-endian) as a DER signature; with a too small SigSize only sets SigSize to the size needed. */
	public void encodeSignature(byte[] R, int ROffset, int RSize, byte[] S, int SOffset, int SSize, byte[][] Sig, int SigOffset, int[] SigSize)
	{
		byte[] der = encodeDER(CryptoStandInUtils.toBigInteger(CryptoStandInUtils.copyOf(R, ROffset, RSize)), CryptoStandInUtils.toBigInteger(CryptoStandInUtils.copyOf(S, SOffset, SSize)));
		if ((Sig[0] == null) || (SigSize[0] < der.length) || (Sig[0].length - SigOffset < der.length))
		{
			SigSize[0] = der.length;
			return;
		}
		System.arraycopy(der, 0, Sig[0], SigOffset, der.length);
		SigSize[0] = der.length;
	}

	/** Decodes a DER signature into r and s (big-endian); with a too small RSize or SSize only sets both sizes (0 for no valid signature). */
	public void decodeSignature(byte[] Sig, int SigOffset, int SigSize, byte[][] R, int ROffset, int[] RSize, byte[][] S, int SOffset, int[] SSize)
	{
		BigInteger[] rs = decodeDER(CryptoStandInUtils.copyOf(Sig, SigOffset, SigSize));
		if (rs == null)
		{
			RSize[0] = 0;
			SSize[0] = 0;
			return;
		}
		byte[] r = CryptoStandInUtils.unsigned(rs[0]);
		byte[] s = CryptoStandInUtils.unsigned(rs[1]);
		if ((R[0] == null) || (S[0] == null) || (RSize[0] < r.length) || (SSize[0] < s.length) || (R[0].length - ROffset < r.length) || (S[0].length - SOffset < s.length))
		{
			RSize[0] = r.length;
			SSize[0] = s.length;
			return;
		}
		System.arraycopy(r, 0, R[0], ROffset, r.length);
		System.arraycopy(s, 0, S[0], SOffset, s.length);
		RSize[0] = r.length;
		SSize[0] = s.length;
	}
}
