// Stand-in for ObnoRix.PGP's TElPGPSecretSubkey, which can't be had here: a PGP secret subkey
// (BouncyCastle bcpg PGPSecretKey) with its public subkey.
package ObnoRix.PGP;

import org.bouncycastle.openpgp.PGPSecretKey;

public class TElPGPSecretSubkey extends TElPGPCustomSecretKey
{
	public TElPGPSecretSubkey(PGPSecretKey Key, String Passphrase)
	{
		super(Key, Passphrase);
		FPublicKey = new TElPGPPublicSubkey(Key.getPublicKey());
		FPublicKey.FSecretKey = this;
	}

	public TElPGPPublicSubkey getPublicKey()
	{
		return (TElPGPPublicSubkey)FPublicKey;
	}
}
