/*
 * Wraps one child element of a SOAP Body and reads or writes its encodingStyle attribute in the
 * namespace given at construction. Loading only binds an existing element, and the attribute
 * accessors raise EElXMLSOAPError until that has happened.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElXMLSOAPBodyEntry extends TElXMLCustomElement
{
    String FNamespaceURI;

    public final String getEncodingStyle() 
    {
        String result = "";
        // The attribute is looked up in FNamespaceURI, so an encodingStyle attribute in another
        // namespace, or in none, is not seen.
        if (FXMLElement != null)
            result = FXMLElement.getAttributeNS(FNamespaceURI, "encodingStyle");
        else
            throw new EElXMLSOAPError(729104, "Header block is not loaded");
        return result;
    }
    
    public final void setEncodingStyle(String Value)
    {
        if (FXMLElement != null)
            FXMLElement.setAttributeNS(FNamespaceURI, "encodingStyle", Value);
        else
            throw new EElXMLSOAPError(729104, "Header block is not loaded");
    }
    
    public TElXMLSOAPBodyEntry(String ANamespaceURI)
    {
        super();
        FNamespaceURI = ANamespaceURI;
    }
    
    public void Destroy()
    {
        {String[] ref = new String[1];system.fpc_initialize_array_unicodestring(ref, 0);ref[0] = FNamespaceURI;SBUtils.releaseString(ref);FNamespaceURI = ref[0];}
        super.Destroy();
    }
    
    public void loadFromXML(TElXMLDOMElement Element)
    {
        // clear runs before the null check, so a null Element still resets the entry before
        // EElXMLSOAPError 725003 is raised.
        clear();
        if (Element != null)
            FXMLElement = Element;
        else
            throw new EElXMLSOAPError(725003, "No XML element available.");
    }
    
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result = null;
        throw new EElXMLSOAPError(729093, "This operation is not supported");
    }
    
    public String getNamespaceURI()
    {
        String result = "";
        // Returns the namespace passed to the one-argument constructor; the no-argument
        // constructor leaves it null.
        result = FNamespaceURI;
        return result;
    }
    
    public TElXMLSOAPBodyEntry()
    {
        super();
    }

    public static void fpc_init_typed_consts_helper()
    {
    }
    
    static
    {
        fpc_init_typed_consts_helper();
    }
}
