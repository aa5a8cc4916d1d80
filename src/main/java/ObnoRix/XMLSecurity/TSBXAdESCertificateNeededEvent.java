/*
 * Wraps a handler asked to supply a certificate for a given lookup, returning the chosen
 * TElX509Certificate. It can be bound from an object with method name, a TMethod, or a Callback
 * implementation.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCertificateLookup;
import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBXAdESCertificateNeededEvent extends FpcBaseProcVarType {
    public TSBXAdESCertificateNeededEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXAdESCertificateNeededEvent(TMethod meth) {
        super(meth);
    }

    public TSBXAdESCertificateNeededEvent() {
    }

    /**
     * The reflective result is cast to TElX509Certificate; a null result from the handler passes
     * through as null.
     */
    public final TElX509Certificate invoke(TObject Sender, TElCertificateLookup Lookup) {
        TElX509Certificate result = null;
        result = (TElX509Certificate) invokeObjectFunc(new Object[]{Sender, Lookup});
        return result;
    }

    public static interface Callback {
        TElX509Certificate tsbxAdESCertificateNeededEventCallback(TObject Sender, TElCertificateLookup Lookup);
    }

    /**
     * Binds the Callback method by name with a (TObject, TElCertificateLookup) signature.
     */
    public TSBXAdESCertificateNeededEvent(Callback intf) {
        super(intf, "tsbxAdESCertificateNeededEventCallback", new Class[]{TObject.class, TElCertificateLookup.class});
    }
}
