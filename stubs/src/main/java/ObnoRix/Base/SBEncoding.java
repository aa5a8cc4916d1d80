// Stand-in for ObnoRix.Base's SBEncoding unit, which can't be had here: Base64 through
// java.util.Base64, with the library's "ask for the size, then fill" buffer convention.
package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

public final class SBEncoding
{
	/** base64Decode answers: 0 success, the output room too small, the input no Base64. */
	public static final int BASE64_DECODE_OK = 0;

	public static final int BASE64_DECODE_SMALL_BUFFER = -1;

	public static final int BASE64_DECODE_INVALID_DATA = -2;

	private SBEncoding()
	{
	}

	/**
	 * Base64 text (blanks and line breaks are skipped) to bytes. OutSizeRef[0] gives the room in
	 * OutRef[0]; when it is too small, the answer is BASE64_DECODE_SMALL_BUFFER and OutSizeRef[0]
	 * holds the size needed.
	 */
	public static int base64Decode(byte[] InBuf, byte[][] OutRef, int[] OutSizeRef)
	{
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		if (InBuf != null)
			for (byte b : InBuf)
				if (b != ' ' && b != '\t' && b != '\r' && b != '\n')
					text.write(b);
		byte[] out;
		try
		{
			out = Base64.getDecoder().decode(text.toByteArray());
		}
		catch (IllegalArgumentException e)
		{
			OutSizeRef[0] = 0;
			return BASE64_DECODE_INVALID_DATA;
		}
		return put(out, OutRef, OutSizeRef) ? BASE64_DECODE_OK : BASE64_DECODE_SMALL_BUFFER;
	}

	/**
	 * Bytes to Base64 text (in 64-character lines when WrapLines). OutSizeRef[0] gives the room in
	 * OutRef[0]; when it is too small, the answer is false and OutSizeRef[0] holds the size needed.
	 */
	public static boolean base64Encode(byte[] InBuf, byte[][] OutRef, int[] OutSizeRef, boolean WrapLines)
	{
		byte[] in = InBuf == null ? new byte[0] : InBuf;
		byte[] out = WrapLines ? Base64.getMimeEncoder(64, new byte[] { '\n' }).encode(in) : Base64.getEncoder().encode(in);
		return put(out, OutRef, OutSizeRef);
	}

	private static boolean put(byte[] Out, byte[][] OutRef, int[] OutSizeRef)
	{
		if (OutSizeRef[0] < Out.length || (OutRef[0] == null ? 0 : OutRef[0].length) < Out.length)
		{
			OutSizeRef[0] = Out.length;
			return false;
		}
		System.arraycopy(Out, 0, OutRef[0], 0, Out.length);
		OutSizeRef[0] = Out.length;
		return true;
	}
}
