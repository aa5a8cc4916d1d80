package ObnoRix.XMLSecurity;

/**
 * SOAP error for security failures; catching EElXMLSOAPError also catches it. Each constructor
 * passes its arguments unchanged to the matching EElXMLSOAPError constructor.
 */
public class EElXMLSOAPSecurityError extends EElXMLSOAPError
{
	public EElXMLSOAPSecurityError(String AMessage)
	{
		super(AMessage);
	}
	public EElXMLSOAPSecurityError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
	/**
	 * ASupplErrorCode is a second code kept apart from AErrorCode.
	 */
	public EElXMLSOAPSecurityError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		super(AErrorCode, ASupplErrorCode, AMessage);
	}
	public EElXMLSOAPSecurityError(int AErrorCode, String AMessage, Exception InnerException)
	{
		super(AErrorCode, AMessage, InnerException);
	}
	/**
	 * AInsertErrorCodeToMessage is passed on, so a parent decides whether the code appears in the
	 * message text.
	 */
	public EElXMLSOAPSecurityError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
	{
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}
	/**
	 * The message-format overloads pass the format and its parameters on unchanged; a parent
	 * builds the message from them.
	 */
	public EElXMLSOAPSecurityError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
	public EElXMLSOAPSecurityError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
	public EElXMLSOAPSecurityError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElXMLSOAPSecurityError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElXMLSOAPSecurityError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElXMLSOAPSecurityError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElXMLSOAPSecurityError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}
	public EElXMLSOAPSecurityError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}
	public EElXMLSOAPSecurityError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}
	public EElXMLSOAPSecurityError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}
	public EElXMLSOAPSecurityError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElXMLSOAPSecurityError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElXMLSOAPSecurityError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}
	/**
	 * In this form the message comes first and the code second, the reverse of the overloads
	 * above.
	 */
	public EElXMLSOAPSecurityError(String Message, int Code)
	{
		super(Message, Code);
	}
	public EElXMLSOAPSecurityError(String Message, int Code, boolean InsertCodeToErrorMessage)
	{
		super(Message, Code, InsertCodeToErrorMessage);
	}
	public EElXMLSOAPSecurityError(String Message, Object[] Params)
	{
		super(Message, Params);
	}
	/**
	 * Leaves message and code to the parents' defaults.
	 */
	public EElXMLSOAPSecurityError()
	{
	}
	public EElXMLSOAPSecurityError(String para1, Throwable para2)
	{
		super(para1, para2);
	}
	public EElXMLSOAPSecurityError(Throwable para1)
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
