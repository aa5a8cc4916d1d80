// Stand-in for ObnoRix.PGP's TElPGPSecretKey, which can't be had here: a PGP primary secret key
// (BouncyCastle bcpg PGPSecretKey) with its public key.
package ObnoRix.PGP;

import org.bouncycastle.openpgp.PGPSecretKey;

public class TElPGPSecretKey extends TElPGPCustomSecretKey
{
	public TElPGPSecretKey(PGPSecretKey Key, String Passphrase)
	{
		super(Key, Passphrase);
		FPublicKey = new TElPGPPublicKey(Key.getPublicKey());
		FPublicKey.FSecretKey = this;
	}

	public TElPGPPublicKey getPublicKey()
	{
		return (TElPGPPublicKey)FPublicKey;
	}
}
