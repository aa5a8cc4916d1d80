/*
 * Models an XML Encryption EncryptedKey element on top of the shared encrypted-type base. It adds
 * a Recipient attribute and a CarriedKeyName child. Loading and saving first run the base and then
 * handle these two fields, writing each one only when it is non-empty.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElXMLEncryptedKey extends TElXMLEncryptedType
{
    /**
     * An empty or null value means saveToXML writes no Recipient attribute.
     */
    protected String FRecipient;
    protected String FCarriedKeyName;

    static
    {
        fpc_init_typed_consts_helper();
    }

    public TElXMLEncryptedKey(  )
    {
        super();
        // The base checks the element's local name against this value and creates the element with
        // it.
        FName = "EncryptedKey";
        FRecipient = SBXMLDefs.EmptyXMLString;
        FCarriedKeyName = SBXMLDefs.EmptyXMLString;
    }

    public void Destroy(
         )
    {
        String[] strHolder = new String[1]; system.fpc_initialize_array_unicodestring(strHolder,0); strHolder[0] = FRecipient; SBUtils.releaseString(strHolder); FRecipient = strHolder[0];
        String[] strHolder2 = new String[1]; system.fpc_initialize_array_unicodestring(strHolder2,0); strHolder2[0] = FCarriedKeyName; SBUtils.releaseString(strHolder2); FCarriedKeyName = strHolder2[0];
        super.Destroy();
    }

    public void clear(
         )
    {
        super.clear();
        FRecipient = SBXMLDefs.EmptyXMLString;
        FCarriedKeyName = SBXMLDefs.EmptyXMLString;
    }

    public boolean isEmpty(
         )
    {
        boolean result;
        int i = 0;
        // Both extra strings must be empty as well, and null counts as empty.
        result = super.isEmpty() && (FRecipient == null ? 0 : FRecipient.length()) == 0 && (FCarriedKeyName == null ? 0 : FCarriedKeyName.length()) == 0;
        return result;
    }

    public void loadFromXML( TElXMLDOMElement Element)
    {
        TElXMLDOMElement temp = null;
        super.loadFromXML(Element);
        // Read whether or not the attribute exists; the result is whatever getAttribStrings
        // returns for it.
        FRecipient = Element.getAttribStrings("Recipient");
        // If no CarriedKeyName child exists, the field keeps the empty value set by clear(), which
        // the base load ran.
        temp = SBXMLSec.findChildElementEnc(Element, "CarriedKeyName");
        if (temp != null)
            FCarriedKeyName = SBXMLUtils.getStrictTextFromXMLElement(temp);
    }

    public TElXMLDOMElement saveToXML(
         TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result;
        TElXMLDOMElement temp = null;
        result = super.saveToXML(Document, Formatter);
        if ((FRecipient == null ? 0 : FRecipient.length()) > 0)
            result.setAttribStrings("Recipient", FRecipient);
        if ((FCarriedKeyName == null ? 0 : FCarriedKeyName.length()) > 0)
        {
            // Appended after every child the base wrote, so it follows CipherData and
            // EncryptionProperties. Its text is added after the element is attached.
            temp = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#", "CarriedKeyName");
            result.appendChild(temp);
            SBXMLUtils.addTextToXMLElement(FCarriedKeyName, temp);
        }
        return result;
    }

    public String getCarriedKeyName(
         )
    {
        String result;
        result = "";
        result = FCarriedKeyName;
        return result;
    }

    public void setCarriedKeyName(String value)
    {
        FCarriedKeyName = value;
    }

    public String getRecipient(
         )
    {
        String result;
        result = "";
        result = FRecipient;
        return result;
    }

    public void setRecipient(String value)
    {
        FRecipient = value;
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

}
