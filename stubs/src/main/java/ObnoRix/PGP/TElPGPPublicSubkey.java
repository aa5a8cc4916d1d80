// Stand-in for ObnoRix.PGP's TElPGPPublicSubkey, which can't be had here: a PGP public subkey,
// linked to its secret subkey. Nothing here makes one; the project only tests for it and reads
// its secret subkey.
package ObnoRix.PGP;

public class TElPGPPublicSubkey extends TElPGPCustomPublicKey
{
	private TElPGPPublicSubkey()
	{
		super(null);
	}

	/** The secret subkey this key was taken from, or null. */
	public TElPGPSecretSubkey getSecretKey()
	{
		return (TElPGPSecretSubkey)FSecretKey;
	}
}
