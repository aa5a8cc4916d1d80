package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public final class SBXMLSOAPCore
{
    /**
     * Version 1 is SOAP 1.1; any other version is SOAP 1.2, as TElXMLSOAPMessage.createEnvelope
     * declares it.
     */
    public static final String getSOAPNamespaceURI(short Version)
    {
        String result;
        // Only 1 selects SOAP 1.1; 0 or any unknown value gives SOAP 1.2.
        if (Version == 1)
            result = "http://schemas.xmlsoap.org/soap/envelope/";
        else
            result = SBXMLDefs.xmlSOAPEnvelopeNamespace_v1_2.getDefaultVersion();
        return result;
    }

    /**
     * Throws 725003 for a null element. Returns the value of the first id, Id or ID attribute that
     * is in the SOAP-SEC namespace or in no namespace, or "" when none matches.
     */
    public static final String soapSecGetElementId(TElXMLDOMElement Element)
    {
        String result;
        int i;
        TElXMLDOMNode Node;
        result = "";
        if (Element != null) {
            for (i = 0; i <= Element.getAttributes().getCount() - 1; i++) {
                Node = Element.getAttributes().getItem(i);
                if (!isSOAPSecIdAttribute(Node)) continue;
                // The first match in attribute order wins; a later id attribute with another value
                // is ignored.
                result = Node.getNodeValue();
                return result;
            }
        } else
            throw new EElXMLSOAPSecurityError(725003, "No XML element available.");
        return result;
    }

    /**
     * Uses the same matching as soapSecGetElementId. The first matching attribute is updated in
     * place; only when none exists is a new SOAP-SEC:id added.
     */
    public static final void soapSecSetElementId(TElXMLDOMElement Element, String Value)
    {
        int i;
        TElXMLDOMNode Node;
        if (Element != null) {
            for (i = 0; i <= Element.getAttributes().getCount() - 1; i++) {
                Node = Element.getAttributes().getItem(i);
                if (!isSOAPSecIdAttribute(Node)) continue;
                Node.setNodeValue(Value);
                return;
            }
            // Reached only when no plain or SOAP-SEC id exists. An unqualified id is therefore
            // overwritten, and no second id is added.
            Element.setAttributeNS("http://schemas.xmlsoap.org/soap/security/2000-12", "SOAP-SEC:id", Value);
        } else
            throw new EElXMLSOAPSecurityError(725003, "No XML element available.");
    }

    /**
     * The local name must be exactly id, Id or ID; other spellings such as iD do not match.
     */
    static final boolean isSOAPSecIdAttribute(TElXMLDOMNode Node)
    {
        // only attribute nodes (DOM node type 2)
        if (Node.getNodeType() != 2)
            return false;
        if (!(system.fpc_unicodestr_compare_equal(Node.getLocalName(), "id") == 0 ||
            system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Id") == 0 ||
            system.fpc_unicodestr_compare_equal(Node.getLocalName(), "ID") == 0))
            return false;
        // An attribute in no namespace also counts, so a plain id matches as well as SOAP-SEC:id.
        return SBStrUtils.stringIsEmpty(Node.getNamespaceURI()) ||
            system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://schemas.xmlsoap.org/soap/security/2000-12") == 0;
    }
}
