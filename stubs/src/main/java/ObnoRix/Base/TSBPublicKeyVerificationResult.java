// Stand-in for ObnoRix.Base's TSBPublicKeyVerificationResult, which can't be had here: the outcome of a signature verification (success first).
package ObnoRix.Base;

public enum TSBPublicKeyVerificationResult
{
	pkvrSuccess, pkvrInvalidSignature;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
