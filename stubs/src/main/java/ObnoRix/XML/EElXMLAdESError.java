// Stand-in for ObnoRix.XML's EElXMLAdESError, which can't be had here: the error of
// XAdES processing, an EElXMLError with the same constructors.
package ObnoRix.XML;

public class EElXMLAdESError extends EElXMLError
{
	public EElXMLAdESError(String AMessage)
	{
		super(AMessage);
	}

	public EElXMLAdESError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElXMLAdESError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		super(AErrorCode, ASupplErrorCode, AMessage);
	}

	public EElXMLAdESError(int AErrorCode, String AMessage, Exception InnerException)
	{
		super(AErrorCode, AMessage, InnerException);
	}

	public EElXMLAdESError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
	{
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}

	public EElXMLAdESError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElXMLAdESError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElXMLAdESError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElXMLAdESError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElXMLAdESError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElXMLAdESError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElXMLAdESError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}

	public EElXMLAdESError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}

	public EElXMLAdESError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElXMLAdESError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElXMLAdESError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElXMLAdESError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElXMLAdESError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElXMLAdESError(String Message, int Code)
	{
		super(Message, Code);
	}

	public EElXMLAdESError(String Message, int Code, boolean InsertCodeToErrorMessage)
	{
		super(Message, Code, InsertCodeToErrorMessage);
	}

	public EElXMLAdESError(String Message, Object[] Params)
	{
		super(Message, Params);
	}

	public EElXMLAdESError()
	{
		super();
	}

	public EElXMLAdESError(String para1, Throwable para2)
	{
		super(para1, para2);
	}

	public EElXMLAdESError(Throwable para1)
	{
		super(para1);
	}
}
