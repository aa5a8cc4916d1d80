// Stand-in for ObnoRix.XML's EElXMLError, which can't be had here: the base error of the XML
// units, unchecked, with the library's error code; format overloads also fill "{0}"-style formats.
package ObnoRix.XML;

import ObnoRix.Base.EObnoRixError;

public class EElXMLError extends EObnoRixError
{
	public EElXMLError(String AMessage)
	{
		super(AMessage);
	}

	public EElXMLError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElXMLError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		super(AErrorCode, ASupplErrorCode, AMessage);
	}

	public EElXMLError(int AErrorCode, String AMessage, Exception InnerException)
	{
		super(AErrorCode, AMessage, InnerException);
	}

	public EElXMLError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
	{
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}

	public EElXMLError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, formatMessage(AMessageFormat, Param1));
	}

	public EElXMLError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, formatMessage(AMessageFormat, Param1));
	}

	public EElXMLError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
	{
		super(AErrorCode, formatMessage(AMessageFormat, Param1, Param2));
	}

	public EElXMLError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, formatMessage(AMessageFormat, Param1, Param2));
	}

	public EElXMLError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, formatMessage(AMessageFormat, Param1, Param2));
	}

	public EElXMLError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, formatMessage(AMessageFormat, Param1, Param2));
	}

	public EElXMLError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
	{
		super(AErrorCode, formatMessage(AMessageFormat, Param1, Param2, Param3));
	}

	public EElXMLError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
	{
		super(AErrorCode, formatMessage(AMessageFormat, Param1, Param2, Param3, Param4));
	}

	public EElXMLError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, ASupplErrorCode, formatMessage(AMessageFormat, Param1));
	}

	public EElXMLError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, formatMessage(AMessageFormat, Param1));
	}

	public EElXMLError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, ASupplErrorCode, formatMessage(AMessageFormat, Param1, Param2));
	}

	public EElXMLError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, formatMessage(AMessageFormat, Param1, Param2));
	}

	public EElXMLError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, formatMessage(AMessageFormat, Param1, Param2));
	}

	public EElXMLError(String Message, int Code)
	{
		super(Message, Code);
	}

	public EElXMLError(String Message, int Code, boolean InsertCodeToErrorMessage)
	{
		super(Message, Code, InsertCodeToErrorMessage);
	}

	public EElXMLError(String Message, Object[] Params)
	{
		super(formatMessage(Message, Params));
	}

	public EElXMLError()
	{
		super();
	}

	public EElXMLError(String para1, Throwable para2)
	{
		super(para1, para2);
	}

	public EElXMLError(Throwable para1)
	{
		super(para1);
	}

	/** Fills a format: "{0}", "{1}" style when it has them, otherwise Pascal Format (%d, %s, %x). */
	protected static String formatMessage(String Fmt, Object... Params)
	{
		if (Fmt == null)
			return null;
		if (Fmt.contains("{0}"))
		{
			String result = Fmt;
			for (int i = 0; i < Params.length; i++)
				result = result.replace("{" + i + "}", String.valueOf(Params[i]));
			return result;
		}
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
