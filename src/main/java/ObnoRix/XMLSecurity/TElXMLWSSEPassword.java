package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

/**
 * The Password element of a UsernameToken. Its Type attribute says whether the text is the
 * password itself (#PasswordText) or a digest of it (#PasswordDigest).
 */
public class TElXMLWSSEPassword extends TElXMLWSSETextElement
{
	public TElXMLWSSEPassword(String AName)
	{
		// The element name comes from the caller; the Type attribute is not read or written in
		// this class.
		super(AName);
	}

	public TElXMLWSSEPassword(TElXMLDOMElement ParentElement, String AName)
	{
		super(ParentElement, AName);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
}
