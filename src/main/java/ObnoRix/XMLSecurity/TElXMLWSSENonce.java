package ObnoRix.XMLSecurity;

import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * The Nonce element of a UsernameToken: random bytes as Base64 text, with an EncodingType
 * attribute saying so.
 */
public class TElXMLWSSENonce extends TElXMLWSSETextElement
{
	public final String getEncodingType()
	{
		String result = "";
		if (FXMLElement != null)
			result = FXMLElement.getAttribStrings("EncodingType");
		else
			throw new EElXMLWSSError(729350, "Nonce is not loaded");
		return result;
	}

	/**
	 * The raw nonce bytes, decoded from the element's Base64 text.
	 */
	public final byte[] getNonce()
	{
		byte[] result;
		if (FXMLElement == null)
			throw new EElXMLWSSError(729350, "Nonce is not loaded");
		result = SBXMLUtils.convertFromBase64String(getData());
		return result;
	}

	public final void setNonce(byte[] Value)
	{
		if (FXMLElement == null)
			throw new EElXMLWSSError(729350, "Nonce is not loaded");
		setData(SBXMLUtils.convertToBase64String(Value));
		FXMLElement.setAttribStrings("EncodingType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
	}

	public TElXMLWSSENonce()
	{
		super("Nonce");
	}

	public TElXMLWSSENonce(String AName)
	{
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
