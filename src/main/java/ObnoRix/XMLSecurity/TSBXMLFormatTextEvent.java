package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Event raised when the formatter adds text; the handler returns the text to add in its place.
 */
public final class TSBXMLFormatTextEvent extends FpcBaseProcVarType {
    public TSBXMLFormatTextEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXMLFormatTextEvent(TMethod meth) {
        super(meth);
    }

    public TSBXMLFormatTextEvent() {
    }

    public final String invoke(TObject Sender, String Text, short TextType, int Level, String Path) {
        String result = "";
        // The empty default is always overwritten; a handler returning null yields null here, not
        // an empty string.
        result = (String) invokeObjectFunc(new Object[]{Sender, Text, TextType, Level, Path});
        return result;
    }

    public static interface Callback {
        String tsbxmlFormatTextEventCallback(TObject Sender, String Text, short TextType, int Level, String Path);
    }

    public TSBXMLFormatTextEvent(Callback intf) {
        // short.class for TextType and int.class for Level: the callback must declare primitives,
        // matching the boxed values invoke passes.
        super(intf, "tsbxmlFormatTextEventCallback", new Class[]{TObject.class, String.class, short.class, int.class, String.class});
    }
}
