/*
 * Keeps an ordered list of timestamp objects and owns them. add and insert store the objects as
 * given. delete, clear and Destroy free each stored object before dropping it, so callers must not
 * free a timestamp after adding it.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.TObject;

public class TElXMLCustomTimestampList extends TObject {

    public  int add( TElXMLCustomTimestamp ATimestamp) {
        int result = 0;
        // A null timestamp is not stored and yields -1; otherwise the new index is returned.
        if(ATimestamp == null){
            result = -1;
        }else{
            result = FTimestamps.add(ATimestamp);
        }
        return result;
    }
    
    public final  int getCount() {
        int result = 0;
        result = FTimestamps.getCount();
        return result;
    }
    
    public  void insert( int Index,  TElXMLCustomTimestamp ATimestamp) {
        // Neither the index nor a null timestamp is checked here, unlike add.
        FTimestamps.insert(Index, ATimestamp);
    }
    
    public  TElXMLCustomTimestamp getTimestamp( int Index) {
        TElXMLCustomTimestamp result = null;
        // Valid indexes are 0 to getCount() - 1; anything else raises EElXMLAdESError carrying the
        // index.
        if((Index < 0) || (getCount() <= Index)){
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
        }

        return (TElXMLCustomTimestamp) FTimestamps.getItem(Index);
    }
    
    public void Destroy() {
        // Stored timestamps are freed before the list itself.
        clear();
        Object[] holder = new Object[1];
        holder[0] = FTimestamps;
        SBUtils.freeAndNil(holder);
        FTimestamps = (ArrayList) holder[0];
        super.Destroy();
    }
    
    public final  void delete( int Index) {
        if((Index < 0) || (getCount() <= Index)){
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
        }
        ((TElXMLCustomTimestamp) FTimestamps.getItem(Index)).Free();
        FTimestamps.removeAt(Index);
    }
    
    public final  void clear() {
        int i = 0;
        for ( i = 0; i < FTimestamps.getCount(); i++) {
            ((TElXMLCustomTimestamp) FTimestamps.getItem(i)).Free();
            FTimestamps.setItem(i, null);
        }
        FTimestamps.clear();
    }
    
    /**
     * Created with the object, so the list exists before any constructor body runs.
     */
    protected  ArrayList FTimestamps = new ArrayList();
    public TElXMLCustomTimestampList(){
        super();
    }
    static {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {}
}
