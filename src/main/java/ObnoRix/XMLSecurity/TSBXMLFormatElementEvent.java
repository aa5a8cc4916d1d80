package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Event raised when the formatter appends an element; the handler sets the whitespace before the
 * start tag and the end tag in Params.
 */
public final class TSBXMLFormatElementEvent extends FpcBaseProcVarType {
    public TSBXMLFormatElementEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXMLFormatElementEvent(TMethod meth) {
        super(meth);
    }

    public TSBXMLFormatElementEvent() {
    }

    /**
     * Returns nothing: the handler's choice reaches the formatter only through Params.
     */
    public final void invoke(TObject Sender, TElXMLDOMElement Element, int Level, String Path, TElXMLFormatElementParams Params) {
        invokeObjectFunc(new Object[]{Sender, Element, Level, Path, Params});
    }

    public static interface Callback {
        void tsbxmlFormatElementEventCallback(TObject Sender, TElXMLDOMElement Element, int Level, String Path, TElXMLFormatElementParams Params);
    }

    public TSBXMLFormatElementEvent(Callback intf) {
        // int.class for Level: the callback must declare a primitive int, though invoke passes
        // Level boxed.
        super(intf, "tsbxmlFormatElementEventCallback", new Class[]{TObject.class, TElXMLDOMElement.class, int.class, String.class, TElXMLFormatElementParams.class});
    }
}
