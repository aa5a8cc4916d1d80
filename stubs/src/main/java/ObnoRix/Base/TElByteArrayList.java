// Stand-in for ObnoRix.Base's TElByteArrayList, which can't be had here: a list of byte arrays.
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElByteArrayList extends TObject
{
	protected java.util.ArrayList<byte[]> FList = new java.util.ArrayList<byte[]>();

	public TElByteArrayList()
	{
		super();
	}

	/** Appends a copy of Value and answers its index. */
	public int add(byte[] Value)
	{
		FList.add(Value == null ? new byte[0] : Value.clone());
		return FList.size() - 1;
	}

	public byte[] getItem(int Index)
	{
		return FList.get(Index).clone();
	}

	public int getCount()
	{
		return FList.size();
	}

	public void clear()
	{
		FList.clear();
	}
}
