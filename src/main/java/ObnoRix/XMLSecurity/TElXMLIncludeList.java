/*
 * Keeps an ordered list of TElXMLInclude objects and owns them. delete, clear and Destroy free the
 * stored includes, so callers must not free an include after adding it. add ignores null.
 * getInclude and delete check bounds and throw 724995 with the offending index.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.TObject;

public class TElXMLIncludeList extends TObject
{
    protected ArrayList FIncludes;

    
    public TElXMLIncludeList()
    {
        super();
        FIncludes = new ArrayList();
    }

    public final int getCount()
    {
        int result = 0;
        result = FIncludes.getCount();
        return result;
    }

    public final TElXMLInclude getInclude(int Index)
    {
        TElXMLInclude result = null;
        if ((Index >= 0) && (getCount() > Index))
            result = (TElXMLInclude)FIncludes.getItem(Index);
        else
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
        return result;
    }

    @Override
    public void Destroy() {
        // The includes are freed before the list that holds them.
        clear();
        Object[] tmp_FIncludes = new Object[] { FIncludes };
        SBUtils.freeAndNil(tmp_FIncludes); FIncludes = (ArrayList)tmp_FIncludes[0];
        super.Destroy();
    }

    public final int add(TElXMLInclude AInclude)
    {
        int result = 0;
        // A null include is not stored; -1 reports this, otherwise the new index is returned.
        if (AInclude == null)
            result = -1;
        else
            result = FIncludes.add(AInclude);
        return result;
    }

    public final void insert(int Index, TElXMLInclude AInclude)
    {
        // Index range and null values are left to the underlying list here.
        FIncludes.insert(Index, AInclude);
    }

    public final void delete(int Index)
    {
        if ((Index >= 0) && (getCount() > Index))
        {
            // The include is freed before its slot is removed; a null entry, possible through
            // insert, is simply removed.
            if (FIncludes.getItem(Index) != null)
                ((TElXMLInclude)FIncludes.getItem(Index)).Free();
            FIncludes.removeAt(Index);
        }
        else
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
    }

    public final void clear()
    {
        for (int Index = 0, stop = FIncludes.getCount() - 1; Index <= stop; Index++)
        {
            if (FIncludes.getItem(Index) != null)
                ((TElXMLInclude)FIncludes.getItem(Index)).Free();
            // Each slot is nulled after its include is freed, so no entry refers to a freed object
            // before the list is emptied.
            FIncludes.setItem(Index, null);
        }
        FIncludes.clear();
    }

    static
    {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() { }

}
