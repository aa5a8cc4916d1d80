// Stand-in for ObnoRix.Base's TElRemoteSigningParams, which can't be had here: what a signer
// needs to know about a key that signs elsewhere (OnRemoteSign, DC): which certificate of the
// storage, and the sizes of the DSA and ECDSA signature halves.
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElRemoteSigningParams extends TObject
{
	protected int FCertificateIndex = -1;
	protected int FDSAQBits;
	protected int FECDSAFieldBits;

	public TElRemoteSigningParams()
	{
	}

	public int getCertificateIndex()
	{
		return FCertificateIndex;
	}

	public int getDSAQBits()
	{
		return FDSAQBits;
	}

	public int getECDSAFieldBits()
	{
		return FECDSAFieldBits;
	}
}
