// Stand-in for ObnoRix.Base's EElLicenseError, which can't be had here: the error thrown when the licence does not enable a function.
package ObnoRix.Base;

public class EElLicenseError extends EObnoRixError
{
	public EElLicenseError(String AMessage)
	{
		super(AMessage);
	}
}
