// Stand-in for ObnoRix.XML's EElXMLEncryptedDataStructureError, which can't be had here: the error of
// a malformed EncryptedData structure, an EElXMLError (with the constructors its callers use).
package ObnoRix.XML;

public class EElXMLEncryptedDataStructureError extends EElXMLError
{
	public EElXMLEncryptedDataStructureError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElXMLEncryptedDataStructureError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
}
