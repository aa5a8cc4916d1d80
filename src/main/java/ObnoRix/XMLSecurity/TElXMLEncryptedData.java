/*
 * Models an XML Encryption EncryptedData element and extends the shared encrypted-type base with
 * two namespace prefixes and an optional EncryptedKey. loadFromXML lets the base parse the element
 * and clear old state first. It then takes the first EncryptedKey out of the parsed KeyInfo list,
 * or falls back to a direct EncryptedKey child. saveToXML lets the base build the element and
 * declares the prefixes. It then writes the key inside a KeyInfo child, creating that KeyInfo just
 * before CipherData when the base wrote none.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElXMLEncryptedData extends TElXMLEncryptedType
{
    /**
     * Passed as given to SBXMLUtils.addPrefixes, together with the xmlenc namespace, each time the
     * element is saved.
     */
    protected String FEncryptionPrefix;
    protected String FSignaturePrefix;
    /**
     * Stays null until getEncryptedKey, setEncryptedKey or loadFromXML fills it. While it is null,
     * saveToXML writes no key and isEmpty ignores it.
     */
    protected TElXMLEncryptedKey FEncryptedKey ;

    static
    {
        fpc_init_typed_consts_helper();
    }

    /**
     * Creates the key on first use and copies the current crypto provider manager into it only at
     * that moment. A later setCryptoProviderManager on this object leaves an existing key
     * unchanged.
     */
    public final TElXMLEncryptedKey getEncryptedKey(
        )
    {
        TElXMLEncryptedKey result;
        result = null;
        if ((FEncryptedKey == null))
        {
            FEncryptedKey = new TElXMLEncryptedKey();
            FEncryptedKey.setCryptoProviderManager(FCryptoProviderManager);
        }
        result = FEncryptedKey;
        return result;
    }

    public TElXMLEncryptedData(  ) 
    {
        super();
        // The base uses this local name to check the element in loadFromXML and to create it in
        // saveToXML.
        FName = "EncryptedData";
        FEncryptionPrefix = "#default xenc";
        FSignaturePrefix = "ds";
        FEncryptedKey = null;
    }

    public void Destroy(
        )
    {
        // Frees the key before super.Destroy frees the shared child objects and strings.
        Object[] objHolder = new Object[1]; objHolder[0] = FEncryptedKey; SBUtils.freeAndNil(objHolder); FEncryptedKey = (TElXMLEncryptedKey) objHolder[0];
        String[] strHolder = new String[1]; system.fpc_initialize_array_unicodestring(strHolder,0); strHolder[0] = FEncryptionPrefix; SBUtils.releaseString(strHolder); FEncryptionPrefix = strHolder[0];
        String[] strHolder2 = new String[1]; system.fpc_initialize_array_unicodestring(strHolder2,0); strHolder2[0] = FSignaturePrefix; SBUtils.releaseString(strHolder2); FSignaturePrefix = strHolder2[0];
        super.Destroy();
    }

    /**
     * Runs when the base loadFromXML calls clear(), so any key from an earlier load is freed
     * before a new parse.
     */
    public void clear(
        )
    {
        super.clear();
        Object[] objHolder = new Object[1]; objHolder[0] = FEncryptedKey; SBUtils.freeAndNil(objHolder); FEncryptedKey = (TElXMLEncryptedKey) objHolder[0];
    }

    public boolean isEmpty(
        )
    {
        boolean result;
        int i = 0;
        result = super.isEmpty();
        // A key that is absent or itself empty does not make the element non-empty.
        result = result && (FEncryptedKey == null || FEncryptedKey.isEmpty());
        return result;
    }

    public void loadFromXML( TElXMLDOMElement Element)
    {
        TElXMLDOMElement temp = null;
        TElXMLDOMNode atElem = null;
        int i = 0;
        int last = 0;
        // The base call ends with FEncryptedKey set to null through the overridden clear(). The
        // fallback below depends on that.
        super.loadFromXML(Element);
        // Looks for the first KeyInfo item that wraps an EncryptedKey element in the xmlenc
        // namespace or with the xenc prefix. For example, if a KeyInfo with 3 items holds the key
        // at index 1, the key is loaded and the item is deleted, leaving 2 items. Because the item
        // is deleted, the base does not write it again beside the key that saveToXML adds.
        if (FKeyInfo != null)
            for (i = 0, last = FKeyInfo.getCount() - 1; i <= last; i++)
                if (FKeyInfo.getItem(i) instanceof TElXMLKeyInfoNode)
                {
                    atElem = ((TElXMLKeyInfoNode) FKeyInfo.getItem(i)).getValue();
                    // node type 1 is an element node
                    if (atElem.getNodeType() == 1 && 0 == (system.fpc_unicodestr_compare_equal( atElem.getLocalName(), "EncryptedKey" )) && (system.fpc_unicodestr_compare_equal( atElem.getNamespaceURI(), "http://www.w3.org/2001/04/xmlenc#" ) == 0 || system.fpc_unicodestr_compare_equal( atElem.getPrefix(), "xenc" ) == 0))
                    {
                        getEncryptedKey().loadFromXML((TElXMLDOMElement)atElem);
                        FKeyInfo.delete(i);
                        // Deleting shifts the later items down one place, so the loop stops at the
                        // first match.
                        break;
                    }
                }
        // Checks for a key written directly under EncryptedData rather than inside KeyInfo.
        if ((FEncryptedKey == null))
        {
            temp = SBXMLSec.findChildElementEnc(Element, "EncryptedKey");
            if (temp != null)
                getEncryptedKey().loadFromXML(temp);
        }
    }

    public TElXMLDOMElement saveToXML(
         TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result;
        TElXMLDOMNode elem = null;
        TElXMLDOMElement temp = null;
        TElXMLDOMElement cipherData = null;
        // The base has already appended the EncryptionMethod, KeyInfo, CipherData and
        // EncryptionProperties children that are not empty, in that order.
        result = super.saveToXML(Document, Formatter);
        SBXMLUtils.addPrefixes(result, FEncryptionPrefix, "http://www.w3.org/2001/04/xmlenc#");
        SBXMLUtils.addPrefixes(result, FSignaturePrefix, "http://www.w3.org/2000/09/xmldsig#");
        if (FEncryptedKey != null)
        {
            try
            {
                // When KeyInfo was empty the base wrote no KeyInfo element, so one is built here
                // to hold the key.
                temp = SBXMLSec.findChildElementSig(result, "KeyInfo");
                if (temp == null)
                {
                    // KeyInfo must come before CipherData. It is appended at the end only when
                    // there is no CipherData.
                    cipherData = SBXMLSec.findChildElementEnc(result, "CipherData");
                    if (cipherData == null)
                    {
                        if ((Formatter == null))
                        {
                            // getKeyInfo() may create an empty KeyInfo, which then serves only as
                            // the key's container.
                            temp = getKeyInfo().saveToXML(Document);
                            result.appendChild(temp);
                        }
                        else
                        {
                            // The formatter does not return the node it adds, so the KeyInfo
                            // element is found again by name.
                            Formatter.appendElement(result, getKeyInfo(), Document);
                            temp = SBXMLSec.findChildElementSig(result, "KeyInfo");
                        }
                    }
                    else
                    {
                        if ((Formatter == null))
                        {
                            temp = getKeyInfo().saveToXML(Document);
                            result.insertBefore(temp, cipherData);
                        }
                        else
                        {
                            // the whitespace the formatter put before CipherData stays its own
                            Formatter.insertBefore(result, ((cipherData.getPreviousSibling() != null) && (cipherData.getPreviousSibling().getNodeType() == 3)) ? cipherData.getPreviousSibling() : cipherData, getKeyInfo(), Document);
                            temp = SBXMLSec.findChildElementSig(result, "KeyInfo");
                        }
                    }
                }
                // From here temp is the KeyInfo element, whether it was found or just built.
                if ((Formatter == null))
                {
                    elem = FEncryptedKey.saveToXML(Document);
                    temp.appendChild(elem);
                }
                else
                {
                    Formatter.push(result);
                    // a trailing text node (the formatter's closing whitespace) stays after the key
                    if ((temp.getLastChild() != null) && (temp.getLastChild().getNodeType() == 3))
                        Formatter.insertBefore(temp, temp.getLastChild(), FEncryptedKey, Document);
                    else
                        Formatter.appendElement(temp, FEncryptedKey, Document);
                    Formatter.pop();
                }
            }
            catch(Throwable e)
            {
                // On any failure the partly built element is freed and the exception is rethrown,
                // so callers never receive a half-written element.
                Object[] objHolder = new Object[1]; objHolder[0] = result; SBUtils.freeAndNil(objHolder); result = (TElXMLDOMElement) objHolder[0];
                throw e;
            }
        }

        return result;
    }

    public String getEncryptionPrefix(
        )
    {
        String result;
        result = "";
        result = FEncryptionPrefix;
        return result;
    }

    public void setEncryptionPrefix(String value)
    {
        FEncryptionPrefix = value;
    }

    public String getSignaturePrefix(
        )
    {
        String result;
        result = "";
        result = FSignaturePrefix;
        return result;
    }

    public void setSignaturePrefix(String value)
    {
        FSignaturePrefix = value;
    }

    public void setEncryptedKey(TElXMLEncryptedKey value)
    {
        FEncryptedKey = value;
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

}
