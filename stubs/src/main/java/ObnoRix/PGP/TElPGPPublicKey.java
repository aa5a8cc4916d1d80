// Stand-in for ObnoRix.PGP's TElPGPPublicKey, which can't be had here: a PGP primary public key
// (BouncyCastle bcpg PGPPublicKey), linked to its secret key when made from one.
package ObnoRix.PGP;

import org.bouncycastle.openpgp.PGPPublicKey;

public class TElPGPPublicKey extends TElPGPCustomPublicKey
{
	public TElPGPPublicKey(PGPPublicKey Key)
	{
		super(Key);
	}

	/** The secret key this key was taken from, or null. */
	public TElPGPSecretKey getSecretKey()
	{
		return (TElPGPSecretKey)FSecretKey;
	}
}
