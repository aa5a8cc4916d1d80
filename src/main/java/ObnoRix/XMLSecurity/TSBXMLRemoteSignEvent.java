package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Event asking the handler to sign a digest elsewhere; it returns the raw signature bytes.
 */
public final class TSBXMLRemoteSignEvent extends FpcBaseProcVarType {
    public TSBXMLRemoteSignEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXMLRemoteSignEvent(TMethod meth) {
        super(meth);
    }

    public TSBXMLRemoteSignEvent() {
    }

    public final byte[] invoke(TObject Sender, byte[] Hash) {
        byte[] result = null;
        // The handler's array is returned as is. A null from the handler reaches the caller as
        // null, and any other type throws ClassCastException.
        result = (byte[]) invokeObjectFunc(new Object[]{Sender, Hash});
        return result;
    }

    public static interface Callback {
        byte[] tsbxmlRemoteSignEventCallback(TObject Sender, byte[] Hash);
    }

    public TSBXMLRemoteSignEvent(Callback intf) {
        // byte[].class must stay in step with the Hash parameter of the callback.
        super(intf, "tsbxmlRemoteSignEventCallback", new Class[]{TObject.class, byte[].class});
    }
}
