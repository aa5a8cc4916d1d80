/*
 * An ordered list that owns TElXMLQualifyingPropertiesReference objects, backed by an ArrayList.
 * Items passed to add or insert become owned: delete frees the item before removing its slot,
 * clear frees every item and then empties the list, and Destroy clears the list before freeing the
 * backing ArrayList. Indexed reads and delete reject any index outside 0..count-1 with error
 * 724995.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.TObject;

public class TElXMLQualifyingPropertiesReferenceList extends TObject
{
	protected ArrayList FQualifyingPropertiesRefs;

	static
	{
		fpc_init_typed_consts_helper();
	}

	public final int getCount()
	{
		int result = 0;
		result = FQualifyingPropertiesRefs.getCount();
		return result;
	}
	
	protected final TElXMLQualifyingPropertiesReference getQualifyingPropertiesRef(int Index)
	{
		TElXMLQualifyingPropertiesReference result = null;
		// Valid indexes run from 0 to count-1; with a count of 2, index 2 is rejected.
		if ((Index < 0) || (getCount() <= Index))
		{
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		}
		result = (TElXMLQualifyingPropertiesReference)FQualifyingPropertiesRefs.getItem(Index);
		return result;
	}
	
	public TElXMLQualifyingPropertiesReferenceList()
	{
		super();
		FQualifyingPropertiesRefs = new ArrayList();
	}

	public  void Destroy()
	{
		clear();
		{
			Object[] TempObj = new Object[] { FQualifyingPropertiesRefs };
			SBUtils.freeAndNil(TempObj);
			FQualifyingPropertiesRefs = (ArrayList)TempObj[0];
		}
		super.Destroy();
	}

	/**
	 * A null item is not stored and returns -1; otherwise the return value is the position the
	 * ArrayList reports.
	 */
	public final int add(TElXMLQualifyingPropertiesReference AQualifyingPropertiesRef)
	{
		int result = 0;
		if (AQualifyingPropertiesRef == null)
		{
			result = -1;
		}
		else
		{
			result = FQualifyingPropertiesRefs.add(AQualifyingPropertiesRef);
		}
		return result;
	}

	/**
	 * Unlike add, this neither checks for null nor checks bounds, so the backing list decides
	 * both.
	 */
	public final void insert(int Index, TElXMLQualifyingPropertiesReference AQualifyingPropertiesRef)
	{
		FQualifyingPropertiesRefs.insert(Index, AQualifyingPropertiesRef);
	}

	public final void delete(int Index)
	{
		if ((Index < 0) || (getCount() <= Index))
		{
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		}
		// A slot can hold null, since insert accepts it, so Free is called only on non-null items.
		if (FQualifyingPropertiesRefs.getItem(Index) != null)
			((TElXMLQualifyingPropertiesReference)FQualifyingPropertiesRefs.getItem(Index)).Free();
		FQualifyingPropertiesRefs.removeAt(Index);
	}

	public final void clear()
	{
		int index = 0;
		int stop = 0;
		index = 0;
		// With a count of 0, stop is -1 and the loop is skipped. With a count of 3, index starts
		// at -1, goes up to 0, 1 and 2, and the loop stops once index equals stop.
		stop = FQualifyingPropertiesRefs.getCount() - 1;
		if (stop >= index)
		{
			index--;
			do 
			{
				index++;
				if (FQualifyingPropertiesRefs.getItem(index) != null)
					((TElXMLQualifyingPropertiesReference)FQualifyingPropertiesRefs.getItem(index)).Free();
				// Each slot is set to null after its item is freed, before the backing list is
				// emptied.
				FQualifyingPropertiesRefs.setItem(index, null);
			} while (stop > index);
		}
		FQualifyingPropertiesRefs.clear();
	}

	/**
	 * The public accessor, with the same bounds check as the protected one.
	 */
	public final TElXMLQualifyingPropertiesReference getQualifyingPropertiesReference(int Index)
	{
		TElXMLQualifyingPropertiesReference result = null;
		result = getQualifyingPropertiesRef(Index);
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

}
