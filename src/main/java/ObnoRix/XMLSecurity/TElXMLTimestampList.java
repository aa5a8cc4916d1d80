/*
 * Typed view over the inherited FTimestamps collection for TElXMLTimestamp items: getTimestamp_2
 * rejects indexes outside 0..getCount()-1 and add returns -1 instead of storing null.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLAdESError;

public class TElXMLTimestampList extends TElXMLCustomTimestampList 
{
	
public final TElXMLTimestamp getTimestamp_2(int Index)
{
	TElXMLTimestamp result = null;
	if (Index < 0 || getCount() <= Index) throw new EElXMLAdESError(724995, "Index out of bounds (%d).",
		Index);
	result = (TElXMLTimestamp) FTimestamps.getItem(Index);
	return result;
}


public static void fpc_init_typed_consts_helper()
{
}

static
{
	fpc_init_typed_consts_helper();
}


public final int add(TElXMLTimestamp ATimestamp)
{
	int result = 0;
	if (ATimestamp == null)
		result = -1;
	else
		result = FTimestamps.add(ATimestamp);
	return result;
}


public final void insert(int Index, TElXMLTimestamp ATimestamp)
{
	// Passes the index and item straight through, with no null or index check of its own.
	FTimestamps.insert(Index, ATimestamp);
}


}
