/*
 * Reads and writes an XML-DSig RetrievalMethod element, keeping its Type and URI attributes as two
 * strings that the getters and setters expose.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElXMLKeyInfoRetrievalMethod extends TElXMLKeyInfoItem 
{
    /**
     * Value of the Type attribute; starts as SBXMLDefs.EmptyXMLString.
     */
    String FDataType;
    String FURI;

    static
    {
        fpc_init_typed_consts_helper();
    }

    @Override
    protected void loadFromXML(TElXMLDOMNode Element)
    {
        if (Element == null)
            throw new EElXMLError(725003, "No XML element available.");
        // Accepts only the local name RetrievalMethod with either the XML-DSig namespace or the ds
        // prefix, as the other key-info items do.
        if ((!(Element instanceof TElXMLDOMElement)) || (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "RetrievalMethod") != 0) || ((system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0) && (system.fpc_unicodestr_compare_equal(Element.getPrefix(), "ds") != 0)))
            throw new EElXMLError(725009, "Invalid XML element.");
        // Both attributes are taken as getAttribStrings returns them, with no check that they are
        // present; child content is not read.
        FDataType = ((TElXMLDOMElement) Element).getAttribStrings("Type");
        FURI = ((TElXMLDOMElement) Element).getAttribStrings("URI");
    }

    @Override
    protected TElXMLDOMNode saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMNode result = null;
        // Document is used without a null check, and Formatter is ignored; each attribute is
        // written only when its string is non-empty, so null and empty both omit it.
        result = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "RetrievalMethod");
        if ((FDataType == null ? 0 : FDataType.length()) > 0)
            ((TElXMLDOMElement)result).setAttribStrings("Type", FDataType);
        if ((FURI == null ? 0 : FURI.length()) > 0)
            ((TElXMLDOMElement)result).setAttribStrings("URI", FURI);
        return result;
    }

    @Override
    public void Destroy()
    {
        // Releases both strings before the base Destroy runs.
        String[] StrRef = new String[] { FDataType };
        SBUtils.releaseString(StrRef);
        FDataType = StrRef[0];
        StrRef = new String[] { FURI };
        SBUtils.releaseString(StrRef);
        FURI = StrRef[0];
		super.Destroy();
    }

    public String getDataType()
    {
        String result = "";
        result = FDataType;
        return result;
    }

    public void setDataType(String value)
    {
        FDataType = value;
    }

    public String getURI()
    {
        String result = "";
        result = FURI;
        return result;
    }

    public void setURI(String value)
    {
        FURI = value;
    }

    public TElXMLKeyInfoRetrievalMethod()
    {
		super();
        FDataType = SBXMLDefs.EmptyXMLString;
        FURI = SBXMLDefs.EmptyXMLString;
    }

static public void fpc_init_typed_consts_helper()
{
}


}
