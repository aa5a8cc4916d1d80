// Stand-in for ObnoRix.Base's TSBCertificateValidity, which can't be had here: the outcome of a
// certificate validation (cvOk valid; cvSelfSigned self-signed and not trusted; cvInvalid;
// cvStorageError; cvChainUnvalidated the chain couldn't be completed or checked).
package ObnoRix.Base;

public enum TSBCertificateValidity
{
	cvOk, cvSelfSigned, cvInvalid, cvStorageError, cvChainUnvalidated;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
