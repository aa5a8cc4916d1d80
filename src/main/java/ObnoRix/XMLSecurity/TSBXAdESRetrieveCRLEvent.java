/*
 * Wraps a handler asked to retrieve a CRL, receiving the sender, a URI, the CRL reference and a
 * parameters object. It can be bound from an object with method name, a TMethod, or a Callback
 * implementation.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBXAdESRetrieveCRLEvent extends FpcBaseProcVarType {
    public TSBXAdESRetrieveCRLEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXAdESRetrieveCRLEvent(TMethod meth) {
        super(meth);
    }

    public TSBXAdESRetrieveCRLEvent() {
    }

    /**
     * The handler returns nothing, so any result reaches the caller only through the objects
     * passed in, such as Params.
     */
    public final void invoke(TObject Sender, String URI, TElXMLCRLRef CRLRef, TElXAdESRetrieveCRLEventParams Params) {
        invokeObjectFunc(new Object[]{Sender, URI, CRLRef, Params});
    }

    public static interface Callback {
        void tsbxAdESRetrieveCRLEventCallback(TObject Sender, String URI, TElXMLCRLRef CRLRef, TElXAdESRetrieveCRLEventParams Params);
    }

    /**
     * Binds the Callback method by name with a (TObject, String, TElXMLCRLRef,
     * TElXAdESRetrieveCRLEventParams) signature.
     */
    public TSBXAdESRetrieveCRLEvent(Callback intf) {
        super(intf, "tsbxAdESRetrieveCRLEventCallback", new Class[]{TObject.class, String.class, TElXMLCRLRef.class, TElXAdESRetrieveCRLEventParams.class});
    }
}
