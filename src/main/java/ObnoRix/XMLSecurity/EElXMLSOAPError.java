package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLSecurityError;

/**
 * Base error for the SOAP layer; catching it also catches EElXMLSOAPSecurityError and
 * EElXMLWSSError, which extend it. Each constructor passes its arguments unchanged to the
 * EElXMLSecurityError constructor with the same parameter list.
 */
public class EElXMLSOAPError extends EElXMLSecurityError
{
	public EElXMLSOAPError(String AMessage)
	{
		super(AMessage);
	}
	public EElXMLSOAPError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
	/**
	 * ASupplErrorCode is a second code kept apart from AErrorCode.
	 */
	public EElXMLSOAPError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		super(AErrorCode, ASupplErrorCode, AMessage);
	}
	public EElXMLSOAPError(int AErrorCode, String AMessage, Exception InnerException)
	{
		super(AErrorCode, AMessage, InnerException);
	}
	/**
	 * AInsertErrorCodeToMessage is passed on, so the parent decides whether the code appears in
	 * the message text.
	 */
	public EElXMLSOAPError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
	{
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}
	/**
	 * The message-format overloads pass the format and its parameters on unchanged; the parent
	 * builds the message from them.
	 */
	public EElXMLSOAPError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
	public EElXMLSOAPError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
	public EElXMLSOAPError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElXMLSOAPError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElXMLSOAPError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElXMLSOAPError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElXMLSOAPError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}
	public EElXMLSOAPError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}
	public EElXMLSOAPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}
	public EElXMLSOAPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}
	public EElXMLSOAPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElXMLSOAPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElXMLSOAPError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}
	/**
	 * In this form the message comes first and the code second, the reverse of the overloads
	 * above.
	 */
	public EElXMLSOAPError(String Message, int Code)
	{
		super(Message, Code);
	}
	public EElXMLSOAPError(String Message, int Code, boolean InsertCodeToErrorMessage)
	{
		super(Message, Code, InsertCodeToErrorMessage);
	}
	public EElXMLSOAPError(String Message, Object[] Params)
	{
		super(Message, Params);
	}
	/**
	 * Leaves message and code to the parent's defaults.
	 */
	public EElXMLSOAPError()
	{
	}
	public EElXMLSOAPError(String para1, Throwable para2)
	{
		super(para1, para2);
	}
	public EElXMLSOAPError(Throwable para1)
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
