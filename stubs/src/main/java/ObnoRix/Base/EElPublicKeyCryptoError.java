// Stand-in for ObnoRix.Base's EElPublicKeyCryptoError, which can't be had here: the error of the public-key crypto classes.
package ObnoRix.Base;

public class EElPublicKeyCryptoError extends EObnoRixError
{
	public EElPublicKeyCryptoError()
	{
		super();
	}

	public EElPublicKeyCryptoError(String AMessage)
	{
		super(AMessage);
	}

	public EElPublicKeyCryptoError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElPublicKeyCryptoError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		super(AErrorCode, ASupplErrorCode, AMessage);
	}

	public EElPublicKeyCryptoError(int AErrorCode, String AMessage, Exception InnerException)
	{
		super(AErrorCode, AMessage, InnerException);
	}

	public EElPublicKeyCryptoError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
	{
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}

	public EElPublicKeyCryptoError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElPublicKeyCryptoError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElPublicKeyCryptoError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPublicKeyCryptoError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPublicKeyCryptoError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPublicKeyCryptoError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPublicKeyCryptoError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}

	public EElPublicKeyCryptoError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}

	public EElPublicKeyCryptoError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElPublicKeyCryptoError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElPublicKeyCryptoError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPublicKeyCryptoError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPublicKeyCryptoError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElPublicKeyCryptoError(String Message, int Code)
	{
		super(Message, Code);
	}

	public EElPublicKeyCryptoError(String Message, int Code, boolean InsertCodeToErrorMessage)
	{
		super(Message, Code, InsertCodeToErrorMessage);
	}

	public EElPublicKeyCryptoError(String Message, Object[] Params)
	{
		super(Message, Params);
	}

	public EElPublicKeyCryptoError(String para1, Throwable para2)
	{
		super(para1, para2);
	}

	public EElPublicKeyCryptoError(Throwable para1)
	{
		super(para1);
	}
}
