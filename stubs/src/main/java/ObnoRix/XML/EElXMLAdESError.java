// Stand-in for ObnoRix.XML's EElXMLAdESError, which can't be had here: the error of
// XAdES processing, an EElXMLError (with the constructors its callers use).
package ObnoRix.XML;

public class EElXMLAdESError extends EElXMLError
{
	public EElXMLAdESError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElXMLAdESError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
}
