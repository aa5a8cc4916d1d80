/*
 * Wraps a handler run before an unsigned property is saved, receiving the sender and the
 * TElXMLAdESElement about to be written. It can be bound from an object with method name, a
 * TMethod, or a Callback implementation.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBXAdESBeforeSaveUnsignedPropertyEvent extends FpcBaseProcVarType {
    public TSBXAdESBeforeSaveUnsignedPropertyEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXAdESBeforeSaveUnsignedPropertyEvent(TMethod meth) {
        super(meth);
    }

    public TSBXAdESBeforeSaveUnsignedPropertyEvent() {
    }

    /**
     * Forwards both arguments as an Object array; the handler returns nothing.
     */
    public final void invoke(TObject Sender, TElXMLAdESElement Element) {
        invokeObjectFunc(new Object[]{Sender, Element});
    }

    public static interface Callback {
        void tsbxAdESBeforeSaveUnsignedPropertyEventCallback(TObject Sender, TElXMLAdESElement Element);
    }

    /**
     * Binds the Callback method by name with a (TObject, TElXMLAdESElement) signature.
     */
    public TSBXAdESBeforeSaveUnsignedPropertyEvent(Callback intf) {
        super(intf, "tsbxAdESBeforeSaveUnsignedPropertyEventCallback", new Class[]{TObject.class, TElXMLAdESElement.class});
    }
}
