package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Event raised to store a certificate outside the signature; the handler returns the URI
 * it can later be retrieved from.
 */
public final class TSBXAdESStoreCertificateEvent extends FpcBaseProcVarType {
    /**
     * Binds a method by name on inst; argTypes must list TObject then TElX509Certificate, the
     * order invoke passes them.
     */
    public TSBXAdESStoreCertificateEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXAdESStoreCertificateEvent(TMethod meth) {
        super(meth);
    }

    public TSBXAdESStoreCertificateEvent() {
    }

    public final String invoke(TObject Sender, TElX509Certificate Cert) {
        // The handler's result is cast to String. Any other type fails here with a
        // ClassCastException, and a null result comes back as null rather than an empty URI.
        return (String)invokeObjectFunc(new Object[]{Sender, Cert});
    }

    public static interface Callback {
        String tsbxAdESStoreCertificateEventCallback(TObject Sender, TElX509Certificate Cert);
    }

    /**
     * Reflective binding; the argument order and types must match invoke.
     */
    public TSBXAdESStoreCertificateEvent(Callback intf) {
        super(intf, "tsbxAdESStoreCertificateEventCallback", new Class[]{TObject.class, TElX509Certificate.class});
    }
}
