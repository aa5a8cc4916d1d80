/*
 * Owning list of counter-signature elements backed by an ArrayList: delete and clear free the
 * items they remove, and Destroy clears the list before releasing it. Index-based access checks
 * bounds and raises error 724995 with the offending index.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.TObject;

public class TElXMLCounterSignatureList extends TObject
{
        protected ArrayList FCounterSignatures = new ArrayList();

public final int getCount()
{
        int unused = 0;
        int result = 0;
        result = FCounterSignatures.getCount();
        return result;
}

public final TElXMLCounterSignature getCounterSignature(int Index)
{
        TElXMLCounterSignature result = null;
        if (Index < 0 || getCount() <= Index)
        {
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
        }
        else
        {
            result = (TElXMLCounterSignature) FCounterSignatures.getItem(Index);
        }
        return result;
}

public void Destroy()
{
        clear();
        Object[] listHolder = new Object[1];
        listHolder[0] = FCounterSignatures;
        SBUtils.freeAndNil(listHolder);
        FCounterSignatures = (ArrayList) listHolder[0];
        super.Destroy();
}

/**
 * A null argument is not stored and yields -1; otherwise the new item's index from the backing
 * list is returned.
 */
public final int add(TElXMLCounterSignature ACounterSignature)
{
        int result = 0;
        if (ACounterSignature == null)
        {
            result = -1;
        }
        else
        {
            result = FCounterSignatures.add(ACounterSignature);
        }
        return result;
}

/**
 * Inserts straight into the backing list with no check of its own, so unlike add a null is stored
 * as given.
 */
public final void insert(int Index, TElXMLCounterSignature ACounterSignature)
{
        FCounterSignatures.insert(Index, ACounterSignature);
}

/**
 * Valid indexes are 0 to count - 1; with two items, index 2 or -1 raises 724995. The item is freed
 * before its slot is removed.
 */
public final void delete(int Index)
{
        if (Index < 0 || getCount() <= Index)
        {
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
        }
        else
        {
            if (FCounterSignatures.getItem(Index) != null)
                ((TElXMLCounterSignature) FCounterSignatures.getItem(Index)).Free();
            FCounterSignatures.removeAt(Index);
        }
}

/**
 * Frees every non-null item and nulls its slot, then empties the list; with zero items length_1 is
 * -1 and the loop is skipped.
 */
public final void clear()
{
        int i = 0;
        int length_1 = FCounterSignatures.getCount() - 1;
        i = 0;
        if (length_1 >= i)
        {
            i--;
            do
            {
                i++;
                if (FCounterSignatures.getItem(i) != null)
                    ((TElXMLCounterSignature) FCounterSignatures.getItem(i)).Free();
                FCounterSignatures.setItem(i, null);
            } while (length_1 > i);
        }
        ((java.util.ArrayList) FCounterSignatures).clear();
}





static
{
    fpc_init_typed_consts_helper();
}

public static void fpc_init_typed_consts_helper()
{
}

}
