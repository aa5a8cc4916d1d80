// Stand-in for ObnoRix.Base's TElAESSymmetricCrypto, which can't be had here: the AES cipher (the
// project's key wrap also runs Camellia and SEED ids through it); see TElSymmetricCrypto.
package ObnoRix.Base;

public class TElAESSymmetricCrypto extends TElSymmetricCrypto
{
	public TElAESSymmetricCrypto(int Algorithm, TSBSymmetricCryptoMode Mode, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		super(Algorithm, Mode, Manager, CryptoProvider);
	}
}
