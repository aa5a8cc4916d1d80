// Stand-in for ObnoRix.PGP's TElPGPPublicSubkey, which can't be had here: a PGP public subkey
// (BouncyCastle bcpg PGPPublicKey), linked to its secret subkey when made from one.
package ObnoRix.PGP;

import org.bouncycastle.openpgp.PGPPublicKey;

public class TElPGPPublicSubkey extends TElPGPCustomPublicKey
{
	public TElPGPPublicSubkey(PGPPublicKey Key)
	{
		super(Key);
	}

	/** The secret subkey this key was taken from, or null. */
	public TElPGPSecretSubkey getSecretKey()
	{
		return (TElPGPSecretSubkey)FSecretKey;
	}
}
