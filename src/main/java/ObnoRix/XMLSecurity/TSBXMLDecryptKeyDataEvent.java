package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Event raised by a decryption transform while decryption fails; the handler may hand a new key
 * in Params.KeyData and set Params.Result to try again.
 */
public final class TSBXMLDecryptKeyDataEvent extends FpcBaseProcVarType {
    public TSBXMLDecryptKeyDataEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXMLDecryptKeyDataEvent(TMethod meth) {
        super(meth);
    }

    public TSBXMLDecryptKeyDataEvent() {
    }

    /**
     * Returns nothing: the handler answers only by writing Params, so the caller must read Params
     * after the call.
     */
    public final void invoke(TObject Sender, TElXMLDOMElement EncryptedData, TElXMLDecryptor Decryptor, int ErrorCode, TELXMLDecryptKeyDataEventParams Params) {
        invokeObjectFunc(new Object[]{Sender, EncryptedData, Decryptor, ErrorCode, Params});
    }

    public static interface Callback {
        void tsbxmlDecryptKeyDataEventCallback(TObject Sender, TElXMLDOMElement EncryptedData, TElXMLDecryptor Decryptor, int ErrorCode, TELXMLDecryptKeyDataEventParams Params);
    }

    public TSBXMLDecryptKeyDataEvent(Callback intf) {
        // int.class, not Integer.class: the callback must declare ErrorCode as a primitive int,
        // though invoke passes it boxed.
        super(intf, "tsbxmlDecryptKeyDataEventCallback", new Class[]{TObject.class, TElXMLDOMElement.class, TElXMLDecryptor.class, int.class, TELXMLDecryptKeyDataEventParams.class});
    }
}
