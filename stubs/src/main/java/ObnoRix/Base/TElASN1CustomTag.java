// Stand-in for ObnoRix.Base's TElASN1CustomTag, which can't be had here: one node of a DER tree,
// with its single-octet tag (class, constructed bit and number, e.g. 0x30 for SEQUENCE).
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public abstract class TElASN1CustomTag extends TObject
{
	protected byte FTagId;
	protected boolean FWriteHeader = true;

	public byte getTagId()
	{
		return FTagId;
	}

	public void setTagId(byte Value)
	{
		FTagId = Value;
	}

	public void setWriteHeader(boolean Value)
	{
		FWriteHeader = Value;
	}

	public abstract boolean getIsConstrained();

	/** True when the tag is TagId and is constructed (or primitive) as Constrained says. */
	public boolean checkType(byte TagId, boolean Constrained)
	{
		return (FTagId & 0xDF) == (TagId & 0xDF) && getIsConstrained() == Constrained;
	}

	/** The content octets (without this tag's own header). */
	protected abstract byte[] encodeContent();

	/** The encoding: header and content, or the content alone when WriteHeader is off. */
	protected byte[] encode()
	{
		byte[] content = encodeContent();
		return FWriteHeader ? PKIStandInUtils.withHeader(FTagId, content) : content;
	}

	/**
	 * Writes the encoding into Buffer[0] when it is large enough and answers true; Size[0] gets
	 * the encoding's length either way.
	 */
	public boolean saveToBuffer(byte[][] Buffer, int[] Size)
	{
		byte[] data = encode();
		boolean result = Buffer[0] != null && Buffer[0].length >= data.length;
		if (result)
			System.arraycopy(data, 0, Buffer[0], 0, data.length);
		Size[0] = data.length;
		return result;
	}

	/** Reads this tag from Size octets of Buffer at Offset; false when they aren't DER for it. */
	public abstract boolean loadFromBuffer(byte[] Buffer, int Offset, int Size);

	/** Parses the DER element at Start (before End) into a new tag; null when there is none. Next[0] gets its end. */
	static TElASN1CustomTag parse(byte[] Buffer, int Start, int End, int[] Next)
	{
		int[] hl = PKIStandInUtils.headerLength(Buffer, Start, End);
		if (hl[0] < 0)
			return null;
		int contentStart = Start + hl[0];
		int contentEnd = contentStart + hl[1];
		TElASN1CustomTag result;
		if ((Buffer[Start] & 0x20) != 0)
		{
			TElASN1ConstrainedTag tag = new TElASN1ConstrainedTag();
			if (!tag.parseFields(Buffer, contentStart, contentEnd))
				return null;
			result = tag;
		}
		else
		{
			TElASN1SimpleTag tag = new TElASN1SimpleTag();
			tag.setContent(java.util.Arrays.copyOfRange(Buffer, contentStart, contentEnd));
			result = tag;
		}
		result.FTagId = Buffer[Start];
		Next[0] = contentEnd;
		return result;
	}
}
