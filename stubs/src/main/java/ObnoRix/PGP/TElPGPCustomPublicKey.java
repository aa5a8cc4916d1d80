// Stand-in for ObnoRix.PGP's TElPGPCustomPublicKey, which can't be had here: the base of the PGP
// public keys and subkeys, over a BouncyCastle (bcpg) PGPPublicKey. It gives the key ID and
// exports the key as ObnoRix.Base key material.
package ObnoRix.PGP;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;

import ObnoRix.Base.EElPublicKeyCryptoError;
import ObnoRix.Base.TElPublicKeyMaterial;

import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.freepascal.rtl.TObject;

public class TElPGPCustomPublicKey extends TObject
{
	static final Provider BC = new BouncyCastleProvider();

	protected PGPPublicKey FKey;

	// The secret key this public key belongs to, if it was made from one
	protected TElPGPCustomSecretKey FSecretKey;

	public TElPGPCustomPublicKey(PGPPublicKey Key)
	{
		FKey = Key;
	}

	/** The 8-byte key ID, most significant byte first. */
	public byte[] keyID()
	{
		byte[] result = new byte[8];
		long id = FKey.getKeyID();
		for (int i = 7; i >= 0; i--)
		{
			result[i] = (byte)id;
			id >>>= 8;
		}
		return result;
	}

	public TElPublicKeyMaterial exportKeyMaterial()
	{
		return exportKeys(FKey, null);
	}

	/** RSA, DSA and ECDSA keys become key material; other algorithms give null. */
	static TElPublicKeyMaterial exportKeys(PGPPublicKey Key, PGPPrivateKey PrivKey)
	{
		TElPublicKeyMaterial result = null;
		switch (Key.getAlgorithm())
		{
			case PublicKeyAlgorithmTags.RSA_GENERAL:
			case PublicKeyAlgorithmTags.RSA_SIGN:
			case PublicKeyAlgorithmTags.RSA_ENCRYPT:
			case PublicKeyAlgorithmTags.DSA:
			case PublicKeyAlgorithmTags.ECDSA:
				try
				{
					JcaPGPKeyConverter conv = new JcaPGPKeyConverter().setProvider(BC);
					PublicKey pub = conv.getPublicKey(Key);
					PrivateKey priv = (PrivKey != null) ? conv.getPrivateKey(PrivKey) : null;
					result = TElPublicKeyMaterial.fromJavaKeys(pub, priv);
				}
				catch (PGPException e)
				{
					throw new EElPublicKeyCryptoError("Failed to export PGP key: " + e.getMessage(), e);
				}
				break;
			default:
				break;
		}
		return result;
	}
}
