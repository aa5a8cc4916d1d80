// Stand-in for ObnoRix.Base's TElMemoryStream, which can't be had here: a stream over a growable
// byte buffer held in memory.
package ObnoRix.Base;

import java.util.Arrays;

public class TElMemoryStream extends TElStream
{
	protected byte[] FBuffer;

	protected int FSize;

	protected int FPosition;

	public TElMemoryStream()
	{
		super();
		FBuffer = new byte[0];
	}

	/** A stream holding a copy of Data, positioned at its start. */
	public TElMemoryStream(byte[] Data)
	{
		this();
		if (Data != null)
		{
			FBuffer = Data.clone();
			FSize = Data.length;
		}
	}

	@Override
	public int read(byte[] Buffer, int Offset, int Count)
	{
		int n = Math.max(0, Math.min(Count, FSize - FPosition));
		System.arraycopy(FBuffer, FPosition, Buffer, Offset, n);
		FPosition += n;
		return n;
	}

	/** Writes Count bytes of Buffer from Offset; returns the number written. */
	public int write(byte[] Buffer, int Offset, int Count)
	{
		if (Count <= 0)
			return 0;
		int end = FPosition + Count;
		if (end > FBuffer.length)
			FBuffer = Arrays.copyOf(FBuffer, Math.max(end, FBuffer.length * 2));
		System.arraycopy(Buffer, Offset, FBuffer, FPosition, Count);
		FPosition = end;
		if (end > FSize)
			FSize = end;
		return Count;
	}

	@Override
	public long seek(long Offset, int Origin)
	{
		long p;
		if (Origin == soFromCurrent)
			p = FPosition + Offset;
		else if (Origin == soFromEnd)
			p = FSize + Offset;
		else
			p = Offset;
		if (p < 0)
			p = 0;
		FPosition = (int)p;
		return FPosition;
	}

	@Override
	public long getLength()
	{
		return FSize;
	}
}
