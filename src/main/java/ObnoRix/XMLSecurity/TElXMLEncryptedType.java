/*
 * Serves as the common base for EncryptedData and EncryptedKey elements. It holds the Id, Type,
 * MimeType and Encoding attributes and four optional child objects that are created on first
 * access. loadFromXML clears the object, checks the element's name against FName, reads the
 * attributes and loads any children found. saveToXML creates the element, writes the non-empty
 * attributes, and appends the non-empty children in a fixed order: EncryptionMethod, KeyInfo,
 * CipherData, EncryptionProperties. Subclasses set FName in their constructors and extend clear,
 * isEmpty, load and save.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.XML.EElXMLEncryptedDataStructureError;
import ObnoRix.XML.EElXMLEncryptionError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElXMLEncryptedType extends TElXMLCustomElement
{
    /**
     * Given to KeyInfo only when getKeyInfo creates it. clear() keeps this value.
     */
    protected TElCustomCryptoProviderManager FCryptoProviderManager;

    /**
     * Each subclass assigns it in its constructor. It is used both to accept elements on load and
     * to name the created element on save. clear() does not reset it.
     */
    protected String FName = SBXMLDefs.EmptyXMLString;
    /**
     * The child objects stay null until a getter, a setter or loadFromXML fills them. A child that
     * is null or empty is not written.
     */
    protected TElXMLEncryptionMethodType FEncryptionMethod;
    protected TElXMLCipherData FCipherData;
    protected TElXMLKeyInfo FKeyInfo;
    protected TElXMLEncryptionProperties FEncryptionProperties;
    protected String FID = SBXMLDefs.EmptyXMLString;
    protected String FMimeType = SBXMLDefs.EmptyXMLString;
    protected String FType = SBXMLDefs.EmptyXMLString;
    protected String FEncoding = SBXMLDefs.EmptyXMLString;

    static
    {
        fpc_init_typed_consts_helper();
    }

    /**
     * The lazy getters never return null; their first call creates an empty child.
     */
    public final TElXMLCipherData getCipherData(
        )
    {
        TElXMLCipherData result;
        result = null;
        if ((FCipherData == null))
            FCipherData = new TElXMLCipherData();
        result = FCipherData;
        return result;
    }

    public final TElXMLEncryptionMethodType getEncryptionMethod(
        )
    {
        TElXMLEncryptionMethodType result;
        result = null;
        if ((FEncryptionMethod == null))
            FEncryptionMethod = new TElXMLEncryptionMethodType();
        result = FEncryptionMethod;
        return result;
    }

    public final TElXMLEncryptionProperties getEncryptionProperties(
        )
    {
        TElXMLEncryptionProperties result;
        result = null;
        if ((FEncryptionProperties == null))
            FEncryptionProperties = new TElXMLEncryptionProperties();
        result = FEncryptionProperties;
        return result;
    }

    /**
     * The manager is copied only when the KeyInfo is created. Changing it later does not reach an
     * existing KeyInfo.
     */
    public final TElXMLKeyInfo getKeyInfo(
        )
    {
        TElXMLKeyInfo result;
        result = null;
        if ((FKeyInfo == null))
        {
            FKeyInfo = new TElXMLKeyInfo();
            FKeyInfo.setCryptoProviderManager(FCryptoProviderManager);
        }
        result = FKeyInfo;
        return result;
    }

    public TElXMLEncryptedType(  ) 
    {
        super();
        FEncryptionMethod = null;
        FCipherData = null;
        FKeyInfo = null;
        FEncryptionProperties = null;
        FCryptoProviderManager = null;
    }

    public void Destroy(
        )
    {
        // Frees the four children and releases the strings before the superclass cleanup runs.
        Object[] objHolder = new Object[1]; objHolder[0] = FEncryptionMethod; SBUtils.freeAndNil(objHolder); FEncryptionMethod = (TElXMLEncryptionMethodType) objHolder[0];
        Object[] objHolder2 = new Object[1]; objHolder2[0] = FCipherData; SBUtils.freeAndNil(objHolder2); FCipherData = (TElXMLCipherData) objHolder2[0];
        Object[] objHolder3 = new Object[1]; objHolder3[0] = FKeyInfo; SBUtils.freeAndNil(objHolder3); FKeyInfo = (TElXMLKeyInfo) objHolder3[0];
        Object[] objHolder4 = new Object[1]; objHolder4[0] = FEncryptionProperties; SBUtils.freeAndNil(objHolder4); FEncryptionProperties = (TElXMLEncryptionProperties) objHolder4[0];
        String[] strHolder = new String[1]; system.fpc_initialize_array_unicodestring(strHolder,0); strHolder[0] = FName; SBUtils.releaseString(strHolder); FName = strHolder[0];
        String[] strHolder2 = new String[1]; system.fpc_initialize_array_unicodestring(strHolder2,0); strHolder2[0] = FID; SBUtils.releaseString(strHolder2); FID = strHolder2[0];
        String[] strHolder3 = new String[1]; system.fpc_initialize_array_unicodestring(strHolder3,0); strHolder3[0] = FMimeType; SBUtils.releaseString(strHolder3); FMimeType = strHolder3[0];
        String[] strHolder4 = new String[1]; system.fpc_initialize_array_unicodestring(strHolder4,0); strHolder4[0] = FType; SBUtils.releaseString(strHolder4); FType = strHolder4[0];
        String[] strHolder5 = new String[1]; system.fpc_initialize_array_unicodestring(strHolder5,0); strHolder5[0] = FEncoding; SBUtils.releaseString(strHolder5); FEncoding = strHolder5[0];
        super.Destroy();
    }

    public void clear(
        )
    {
        super.clear();
        // Resets the attributes and frees the children, which makes isEmpty true. FName and the
        // provider manager stay, so the object can load again.
        FID = SBXMLDefs.EmptyXMLString;
        FMimeType = SBXMLDefs.EmptyXMLString;
        FType = SBXMLDefs.EmptyXMLString;
        FEncoding = SBXMLDefs.EmptyXMLString;
        Object[] objHolder = new Object[1]; objHolder[0] = FEncryptionMethod; SBUtils.freeAndNil(objHolder); FEncryptionMethod = (TElXMLEncryptionMethodType) objHolder[0];
        Object[] objHolder2 = new Object[1]; objHolder2[0] = FCipherData; SBUtils.freeAndNil(objHolder2); FCipherData = (TElXMLCipherData) objHolder2[0];
        Object[] objHolder3 = new Object[1]; objHolder3[0] = FKeyInfo; SBUtils.freeAndNil(objHolder3); FKeyInfo = (TElXMLKeyInfo) objHolder3[0];
        Object[] objHolder4 = new Object[1]; objHolder4[0] = FEncryptionProperties; SBUtils.freeAndNil(objHolder4); FEncryptionProperties = (TElXMLEncryptionProperties) objHolder4[0];
    }

    public boolean isEmpty(
        )
    {
        boolean result;
        // True only when all four attribute strings are empty and each child is absent or empty.
        // FName is not part of the test.
        result = (FID == null ? 0 : FID.length()) == 0 && (FType == null ? 0 : FType.length()) == 0 && (FMimeType == null ? 0 : FMimeType.length()) == 0 && (FEncoding == null ? 0 : FEncoding.length()) == 0 && (FEncryptionMethod == null || FEncryptionMethod.isEmpty()) && (FCipherData == null || FCipherData.isEmpty()) && (FKeyInfo == null || FKeyInfo.isEmpty()) && (FEncryptionProperties == null || FEncryptionProperties.isEmpty());
        return result;
    }

    public void loadFromXML( TElXMLDOMElement Element)
    {
        TElXMLDOMElement child = null;
        // Because clear() is virtual, the subclass override also runs, so no value from an earlier
        // load survives a new one.
        clear();
        if (Element != null)
        {
            // The element is accepted when its local name equals FName and either its namespace is
            // xmlenc or its prefix is xenc. A matching name under the xenc prefix is therefore
            // accepted whatever namespace that prefix is bound to.
            if ((system.fpc_unicodestr_compare_equal( ((TElXMLDOMNode) Element).getLocalName(), FName ) == 0 && (system.fpc_unicodestr_compare_equal( ((TElXMLDOMNode) Element).getNamespaceURI(), "http://www.w3.org/2001/04/xmlenc#" ) == 0 || system.fpc_unicodestr_compare_equal( ((TElXMLDOMNode) Element).getPrefix(), "xenc" ) == 0)))
            {
                // Keeps a reference to the loaded element.
                FXMLElement = Element;
                FID = Element.getAttribStrings("Id");
                FType = Element.getAttribStrings("Type");
                FMimeType = Element.getAttribStrings("MimeType");
                FEncoding = Element.getAttribStrings("Encoding");
                child = SBXMLSec.findChildElementEnc(Element, "EncryptionMethod");
                if (child != null)
                    getEncryptionMethod().loadFromXML(child);
                // KeyInfo belongs to the signature namespace, so it is found with the
                // signature-namespace helper, while the other children use the encryption one.
                child = SBXMLSec.findChildElementSig(Element, "KeyInfo");
                if (child != null)
                    getKeyInfo().loadFromXML(child);
                child = SBXMLSec.findChildElementEnc(Element, "CipherData");
                if (child != null)
                    getCipherData().loadFromXML(child);
                child = SBXMLSec.findChildElementEnc(Element, "EncryptionProperties");
                if (child != null)
                    getEncryptionProperties().loadFromXML(child);
            }
            else
                throw new EElXMLEncryptedDataStructureError(725009, "Invalid XML element.");
        }
        else
            throw new EElXMLEncryptedDataStructureError(725003, "No XML element available.");
    }

    public TElXMLDOMElement saveToXML(
         TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result;
        TElXMLDOMNode child = null;
        if (Document != null)
        {
            // Created in the xmlenc namespace under FName and remembered in FXMLElement. Each
            // attribute is set only when its string is non-empty.
            result = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#", FName);
            FXMLElement = result;
            if ((FID == null ? 0 : FID.length()) > 0)
                result.setAttribStrings("Id", FID);
            if ((FType == null ? 0 : FType.length()) > 0)
                result.setAttribStrings("Type", FType);
            if ((FMimeType == null ? 0 : FMimeType.length()) > 0)
                result.setAttribStrings("MimeType", FMimeType);
            if ((FEncoding == null ? 0 : FEncoding.length()) > 0)
                result.setAttribStrings("Encoding", FEncoding);
            try
            {
                // With no formatter, a child builds its own element and it is appended directly.
                // Otherwise the formatter appends the child, which lets it add layout around it.
                if (FEncryptionMethod != null && !FEncryptionMethod.isEmpty())
                    if ((Formatter == null))
                    {
                        child = FEncryptionMethod.saveToXML(Document);
                        result.appendChild(child);
                    }
                    else
                        Formatter.appendElement(result, FEncryptionMethod, Document);
                if (FKeyInfo != null && !FKeyInfo.isEmpty())
                    if ((Formatter == null))
                    {
                        child = FKeyInfo.saveToXML(Document);
                        result.appendChild(child);
                    }
                    else
                        Formatter.appendElement(result, FKeyInfo, Document);
                if (FCipherData != null && !FCipherData.isEmpty())
                    if ((Formatter == null))
                    {
                        child = FCipherData.saveToXML(Document);
                        result.appendChild(child);
                    }
                    else
                        Formatter.appendElement(result, FCipherData, Document);
                if (FEncryptionProperties != null && !FEncryptionProperties.isEmpty())
                    if ((Formatter == null))
                    {
                        child = FEncryptionProperties.saveToXML(Document);
                        result.appendChild(child);
                    }
                    else
                        Formatter.appendElement(result, FEncryptionProperties, Document);
            }
            catch(Throwable e)
            {
                // Frees the partly built element and rethrows, so no half-written element is
                // returned.
                Object[] objHolder = new Object[1]; objHolder[0] = result; SBUtils.freeAndNil(objHolder); result = (TElXMLDOMElement) objHolder[0];
                throw e;
            }

        }
        else
            throw new EElXMLEncryptionError(725002, "No XML document available.");
        return result;
    }

    /**
     * The setters only replace the reference. The object passed in is then freed by clear and
     * Destroy along with the rest.
     */
    public void setEncryptionMethod(TElXMLEncryptionMethodType value)
    {
        FEncryptionMethod = value;
    }

    public void setCipherData(TElXMLCipherData value)
    {
        FCipherData = value;
    }

    public void setKeyInfo(TElXMLKeyInfo value)
    {
        FKeyInfo = value;
    }

    public void setEncryptionProperties(TElXMLEncryptionProperties value)
    {
        FEncryptionProperties = value;
    }

    public String getID(
        )
    {
        String result;
        result = "";
        result = FID;
        return result;
    }

    public void setID(String value)
    {
        FID = value;
    }

    public String getDataType(
        )
    {
        String result;
        result = "";
        result = FType;
        return result;
    }

    public void setDataType(String value)
    {
        FType = value;
    }

    public String getMimeType(
        )
    {
        String result;
        result = "";
        result = FMimeType;
        return result;
    }

    public void setMimeType(String value)
    {
        FMimeType = value;
    }

    public String getEncoding(
        )
    {
        String result;
        result = "";
        result = FEncoding;
        return result;
    }

    public void setEncoding(String value)
    {
        FEncoding = value;
    }

    public TElCustomCryptoProviderManager getCryptoProviderManager(
        )
    {
        TElCustomCryptoProviderManager result;
        result = null;
        result = FCryptoProviderManager;
        return result;
    }

    /**
     * Only stores the value. KeyInfo or EncryptedKey objects created earlier keep the manager they
     * received at creation.
     */
    public void setCryptoProviderManager(TElCustomCryptoProviderManager value)
    {
        FCryptoProviderManager = value;
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

}
