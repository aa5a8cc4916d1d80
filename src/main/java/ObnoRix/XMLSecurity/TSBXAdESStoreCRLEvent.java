package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElAbstractCRL;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Event raised to store a CRL outside the signature; the handler returns the URI
 * it can later be retrieved from.
 */
public final class TSBXAdESStoreCRLEvent extends FpcBaseProcVarType {
    /**
     * Binds a method by name on inst; argTypes must list TObject then TElAbstractCRL, the order
     * invoke passes them.
     */
    public TSBXAdESStoreCRLEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXAdESStoreCRLEvent(TMethod meth) {
        super(meth);
    }

    public TSBXAdESStoreCRLEvent() {
    }

    public final String invoke(TObject Sender, TElAbstractCRL CRL) {
        // The handler's result is cast to String. Any other type fails here with a
        // ClassCastException, and a null result is returned as null.
        return (String)invokeObjectFunc(new Object[]{Sender, CRL});
    }

    public static interface Callback {
        String tsbxAdESStoreCRLEventCallback(TObject Sender, TElAbstractCRL CRL);
    }

    /**
     * Reflective binding; the argument order and types must match invoke.
     */
    public TSBXAdESStoreCRLEvent(Callback intf) {
        super(intf, "tsbxAdESStoreCRLEventCallback", new Class[]{TObject.class, TElAbstractCRL.class});
    }
}
