/*
 * Provides helpers for WS-Security elements: reading and writing an element's Id attribute and
 * mapping a token type to its X.509 token profile URI. It also holds the error texts and
 * reference-type constants used with them. wsuGetElementId and wsuSetElementId apply the same rule
 * for which attribute counts as the Id, so a value written by one is read back by the other.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public final class SBXMLWSSCore
{
    public static final short wsrtNone = (short)0;
    public static final short wsrtReference = (short)1;
    public static final short wsrtKeyIdentifier = (short)2;
    public static final short wsrtEmbeddedReference = (short)3;
    final static String SWSSNoHeaderBlockAvailable = "No header block available.";
    final static String SWSSElementNotLoaded = "Element is not loaded";
    final static String SWSSBinarySecurityTokenNotLoaded = "BinarySecurityToken is not loaded";
    final static String SWSSPasswordNotLoaded = "Password is not loaded";
    final static String SWSSNonceNotLoaded = "Nonce is not loaded";
    final static String SWSSDateTimeNotLoaded = "DateTime is not loaded";
    final static String SWSSTokenNotLoaded = "Token is not loaded";
    final static String SWSSInvalidValueType = "Invalid value type";
    final static String SWSSFailedToAddToken = "Cannot add/move token element";
    final static String SWSSUsernameTokenUsernameElementExists = "UsernameToken element already contains a Username element";
    final static String SWSSUsernameTokenPasswordElementExists = "UsernameToken element already contains a Password element";
    final static String SWSSUsernameTokenNonceElementExists = "UsernameToken element already contains a Nonce element";
    final static String SWSSUsernameTokenCreatedElementExists = "UsernameToken element already contains a Created element";
    final static String SWSSTimestampCreatedElementExists = "Timestamp element already contains a Created element";
    final static String SWSSTimestampExpiresElementExists = "Timestamp element already contains a Expires element";
    
    /**
     * Returns the value of the first attribute that counts as the Id, or an empty string if none
     * does, and throws EElXMLWSSError when Element is null. An attribute counts when its node type
     * is 2 and its local name is exactly Id, ID or id.
     */
    public static final String wsuGetElementId(TElXMLDOMElement Element)
    {
    	String result;
        int i;
        TElXMLDOMNode Node;
        result = "";
        Node = null;
        if (Element != null) {
            i = 0;
            result = "";
            for (int stop1 = Element.getAttributes().getCount() - 1; i <= stop1; i++) {
                Node = Element.getAttributes().getItem(i);
                if (Node.getNodeType() != 2) continue;
                if (!(system.fpc_unicodestr_compare_equal(Node.getLocalName(),"Id") == 0 || 
                    system.fpc_unicodestr_compare_equal(Node.getLocalName(),"ID") == 0 || 
                    system.fpc_unicodestr_compare_equal(Node.getLocalName(),"id") == 0)) continue;
                
                // The namespace must be the wsu utility URI, the wsse secext URI or empty.
                // Example: xml:id="a" is passed over because of its namespace, while an unprefixed
                // Id="a" returns "a".
                if (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(),
                	"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd")
                	!= 0 && !SBStrUtils.stringIsEmpty(Node.getNamespaceURI()) &&
                	system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), 
                	"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd") 
                	!= 0) continue;
                result = Node.getNodeValue();
                return result;
            }
        } else 
            throw new EElXMLWSSError(
                725003,"No XML element available.");
        return result;
    }

    
    /**
     * Overwrites the first attribute matching the rule of wsuGetElementId, and adds a new wsu:Id
     * in the utility namespace only when none matches. Example: an element with an unprefixed
     * ID="x" gets that value replaced and no wsu:Id is added. Throws EElXMLWSSError when Element
     * is null.
     */
    public static final void wsuSetElementId(TElXMLDOMElement Element, String Value)
    {
        int i;
        TElXMLDOMNode Node;
        Node = null;
        if (Element != null) {
            i = 0;
            for (int stop1 = Element.getAttributes().getCount() - 1; i <= stop1; i++) {
                Node = Element.getAttributes().getItem(i);
                if (Node.getNodeType() != 2) continue;
                if (!(system.fpc_unicodestr_compare_equal(Node.getLocalName(),"Id") == 0 || 
                    system.fpc_unicodestr_compare_equal(Node.getLocalName(),"ID") == 0 || 
                    system.fpc_unicodestr_compare_equal(Node.getLocalName(),"id") == 0)) continue;
                                
                if (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(),
                     	"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd")
                    	!= 0 && !SBStrUtils.stringIsEmpty(Node.getNamespaceURI()) &&
                    	system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), 
                    	"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd") 
                    	!= 0) continue;             
                                
                Node.setNodeValue(Value);
                return;
            }
            Element.setAttributeNS(
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
                "wsu:Id",Value);
        } else 
            throw new EElXMLWSSError(
                725003,"No XML element available.");
    }

    
    /**
     * Maps ordinals 0, 1 and 2 of TokenType to the X509v3, PKCS7 and X509PKIPathv1 token profile
     * URIs. Any other ordinal returns SBXMLDefs.EmptyXMLString.
     */
    public static final String wsseTokenTypeToURI(TSBXMLWSSETokenType TokenType)
    {
    	String result;
        result = "";
        switch (TokenType.fpcOrdinal()) {
            case 0:
            {
                result = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";
                break;
            }
            case 1:
            {
                result = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#PKCS7";
                break;
            }
            case 2:
            {
                result = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1";
                break;
            }
            default:
            {
                result = SBXMLDefs.EmptyXMLString;
                break;
            }
        }
        return result;
    }


}
