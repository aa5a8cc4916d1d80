// Stand-in for ObnoRix.Base's EElPublicKeyCryptoError, which can't be had here: the error of the public-key crypto classes.
package ObnoRix.Base;

public class EElPublicKeyCryptoError extends EObnoRixError
{
	public EElPublicKeyCryptoError(String AMessage)
	{
		super(AMessage);
	}

	public EElPublicKeyCryptoError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElPublicKeyCryptoError(String para1, Throwable para2)
	{
		super(para1, para2);
	}
}
