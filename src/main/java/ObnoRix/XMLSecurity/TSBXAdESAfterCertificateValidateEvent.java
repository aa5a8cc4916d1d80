/*
 * Wraps a handler run after a certificate has been checked, passing the sender, the certificate,
 * the validator used, the resulting validity and an int reason. The handler can be given as an
 * object with method name and argument types, as a TMethod, or as a Callback implementation.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBCertificateValidity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBXAdESAfterCertificateValidateEvent extends FpcBaseProcVarType {
    public TSBXAdESAfterCertificateValidateEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXAdESAfterCertificateValidateEvent(TMethod meth) {
        super(meth);
    }

    public TSBXAdESAfterCertificateValidateEvent() {
    }

    /**
     * Packs the five arguments into an Object array for reflective dispatch; Reason is boxed to
     * Integer while the bound signature declares int.class.
     */
    public final void invoke(TObject Sender, TElX509Certificate Cert, TElX509CertificateValidator CertValidator, TSBCertificateValidity Validity, int Reason) {
        invokeObjectFunc(new Object[]{Sender, Cert, CertValidator, Validity, Reason});
    }

    public static interface Callback {
        void tsbxAdESAfterCertificateValidateEventCallback(TObject Sender, TElX509Certificate Cert, TElX509CertificateValidator CertValidator, TSBCertificateValidity Validity, int Reason);
    }

    /**
     * Binds the interface method by its exact name and parameter types, which must match the
     * Callback declaration.
     */
    public TSBXAdESAfterCertificateValidateEvent(Callback intf) {
        super(intf, "tsbxAdESAfterCertificateValidateEventCallback", new Class[]{TObject.class, TElX509Certificate.class, TElX509CertificateValidator.class, TSBCertificateValidity.class, int.class});
    }
}
