/*
 * Keeps an ordered list of TElXMLDataObjectFormat items and owns them: delete, clear and Destroy
 * free each non-null item they remove. getDataObjectFormat and delete check the index and throw
 * error 724995 when it is outside the list. add refuses null and returns -1 instead of an index.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.TObject;

public class TElXMLDataObjectFormatList extends TObject 
{
	protected ArrayList FDataObjectFormats = new ArrayList();
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	public final int getCount()
	{
		int result = 0;
		result = this.FDataObjectFormats.getCount();
		return result;
	}
	
	public final TElXMLDataObjectFormat getDataObjectFormat(int Index)
	{
		TElXMLDataObjectFormat result = null;
		// The valid range is 0 to getCount()-1; with 3 items, index 3 or -1 throws.
		if ((Index < 0) || (this.getCount() <= Index)) throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		result = (TElXMLDataObjectFormat)this.FDataObjectFormats.getItem(Index);
		return result;
	}
	
	public void Destroy()
	{
		// Items are freed through clear before the backing list itself is freed.
		this.clear();
		Object[] objRef = new Object[] { this.FDataObjectFormats };
		SBUtils.freeAndNil(objRef);
		this.FDataObjectFormats = (ArrayList)objRef[0];
		super.Destroy();
	}
	
	/**
	 * Returns the position reported by the backing list, or -1 for a null argument, which is not
	 * stored.
	 */
	public final int add(TElXMLDataObjectFormat ADataObjectFormat)
	{
		int result = 0;
		if (ADataObjectFormat == null) 
		{
			result = -1;
		}
		else 
		{
			result = this.FDataObjectFormats.add(ADataObjectFormat);
		}
		return result;
	}
	
	public final void insert(int Index, TElXMLDataObjectFormat ADataObjectFormat)
	{
		// Unlike add, this passes the item straight to the backing list with no null check of its
		// own.
		this.FDataObjectFormats.insert(Index, ADataObjectFormat);
	}
	
	public final void delete(int Index)
	{
		if ((Index < 0) || (this.getCount() <= Index)) throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		// The item is freed before its slot is removed, so a caller must not use it after delete.
		if (this.FDataObjectFormats.getItem(Index) != null)
			((TElXMLDataObjectFormat)this.FDataObjectFormats.getItem(Index)).Free();
		this.FDataObjectFormats.removeAt(Index);
	}
	
	public final void clear()
	{
		int I;
		{I = 0;
			int stop = this.FDataObjectFormats.getCount() - 1;
			if (stop >= 0)
				do
				{
					// Each non-null item is freed and its slot set to null before the final clear
					// empties the list.
					if (this.FDataObjectFormats.getItem(I) != null)
						((TElXMLDataObjectFormat)this.FDataObjectFormats.getItem(I)).Free();
					this.FDataObjectFormats.setItem(I, null);
					I++;
				} while (!(I == stop + 1));}
		this.FDataObjectFormats.clear();
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
}
