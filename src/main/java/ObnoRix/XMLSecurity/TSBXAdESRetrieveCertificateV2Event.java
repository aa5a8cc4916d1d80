package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Event raised to fetch a certificate from a URI for the given V2 certificate ID.
 */
public final class TSBXAdESRetrieveCertificateV2Event extends FpcBaseProcVarType {
    public TSBXAdESRetrieveCertificateV2Event(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXAdESRetrieveCertificateV2Event(TMethod meth) {
        super(meth);
    }

    public TSBXAdESRetrieveCertificateV2Event() {
    }

    public final void invoke(TObject Sender, String URI, TElXMLCertIDV2 CertID, TElXAdESRetrieveCertificateEventParams Params) {
        // The arguments go to the bound method as one Object array in this order, which must match
        // the Class array given at binding.
        invokeObjectFunc(new Object[]{Sender, URI, CertID, Params});
    }

    public static interface Callback {
        void tsbxAdESRetrieveCertificateV2EventCallback(TObject Sender, String URI, TElXMLCertIDV2 CertID, TElXAdESRetrieveCertificateEventParams Params);
    }

    /**
     * Reflective binding; the argument order and types must match invoke.
     */
    public TSBXAdESRetrieveCertificateV2Event(Callback intf) {
        // The method name string must equal the Callback method's name, because the binding looks
        // the method up by that name.
        super(intf, "tsbxAdESRetrieveCertificateV2EventCallback", new Class[]{TObject.class, String.class, TElXMLCertIDV2.class, TElXAdESRetrieveCertificateEventParams.class});
    }
}
