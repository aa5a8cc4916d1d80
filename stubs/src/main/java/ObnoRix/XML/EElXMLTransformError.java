// Stand-in for ObnoRix.XML's EElXMLTransformError, which can't be had here: the error of
// the XML transforms, an EElXMLError (with the constructors its callers use).
package ObnoRix.XML;

public class EElXMLTransformError extends EElXMLError
{
	public EElXMLTransformError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElXMLTransformError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElXMLTransformError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
}
