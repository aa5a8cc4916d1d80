// Stand-in for ObnoRix.Base's TSBBaseObject, which can't be had here: the base class of the
// library's components (Destroy/Free come from the FreePascal TObject).
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TSBBaseObject extends TObject
{
	public TSBBaseObject()
	{
		super();
	}
}
