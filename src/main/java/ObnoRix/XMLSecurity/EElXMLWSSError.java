package ObnoRix.XMLSecurity;

/**
 * WS-Security error, a sibling of EElXMLSOAPSecurityError; catching EElXMLSOAPError also catches
 * it. Each constructor passes its arguments unchanged to the matching EElXMLSOAPError constructor.
 */
public class EElXMLWSSError extends EElXMLSOAPError
{
	public EElXMLWSSError(String AMessage)
	{
		super(AMessage);
	}
	public EElXMLWSSError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
	/**
	 * ASupplErrorCode is a second code kept apart from AErrorCode.
	 */
	public EElXMLWSSError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		super(AErrorCode, ASupplErrorCode, AMessage);
	}
	public EElXMLWSSError(int AErrorCode, String AMessage, Exception InnerException)
	{
		super(AErrorCode, AMessage, InnerException);
	}
	/**
	 * AInsertErrorCodeToMessage is passed on, so a parent decides whether the code appears in the
	 * message text.
	 */
	public EElXMLWSSError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
	{
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}
	public EElXMLWSSError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
	public EElXMLWSSError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
	public EElXMLWSSError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElXMLWSSError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElXMLWSSError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElXMLWSSError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElXMLWSSError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}
	public EElXMLWSSError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}
	public EElXMLWSSError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}
	public EElXMLWSSError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}
	public EElXMLWSSError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElXMLWSSError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElXMLWSSError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}
	/**
	 * In this form the message comes first and the code second, the reverse of the overloads
	 * above.
	 */
	public EElXMLWSSError(String Message, int Code)
	{
		super(Message, Code);
	}
	public EElXMLWSSError(String Message, int Code, boolean InsertCodeToErrorMessage)
	{
		super(Message, Code, InsertCodeToErrorMessage);
	}
	public EElXMLWSSError(String Message, Object[] Params)
	{
		super(Message, Params);
	}
	/**
	 * Leaves message and code to the parents' defaults.
	 */
	public EElXMLWSSError()
	{
	}
	public EElXMLWSSError(String para1, Throwable para2)
	{
		super(para1, para2);
	}
	public EElXMLWSSError(Throwable para1)
	{
		super(para1);
	}
	
	/**
	 * Empty hook with nothing to set up; the static block below calls it once, when the class is
	 * loaded.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	static
	{
		fpc_init_typed_consts_helper();
	}
}
