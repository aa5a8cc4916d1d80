package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Event raised by a SOAP signature handler around signing (prepare, before and after sign), with
 * the signer it is working with.
 */
public final class TSBXMLSOAPSignEvent extends FpcBaseProcVarType {
    public TSBXMLSOAPSignEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXMLSOAPSignEvent(TMethod meth) {
        super(meth);
    }

    public TSBXMLSOAPSignEvent() {
    }

    /**
     * Returns nothing; the handler works on Signer directly, and its changes are what the caller
     * sees.
     */
    public final void invoke(TObject Sender, TElXMLSigner Signer) {
        invokeObjectFunc(new Object[]{Sender, Signer});
    }

    public static interface Callback {
        void tsbxmlSOAPSignEventCallback(TObject Sender, TElXMLSigner Signer);
    }

    public TSBXMLSOAPSignEvent(Callback intf) {
        // The class array must list TObject then TElXMLSigner, the order invoke passes them.
        super(intf, "tsbxmlSOAPSignEventCallback", new Class[]{TObject.class, TElXMLSigner.class});
    }
}
