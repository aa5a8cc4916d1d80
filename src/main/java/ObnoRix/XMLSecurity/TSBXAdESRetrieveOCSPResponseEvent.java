package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Event raised to fetch an OCSP response from a URI for the given reference.
 */
public final class TSBXAdESRetrieveOCSPResponseEvent extends FpcBaseProcVarType {
    public TSBXAdESRetrieveOCSPResponseEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXAdESRetrieveOCSPResponseEvent(TMethod meth) {
        super(meth);
    }

    public TSBXAdESRetrieveOCSPResponseEvent() {
    }

    public final void invoke(TObject Sender, String URI, TElXMLOCSPRef OCSPRef, TElXAdESRetrieveOCSPResponseEventParams Params) {
        // The arguments go to the bound method as one Object array in this order, which must match
        // the Class array given at binding.
        invokeObjectFunc(new Object[]{Sender, URI, OCSPRef, Params});
    }

    public static interface Callback {
        void tsbxAdESRetrieveOCSPResponseEventCallback(TObject Sender, String URI, TElXMLOCSPRef OCSPRef, TElXAdESRetrieveOCSPResponseEventParams Params);
    }

    /**
     * Reflective binding; the argument order and types must match invoke.
     */
    public TSBXAdESRetrieveOCSPResponseEvent(Callback intf) {
        // The method name string must equal the Callback method's name, because the binding looks
        // the method up by that name.
        super(intf, "tsbxAdESRetrieveOCSPResponseEventCallback", new Class[]{TObject.class, String.class, TElXMLOCSPRef.class, TElXAdESRetrieveOCSPResponseEventParams.class});
    }
}
