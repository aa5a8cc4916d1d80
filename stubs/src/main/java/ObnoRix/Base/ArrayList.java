// Stand-in for ObnoRix.Base's ArrayList, which can't be had here: the library's object list, a
// java.util.ArrayList (the callers cast it to one) with the Pascal TList members: add answers the
// index, items are read and written by index. Each member hands on to the java.util method, so a
// subclass overrides those alone.
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class ArrayList extends java.util.ArrayList<Object>
{
	public ArrayList()
	{
		super();
	}

	/** Appends AItem and answers its index. */
	public int add(TObject AItem)
	{
		add((Object)AItem);
		return size() - 1;
	}

	public void insert(int Index, Object AItem)
	{
		add(Index, AItem);
	}

	public Object getItem(int Index)
	{
		return get(Index);
	}

	public void setItem(int Index, Object AItem)
	{
		set(Index, AItem);
	}

	public int getCount()
	{
		return size();
	}

	public void removeAt(int Index)
	{
		remove(Index);
	}
}
