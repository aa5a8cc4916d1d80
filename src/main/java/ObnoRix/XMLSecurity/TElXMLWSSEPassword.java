package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBSHA;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * The Password element of a UsernameToken. Its Type attribute says whether the text is the
 * password itself (#PasswordText) or a digest of it (#PasswordDigest): Base64(SHA-1(nonce +
 * created + password)), as the UsernameToken profile 1.0 defines it.
 */
public class TElXMLWSSEPassword extends TElXMLWSSETextElement
{
	public final String getPasswordType()
	{
		String result = "";
		if (FXMLElement != null)
			result = FXMLElement.getAttribStrings("Type");
		else
			throw new EElXMLWSSError(729349, "Password is not loaded");
		return result;
	}

	public final void setPasswordType(String Value)
	{
		if (FXMLElement != null)
			FXMLElement.setAttribStrings("Type", Value);
		else
			throw new EElXMLWSSError(729349, "Password is not loaded");
	}

	/**
	 * Stores the digest of Password with the raw Nonce bytes and the Created text (the values the
	 * token's Nonce and Created elements carry) and sets the type to #PasswordDigest.
	 */
	public final void setDigest(String Password, byte[] Nonce, String Created)
	{
		if (FXMLElement == null)
			throw new EElXMLWSSError(729349, "Password is not loaded");
		setData(SBXMLUtils.convertToBase64String(calculateDigest(Password, Nonce, Created)));
		setPasswordType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest");
	}

	/**
	 * True when the element holds a #PasswordDigest that matches Password for the given Nonce and
	 * Created values.
	 */
	public final boolean checkDigest(String Password, byte[] Nonce, String Created)
	{
		boolean result = false;
		if (!getPasswordType().equals("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest"))
			return result;
		result = SBUtils.compareContent(SBXMLUtils.convertFromBase64String(getData()), calculateDigest(Password, Nonce, Created));
		return result;
	}

	static final byte[] calculateDigest(String Password, byte[] Nonce, String Created)
	{
		byte[] Buf;
		Buf = SBUtils.sbConcatArrays(Nonce == null ? SBUtils.emptyArray() : Nonce, SBStrUtils.strToUTF8(Created == null ? "" : Created));
		Buf = SBUtils.sbConcatArrays(Buf, SBStrUtils.strToUTF8(Password == null ? "" : Password));
		return SBUtils.digestToByteArray160(SBSHA.hashSHA1(Buf));
	}

	public TElXMLWSSEPassword()
	{
		super("Password");
	}

	public TElXMLWSSEPassword(String AName)
	{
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
