// Stand-in for ObnoRix.Base's TElStringList, which can't be had here: the library's string list.
// The project only passes it along (as nil), so it has no members of its own.
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElStringList extends TObject
{
	public TElStringList()
	{
		super();
	}
}
