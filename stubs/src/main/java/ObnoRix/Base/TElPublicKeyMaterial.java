// Stand-in for ObnoRix.Base's TElPublicKeyMaterial, which can't be had here: the base of the
// asymmetric key materials. It keeps the key as java.security objects; fromJavaKeys and the
// getJava* getters are the bridge for the other stand-ins (certificates, PGP keys).
package ObnoRix.Base;

import java.security.PrivateKey;
import java.security.PublicKey;

import org.freepascal.rtl.TObject;

public class TElPublicKeyMaterial extends TObject
{
	protected PublicKey FJavaPublicKey;
	protected PrivateKey FJavaPrivateKey;

	public TElPublicKeyMaterial()
	{
	}

	public TElPublicKeyMaterial(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
	}

	/** Key material of the matching subclass for a JDK or BouncyCastle key pair (either key may be null). */
	public static TElPublicKeyMaterial fromJavaKeys(PublicKey Pub, PrivateKey Priv)
	{
		TElPublicKeyMaterial result;
		String alg = (Pub != null) ? Pub.getAlgorithm() : Priv.getAlgorithm();
		if (alg.equalsIgnoreCase("RSA") || alg.equalsIgnoreCase("RSASSA-PSS"))
			result = new TElRSAKeyMaterial();
		else if (alg.equalsIgnoreCase("DSA"))
			result = new TElDSAKeyMaterial();
		else if (alg.equalsIgnoreCase("EC") || alg.equalsIgnoreCase("ECDSA"))
			result = new TElECKeyMaterial();
		else if (alg.equalsIgnoreCase("ECGOST3410") || alg.equalsIgnoreCase("GOST3410-2001"))
			result = new TElGOST2001KeyMaterial();
		else if (alg.equalsIgnoreCase("GOST3410") || alg.equalsIgnoreCase("GOST3410-94"))
			result = new TElGOST94KeyMaterial();
		else
			throw new EElPublicKeyCryptoError("Unsupported public key algorithm " + alg);
		result.setJavaKeys(Pub, Priv);
		return result;
	}

	protected void setJavaKeys(PublicKey Pub, PrivateKey Priv)
	{
		FJavaPublicKey = Pub;
		FJavaPrivateKey = Priv;
	}

	public PublicKey getJavaPublicKey()
	{
		return FJavaPublicKey;
	}

	public PrivateKey getJavaPrivateKey()
	{
		return FJavaPrivateKey;
	}

	/** True when the material holds a public key. */
	public boolean getPublicKey()
	{
		return getJavaPublicKey() != null;
	}

	public void clear()
	{
		FJavaPublicKey = null;
		FJavaPrivateKey = null;
	}
}
