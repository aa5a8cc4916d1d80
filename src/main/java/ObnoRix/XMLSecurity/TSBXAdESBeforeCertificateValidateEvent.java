/*
 * Wraps a handler run before a certificate is checked, receiving the sender, the certificate and
 * the validator that will be used. It can be bound from an object with method name and argument
 * types, a TMethod, or a Callback implementation.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBXAdESBeforeCertificateValidateEvent extends FpcBaseProcVarType {
    public TSBXAdESBeforeCertificateValidateEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXAdESBeforeCertificateValidateEvent(TMethod meth) {
        super(meth);
    }

    public TSBXAdESBeforeCertificateValidateEvent() {
    }

    /**
     * Passes the three arguments as an Object array; any value the handler returns is discarded.
     */
    public final void invoke(TObject Sender, TElX509Certificate Cert, TElX509CertificateValidator CertValidator) {
        invokeObjectFunc(new Object[]{Sender, Cert, CertValidator});
    }

    public static interface Callback {
        void tsbxAdESBeforeCertificateValidateEventCallback(TObject Sender, TElX509Certificate Cert, TElX509CertificateValidator CertValidator);
    }

    /**
     * The name and parameter types given here must match the Callback method exactly for the
     * lookup to succeed.
     */
    public TSBXAdESBeforeCertificateValidateEvent(Callback intf) {
        super(intf, "tsbxAdESBeforeCertificateValidateEventCallback", new Class[]{TObject.class, TElX509Certificate.class, TElX509CertificateValidator.class});
    }
}
