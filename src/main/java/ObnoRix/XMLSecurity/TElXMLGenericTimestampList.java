/*
 * Gives typed access to generic timestamps held in the inherited FTimestamps list. Reads check the
 * index, adds ignore null, and inserts pass straight through.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLAdESError;

public class TElXMLGenericTimestampList extends TElXMLCustomTimestampList
{
  static
  {
    fpc_init_typed_consts_helper();
  }
  
  public static void fpc_init_typed_consts_helper()
  {
  }
  
  public TElXMLGenericTimestampList() { super(); }
  
  public final TElXMLGenericTimestamp getTimestamp_2(int Index) {
    TElXMLGenericTimestamp result = null;
    // Valid indices are 0 to count minus 1. With three items, index 3 or -1 throws 724995.
    if ((Index < 0) || (getCount() <= Index))
      throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
    result = (TElXMLGenericTimestamp)FTimestamps.getItem(Index); return result;
  }
  
  public final int add(TElXMLGenericTimestamp ATimestamp) {
    int result = 0;
    // A null timestamp is not stored and -1 is returned in place of an index.
    if (ATimestamp == null) result = -1; else
      result = FTimestamps.add(ATimestamp);
    return result;
  }
  
  /**
   * This method does no null or index check, so those cases depend entirely on FTimestamps.insert.
   */
  public final void insert(int Index, TElXMLGenericTimestamp ATimestamp) { FTimestamps.insert(Index, ATimestamp);
  }
}
