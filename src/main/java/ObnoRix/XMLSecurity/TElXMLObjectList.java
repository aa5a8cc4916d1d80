package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLError;

import org.freepascal.rtl.TObject;

/**
 * The Object elements of a signature. Owns every stored object: delete and clear free the
 * objects they remove.
 */
public class TElXMLObjectList extends TObject
{
	/**
	 * The list owns its objects. delete, clear and Destroy free them.
	 */
	protected ArrayList FList = new ArrayList();

	public final int getCount()
	{
		int result = FList.getCount();
		return result;
	}

	public final TElXMLObject getObject(int Index)
	{
		TElXMLObject result = null;
		if (Index < 0 || getCount() <= Index)
			throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
		result = (TElXMLObject) FList.getItem(Index);
		return result;
	}

	/**
	 * A null object is not stored, and -1 is returned in place of an index.
	 */
	public final int add(TElXMLObject AObject)
	{
		int result = 0;
		// A null object is not stored, and -1 is returned in place of an index.
		if (AObject == null)
			result = -1;
		else
			result = FList.add(AObject);
		return result;
	}

	public final void delete(int Index)
	{
		if (Index < 0 || getCount() <= Index)
			throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
		((TElXMLObject) FList.getItem(Index)).Free();
		FList.removeAt(Index);
	}

	public void clear()
	{
		for (int i = 0; i <= FList.getCount() - 1; i++)
		{
			((TElXMLObject) FList.getItem(i)).Free();
			// Each slot is nulled after its object is freed and before the list is cleared.
			FList.setItem(i, null);
		}
		FList.clear();
	}

	@Override
	public void Destroy()
	{
		// The stored objects are freed before the list itself.
		clear();
		Object[] holder = new Object[] { FList };
		SBUtils.freeAndNil(holder);
		FList = (ArrayList) holder[0];
		super.Destroy();
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
