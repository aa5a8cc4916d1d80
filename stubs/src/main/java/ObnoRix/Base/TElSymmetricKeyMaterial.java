// Stand-in for ObnoRix.Base's TElSymmetricKeyMaterial, which can't be had here: a secret key and
// its IV for the symmetric ciphers.
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElSymmetricKeyMaterial extends TObject
{
	protected byte[] FKey = new byte[0];
	protected byte[] FIV = new byte[0];

	public TElSymmetricKeyMaterial(TElCustomCryptoProvider CryptoProvider)
	{
	}

	public TElSymmetricKeyMaterial(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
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

	public byte[] getIV()
	{
		return FIV;
	}

	public void setIV(byte[] Value)
	{
		FIV = (Value == null) ? new byte[0] : Value.clone();
	}

	/** A random IV of Bits bits. */
	public void generateIV(int Bits)
	{
		FIV = new byte[(Bits + 7) >> 3];
		CryptoStandInUtils.RANDOM.nextBytes(FIV);
	}
}
