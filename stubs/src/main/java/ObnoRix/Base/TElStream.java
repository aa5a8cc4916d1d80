// Stand-in for ObnoRix.Base's TElStream, which can't be had here: the library's abstract
// seekable byte stream (Pascal TStream).
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public abstract class TElStream extends TObject
{
	public static final int soFromBeginning = 0;

	public static final int soFromCurrent = 1;

	public static final int soFromEnd = 2;

	/** Reads up to Count bytes into Buffer at Offset; returns the number read (0 at the end). */
	public abstract int read(byte[] Buffer, int Offset, int Count);

	/** Moves the position (Origin: soFromBeginning, soFromCurrent, soFromEnd); returns the new position. */
	public abstract long seek(long Offset, int Origin);

	public abstract long getLength();

	public long getPosition()
	{
		return seek(0, soFromCurrent);
	}

	public void setPosition(long Value)
	{
		seek(Value, soFromBeginning);
	}
}
