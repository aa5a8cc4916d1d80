package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

public final class SBXMLSOAP
{
    /**
     * The signature handler classes a loaded message can pick from. Each says through its class
     * method isSignatureSupported which Signature elements are its own.
     */
    static final Class[] SignatureHandlerClasses = {
        TElXMLSOAPSignatureHandler.class,
        TElXMLWSSSignatureHandler.class
    };

    /**
     * Returns a new, not yet loaded handler of the first class that supports the Signature
     * element, or null when none does.
     */
    public static final TElXMLSOAPCustomSignatureHandler getSOAPSignatureHandler(TElXMLDOMElement SignatureElement)
    {
        TElXMLSOAPCustomSignatureHandler result = null;
        int i;
        // Order matters: TElXMLSOAPSignatureHandler is asked first, so an element that both
        // classes accept goes to it.
        for (i = 0; i <= SignatureHandlerClasses.length - 1; i++)
        {
            if (TElXMLSOAPCustomSignatureHandler.isSignatureSupported(SignatureHandlerClasses[i], SignatureElement))
            {
                result = TElXMLSOAPCustomSignatureHandler.create(SignatureHandlerClasses[i]);
                return result;
            }
        }
        return result;
    }
}
