// Stand-in for ObnoRix.PGP's TElPGPCustomSecretKey, which can't be had here: the base of the PGP
// secret keys and subkeys, over a BouncyCastle (bcpg) PGPSecretKey and the passphrase that
// unlocks it.
package ObnoRix.PGP;

import ObnoRix.Base.EElPublicKeyCryptoError;
import ObnoRix.Base.TElPublicKeyMaterial;

import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.freepascal.rtl.TObject;

public class TElPGPCustomSecretKey extends TObject
{
	protected PGPSecretKey FKey;

	protected String FPassphrase;

	protected TElPGPCustomPublicKey FPublicKey;

	public TElPGPCustomSecretKey(PGPSecretKey Key, String Passphrase)
	{
		FKey = Key;
		FPassphrase = (Passphrase == null) ? "" : Passphrase;
	}

	/** The key as key material; with PublicOnly false the private part is unlocked and included. */
	public TElPublicKeyMaterial exportKeyMaterial(boolean PublicOnly)
	{
		PGPPrivateKey priv = null;
		if (!PublicOnly && !FKey.isPrivateKeyEmpty())
		{
			try
			{
				PBESecretKeyDecryptor dec = null;
				if (FKey.getKeyEncryptionAlgorithm() != SymmetricKeyAlgorithmTags.NULL)
					dec = new JcePBESecretKeyDecryptorBuilder(new JcaPGPDigestCalculatorProviderBuilder().setProvider(TElPGPCustomPublicKey.BC).build())
						.setProvider(TElPGPCustomPublicKey.BC).build(FPassphrase.toCharArray());
				priv = FKey.extractPrivateKey(dec);
			}
			catch (PGPException e)
			{
				throw new EElPublicKeyCryptoError("Failed to unlock PGP secret key: " + e.getMessage(), e);
			}
		}
		return TElPGPCustomPublicKey.exportKeys(FKey.getPublicKey(), priv);
	}
}
