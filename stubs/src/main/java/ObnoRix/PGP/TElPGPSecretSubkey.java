// Stand-in for ObnoRix.PGP's TElPGPSecretSubkey, which can't be had here: a PGP secret subkey
// with its public subkey. Nothing here makes one; the project only tests for it and reads its
// public subkey.
package ObnoRix.PGP;

public class TElPGPSecretSubkey extends TElPGPCustomSecretKey
{
	private TElPGPSecretSubkey()
	{
		super(null, null);
	}

	public TElPGPPublicSubkey getPublicKey()
	{
		return (TElPGPPublicSubkey)FPublicKey;
	}
}
