/*
 * Converts an XML-DSig X509IssuerSerial element to and from an issuer distinguished name and a
 * serial number byte array. loadFromXML clears this object, then parses the X509SerialNumber and
 * X509IssuerName children when present. saveToXML writes X509IssuerName and then X509SerialNumber,
 * either directly or through a formatter. The outer element's name, namespace and prefix are fixed
 * by the constructor; the default constructor uses ds:X509IssuerSerial in the xmldsig namespace.
 * The hex flag affects output only.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElXMLIssuerSerial extends TElXMLCustomElement
{
    protected TElRelativeDistinguishedName FIssuerRDN;
    protected byte[] FSerialNumber;
    /**
     * Only saveToXML reads this flag; loadFromXML always parses the serial as big-integer text, so
     * loading never sets it.
     */
    protected boolean FHexSerialNumber;
    protected String FName;
    /**
     * The namespace and prefix are both used for matching in loadFromXML; saveToXML uses only the
     * namespace and name for the outer element.
     */
    protected String FNamespaceURI;
    protected String FPrefix;

    public TElXMLIssuerSerial() {
        FIssuerRDN = new TElRelativeDistinguishedName();
        FName = "X509IssuerSerial";
        FNamespaceURI = "http://www.w3.org/2000/09/xmldsig#";
        FPrefix = "ds";
        FSerialNumber = new byte[0];
        FHexSerialNumber = false;
    }
    
    public TElXMLIssuerSerial(String AName, String ANamespaceURI, String APrefix)
    {
        super();
        FIssuerRDN = new TElRelativeDistinguishedName();
        FName = AName;
        FNamespaceURI = ANamespaceURI;
        FPrefix = APrefix;
        FSerialNumber = new byte[0];
        FHexSerialNumber = false;
    }

    @Override
    public void Destroy() {
        Object[] tmp_FIssuerRDN = new Object[] { FIssuerRDN };
        SBUtils.freeAndNil(tmp_FIssuerRDN); FIssuerRDN = (TElRelativeDistinguishedName)tmp_FIssuerRDN[0];
        byte[][] tmp_FSerialNumber = new byte[][] { FSerialNumber };
        SBUtils.releaseArray(tmp_FSerialNumber); FSerialNumber = tmp_FSerialNumber[0];
        String[] tmp_FName = new String[] { FName };
        SBUtils.releaseString(tmp_FName); FName = tmp_FName[0];
        String[] tmp_FNamespaceURI = new String[] { FNamespaceURI };
        SBUtils.releaseString(tmp_FNamespaceURI); FNamespaceURI = tmp_FNamespaceURI[0];
        String[] tmp_FPrefix = new String[] { FPrefix };
        SBUtils.releaseString(tmp_FPrefix); FPrefix = tmp_FPrefix[0];
        super.Destroy();
    }

    @Override
    public void clear()
    {
        super.clear();
        FIssuerRDN.clear();
        // Only the RDN and the serial are reset; the name, namespace, prefix and hex flag are
        // kept.
        FSerialNumber = new byte[0];
    }

    public final boolean isEmpty()
    {
        boolean result = false;
        // The element counts as empty only when both parts are missing; either one alone makes it
        // non-empty.
        result = ((FIssuerRDN.getCount() == 0) && (((FSerialNumber != null) ? FSerialNumber.length : 0) == 0));
        return result;
    }

    @Override
    public void loadFromXML(TElXMLDOMElement Element)
    {
        TElXMLDOMElement T = null;

        clear();
        if (Element != null)
        {
            // The element is accepted when its local name matches exactly (case-sensitive) and
            // either its namespace or its prefix matches. An element with prefix "ds" in some
            // other namespace therefore passes.
            if (!(Element instanceof TElXMLDOMElement) || (system.fpc_unicodestr_compare_equal(Element.getLocalName(), FName) != 0) || (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0 && system.fpc_unicodestr_compare_equal(Element.getPrefix(), FPrefix) != 0))
                throw new EElXMLSecurityError(725009, "Invalid XML element.");

            super.FXMLElement = Element;
            // A missing child leaves the serial empty instead of raising an error.
            T = SBXMLSec.findChildElementSig(Element, "X509SerialNumber");
            if (T != null)
                FSerialNumber = SBXMLUtils.convertBigIntToBinary(SBStrUtils.stringTrim(SBXMLUtils.getStrictTextFromXMLElement(T)), true);

            T = SBXMLSec.findChildElementSig(Element, "X509IssuerName");
            if (T != null)
                SBXMLSec.extractRDN(SBXMLUtils.getStrictTextFromXMLElement(T), FIssuerRDN);
        }
        else
            throw new EElXMLSecurityError(725003, "No XML element available.");
    }

    @Override
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result = null;
        String s = "";
        TElXMLDOMElement T = null;
        if (Document != null)
        {
            result = Document.createElementNS(FNamespaceURI, FName);
            super.FXMLElement = result;
            try
            {
                // Child elements are always created in the xmldsig namespace, even when the
                // constructor gave the outer element another namespace.
                T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "X509IssuerName");
                // Without a formatter, the text is added and the child appended directly; with
                // one, the formatter does both, with level argument 0.
                if (Formatter == null)
                {
                    SBXMLUtils.addTextToXMLElement(SBXMLSec.formatRDN(FIssuerRDN), T);
                    result.appendChild(T);
                }
                else
                    Formatter.appendElementWithText(result, T, SBXMLSec.formatRDN(FIssuerRDN), (short)0);

                T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "X509SerialNumber");
                // By default the serial is written as big-integer text, the inverse of the
                // conversion in loadFromXML; with the hex flag, the bytes go through
                // binaryToString instead.
                if (!getHexSerialNumber())
                    s = SBXMLUtils.convertBinaryToBigInt(FSerialNumber, true);
                else
                    s = SBUtils.binaryToString(FSerialNumber, 0, (FSerialNumber != null) ? FSerialNumber.length : 0);

                if (Formatter == null)
                {
                    SBXMLUtils.addTextToXMLElement(s, T);
                    result.appendChild(T);
                }
                else
                    Formatter.appendElementWithText(result, T, s, (short)0);
            }
            finally
            {
                // s is released even if creating or appending a child throws.
                String[] tmp_s = new String[] { s };
                SBUtils.releaseString(tmp_s); s = tmp_s[0];
            }
        }
        else
            throw new EElXMLError(725002, "No XML document available.");
        return result;
    }

    public TElRelativeDistinguishedName getIssuerRDN()
    {
        TElRelativeDistinguishedName result = null;
        result = FIssuerRDN;
        return result;
    }

    public byte[] getSerialNumber()
    {
        byte[] result = new byte[0];
        result = FSerialNumber;
        return result;
    }

    public void setSerialNumber(byte[] value)
    {
        FSerialNumber = value;
    }

    public boolean getHexSerialNumber()
    {
        boolean result = false;
        result = FHexSerialNumber;
        return result;
    }

    public void setHexSerialNumber(boolean value)
    {
        FHexSerialNumber = value;
    }

    static
    {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() { }

}
