/*
 * Holds a list of timestamp validation data objects that it owns. getTimeStampValidationData and
 * delete check the index against the count and throw error 724995 when it is out of range. delete
 * and clear free the items they remove, and Destroy clears before releasing the backing list.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.TObject;

public class TElXMLTimeStampValidationDataList extends TObject
{	
	protected ArrayList FTSPValidationDataList;

	public final int getCount()
	{
		int result = 0;
		result = FTSPValidationDataList.getCount();
		return result;
	}

	public final TElXMLTimeStampValidationData getTimeStampValidationData(int Index)
	{
		TElXMLTimeStampValidationData result = null;

		if (Index < 0 || getCount() <= Index)
		{
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		}

		result = (TElXMLTimeStampValidationData)FTSPValidationDataList.
			getItem(Index);
		return result;
	}

	public TElXMLTimeStampValidationDataList()
	{
		FTSPValidationDataList = new ArrayList();
	}

	public void Destroy()
	{
		Object[] tempObj = new Object[1];
		clear();
		tempObj[0] = FTSPValidationDataList;
		SBUtils.freeAndNil(tempObj);
		FTSPValidationDataList = (ArrayList)tempObj[0];
		super.Destroy();
	}

	/**
	 * A null argument is not stored and yields -1; otherwise the result is the index returned by
	 * the backing list's add.
	 */
	public final int add(TElXMLTimeStampValidationData ATSPValidationData)
	{
		int result = 0;

		if (ATSPValidationData == null)
		{
			result = -1;
		}
		else
		{
			result = FTSPValidationDataList.add(ATSPValidationData);
		}
		return result;
	}

	public final void insert(int Index,
		TElXMLTimeStampValidationData ATSPValidationData)
	{
		FTSPValidationDataList.insert(Index, ATSPValidationData);
	}

	public final void delete(int Index)
	{
		if (Index < 0 || getCount() <= Index)
		{
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		}
		// The item is freed before removal, so a reference obtained earlier for this index must
		// not be used afterwards.
		if (FTSPValidationDataList.getItem(Index) != null)
			((TElXMLTimeStampValidationData)FTSPValidationDataList.getItem(
				Index)).Free();
		FTSPValidationDataList.removeAt(Index);
	}

	/**
	 * Frees each non-null item and nulls its slot before emptying the backing list, leaving the
	 * count at zero.
	 */
	public final void clear()
	{
		int index = 0;

		for (int stop = FTSPValidationDataList.getCount() - 1;
			index <= stop; index++)
		{
			if (FTSPValidationDataList.getItem(index) != null)
				((TElXMLTimeStampValidationData)FTSPValidationDataList.
					getItem(index)).Free();
			FTSPValidationDataList.setItem(index, null);
		}
		((java.util.ArrayList)FTSPValidationDataList).clear();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
}
