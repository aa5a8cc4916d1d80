// Stand-in for ObnoRix.Base's TElHMACKeyMaterial, which can't be had here: the secret key of an
// HMAC (see TElHashFunction).
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElHMACKeyMaterial extends TObject
{
	protected byte[] FKey = new byte[0];

	public TElHMACKeyMaterial(TElCustomCryptoProvider CryptoProvider)
	{
	}

	public TElHMACKeyMaterial(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
	}

	public byte[] getKey()
	{
		return FKey;
	}

	public void setKey(byte[] Value)
	{
		FKey = (Value == null) ? new byte[0] : Value.clone();
	}
}
