// Stand-in for ObnoRix.Base's TElASN1SimpleTag, which can't be had here: a primitive DER element
// (tag and content octets).
package ObnoRix.Base;

public class TElASN1SimpleTag extends TElASN1CustomTag
{
	protected byte[] FContent = new byte[0];

	public TElASN1SimpleTag()
	{
	}

	public byte[] getContent()
	{
		return FContent;
	}

	public void setContent(byte[] Value)
	{
		FContent = Value == null ? new byte[0] : Value;
	}

	@Override
	public boolean getIsConstrained()
	{
		return false;
	}

	@Override
	protected byte[] encodeContent()
	{
		return FContent;
	}

	/** As saveToBuffer(Buffer, Size), writing at Offset in Buffer[0]. */
	public boolean saveToBuffer(byte[][] Buffer, int Offset, int[] Size)
	{
		byte[] data = encode();
		boolean result = Buffer[0] != null && Buffer[0].length - Offset >= data.length;
		if (result)
			System.arraycopy(data, 0, Buffer[0], Offset, data.length);
		Size[0] = data.length;
		return result;
	}

	@Override
	public boolean loadFromBuffer(byte[] Buffer, int Offset, int Size)
	{
		int[] next = new int[1];
		TElASN1CustomTag tag = parse(Buffer, Offset, Offset + Size, next);
		if (!(tag instanceof TElASN1SimpleTag) || next[0] != Offset + Size)
			return false;
		FTagId = tag.FTagId;
		FContent = ((TElASN1SimpleTag)tag).FContent;
		return true;
	}
}
