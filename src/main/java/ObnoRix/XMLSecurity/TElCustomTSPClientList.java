/*
 * Keeps an ordered, index-addressed list of timestamp client objects in a backing ArrayList and
 * can own them. When built with AOwnItems true, delete, clear and Destroy call Free on each stored
 * client before dropping it. Index reads and deletes check bounds and raise an XAdES error on a
 * bad index, while add rejects null by returning -1. Destroy runs clear first, so owned clients
 * are freed before the backing list itself is released.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.TObject;

public class TElCustomTSPClientList extends TObject 
{

    final public int getCount()
    {
        int Result = 0;
        Result = FTSPClients.getCount();
        return Result;
    }

    final public TElCustomTSPClient getTSPClient(int Index)
    {
        TElCustomTSPClient result = null;
        // Valid indices run from 0 to getCount()-1; with 3 clients, index 3 or -1 raises the
        // out-of-bounds error instead of reaching the backing list.
        if (Index < 0 || getCount() <= Index)
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
        result = (TElCustomTSPClient)FTSPClients.getItem(Index);
        return result;
    }

    public TElCustomTSPClientList(boolean AOwnItems)
    {
        super();
        FTSPClients = new ArrayList();
        FOwnItems = AOwnItems;
    }

    @Override
    public void Destroy()
    {
        // Clearing first frees owned clients while the backing list still holds their references;
        // releasing the list first would lose them.
        clear();
        Object[] tmpObj__ = new Object[]{FTSPClients};
        SBUtils.freeAndNil(tmpObj__);
        FTSPClients = (ArrayList) tmpObj__[0];
        super.Destroy();
    }

    final public int add(TElCustomTSPClient ATSPClient)
    {
        int result = 0;
        // A null client is never stored; -1 reports the rejection, otherwise the backing list's
        // add result is returned.
        if (ATSPClient == null)
            result = -1;
        else
            result = FTSPClients.add(ATSPClient);
        return result;
    }

    final public void insert(int Index, TElCustomTSPClient ATSPClient)
    {
        // Passes the index and client straight to the backing list, with neither the null
        // rejection of add nor the bounds check of delete.
        FTSPClients.insert(Index, ATSPClient);
    }

    final public void delete(int Index)
    {
        if (Index < 0 || getCount() <= Index)
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
        // Only an owning list frees the client; a non-owning list just removes the reference and
        // leaves the client alive for its caller.
        if (FOwnItems && FTSPClients.getItem(Index) != null)
            ((TElCustomTSPClient)FTSPClients.getItem(Index)).Free();
        FTSPClients.removeAt(Index);
    }

    final public void clear()
    {
        int i;
        if (FOwnItems)
        {
            // For an owning list, every non-null slot is freed and nulled before the backing list
            // is emptied; null slots, which insert can leave, are skipped.
            for (int stop = FTSPClients.getCount() - 1, i_ = 0; i_ <= stop; i_++)
            {
                i = i_;
                if (FTSPClients.getItem(i) != null)
                    ((TElCustomTSPClient)FTSPClients.getItem(i)).Free();
                FTSPClients.setItem(i, null);
            }
        }
        ((java.util.ArrayList)FTSPClients).clear();
    }

    public boolean getOwnItems()
    {
        boolean result = false;
        result = FOwnItems;
        return result;
    }

    protected ArrayList FTSPClients;
    protected boolean FOwnItems;

    public TElCustomTSPClientList()
    {
    }

    static
    {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {
    }

}
