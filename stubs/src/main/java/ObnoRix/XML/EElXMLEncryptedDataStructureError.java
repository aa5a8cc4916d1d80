// Stand-in for ObnoRix.XML's EElXMLEncryptedDataStructureError, which can't be had here: the error of
// a malformed EncryptedData structure, an EElXMLError with the same constructors.
package ObnoRix.XML;

public class EElXMLEncryptedDataStructureError extends EElXMLError
{
	public EElXMLEncryptedDataStructureError(String AMessage)
	{
		super(AMessage);
	}

	public EElXMLEncryptedDataStructureError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElXMLEncryptedDataStructureError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		super(AErrorCode, ASupplErrorCode, AMessage);
	}

	public EElXMLEncryptedDataStructureError(int AErrorCode, String AMessage, Exception InnerException)
	{
		super(AErrorCode, AMessage, InnerException);
	}

	public EElXMLEncryptedDataStructureError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
	{
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}

	public EElXMLEncryptedDataStructureError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElXMLEncryptedDataStructureError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElXMLEncryptedDataStructureError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElXMLEncryptedDataStructureError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElXMLEncryptedDataStructureError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElXMLEncryptedDataStructureError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElXMLEncryptedDataStructureError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}

	public EElXMLEncryptedDataStructureError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}

	public EElXMLEncryptedDataStructureError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElXMLEncryptedDataStructureError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElXMLEncryptedDataStructureError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElXMLEncryptedDataStructureError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElXMLEncryptedDataStructureError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElXMLEncryptedDataStructureError(String Message, int Code)
	{
		super(Message, Code);
	}

	public EElXMLEncryptedDataStructureError(String Message, int Code, boolean InsertCodeToErrorMessage)
	{
		super(Message, Code, InsertCodeToErrorMessage);
	}

	public EElXMLEncryptedDataStructureError(String Message, Object[] Params)
	{
		super(Message, Params);
	}

	public EElXMLEncryptedDataStructureError()
	{
		super();
	}

	public EElXMLEncryptedDataStructureError(String para1, Throwable para2)
	{
		super(para1, para2);
	}

	public EElXMLEncryptedDataStructureError(Throwable para1)
	{
		super(para1);
	}
}
