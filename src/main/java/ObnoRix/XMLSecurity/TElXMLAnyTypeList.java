/*
 * Keeps an ordered list of TElXMLAnyType elements that it owns without exception: delete, clear
 * and Destroy free each stored element before dropping it. assign rebuilds the list as deep copies
 * of another list's elements, each built with the version passed in rather than the source's. add
 * rejects null with -1, and index reads and deletes raise an XAdES error for indices outside 0 to
 * getCount()-1.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.TObject;

public class TElXMLAnyTypeList extends TObject 
{

    final public int getCount()
    {
        int Result = 0;
        Result = FItems.getCount();
        return Result;
    }

    final public TElXMLAnyType getItem(int Index)
    {
        TElXMLAnyType result = null;
        if (Index < 0 || getCount() <= Index)
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
        result = (TElXMLAnyType)FItems.getItem(Index);
        return result;
    }

    protected ArrayList FItems;

    public TElXMLAnyTypeList()
    {
    	super();
      FItems = new ArrayList();
    }

    @Override
    public void Destroy()
    {
        // Items are freed while the backing list still holds them, then the list itself is
        // released.
        clear();
        {
            Object[] tmpObj__ = new Object[]{FItems};
            SBUtils.freeAndNil(tmpObj__);
            FItems = (ArrayList) tmpObj__[0];
        }
        super.Destroy();
    }

    final public void assign(TElXMLAnyTypeList Source, short AVersion)
    {
        int i;
        TElXMLAnyType Item;
        // Existing items are freed first, then each source item is copied into a fresh element;
        // the source keeps ownership of its own items.
        clear();
        for (int stop = Source.FItems.getCount() - 1, i_ = 0; i_ <= stop; i_++)
        {
            i = i_;
            Item = new TElXMLAnyType(AVersion);
            // Copies the name and a deep clone of the value, while the namespace comes from
            // AVersion through the new element's constructor; a null source slot fails assign's
            // type check and raises the invalid type cast error.
            Item.assign((TElXMLAnyType)Source.FItems.getItem(i));
            FItems.add(Item);
        }
    }

    final public int add(TElXMLAnyType AItem)
    {
        int result = 0;
        // Null is never stored; -1 reports the rejection.
        if (AItem == null)
            result = -1;
        else
            result = FItems.add(AItem);
        return result;
    }

    final public void insert(int Index, TElXMLAnyType AItem)
    {
        // Hands index and item straight to the backing list, without the null rejection of add or
        // the bounds check of delete.
        FItems.insert(Index, AItem);
    }

    final public void delete(int Index)
    {
        if (Index < 0 || getCount() <= Index)
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);

        // The list owns its items, so the element is freed before its slot is removed.
        if (FItems.getItem(Index) != null)
            ((TElXMLAnyType)FItems.getItem(Index)).Free();
        FItems.removeAt(Index);
    }

    final public void clear()
    {
        int i;
        // Every non-null item is freed and its slot nulled before the backing list is emptied.
        for (int stop = FItems.getCount() - 1, i_ = 0; i_ <= stop; i_++)
        {
            i = i_;
            if (FItems.getItem(i) != null)
                ((TElXMLAnyType)FItems.getItem(i)).Free();
            FItems.setItem(i, null);
        }
        ((java.util.ArrayList)FItems).clear();
    }

    static
    {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {
    }

}
