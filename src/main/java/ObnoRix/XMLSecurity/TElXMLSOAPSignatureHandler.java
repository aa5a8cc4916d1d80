/*
 * Signs SOAP messages by putting an XML-DSig signature inside a SOAP-SEC Signature wrapper in the
 * envelope header, and loads such signatures back. Each signing overload first builds the wrapper
 * in the header with createSOAPSignatureElement. It then hands the wrapper to the base handler as
 * the parent of the new signature, and takes it out of the header again if signing throws. Actor,
 * mustUnderstand and id stay in fields until the signature is calculated; after that the accessors
 * read and write attributes on the wrapper held in FXMLElement. The async overloads run the same
 * signing calls between beginAsyncOperation and endAsyncOperation.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.DC.TElDCParameters;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

/**
 * Only the overloads without a parent element do any signing here; each inherited overload that
 * takes a ParentElement is overridden to throw, because the parent is always the wrapper this
 * class builds itself.
 */
public class TElXMLSOAPSignatureHandler extends TElXMLSOAPBaseSignatureHandler
{
    /**
     * Written as the wrapper's actor attribute when non-empty; an empty value means no actor
     * attribute is added.
     */
    protected String FActor = SBXMLDefs.EmptyXMLString;
    /**
     * Both constructors and reset set this to "1", so a fresh handler writes mustUnderstand="1"
     * unless the caller sets it to an empty value.
     */
    protected String FMustUnderstand;
    /**
     * Written as a plain, un-namespaced id attribute on the wrapper, and only when non-empty.
     */
    protected String FID = SBXMLDefs.EmptyXMLString;
    
    @Override
    protected String getStandardElementId(TElXMLDOMElement Element) {
        String result = "";
        // Element ids are read through the SOAP-SEC helper, so the base handler sees the SOAP-SEC
        // form of an element's id.
        result = SBXMLSOAPCore.soapSecGetElementId(Element);
        return result;
    }
    
    @Override
    protected void setStandardElementId(TElXMLDOMElement Element, String Value) {
        // Ids are written through the same SOAP-SEC helper that getStandardElementId reads them
        // with, so a value set here reads back there.
        SBXMLSOAPCore.soapSecSetElementId(Element, Value);
    }
    
    @Override
    protected TElXMLReference createStandardReference() {
        TElXMLReference reference = null;
        TElXMLReference result = super.createStandardReference();
        reference = result;
        // The base builds the reference; a C14N transform is then appended to its chain, so each
        // standard reference made for this handler carries that transform on top of what the base
        // added.
        reference.getTransformChain().add(new TElXMLC14NTransform((short) 1));
        return result;
    }
    
    @Override
    protected void resolveReferences() {
        String ID = "";
        TElXMLReference ref = null;
        int I = 0;
        // The base pass runs first, and the loop below only handles references it left unresolved.
        super.resolveReferences();
        TElXMLReferenceList refs = getReferences();
        if (refs != null) 
        {
            for (I = 0; I < refs.getCount(); ++ I) 
            {
                ref = refs.getReference(I);
                // A reference the base already resolved keeps the node it was given.
                if (ref.isURIResolved()) 
                {
                    continue;
                }
                String uri = ref.getURI();
                // The whole-document case needs both an empty URI and a reference that has a URI;
                // a reference with no URI at all goes on to the id lookup below.
                if ((uri == null || uri.length() == 0) && ref.getHasURI()) 
                {
                    // an empty URI refers to the whole document
                    ref.setURINode(((TElXMLDOMNode)(FXMLElement)).getOwnerDocument().getDocumentElement());
                    continue;
                }
                String[] idHolder = new String[1];
                system.fpc_initialize_array_unicodestring(idHolder, 0);
                // extractIdFromLocalURI writes the id into idHolder; a search follows only when it
                // returns true and the id is non-empty, otherwise the reference stays unresolved.
                boolean extracted = SBXMLUtils.extractIdFromLocalURI(uri, idHolder);
                ID = idHolder[0];
                if (extracted && ID != null && ID.length() > 0) 
                {
                    // The first search covers only the subtree of FXMLElement and matches ids in
                    // the SOAP-SEC namespace.
                    ref.setURINode(SBXMLUtils.findElementById(FXMLElement, ID, "http://schemas.xmlsoap.org/soap/security/2000-12"));
                    // When nothing under the signature matches, the same id is looked up across
                    // the whole envelope element, so parts outside the signature can be
                    // referenced.
                    if (ref.getURINode() == null) 
                    {
                        ref.setURINode(SBXMLUtils.findElementById(((TElXMLCustomElement)(FSOAPMessage.getEnvelope())).getXMLElement(), ID, "http://schemas.xmlsoap.org/soap/security/2000-12"));
                    }
                }
            }
            // ID holds the last id extracted in the loop, or stays empty, and is released once
            // after all references are processed.
            String[] _s = new String[1];
            system.fpc_initialize_array_unicodestring(_s, 0);
            _s[0] = ID;
            SBUtils.releaseString(_s);
            ID = _s[0];
        }
    }
    
    /**
     * Requires the handler to be attached to a message that has an envelope, and throws otherwise.
     * The new SOAP-SEC:Signature element is appended as the last child of the header, and the
     * stored actor, mustUnderstand and id values become its attributes.
     */
    protected final TElXMLDOMElement createSOAPSignatureElement() {
        TElXMLDOMElement secEnv = null;
        TElXMLDOMElement Result = null;
        if ((FSOAPMessage == null) || (FSOAPMessage.getEnvelope() == null)) 
        {
            throw new EElXMLSOAPSecurityError(729602, "The signature handler is not attached to the envelope");
        }
        // A message without a header gets one here, so the append below always has a parent.
        if (FSOAPMessage.getEnvelope().getHeader() == null) 
        {
            FSOAPMessage.getEnvelope().createHeader();
        }
        secEnv = ((TElXMLCustomElement)(FSOAPMessage.getEnvelope())).getXMLElement();
        Result = ((TElXMLDOMNode)(secEnv)).getOwnerDocument().createElementNS("http://schemas.xmlsoap.org/soap/security/2000-12", "SOAP-SEC:Signature");
        ((TElXMLDOMNode)(((TElXMLCustomElement)(FSOAPMessage.getEnvelope().getHeader())).getXMLElement())).appendChild(Result);
        // Actor and mustUnderstand take the envelope element's namespace, so they are in the same
        // namespace as the envelope.
        if (FActor != null && FActor.length() > 0) 
        {
            Result.setAttributeNS(((TElXMLSOAPElement)(FSOAPMessage.getEnvelope())).getNamespaceURI(), "actor", FActor);
        }
        if (FMustUnderstand != null && FMustUnderstand.length() > 0) 
        {
            Result.setAttributeNS(((TElXMLSOAPElement)(FSOAPMessage.getEnvelope())).getNamespaceURI(), "mustUnderstand", FMustUnderstand);
        }
        if (FID != null && FID.length() > 0) 
        {
            Result.setAttribute("id", FID);
        }
        return Result;
    }
    
    /**
     * Accepts either an element whose parent is a SOAP-SEC Signature element, or a SOAP-SEC
     * Signature element itself. A null element makes the outer test true and the inner one true
     * too, so the result is false.
     */
    protected static boolean isSignatureSupported__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPCustomSignatureHandler> clazz, TElXMLDOMElement SignatureElement) {
        boolean result = false;
        if (SignatureElement == null || !(((TElXMLDOMNode)SignatureElement).getParentNode() instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)SignatureElement).getParentNode().getLocalName(), "Signature") != 0 || system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)SignatureElement).getParentNode().getNamespaceURI(), "http://schemas.xmlsoap.org/soap/security/2000-12") != 0) 
        {
            // Reached only when the parent is not a SOAP-SEC Signature element, so the element
            // itself must be one for the result to be true.
            if (SignatureElement == null || system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)SignatureElement).getLocalName(), "Signature") != 0 || system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)SignatureElement).getNamespaceURI(), "http://schemas.xmlsoap.org/soap/security/2000-12") != 0) 
            {
                result = false;
                return result;
            }
        }
        result = true;
        return result;
    }
    
    /**
     * Before the signature is calculated this returns the stored field. Afterwards it reads the
     * actor attribute of the wrapper, and needs FXMLElement, the message and its envelope to build
     * the namespace, otherwise it throws.
     */
    public final String getActor() {
        String result = "";
        if (!FCalculated) 
        {
            result = FActor;
        }
        else 
        {
            if ((FXMLElement == null) || (FSOAPMessage == null) || (FSOAPMessage.getEnvelope() == null)) 
            {
                throw new EElXMLSOAPSecurityError(729611, "Failed to modify signature element");
            }
            result = FXMLElement.getAttributeNS(((TElXMLSOAPElement)(FSOAPMessage.getEnvelope())).getNamespaceURI(), "actor");
        }
        return result;
    }
    
    /**
     * Works like getActor, but for the mustUnderstand attribute; before calculation the default is
     * "1".
     */
    public final String getMustUnderstand() {
        String result = "";
        if (!FCalculated) 
        {
            result = FMustUnderstand;
        }
        else 
        {
            if ((FXMLElement == null) || (FSOAPMessage == null) || (FSOAPMessage.getEnvelope() == null)) 
            {
                throw new EElXMLSOAPSecurityError(729611, "Failed to modify signature element");
            }
            result = FXMLElement.getAttributeNS(((TElXMLSOAPElement)(FSOAPMessage.getEnvelope())).getNamespaceURI(), "mustUnderstand");
        }
        return result;
    }
    
    /**
     * The id attribute has no namespace, so only FXMLElement has to be present once the signature
     * is calculated.
     */
    public final String getID() {
        String result = "";
        if (!FCalculated) 
        {
            result = FID;
        }
        else 
        {
            if (FXMLElement == null) 
            {
                throw new EElXMLSOAPSecurityError(729611, "Failed to modify signature element");
            }
            result = FXMLElement.getAttribute("id");
        }
        return result;
    }
    
    /**
     * Before calculation the value is only stored, and createSOAPSignatureElement writes it when
     * it builds the wrapper. Afterwards the attribute on the existing wrapper is changed in place,
     * which needs the envelope for its namespace.
     */
    public final void setActor(String Value) {
        if (!FCalculated) 
        {
            FActor = Value;
        }
        else 
        {
            if ((FXMLElement == null) || (FSOAPMessage == null) || (FSOAPMessage.getEnvelope() == null)) 
            {
                throw new EElXMLSOAPSecurityError(729611, "Failed to modify signature element");
            }
            FXMLElement.setAttributeNS(((TElXMLSOAPElement)(FSOAPMessage.getEnvelope())).getNamespaceURI(), "actor", Value);
        }
    }
    
    /**
     * Same two modes as setActor; setting an empty value before calculation means
     * createSOAPSignatureElement adds no mustUnderstand attribute.
     */
    public final void setMustUnderstand(String Value) {
        if (!FCalculated) 
        {
            FMustUnderstand = Value;
        }
        else 
        {
            if ((FXMLElement == null) || (FSOAPMessage == null) || (FSOAPMessage.getEnvelope() == null)) 
            {
                throw new EElXMLSOAPSecurityError(729611, "Failed to modify signature element");
            }
            FXMLElement.setAttributeNS(((TElXMLSOAPElement)(FSOAPMessage.getEnvelope())).getNamespaceURI(), "mustUnderstand", Value);
        }
    }
    
    /**
     * After calculation this writes the plain id attribute directly, so no envelope is needed.
     */
    public final void setID(String Value) {
        if (!FCalculated) 
        {
            FID = Value;
        }
        else 
        {
            if (FXMLElement == null) 
            {
                throw new EElXMLSOAPSecurityError(729611, "Failed to modify signature element");
            }
            FXMLElement.setAttribute("id", Value);
        }
    }
    
    /**
     * The owner goes to the base constructor; only mustUnderstand gets a non-empty default here.
     */
    public TElXMLSOAPSignatureHandler(TSBBaseObject Owner)   {
        super(Owner);
        FMustUnderstand = "1";
    }
    
    @Override
    public void Destroy() {
        // Actor and id are passed through the string helper, one at a time in a shared holder,
        // before the base teardown runs.
        String[] _s = new String[1];
        system.fpc_initialize_array_unicodestring(_s, 0);
        _s[0] = FActor;
        SBUtils.releaseString(_s);
        FActor = _s[0];
        _s[0] = FID;
        SBUtils.releaseString(_s);
        FID = _s[0];
        super.Destroy();
    }
    
    /**
     * Returns a fixed display name whatever class is passed in.
     */
    public static String getName__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPCustomSignatureHandler> clazz) {
        String result = "";
        result = "SOAP Signature Handler";
        return result;
    }
    
    @Override
    public void loadFromXML(TElXMLDOMElement SignatureElement, TElXMLSOAPMessage Msg) {
        TElXMLDOMNode Node = null;
        if (SignatureElement == null) 
        {
            throw new EElXMLSOAPSecurityError(725003, "No XML element available.");
        }
        if ((system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)SignatureElement).getLocalName(), "Signature") == 0) && (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)SignatureElement).getNamespaceURI(), "http://schemas.xmlsoap.org/soap/security/2000-12") == 0)) 
        {
            // step from the SOAP-SEC wrapper down to the enclosed signature element
            Node = ((TElXMLDOMNode)SignatureElement).getFirstChild();
            // The loop skips a child only while all three hold: its node type is not 1, its local
            // name is not Signature, and its namespace is not the XML-DSig one. It stops at the
            // first child that meets any one of them. If there are no children, the wrapper itself
            // goes on to the base.
            while (Node != null && ((Node.getNodeType() != 1) && (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Signature") != 0) && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0))) 
            {
                Node = Node.getNextSibling();
            }
            if (Node != null) 
            {
                SignatureElement = (TElXMLDOMElement)Node;
            }
        }
        // When the element passed in was not a SOAP-SEC Signature wrapper, it reaches the base
        // unchanged.
        super.loadFromXML(SignatureElement, Msg);
        // If the base left FXMLElement on an element whose parent is an element, FXMLElement moves
        // up one level to that parent. For a loaded signature inside a wrapper, that parent is the
        // wrapper whose attributes the accessors read.
        if ((FXMLElement != null) && ((((TElXMLDOMNode)(FXMLElement)).getParentNode() instanceof TElXMLDOMElement))) 
        {
            FXMLElement = (TElXMLDOMElement)((TElXMLDOMNode)(FXMLElement)).getParentNode();
        }
    }
    
    @Override
    public void reset() {
        // The base state is cleared first, then the three fields go back to their constructor
        // defaults.
        super.reset();
        FActor = SBXMLDefs.EmptyXMLString;
        FID = SBXMLDefs.EmptyXMLString;
        FMustUnderstand = "1";
    }
    
    public final TElDCAsyncState initiateAsyncSign() {
        TElDCAsyncState result = null;
        // The no-argument form signs with a null certificate, no key, no key value and zero data
        // parameters.
        result = initiateAsyncSign((TElX509Certificate) null, false, false, (short) 0);
        return result;
    }
    
    public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate) {
        TElDCAsyncState result = null;
        // Defaults IncludeKey to true; the next overload then adds IncludeKeyValue true and data
        // parameters 8.
        result = initiateAsyncSign(Certificate, true);
        return result;
    }
    
    public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate, boolean IncludeKey) {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(Certificate, IncludeKey, true, (short) 8);
        return result;
    }
    
    public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams) {
        TElDCAsyncState result = null;
        // No DC parameters and empty additional data are used. endAsyncOperation is in finally, so
        // the async operation is always ended. If sign throws, however, that exception propagates
        // and no state is returned.
        beginAsyncOperation(null, SBUtils.emptyArray());
        try 
        {
            sign(Certificate, IncludeKey, IncludeKeyValue, IncludeDataParams);
        }
        finally
        {
            {
                result = endAsyncOperation();
            }
        }
        return result;
    }
    
    public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage) {
        TElDCAsyncState result = null;
        // Same default chain as the certificate forms: IncludeKey true, then IncludeKeyValue true
        // and data parameters 8.
        result = initiateAsyncSign(CertStorage, true);
        return result;
    }
    
    public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage, boolean IncludeKey) {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(CertStorage, IncludeKey, true, (short) 8);
        return result;
    }
    
    public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams) {
        TElDCAsyncState result = null;
        // Same begin, sign and end order as the certificate form, with the certificate storage
        // passed to sign instead.
        beginAsyncOperation(null, SBUtils.emptyArray());
        try 
        {
            sign(CertStorage, IncludeKey, IncludeKeyValue, IncludeDataParams);
        }
        finally
        {
            {
                result = endAsyncOperation();
            }
        }
        return result;
    }
    
    public final TElDCAsyncState initiateAsyncSign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey) {
        TElDCAsyncState result = null;
        // The key-data form has no defaults; its three arguments go to the matching sign overload
        // unchanged.
        beginAsyncOperation(null, SBUtils.emptyArray());
        try 
        {
            sign(KeyData, SignatureMethod, IncludeKey);
        }
        finally
        {
            {
                result = endAsyncOperation();
            }
        }
        return result;
    }
    
    @Override
    public TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams) {
        TElDCAsyncState result = null;
        // Every async form that takes an explicit parent element is rejected, because sign always
        // makes its own wrapper as the parent.
        throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
    }
    
    @Override
    public TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams) {
        TElDCAsyncState result = null;
        throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
    }
    
    @Override
    public TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey) {
        TElDCAsyncState result = null;
        throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
    }
    
    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars) {
        TElDCAsyncState result = null;
        // The DC-parameter forms use the same defaults as the forms without Pars: null
        // certificate, no key, no key value, zero data parameters.
        result = initiateAsyncSign(Pars, (TElX509Certificate) null, false, false, (short) 0);
        return result;
    }
    
    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate) {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(Pars, Certificate, true);
        return result;
    }
    
    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate, boolean IncludeKey) {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(Pars, Certificate, IncludeKey, true, (short) 8);
        return result;
    }
    
    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams) {
        TElDCAsyncState result = null;
        // Pars goes to beginAsyncOperation rather than to sign; signing itself is the same as the
        // form without Pars.
        beginAsyncOperation(Pars, SBUtils.emptyArray());
        try 
        {
            sign(Certificate, IncludeKey, IncludeKeyValue, IncludeDataParams);
        }
        finally
        {
            {
                result = endAsyncOperation();
            }
        }
        return result;
    }
    
    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElCustomCertStorage CertStorage) {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(Pars, CertStorage, true);
        return result;
    }
    
    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElCustomCertStorage CertStorage, boolean IncludeKey) {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(Pars, CertStorage, IncludeKey, true, (short) 8);
        return result;
    }
    
    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams) {
        TElDCAsyncState result = null;
        // Same as the certificate form with Pars, with the certificate storage passed to sign
        // instead.
        beginAsyncOperation(Pars, SBUtils.emptyArray());
        try 
        {
            sign(CertStorage, IncludeKey, IncludeKeyValue, IncludeDataParams);
        }
        finally
        {
            {
                result = endAsyncOperation();
            }
        }
        return result;
    }
    
    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey) {
        TElDCAsyncState result = null;
        // Pars opens the async operation; the key data, signature method and IncludeKey go to sign
        // unchanged.
        beginAsyncOperation(Pars, SBUtils.emptyArray());
        try 
        {
            sign(KeyData, SignatureMethod, IncludeKey);
        }
        finally
        {
            {
                result = endAsyncOperation();
            }
        }
        return result;
    }
    
    @Override
    public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement, TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams) {
        TElDCAsyncState result = null;
        // Rejected for the same reason as the ParentElement forms without Pars.
        throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
    }
    
    @Override
    public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams) {
        TElDCAsyncState result = null;
        throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
    }
    
    @Override
    public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey) {
        TElDCAsyncState result = null;
        throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
    }
    
    public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams, byte[] AdditionalData) {
        TElDCAsyncState result = null;
        // Caller-supplied additional data replaces the empty array that the other overloads pass
        // to beginAsyncOperation.
        beginAsyncOperation(null, AdditionalData);
        try 
        {
            sign(Certificate, IncludeKey, IncludeKeyValue, IncludeDataParams);
        }
        finally
        {
            {
                result = endAsyncOperation();
            }
        }
        return result;
    }
    
    public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams, byte[] AdditionalData) {
        TElDCAsyncState result = null;
        // Same as the overload above, with the certificate storage passed to sign instead.
        beginAsyncOperation(null, AdditionalData);
        try 
        {
            sign(CertStorage, IncludeKey, IncludeKeyValue, IncludeDataParams);
        }
        finally
        {
            {
                result = endAsyncOperation();
            }
        }
        return result;
    }
    
    public final TElDCAsyncState initiateAsyncSign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey, byte[] AdditionalData) {
        TElDCAsyncState result = null;
        // Same as the overload above, with the key data, signature method and IncludeKey passed to
        // sign instead.
        beginAsyncOperation(null, AdditionalData);
        try 
        {
            sign(KeyData, SignatureMethod, IncludeKey);
        }
        finally
        {
            {
                result = endAsyncOperation();
            }
        }
        return result;
    }
    
    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams, byte[] AdditionalData) {
        TElDCAsyncState result = null;
        // Both the DC parameters and the caller's additional data go to beginAsyncOperation.
        beginAsyncOperation(Pars, AdditionalData);
        try 
        {
            sign(Certificate, IncludeKey, IncludeKeyValue, IncludeDataParams);
        }
        finally
        {
            {
                result = endAsyncOperation();
            }
        }
        return result;
    }
    
    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams, byte[] AdditionalData) {
        TElDCAsyncState result = null;
        // Same as the overload above, with the certificate storage passed to sign instead.
        beginAsyncOperation(Pars, AdditionalData);
        try 
        {
            sign(CertStorage, IncludeKey, IncludeKeyValue, IncludeDataParams);
        }
        finally
        {
            {
                result = endAsyncOperation();
            }
        }
        return result;
    }
    
    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey, byte[] AdditionalData) {
        TElDCAsyncState result = null;
        // Same as the overload above, with the key data, signature method and IncludeKey passed to
        // sign instead.
        beginAsyncOperation(Pars, AdditionalData);
        try 
        {
            sign(KeyData, SignatureMethod, IncludeKey);
        }
        finally
        {
            {
                result = endAsyncOperation();
            }
        }
        return result;
    }
    
    public final void sign(TElX509Certificate Certificate) {
        // Defaults IncludeKey to true, and the next overload adds IncludeKeyValue true and data
        // parameters 8.
        sign(Certificate, true);
    }
    
    public final void sign(TElX509Certificate Certificate, boolean IncludeKey) {
        sign(Certificate, IncludeKey, true, (short) 8);
    }
    
    public final void sign(TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams) {
        TElXMLDOMElement SigElement = null;
        // The wrapper must exist before the base signs, because it becomes the parent of the
        // signature. If signing throws, the wrapper is removed from the header and the exception
        // is rethrown. A header created by createSOAPSignatureElement stays in place.
        SigElement = createSOAPSignatureElement();
        try 
        {
            super.sign(SigElement, Certificate, IncludeKey, IncludeKeyValue, IncludeDataParams);
        }
        catch (Throwable __exception)
        {
            ((TElXMLDOMNode)SigElement).getParentNode().removeChild(SigElement);
            throw __exception;
        }
    }
    
    public final void sign(TElCustomCertStorage CertStorage) {
        // Same defaults as the certificate forms: IncludeKey true, then IncludeKeyValue true and
        // data parameters 8.
        sign(CertStorage, true);
    }
    
    public final void sign(TElCustomCertStorage CertStorage, boolean IncludeKey) {
        sign(CertStorage, IncludeKey, true, (short) 8);
    }
    
    public final void sign(TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams) {
        TElXMLDOMElement SigElement = null;
        // Same create, sign and remove-on-failure steps as the certificate form, with the
        // certificate storage passed to the base instead.
        SigElement = createSOAPSignatureElement();
        try 
        {
            super.sign(SigElement, CertStorage, IncludeKey, IncludeKeyValue, IncludeDataParams);
        }
        catch (Throwable __exception)
        {
            ((TElXMLDOMNode)SigElement).getParentNode().removeChild(SigElement);
            throw __exception;
        }
    }
    
    public final void sign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey) {
        TElXMLDOMElement SigElement = null;
        // Same steps again, with the key data, signature method and IncludeKey passed to the base
        // unchanged.
        SigElement = createSOAPSignatureElement();
        try 
        {
            super.sign(SigElement, KeyData, SignatureMethod, IncludeKey);
        }
        catch (Throwable __exception)
        {
            ((TElXMLDOMNode)SigElement).getParentNode().removeChild(SigElement);
            throw __exception;
        }
    }
    
    @Override
    public void sign(TElXMLDOMElement ParentElement, TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams) {
        // Signing under a caller-chosen parent is not allowed; the parent is always the SOAP-SEC
        // wrapper made by the overloads above.
        throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
    }
    
    @Override
    public void sign(TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams) {
        throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
    }
    
    @Override
    public void sign(TElXMLDOMElement ParentElement, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey) {
        throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
    }
    
    protected static boolean isSignatureSupported(Class<? extends TElXMLSOAPCustomSignatureHandler> clazz, TElXMLDOMElement SignatureElement) {
        boolean result = false;
        // Calls the base class's static check, not the local __fpcvirtualclassmethod__ variant.
        result = TElXMLSOAPBaseSignatureHandler.isSignatureSupported(clazz, SignatureElement);
        return result;
    }
    
    static 
    {
        // Runs the typed-constant initialiser once when the class loads; its body below is empty.
        fpc_init_typed_consts_helper();
    }
    
    /**
     * Ignores clazz and always returns a new instance built with the no-argument constructor.
     */
    public static TElXMLSOAPSignatureHandler create__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPCustomSignatureHandler> clazz) {
        TElXMLSOAPSignatureHandler result = null;
        result = new TElXMLSOAPSignatureHandler();
        return result;
    }
    
    public static TElXMLSOAPSignatureHandler create(Class<? extends TElXMLSOAPCustomSignatureHandler> clazz) {
        // dispatch to the virtual class method of the given class
        CreateProcVar procVar = new CreateProcVar();
        Class[] argTypes = new Class[1];
        argTypes[0] = Class.class;
        new CreateProcVar(clazz, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
        TElXMLSOAPSignatureHandler result = procVar.invoke();
        return result;
    }
    
    public static String getName(Class<? extends TElXMLSOAPCustomSignatureHandler> clazz) {
        String result = "";
        // The name comes from the base class's static getName for the given class.
        result = TElXMLSOAPBaseSignatureHandler.getName(clazz);
        return result;
    }
    
    public static void fpc_init_typed_consts_helper()  {
    }
    
    public TElXMLSOAPSignatureHandler() {
        // Like the owner constructor, this leaves mustUnderstand at its "1" default.
        FMustUnderstand = "1";
    }
    
    /**
     * Wraps a reflective method reference; invoke calls it with an empty argument array and casts
     * the returned object to this handler type.
     */
    private static final class CreateProcVar extends FpcBaseProcVarType {
        public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }
        
        public CreateProcVar(TMethod meth) {
            super(meth);
        }
        
        public CreateProcVar() {
        }
        
        public final TElXMLSOAPSignatureHandler invoke() {
            TElXMLSOAPSignatureHandler result = null;
            result = (TElXMLSOAPSignatureHandler) invokeObjectFunc(new Object[0]);
            return result;
        }
    }

}
