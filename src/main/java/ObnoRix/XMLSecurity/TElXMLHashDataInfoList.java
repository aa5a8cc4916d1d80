/*
 * Keeps an owning, index-ordered list of HashDataInfo entries. delete and clear free the entries
 * they remove, and Destroy clears before freeing the backing list. add ignores null,
 * getHashDataInfo checks bounds, and insert passes through without checks.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.TObject;

public class TElXMLHashDataInfoList extends TObject
{
  /**
   * Entries belong to the list: delete and clear free them, so a caller must not free an entry it
   * has added, or keep using one after removal.
   */
  protected ArrayList FHashes;
  
  
  static
  {
    fpc_init_typed_consts_helper();
  }
  
  
  public TElXMLHashDataInfoList()
  {
    super();
    FHashes = new ArrayList();
  }
  
  public final int getCount() {
    int result = 0;
    result = FHashes.getCount();return result;
  }
  
  public final TElXMLHashDataInfo getHashDataInfo(int Index) { TElXMLHashDataInfo result = null;
    // With two entries, index 2 or -1 throws 724995.
    if ((Index < 0) || (getCount() <= Index))
      throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
    result = (TElXMLHashDataInfo)FHashes.getItem(Index); return result;
  }
  
  public void Destroy()
  {
    Object[] temp = new Object[1];
    
    // Clearing first frees every entry; freeing only the backing list would leave them unfreed.
    clear();
    
    temp[0] = FHashes;
    SBUtils.freeAndNil(temp);
    FHashes = (ArrayList)temp[0];
    
    super.Destroy();
  }
  
  public final int add(TElXMLHashDataInfo AHashDataInfo) {
    int result = 0;
    if (AHashDataInfo == null) result = -1; else
      result = FHashes.add(AHashDataInfo);
    return result;
  }
  
  public final void insert(int Index, TElXMLHashDataInfo AHashDataInfo)
  {
    FHashes.insert(Index, AHashDataInfo);
  }
  
  public final void delete(int Index)
  {
    if ((Index < 0) || (getCount() <= Index))
      throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
    Object temp = null;
    // The entry is fetched and freed before removeAt shifts the later items down.
    temp = FHashes.getItem(Index);
    if (temp != null)
      ((TElXMLHashDataInfo)temp).Free();
    FHashes.removeAt(Index);
  }
  
  public final void clear()
  {
    Object temp = null;
    
    // On an empty list _stop is -1 and the loop is skipped. Otherwise i starts at -1 and is
    // incremented to 0 on entry, visiting 0 through _stop. Null slots are skipped, and each slot
    // is nulled before the final clear.
    int _stop = FHashes.getCount() - 1;int i = 0;
    if (_stop >= i) {
      i--;
      do { i++; temp = FHashes.getItem(i);
        if (temp != null)
          ((TElXMLHashDataInfo)temp).Free();
        FHashes.setItem(i, null);
      } while (_stop > i);
    }
    
    FHashes.clear();
  }
  
  public static void fpc_init_typed_consts_helper() {}
}
