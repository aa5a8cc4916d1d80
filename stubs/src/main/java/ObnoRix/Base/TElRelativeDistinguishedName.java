// Stand-in for ObnoRix.Base's TElRelativeDistinguishedName, which can't be had here: a
// distinguished name as a list of attributes, each an OID (DER content octets), a value (the
// string's content octets) and the value's ASN.1 tag.
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElRelativeDistinguishedName extends TObject
{
	protected java.util.ArrayList<byte[]> FOIDs = new java.util.ArrayList<byte[]>();
	protected java.util.ArrayList<byte[]> FValues = new java.util.ArrayList<byte[]>();
	protected java.util.ArrayList<Byte> FTags = new java.util.ArrayList<Byte>();

	public TElRelativeDistinguishedName()
	{
	}

	public int add(byte[] OID, byte[] Value, byte Tag)
	{
		FOIDs.add(OID == null ? new byte[0] : OID.clone());
		FValues.add(Value == null ? new byte[0] : Value.clone());
		FTags.add(Tag);
		return FOIDs.size() - 1;
	}

	public void assign(TElRelativeDistinguishedName Source)
	{
		clear();
		if (Source == null)
			return;
		for (int i = 0; i < Source.getCount(); i++)
			add(Source.getOID(i), Source.getValue(i), Source.getTag(i));
	}

	public void clear()
	{
		FOIDs.clear();
		FValues.clear();
		FTags.clear();
	}

	public int getCount()
	{
		return FOIDs.size();
	}

	public byte[] getOID(int Index)
	{
		return FOIDs.get(Index);
	}

	public byte[] getValue(int Index)
	{
		return FValues.get(Index);
	}

	public byte getTag(int Index)
	{
		return FTags.get(Index);
	}
}
