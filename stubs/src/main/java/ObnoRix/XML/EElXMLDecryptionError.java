// Stand-in for ObnoRix.XML's EElXMLDecryptionError, which can't be had here: the error of
// XML decryption, an EElXMLError (with the constructors its callers use).
package ObnoRix.XML;

public class EElXMLDecryptionError extends EElXMLError
{
	public EElXMLDecryptionError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
