// Stand-in for the request message of ObnoRix.Base's DC protocol, which can't be had here: a
// PKCS#1 signing request for a hash that was computed by the requester.
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElDCOperationRequestMessage extends TObject
{
	protected byte[] FHash;
	protected int FHashAlgorithm;

	public TElDCOperationRequestMessage(byte[] Hash, int HashAlgorithm)
	{
		FHash = SBUtils.cloneArray(Hash);
		FHashAlgorithm = HashAlgorithm;
	}

	public byte[] getHash()
	{
		return FHash;
	}

	/** The hash algorithm id (SBXMLSec's numbering: SHA-1 28929, SHA-256 28932, ...). */
	public int getHashAlgorithm()
	{
		return FHashAlgorithm;
	}
}
