// Stand-in for ObnoRix.Base's TElASN1ConstrainedTag, which can't be had here: a constructed DER
// element holding fields. Loaded from a buffer, it holds the buffer's top-level elements as its
// fields; saved, it writes itself (its tag around its fields).
package ObnoRix.Base;

import java.io.ByteArrayOutputStream;

public class TElASN1ConstrainedTag extends TElASN1CustomTag
{
	protected java.util.ArrayList<TElASN1CustomTag> FFields = new java.util.ArrayList<TElASN1CustomTag>();

	public TElASN1ConstrainedTag()
	{
		FTagId = 0x30;
	}

	public static TElASN1ConstrainedTag createInstance()
	{
		return new TElASN1ConstrainedTag();
	}

	@Override
	public boolean getIsConstrained()
	{
		return true;
	}

	public int getCount()
	{
		return FFields.size();
	}

	public TElASN1CustomTag getField(int Index)
	{
		return FFields.get(Index);
	}

	/** Appends a new constructed or primitive field and answers its index. */
	public int addField(boolean Constrained)
	{
		FFields.add(Constrained ? new TElASN1ConstrainedTag() : new TElASN1SimpleTag());
		return FFields.size() - 1;
	}

	@Override
	protected byte[] encodeContent()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (TElASN1CustomTag f : FFields)
			out.writeBytes(f.encode());
		return out.toByteArray();
	}

	boolean parseFields(byte[] Buffer, int Start, int End)
	{
		FFields.clear();
		int[] next = new int[1];
		while (Start < End)
		{
			TElASN1CustomTag tag = parse(Buffer, Start, End, next);
			if (tag == null)
				return false;
			FFields.add(tag);
			Start = next[0];
		}
		return true;
	}

	/** Reads every top-level element of the Size octets at Offset as a field; false for bad DER. */
	@Override
	public boolean loadFromBuffer(byte[] Buffer, int Offset, int Size)
	{
		if (Buffer == null || Offset < 0 || Size < 0 || Offset + Size > Buffer.length)
			return false;
		return parseFields(Buffer, Offset, Offset + Size);
	}

	/** Reads the first element of Buffer as the only field; answers its length, or -1. */
	public int loadFromBufferSingle(byte[] Buffer)
	{
		FFields.clear();
		int[] next = new int[1];
		TElASN1CustomTag tag = Buffer == null ? null : parse(Buffer, 0, Buffer.length, next);
		if (tag == null)
			return -1;
		FFields.add(tag);
		return next[0];
	}
}
