package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElOCSPResponse;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Event raised to store an OCSP response outside the signature; the handler returns the URI
 * it can later be retrieved from.
 */
public final class TSBXAdESStoreOCSPResponseEvent extends FpcBaseProcVarType {
    /**
     * Binds a method by name on inst; argTypes must list TObject then TElOCSPResponse, the order
     * invoke passes them.
     */
    public TSBXAdESStoreOCSPResponseEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXAdESStoreOCSPResponseEvent(TMethod meth) {
        super(meth);
    }

    public TSBXAdESStoreOCSPResponseEvent() {
    }

    public final String invoke(TObject Sender, TElOCSPResponse OCSPResponse) {
        // The handler's result is cast to String. Any other type fails here with a
        // ClassCastException, and a null result comes back as null rather than an empty URI.
        return (String)invokeObjectFunc(new Object[]{Sender, OCSPResponse});
    }

    public static interface Callback {
        String tsbxAdESStoreOCSPResponseEventCallback(TObject Sender, TElOCSPResponse OCSPResponse);
    }

    /**
     * Reflective binding; the argument order and types must match invoke.
     */
    public TSBXAdESStoreOCSPResponseEvent(Callback intf) {
        super(intf, "tsbxAdESStoreOCSPResponseEventCallback", new Class[]{TObject.class, TElOCSPResponse.class});
    }
}
