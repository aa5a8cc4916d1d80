package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

/**
 * The Nonce element of a UsernameToken: random bytes as Base64 text.
 */
public class TElXMLWSSENonce extends TElXMLWSSETextElement
{
	public TElXMLWSSENonce(String AName)
	{
		// The element name comes from the caller; this class adds no name of its own.
		super(AName);
	}

	public TElXMLWSSENonce(TElXMLDOMElement ParentElement, String AName)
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
