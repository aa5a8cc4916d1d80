// Stand-in for ObnoRix.Base's TElSymmetricCryptoFactory, which can't be had here: makes the cipher
// object for a symmetric algorithm id (nil for an id it does not know).
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElSymmetricCryptoFactory extends TObject
{
	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	public TElSymmetricCryptoFactory()
	{
	}

	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		FCryptoProviderManager = Value;
	}

	public TElSymmetricCrypto createInstance(int Algorithm, TSBSymmetricCryptoMode Mode)
	{
		TElSymmetricCrypto result = null;
		switch (Algorithm)
		{
			case 28677:
			case 28678:
			case 28679:
				result = new TElAESSymmetricCrypto(Algorithm, Mode, FCryptoProviderManager, null);
				break;
			case 28675:
				result = new TEl3DESSymmetricCrypto(Algorithm, Mode, FCryptoProviderManager, null);
				break;
			case 28673:
			case 28674:
			case 28697:
			case 28698:
			case 28699:
			case 28704:
				result = new TElSymmetricCrypto(Algorithm, Mode, FCryptoProviderManager, null);
				break;
		}
		return result;
	}
}
