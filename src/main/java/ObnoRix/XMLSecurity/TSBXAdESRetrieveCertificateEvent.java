/*
 * Wraps a handler asked to retrieve a certificate, receiving the sender, a URI, the certificate
 * identifier and a parameters object. It can be bound from an object with method name, a TMethod,
 * or a Callback implementation.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBXAdESRetrieveCertificateEvent extends FpcBaseProcVarType {
    public TSBXAdESRetrieveCertificateEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXAdESRetrieveCertificateEvent(TMethod meth) {
        super(meth);
    }

    public TSBXAdESRetrieveCertificateEvent() {
    }

    /**
     * The handler returns nothing, so any retrieved data reaches the caller only through the
     * objects passed in, such as Params.
     */
    public final void invoke(TObject Sender, String URI, TElXMLCertID CertID, TElXAdESRetrieveCertificateEventParams Params) {
        invokeObjectFunc(new Object[]{Sender, URI, CertID, Params});
    }

    public static interface Callback {
        void tsbxAdESRetrieveCertificateEventCallback(TObject Sender, String URI, TElXMLCertID CertID, TElXAdESRetrieveCertificateEventParams Params);
    }

    /**
     * Binds the Callback method by name with a (TObject, String, TElXMLCertID,
     * TElXAdESRetrieveCertificateEventParams) signature.
     */
    public TSBXAdESRetrieveCertificateEvent(Callback intf) {
        super(intf, "tsbxAdESRetrieveCertificateEventCallback", new Class[]{TObject.class, String.class, TElXMLCertID.class, TElXAdESRetrieveCertificateEventParams.class});
    }
}
