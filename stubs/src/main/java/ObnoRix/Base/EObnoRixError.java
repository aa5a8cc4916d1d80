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

	public EObnoRixError(String Message, int Code)
	{
		this(Code, Message);
	}

	public EObnoRixError(String Message, int Code, boolean InsertCodeToErrorMessage)
	{
		this(Code, Message, InsertCodeToErrorMessage);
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
}
