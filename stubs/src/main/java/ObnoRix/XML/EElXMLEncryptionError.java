// Stand-in for ObnoRix.XML's EElXMLEncryptionError, which can't be had here: the error of
// XML encryption, an EElXMLError (with the constructors its callers use).
package ObnoRix.XML;

public class EElXMLEncryptionError extends EElXMLError
{
	public EElXMLEncryptionError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
