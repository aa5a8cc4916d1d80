// Stand-in for ObnoRix.Base's TElStringList, which can't be had here: the library's string list,
// with the members that the project calls.
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElStringList extends TObject
{
	protected java.util.ArrayList<String> FStrings = new java.util.ArrayList<String>();

	public TElStringList()
	{
		super();
	}

	public int add(String S)
	{
		FStrings.add(S);
		return FStrings.size() - 1;
	}

	public void clear()
	{
		FStrings.clear();
	}

	public int getCount()
	{
		return FStrings.size();
	}

	public String getString(int Index)
	{
		return FStrings.get(Index);
	}
}
