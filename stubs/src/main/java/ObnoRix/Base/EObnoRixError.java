// Stand-in for ObnoRix.Base's EObnoRixError, which can't be had here: the library's base error,
// an unchecked exception that carries an error code (and a supplementary code).
package ObnoRix.Base;

public class EObnoRixError extends RuntimeException
{
	protected int FErrorCode;

	protected int FSupplErrorCode;

	public EObnoRixError()
	{
		super();
	}

	public EObnoRixError(String AMessage)
	{
		super(AMessage);
	}

	public EObnoRixError(int AErrorCode, String AMessage)
	{
		super(AMessage);
		FErrorCode = AErrorCode;
	}

	public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		super(AMessage);
		FErrorCode = AErrorCode;
		FSupplErrorCode = ASupplErrorCode;
	}

	public EObnoRixError(int AErrorCode, String AMessage, Exception InnerException)
	{
		super(AMessage, InnerException);
		FErrorCode = AErrorCode;
	}

	public EObnoRixError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
	{
		super(AInsertErrorCodeToMessage ? withCode(AMessage, AErrorCode) : AMessage);
		FErrorCode = AErrorCode;
	}

	public EObnoRixError(int AErrorCode, String AMessageFormat, String Param1)
	{
		this(AErrorCode, format(AMessageFormat, Param1));
	}

	public EObnoRixError(int AErrorCode, String AMessageFormat, int Param1)
	{
		this(AErrorCode, format(AMessageFormat, Param1));
	}

	public EObnoRixError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
	{
		this(AErrorCode, format(AMessageFormat, Param1, Param2));
	}

	public EObnoRixError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		this(AErrorCode, format(AMessageFormat, Param1, Param2));
	}

	public EObnoRixError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		this(AErrorCode, format(AMessageFormat, Param1, Param2));
	}

	public EObnoRixError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		this(AErrorCode, format(AMessageFormat, Param1, Param2));
	}

	public EObnoRixError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
	{
		this(AErrorCode, format(AMessageFormat, Param1, Param2, Param3));
	}

	public EObnoRixError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
	{
		this(AErrorCode, format(AMessageFormat, Param1, Param2, Param3, Param4));
	}

	public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
	{
		this(AErrorCode, ASupplErrorCode, format(AMessageFormat, Param1));
	}

	public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		this(AErrorCode, ASupplErrorCode, format(AMessageFormat, Param1));
	}

	public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		this(AErrorCode, ASupplErrorCode, format(AMessageFormat, Param1, Param2));
	}

	public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		this(AErrorCode, ASupplErrorCode, format(AMessageFormat, Param1, Param2));
	}

	public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		this(AErrorCode, ASupplErrorCode, format(AMessageFormat, Param1, Param2));
	}

	public EObnoRixError(String Message, int Code)
	{
		this(Code, Message);
	}

	public EObnoRixError(String Message, int Code, boolean InsertCodeToErrorMessage)
	{
		this(Code, Message, InsertCodeToErrorMessage);
	}

	public EObnoRixError(String Message, Object[] Params)
	{
		super(format(Message, Params));
	}

	public EObnoRixError(String para1, Throwable para2)
	{
		super(para1, para2);
	}

	public EObnoRixError(Throwable para1)
	{
		super(para1);
	}

	public int getErrorCode()
	{
		return FErrorCode;
	}

	private static String withCode(String AMessage, int AErrorCode)
	{
		return AMessage + " (error code " + AErrorCode + ")";
	}

	/** Pascal Format: %d and %s as in Java; an unusable format leaves the text as it is. */
	protected static String format(String Fmt, Object... Params)
	{
		if (Fmt == null)
			return null;
		try
		{
			return String.format(Fmt, Params);
		}
		catch (java.util.IllegalFormatException e)
		{
			return Fmt;
		}
	}
}
