// Stand-in for ObnoRix.Base's TElDSAKeyMaterial, which can't be had here: a DSA key (JDK key
// objects) with its P, Q, G and Y values.
package ObnoRix.Base;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;

public class TElDSAKeyMaterial extends TElPublicKeyMaterial
{
	public TElDSAKeyMaterial()
	{
	}

	public TElDSAKeyMaterial(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		super(Manager, CryptoProvider);
	}

	public void generate(int Bits)
	{
		try
		{
			KeyPairGenerator gen = KeyPairGenerator.getInstance("DSA");
			gen.initialize(Bits, CryptoStandInUtils.RANDOM);
			KeyPair pair = gen.generateKeyPair();
			setJavaKeys(pair.getPublic(), pair.getPrivate());
		}
		catch (GeneralSecurityException e)
		{
			throw new EElPublicKeyCryptoError(e.getMessage());
		}
	}

	/** Loads a public key from its big-endian P, Q, G and Y values. */
	public void importPublicKey(byte[] P, int POffset, int PSize, byte[] Q, int QOffset, int QSize, byte[] G, int GOffset, int GSize, byte[] Y, int YOffset, int YSize)
	{
		BigInteger p = CryptoStandInUtils.toBigInteger(CryptoStandInUtils.copyOf(P, POffset, PSize));
		BigInteger q = CryptoStandInUtils.toBigInteger(CryptoStandInUtils.copyOf(Q, QOffset, QSize));
		BigInteger g = CryptoStandInUtils.toBigInteger(CryptoStandInUtils.copyOf(G, GOffset, GSize));
		BigInteger y = CryptoStandInUtils.toBigInteger(CryptoStandInUtils.copyOf(Y, YOffset, YSize));
		try
		{
			setJavaKeys(KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(y, p, q, g)), null);
		}
		catch (GeneralSecurityException e)
		{
			throw new EElPublicKeyCryptoError("Invalid public key");
		}
	}

	protected DSAParams params()
	{
		if (FJavaPublicKey != null)
			return ((DSAPublicKey)FJavaPublicKey).getParams();
		if (FJavaPrivateKey != null)
			return ((DSAPrivateKey)FJavaPrivateKey).getParams();
		throw new EElPublicKeyCryptoError("No key");
	}

	public byte[] getP()
	{
		return CryptoStandInUtils.unsigned(params().getP());
	}

	public byte[] getQ()
	{
		return CryptoStandInUtils.unsigned(params().getQ());
	}

	public byte[] getG()
	{
		return CryptoStandInUtils.unsigned(params().getG());
	}

	public byte[] getY()
	{
		if (FJavaPublicKey == null)
			throw new EElPublicKeyCryptoError("No public key");
		return CryptoStandInUtils.unsigned(((DSAPublicKey)FJavaPublicKey).getY());
	}

	public int getQBits()
	{
		return ((FJavaPublicKey == null) && (FJavaPrivateKey == null)) ? 0 : params().getQ().bitLength();
	}
}
