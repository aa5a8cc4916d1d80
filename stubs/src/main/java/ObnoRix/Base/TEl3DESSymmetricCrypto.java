// Stand-in for ObnoRix.Base's TEl3DESSymmetricCrypto, which can't be had here: the Triple DES
// cipher; see TElSymmetricCrypto.
package ObnoRix.Base;

public class TEl3DESSymmetricCrypto extends TElSymmetricCrypto
{
	public TEl3DESSymmetricCrypto(int Algorithm, TSBSymmetricCryptoMode Mode, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		super(Algorithm, Mode, Manager, CryptoProvider);
	}
}
