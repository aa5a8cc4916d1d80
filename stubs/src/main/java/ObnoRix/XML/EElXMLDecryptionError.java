// Stand-in for ObnoRix.XML's EElXMLDecryptionError, which can't be had here: the error of
// XML decryption, an EElXMLError with the same constructors.
package ObnoRix.XML;

public class EElXMLDecryptionError extends EElXMLError
{
	public EElXMLDecryptionError(String AMessage)
	{
		super(AMessage);
	}

	public EElXMLDecryptionError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElXMLDecryptionError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		super(AErrorCode, ASupplErrorCode, AMessage);
	}

	public EElXMLDecryptionError(int AErrorCode, String AMessage, Exception InnerException)
	{
		super(AErrorCode, AMessage, InnerException);
	}

	public EElXMLDecryptionError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
	{
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}

	public EElXMLDecryptionError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElXMLDecryptionError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElXMLDecryptionError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElXMLDecryptionError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElXMLDecryptionError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElXMLDecryptionError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElXMLDecryptionError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}

	public EElXMLDecryptionError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}

	public EElXMLDecryptionError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElXMLDecryptionError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElXMLDecryptionError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElXMLDecryptionError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElXMLDecryptionError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElXMLDecryptionError(String Message, int Code)
	{
		super(Message, Code);
	}

	public EElXMLDecryptionError(String Message, int Code, boolean InsertCodeToErrorMessage)
	{
		super(Message, Code, InsertCodeToErrorMessage);
	}

	public EElXMLDecryptionError(String Message, Object[] Params)
	{
		super(Message, Params);
	}

	public EElXMLDecryptionError()
	{
		super();
	}

	public EElXMLDecryptionError(String para1, Throwable para2)
	{
		super(para1, para2);
	}

	public EElXMLDecryptionError(Throwable para1)
	{
		super(para1);
	}
}
