/*
 * Signs SOAP messages with the signature placed inside a WS-Security header block, and reads
 * certificates and references back when verifying, on top of the base SOAP signature handler. Each
 * signing path first calls ensureSecurityHeader to create or reuse the header. The certificate
 * overloads can also add a binary security token, and they park a SecurityTokenReference in
 * FSecurityTokenReference, which doBeforeSign later moves into the signature's KeyInfo. Every
 * initiateAsyncSign overload wraps the matching sign call between beginAsyncOperation and
 * endAsyncOperation. On verification, resolveReferences maps ID-style URIs to elements, and
 * loadCertificates follows token references in KeyInfo to binary tokens in the message's security
 * headers.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.DC.TElDCParameters;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLWSSSignatureHandler extends TElXMLSOAPBaseSignatureHandler
{
    /**
     * Header block that signatures are written into. ensureSecurityHeader creates it when absent,
     * setSecurityHeader can replace it only before calculation, and reset drops the reference
     * without freeing it.
     */
    protected TElXMLWSSESecurity FSecurityHeader;
    /**
     * Pending token reference built by the certificate-based sign overloads. doBeforeSign hands it
     * to the signer's KeyInfo and then nulls it; if signing never gets that far, reset frees it.
     */
    protected TElXMLWSSESecurityTokenReference FSecurityTokenReference;

    /**
     * Reads the ID through the WS-Security utility helper, which matches how setStandardElementId
     * writes IDs, so lookups and writes use the same attribute convention.
     */
    @Override
    protected String getStandardElementId(TElXMLDOMElement Element)
    {
        String result = "";
        result = SBXMLWSSCore.wsuGetElementId(Element);
        return result;
    }

    @Override
    protected void setStandardElementId(TElXMLDOMElement Element, String Value)
    {
        SBXMLWSSCore.wsuSetElementId(Element, Value);
    }

    /**
     * Builds on the base reference and appends a C14N transform with mode 3. This is the same
     * value that doPrepareSignature sets as the canonicalization method, and the sign overloads
     * use this path when they reference the token.
     */
    @Override
    protected TElXMLReference createStandardReference()
    {
        TElXMLReference result = null;
        result = super.createStandardReference();
        result.getTransformChain().add(new TElXMLC14NTransform((short)(3)));
        return result;
    }

    /**
     * Adds certificates from referenced binary tokens to those the base class loads. For each
     * KeyInfo item of the verifier's signature that holds a wsse SecurityTokenReference element,
     * it parses the reference, collects the elements it points at, and finds the matching token in
     * the message's security headers. Each binary security token found passes its certificates to
     * FCertificates. Other token kinds and unmatched elements are ignored.
     */
    @Override
    protected void loadCertificates()
    {
        // nestedVars carries this handler into the static helpers getReferencedElements and
        // searchForSecurityToken, which reach its fields through parentFp.handler.
        SBXMLSOAPSecurityNestedVars nestedVars = new SBXMLSOAPSecurityNestedVars();
        nestedVars.handler = this;
        TElXMLWSSESecurityTokenReference TokenRef = null;
        TElXMLNodeSet NodeSet = null;
        TElXMLWSSEBaseToken Token = null;
        TElXMLKeyInfoNode KeyInfoNode = null;

        // Base loading runs before the KeyInfo scan, so certificates from tokens go into the same
        // FCertificates storage the base has already filled.
        super.loadCertificates();
        for (int i = 0, stop = ((TElXMLSigProcessor)nestedVars.handler.FVerifier).getSignature().getKeyInfo().getCount() - 1; i <= stop; i++)
        {
            if (((TElXMLSigProcessor)nestedVars.handler.FVerifier).getSignature().getKeyInfo().getItem(i) instanceof TElXMLKeyInfoNode)
            {
                KeyInfoNode = (TElXMLKeyInfoNode)((TElXMLSigProcessor)nestedVars.handler.FVerifier).getSignature().getKeyInfo().getItem(i);
                // Only a DOM element whose local name is SecurityTokenReference and whose
                // namespace is the wsse (secext) one is treated as a token reference. The
                // comparison helper returns 0 on equality, and all other KeyInfo nodes are
                // skipped.
                if ((KeyInfoNode.getValue() instanceof TElXMLDOMElement)
                        && (system.fpc_unicodestr_compare_equal(KeyInfoNode.getValue().getLocalName(), "SecurityTokenReference") == 0)
                        && (system.fpc_unicodestr_compare_equal(KeyInfoNode.getValue().getNamespaceURI(), "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd") == 0))
                {
                    TokenRef = new TElXMLWSSESecurityTokenReference(true);

                    try
                    {
                        TokenRef.loadFromXML(KeyInfoNode.getValue());
                        NodeSet = getReferencedElements(nestedVars, TokenRef);

                        try
                        {
                            for (int j = 0, stop2 = NodeSet.getCount() - 1; j <= stop2; j++)
                            {
                                // searchForSecurityToken returns null when the element is not a
                                // token in any header. The instanceof test then fails, so nothing
                                // is extracted for that element.
                                Token = searchForSecurityToken(nestedVars, (TElXMLDOMElement)NodeSet.getNode(j));
                                if (Token instanceof TElXMLWSSEBinarySecurityToken)
                                    ((TElXMLWSSEBinarySecurityToken)Token).extractCertificates(nestedVars.handler.FCertificates);
                            }
                        } finally {
                            // freeAndNil takes a one-element array so it can null the slot. The
                            // nulled value is copied back into NodeSet. This runs in finally, so
                            // the set is released even if extraction throws.
                            TElXMLNodeSet[] tempVar = new TElXMLNodeSet[1];
                            tempVar[0] = NodeSet;
                            SBUtils.freeAndNil(tempVar);
                            NodeSet = tempVar[0];
                        }
                    } finally {
                        // The temporary reference is released the same way, and also in finally,
                        // so a failing loadFromXML does not leak it.
                        TElXMLWSSESecurityTokenReference[] tempVar2 = new TElXMLWSSESecurityTokenReference[1];
                        tempVar2[0] = TokenRef;
                        SBUtils.freeAndNil(tempVar2);
                        TokenRef = tempVar2[0];
                    }
                }
            }
        }
    }

    /**
     * Returns a new node set that the caller must free, as loadCertificates does. For reference
     * type 1 it extracts the local ID from the URI and looks it up from the document element of
     * the handler's XML. It tries a wsu-namespaced ID first and then a plain ID. For type 3 with
     * an embedded node, it adds that node's element children. Any other type, a missing embedded
     * node, an empty ID or an unresolved ID leaves the set empty.
     */
    public static final TElXMLNodeSet getReferencedElements(SBXMLSOAPSecurityNestedVars parentFp, TElXMLWSSESecurityTokenReference TokenRef)
    {
        TElXMLNodeSet result = null;
        TElXMLDOMElement El = null;
        String uri = "";
        String s = "";
        TElXMLDOMNode Node = null;

        result = new TElXMLNodeSet(false);
        String[] ref = new String[1];
        // ref works as an out parameter: extractIdFromLocalURI writes the extracted ID into
        // ref[0], which is then copied to s.
        system.fpc_initialize_array_unicodestring(ref, 0);
        boolean extractIdFromLocalURI = false;
        if (TokenRef.getReferenceType() == 1)
        {
            uri = TokenRef.getReference().getURI();
            extractIdFromLocalURI = SBXMLUtils.extractIdFromLocalURI(uri, ref); s = ref[0];
            // A null or empty ID is never searched for, even when extraction reports success.
            if (extractIdFromLocalURI && s != null && s.length() > 0)
            {
                // The search starts at the document element rather than FXMLElement, so the token
                // may sit anywhere in the document.
                El = SBXMLUtils.findElementById(parentFp.handler.FXMLElement.getOwnerDocument().getDocumentElement(), s, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
                if (El == null)
                    El = SBXMLUtils.findElementById(parentFp.handler.FXMLElement.getOwnerDocument().getDocumentElement(), s);

                if (El != null)
                    result.add(El);
            }

        }
        else
        if (TokenRef.getReferenceType() == 3 && TokenRef.getEmbeddedNode() != null)
        {
            // Only direct children of the embedded node are examined. Elements nested deeper are
            // not added.
            Node = TokenRef.getEmbeddedNode().getFirstChild();
            while (Node != null)
            {
                // element nodes only
                if (Node.getNodeType() == 1)
                    result.add(Node);

                Node = Node.getNextSibling();
            }
        }

        return result;
    }

    /**
     * Scans every security header of the message and every token in each one, in order. It
     * compares each token's DOM element to Element by identity, not by content, and returns the
     * first match. If no token wraps exactly this element object, it returns null.
     */
    public static final TElXMLWSSEBaseToken searchForSecurityToken(SBXMLSOAPSecurityNestedVars parentFp, TElXMLDOMElement Element)
    {
        TElXMLWSSEBaseToken result = null;
        TElXMLWSSESecurity SecHeader = null;

        for (int i = 0, stop3 = parentFp.handler.FSOAPMessage.getSecurityHeaderCount() - 1; i <= stop3; i++)
        {
            SecHeader = parentFp.handler.FSOAPMessage.getSecurityHeader(i);
            for (int j = 0, stop4 = SecHeader.getTokenCount() - 1; j <= stop4; j++)
            {
                if (SecHeader.getToken(j).getXMLElement() == Element)
                {
                    result = SecHeader.getToken(j);
                    return result;
                }
            }
        }
        result = null;
        return result;
    }

    /**
     * After base resolution, each reference that is still unresolved is given a URI node. When the
     * URI yields a non-empty local ID, four lookups run in order and the first hit wins: the wsu
     * ID under FXMLElement, the wsu ID under the envelope, the secext ID under FXMLElement, and
     * the secext ID under the envelope. If all four miss, the node stays null.
     */
    @Override
    protected void resolveReferences()
    {
        TElXMLReference Ref = null;
        TElXMLReferenceList Refs = null;
        String uri = "";
        String s = "";

        super.resolveReferences();
        Refs = getReferences();
        // getReferences may return null, in which case no reference is touched.
        if (Refs != null)
            for (int i = 0, stop5 = Refs.getCount() - 1; i <= stop5; i++)
            {
              Ref = Refs.getReference(i);
              if (!Ref.isURIResolved())
              {
                // The else branch is reached only when HasURI is true and the URI is null or
                // empty. A reference without any URI attribute still goes through ID extraction.
                if ((Ref.getURI() != null && Ref.getURI().length() != 0) || !Ref.getHasURI())
                {
                  uri = Ref.getURI();
                  String[] ref = new String[1];
                  system.fpc_initialize_array_unicodestring(ref, 0);
                  boolean extractIdFromLocalURI = SBXMLUtils.extractIdFromLocalURI(uri, ref); s = ref[0];
                  if (extractIdFromLocalURI && s != null && s.length() > 0)
                  {
                    // The signature's own element is searched before the whole envelope, so a
                    // match near the signature takes priority over one elsewhere with the same ID.
                    Ref.setURINode(SBXMLUtils.findElementById(FXMLElement, s, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"));
                    if (Ref.getURINode() == null)
                      Ref.setURINode(SBXMLUtils.findElementById(((TElXMLCustomElement)(FSOAPMessage.getEnvelope())).getXMLElement(), s, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"));
                    if (Ref.getURINode() == null)
                    {
                      Ref.setURINode(SBXMLUtils.findElementById(FXMLElement, s, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"));
                      if (Ref.getURINode() == null)
                        Ref.setURINode(SBXMLUtils.findElementById(((TElXMLCustomElement)(FSOAPMessage.getEnvelope())).getXMLElement(), s, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"));
                    }
                  }
                } else
                  Ref.setURINode(FXMLElement.getOwnerDocument().getDocumentElement());
              }
            }
    }

    /**
     * Canonicalization method 3 is set before the base preparation runs, so the base code works
     * with it already in place.
     */
    @Override
    protected void doPrepareSignature(TElXMLSigner Signer)
    {
        Signer.setCanonicalizationMethod((short)(3));
        super.doPrepareSignature(Signer);
    }

    /**
     * The pending token reference is added to KeyInfo and then the field is nulled. Without that,
     * a second signing would add it again, and reset would free an object that KeyInfo now holds.
     */
    @Override
    protected void doBeforeSign(TElXMLSigner Signer)
    {
        if (FSecurityTokenReference != null)
        {
            Signer.getSignature().getKeyInfo().add(FSecurityTokenReference);
            FSecurityTokenReference = null;
        }
        super.doBeforeSign(Signer);
    }

    /**
     * Requires the handler to be attached to a message that has an envelope; otherwise it throws
     * error 729602. A header that is already set, by an earlier sign or by setSecurityHeader, is
     * reused. Only when none is set does it add a new header to the message, then fetch it by the
     * index k that addSecurityHeader returns.
     */
    protected final void ensureSecurityHeader()
    {
        int k = 0;
        if (FSOAPMessage != null && FSOAPMessage.getEnvelope() != null)
        {
            if (FSecurityHeader == null)
            {
                k = FSOAPMessage.addSecurityHeader();
                FSecurityHeader = FSOAPMessage.getSecurityHeader(k);
            }
        }
        else
          throw new EElXMLSOAPSecurityError(729602, "The signature handler is not attached to the envelope");
    }

    /**
     * Accepts a signature element only when its direct parent is a Security element in the wsse
     * namespace. A null element, a missing parent, or any other parent name or namespace gives
     * false.
     */
    protected static boolean isSignatureSupported__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPCustomSignatureHandler> c, TElXMLDOMElement SignatureElement)
    {
        boolean result = false;
        if (SignatureElement == null || SignatureElement.getParentNode() == null ||
                system.fpc_unicodestr_compare_equal(SignatureElement.getParentNode().getLocalName(), "Security") != 0 ||
                system.fpc_unicodestr_compare_equal(SignatureElement.getParentNode().getNamespaceURI(), "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd") != 0)
            result = false;
        else
            result = true;
        return result;
    }

    /**
     * Selects the header block to sign into. This works only while getIsCalculated is false;
     * afterwards it throws error 729613 and leaves the header unchanged.
     */
    public final void setSecurityHeader(TElXMLWSSESecurity Value)
    {
        if (!getIsCalculated())
            FSecurityHeader = Value;
        else
            throw new EElXMLSOAPSecurityError(729613, "Failed to change security header block for calculated signature");
    }

    public static String getName__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPCustomSignatureHandler> c)
    {
        String result = "";
        result = "WSS Signature Handler";
        return result;
    }

    /**
     * Base state is reset first. The header is then only forgotten, because it stays in the
     * message, while the pending token reference is freed, since it was never handed to a KeyInfo.
     */
    @Override
    public void reset()
    {
        super.reset();
        FSecurityHeader = null;
        TElXMLWSSESecurityTokenReference[] tempVar = new TElXMLWSSESecurityTokenReference[1];
        tempVar[0] = FSecurityTokenReference;
        SBUtils.freeAndNil(tempVar);
        FSecurityTokenReference = tempVar[0];
    }

    /**
     * With no certificate, this uses wecNone and an empty TokenID. It then goes through the
     * three-argument certificate overload, which adds the X509v3 token type.
     */
    public final TElDCAsyncState initiateAsyncSign()
    {
        TElDCAsyncState result = null;
        result = initiateAsyncSign((TElX509Certificate) null, TSBXMLWSSEmbedCertificate.wecNone, "");
        return result;
    }

    /**
     * A bare certificate defaults to embedding in a binary security token, with the X509v3 type
     * and a generated ID.
     */
    public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate)
    {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(Certificate, TSBXMLWSSEmbedCertificate.wecInBinarySecurityToken);
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate, TSBXMLWSSEmbedCertificate EmbedCertificate)
    {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(Certificate, EmbedCertificate, TSBXMLWSSETokenType.wttX509v3, "");
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate, TSBXMLWSSEmbedCertificate EmbedCertificate, String TokenID)
    {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(Certificate, EmbedCertificate, TSBXMLWSSETokenType.wttX509v3, TokenID);
        return result;
    }

    /**
     * beginAsyncOperation is given no parameters and empty additional data. endAsyncOperation runs
     * in finally, so the async operation is always closed, but an exception from sign still
     * propagates and no state is returned in that case.
     */
    public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate, TSBXMLWSSEmbedCertificate EmbedCertificate, TSBXMLWSSETokenType TokenType, String TokenID)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(null, SBUtils.emptyArray());
        try
        {
            sign(Certificate, EmbedCertificate, TokenType, TokenID);
        } finally {
            result = endAsyncOperation();
        }
        return result;
    }

    /**
     * Certificate storages default to a binary security token of the PKCS7 type, unlike single
     * certificates, which default to X509v3.
     */
    public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage)
    {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(CertStorage, TSBXMLWSSEmbedCertificate.wecInBinarySecurityToken);
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage, TSBXMLWSSEmbedCertificate EmbedCertificate)
    {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(CertStorage, EmbedCertificate, TSBXMLWSSETokenType.wttPKCS7, "");
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage, TSBXMLWSSEmbedCertificate EmbedCertificate, String TokenID)
    {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(CertStorage, EmbedCertificate, TSBXMLWSSETokenType.wttPKCS7, TokenID);
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage, TSBXMLWSSEmbedCertificate EmbedCertificate, TSBXMLWSSETokenType TokenType, String TokenID)
    {
        TElDCAsyncState result = null;

        beginAsyncOperation(null, SBUtils.emptyArray());
        try
        {
            sign(CertStorage, EmbedCertificate, TokenType, TokenID);
        } finally {
            result = endAsyncOperation();
        }
        return result;
    }

    /**
     * The key-data path adds no token or token reference. It simply signs into the security
     * header, inside the same async bracket.
     */
    public final TElDCAsyncState initiateAsyncSign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean EmbedKeyInSignature)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(null, SBUtils.emptyArray());
        try
        {
            sign(KeyData, SignatureMethod, EmbedKeyInSignature);
        } finally {
            result = endAsyncOperation();
        }
        return result;
    }

    /**
     * Every inherited overload that takes an explicit parent element is refused with error 729612,
     * because this handler always signs into the security header element.
     */
    @Override
    public TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
    {
        throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
    }

    @Override
    public TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
    {
        throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
    }

    @Override
    public TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
    {
        throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
    }

    /**
     * These overloads mirror the ones above but pass Pars to beginAsyncOperation. The defaults are
     * the same: wecNone with no certificate, a binary security token otherwise, and X509v3 for
     * single certificates.
     */
    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars)
    {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(Pars, (TElX509Certificate) null, TSBXMLWSSEmbedCertificate.wecNone, "");
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate)
    {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(Pars, Certificate, TSBXMLWSSEmbedCertificate.wecInBinarySecurityToken);
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate, TSBXMLWSSEmbedCertificate EmbedCertificate)
    {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(Pars, Certificate, EmbedCertificate, TSBXMLWSSETokenType.wttX509v3, "");
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate, TSBXMLWSSEmbedCertificate EmbedCertificate, String TokenID)
    {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(Pars, Certificate, EmbedCertificate, TSBXMLWSSETokenType.wttX509v3, TokenID);
        return result;
    }

    /**
     * Pars reaches only beginAsyncOperation. sign itself is the same call used without parameters.
     */
    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate, TSBXMLWSSEmbedCertificate EmbedCertificate, TSBXMLWSSETokenType TokenType, String TokenID)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(Pars, SBUtils.emptyArray());
        try
        {
            sign(Certificate, EmbedCertificate, TokenType, TokenID);
        } finally  {
            result = endAsyncOperation();
        }
        return result;
    }

    /**
     * For storages with Pars, the default token type is PKCS7, matching the storage overloads
     * without Pars.
     */
    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElCustomCertStorage CertStorage)
    {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(Pars, CertStorage, TSBXMLWSSEmbedCertificate.wecInBinarySecurityToken);
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElCustomCertStorage CertStorage, TSBXMLWSSEmbedCertificate EmbedCertificate)
    {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(Pars, CertStorage, EmbedCertificate, TSBXMLWSSETokenType.wttPKCS7, "");
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElCustomCertStorage CertStorage, TSBXMLWSSEmbedCertificate EmbedCertificate, String TokenID)
    {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(Pars, CertStorage, EmbedCertificate, TSBXMLWSSETokenType.wttPKCS7, TokenID);
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElCustomCertStorage CertStorage, TSBXMLWSSEmbedCertificate EmbedCertificate, TSBXMLWSSETokenType TokenType, String TokenID)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(Pars, SBUtils.emptyArray());
        try
        {
            sign(CertStorage, EmbedCertificate, TokenType, TokenID);
        } finally {
            result = endAsyncOperation();
        }
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean EmbedKeyInSignature)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(Pars, SBUtils.emptyArray());
        try
        {
            sign(KeyData, SignatureMethod, EmbedKeyInSignature);
        } finally  {
            result = endAsyncOperation();
        }
        return result;
    }

    @Override
    public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement, TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
    {
        throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
    }

    @Override
    public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
    {
        throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
    }

    @Override
    public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
    {
        throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
    }

    /**
     * The AdditionalData variants pass the caller's bytes to beginAsyncOperation where the other
     * overloads pass an empty array. Everything else matches their four-argument counterparts.
     */
    public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate, TSBXMLWSSEmbedCertificate EmbedCertificate, TSBXMLWSSETokenType TokenType, String TokenID, byte[] AdditionalData)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(null, AdditionalData);
        try
        {
            sign(Certificate, EmbedCertificate, TokenType, TokenID);
        } finally {
            result = endAsyncOperation();
        }
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage, TSBXMLWSSEmbedCertificate EmbedCertificate, TSBXMLWSSETokenType TokenType, String TokenID, byte[] AdditionalData)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(null, AdditionalData);
        try
        {
            sign(CertStorage, EmbedCertificate, TokenType, TokenID);
        } finally {
            result = endAsyncOperation();
        }
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean EmbedKeyInSignature, byte[] AdditionalData)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(null, AdditionalData);
        try
        {
            sign(KeyData, SignatureMethod, EmbedKeyInSignature);
        } finally {
            result = endAsyncOperation();
        }
        return result;
    }

    /**
     * Combines Pars and AdditionalData in a single beginAsyncOperation call before signing with
     * the certificate.
     */
    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate, TSBXMLWSSEmbedCertificate EmbedCertificate, TSBXMLWSSETokenType TokenType, String TokenID, byte[] AdditionalData)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(Pars, AdditionalData);
        try  {
            sign(Certificate, EmbedCertificate, TokenType, TokenID);
        } finally {
            result = endAsyncOperation();
        }
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElCustomCertStorage CertStorage, TSBXMLWSSEmbedCertificate EmbedCertificate, TSBXMLWSSETokenType TokenType, String TokenID, byte[] AdditionalData)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(Pars, AdditionalData);
        try
        {
            sign(CertStorage, EmbedCertificate, TokenType, TokenID);
        } finally {
            result = endAsyncOperation();
        }
        return result;
    }

    /**
     * Same bracket for key data, with both Pars and AdditionalData supplied.
     */
    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean EmbedKeyInSignature, byte[] AdditionalData)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(Pars, AdditionalData);
        try
        {
            sign(KeyData, SignatureMethod, EmbedKeyInSignature);
        } finally {
            result = endAsyncOperation();
        }
        return result;
    }

    /**
     * The default chain for a single certificate is: embed in a binary security token, X509v3
     * type, empty TokenID, which makes the four-argument overload generate a random ID.
     */
    public final void sign(TElX509Certificate Certificate)
    {
        sign(Certificate, TSBXMLWSSEmbedCertificate.wecInBinarySecurityToken);
    }

    public final void sign(TElX509Certificate Certificate, TSBXMLWSSEmbedCertificate EmbedCertificate)
    {
        sign(Certificate, EmbedCertificate, TSBXMLWSSETokenType.wttX509v3, "");
    }

    public final void sign(TElX509Certificate Certificate, TSBXMLWSSEmbedCertificate EmbedCertificate, String TokenID)
    {
        sign(Certificate, EmbedCertificate, TSBXMLWSSETokenType.wttX509v3, TokenID);
    }

    /**
     * Signs into the security header with a certificate. For EmbedCertificate ordinals 1, 2 and 3,
     * it reuses the element whose wsu ID equals TokenID, or else creates a binary token holding
     * the certificate. Ordinal 2 also signs that token element, and all three ordinals queue a
     * token reference to "#" + TokenID. Ordinals 0 and 3 set IncludeKey. For example, ordinal 3
     * with TokenID "tok" and no element of that ID creates a token with ID "tok", queues a
     * reference to "#tok", and also includes the key.
     */
    public final void sign(TElX509Certificate Certificate, TSBXMLWSSEmbedCertificate EmbedCertificate, TSBXMLWSSETokenType TokenType, String TokenID)
    {
        TElXMLWSSEBinarySecurityToken BinToken = null;
        TElXMLReference Ref = null;
        TElXMLDOMElement El = null;
        boolean IncludeKey = false;

        // The header must exist before any token is added to it and before its element is used as
        // the signature parent below.
        ensureSecurityHeader();
        IncludeKey = false;
        if (EmbedCertificate.fpcOrdinal() == 1 || EmbedCertificate.fpcOrdinal() == 3 || EmbedCertificate.fpcOrdinal() == 2)
        {
            El = null;
            if (TokenID != null && TokenID.length() > 0)
                El = SBXMLUtils.findElementById(((TElXMLCustomElement)(FSOAPMessage.getEnvelope())).getXMLElement(), TokenID, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");

            if (El == null)
            {
                if (TokenID == null || TokenID.length() == 0)
                    TokenID = "id-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xffffffffL);

                BinToken = new TElXMLWSSEBinarySecurityToken();
                // The token is added to the header before its element is read and filled in. The
                // same ID is then used by the reference and the token reference below.
                FSecurityHeader.addToken(BinToken);
                El = BinToken.getXMLElement();
                BinToken.setCertificate(Certificate, TokenType);
                BinToken.setID(TokenID);
            }

            if (EmbedCertificate.fpcOrdinal() == 2)
            {
                // The reference comes from createStandardReference, so it carries the C14N
                // transform. Its URI node is set directly to El, so resolveReferences, which skips
                // resolved references, does not need to look the ID up again.
                Ref = createStandardReference();
                getReferences().add(Ref);
                Ref.setURI("#" + TokenID);
                Ref.setURINode(El);
            }

            // The token reference is built whether the token was created here or reused. It always
            // points at "#" + TokenID, with the value type derived from TokenType.
            FSecurityTokenReference = new TElXMLWSSESecurityTokenReference(true);
            FSecurityTokenReference.setReferenceType((short)(1));
            FSecurityTokenReference.getReference().setURI("#" + TokenID);
            FSecurityTokenReference.getReference().setValueType(SBXMLWSSCore.wsseTokenTypeToURI(TokenType));
        }

        if (EmbedCertificate.fpcOrdinal() == 0 || EmbedCertificate.fpcOrdinal() == 3)
            IncludeKey = true;

        // The security header element is always the parent. IncludeKeyValue is always true and
        // IncludeDataParams is always 8, whatever EmbedCertificate is.
        super.sign(FSecurityHeader.getXMLElement(), Certificate, IncludeKey, true, (short)(8));
    }

    /**
     * Storage defaults are: embed in a binary security token, PKCS7 type, generated ID.
     */
    public final void sign(TElCustomCertStorage CertStorage)
    {
        sign(CertStorage, TSBXMLWSSEmbedCertificate.wecInBinarySecurityToken);
    }

    public final void sign(TElCustomCertStorage CertStorage, TSBXMLWSSEmbedCertificate EmbedCertificate)
    {
        sign(CertStorage, EmbedCertificate, TSBXMLWSSETokenType.wttPKCS7, "");
    }

    public final void sign(TElCustomCertStorage CertStorage, TSBXMLWSSEmbedCertificate EmbedCertificate, String TokenID)
    {
        sign(CertStorage, EmbedCertificate, TSBXMLWSSETokenType.wttPKCS7, TokenID);
    }

    /**
     * Follows the same steps as the certificate overload, except that the new token is filled from
     * the whole storage through setCertificates. A reused element again receives no certificates.
     */
    public final void sign(TElCustomCertStorage CertStorage, TSBXMLWSSEmbedCertificate EmbedCertificate, TSBXMLWSSETokenType TokenType, String TokenID)
    {
        TElXMLWSSEBinarySecurityToken BinToken = null;
        TElXMLReference Ref = null;
        TElXMLDOMElement El = null;
        boolean IncludeKey = false;

        ensureSecurityHeader();
        IncludeKey = false;
        if (EmbedCertificate.fpcOrdinal() == 1 || EmbedCertificate.fpcOrdinal() == 3 || EmbedCertificate.fpcOrdinal() == 2)
        {
            El = null;
            if (TokenID != null && TokenID.length() > 0)
                El = SBXMLUtils.findElementById(((TElXMLCustomElement)(FSOAPMessage.getEnvelope())).getXMLElement(), TokenID, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");

            if (El == null)
            {
                if (TokenID == null || TokenID.length() == 0)
                  TokenID = "id-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xffffffffL);

                BinToken = new TElXMLWSSEBinarySecurityToken();
                FSecurityHeader.addToken(BinToken);
                El = BinToken.getXMLElement();
                BinToken.setCertificates(CertStorage, TokenType);
                BinToken.setID(TokenID);
            }

            if (EmbedCertificate.fpcOrdinal() == 2)
            {
                Ref = createStandardReference();
                getReferences().add(Ref);
                Ref.setURI("#" + TokenID);
                Ref.setURINode(El);
            }

            FSecurityTokenReference = new TElXMLWSSESecurityTokenReference(true);
            FSecurityTokenReference.setReferenceType((short)(1));
            FSecurityTokenReference.getReference().setURI("#" + TokenID);
            FSecurityTokenReference.getReference().setValueType(SBXMLWSSCore.wsseTokenTypeToURI(TokenType));
        }

        if (EmbedCertificate.fpcOrdinal() == 0 || EmbedCertificate.fpcOrdinal() == 3)
            IncludeKey = true;

        super.sign(FSecurityHeader.getXMLElement(), CertStorage, IncludeKey, true, (short)(8));
    }

    /**
     * No token or token reference is created; only the header is ensured before base signing with
     * the key data.
     */
    public final void sign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean EmbedKeyInSignature)
    {
        ensureSecurityHeader();
        super.sign(FSecurityHeader.getXMLElement(), KeyData, SignatureMethod, EmbedKeyInSignature);
    }

    /**
     * Refused like the async variants: a caller cannot choose the parent element for this handler.
     */
    @Override
    public void sign(TElXMLDOMElement ParentElement, TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
    {
        throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
    }

    @Override
    public void sign(TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
    {
        throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
    }

    @Override
    public void sign(TElXMLDOMElement ParentElement, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
    {
        throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
    }

    /**
     * Null until ensureSecurityHeader or setSecurityHeader assigns it, and null again after reset.
     */
    public TElXMLWSSESecurity getSecurityHeader()
    {
        TElXMLWSSESecurity result = null;
        result = FSecurityHeader;
        return result;
    }

    public TElXMLWSSSignatureHandler(TSBBaseObject Owner)
    {
        super(Owner);
    }

    public TElXMLWSSSignatureHandler()
    {
        super();
    }

    /**
     * Forwards to the base class dispatcher with the given class, rather than calling this class's
     * __fpcvirtualclassmethod__ version directly.
     */
    protected static boolean isSignatureSupported(Class<? extends TElXMLSOAPCustomSignatureHandler> cls, TElXMLDOMElement SignatureElement)
    { return TElXMLSOAPBaseSignatureHandler.isSignatureSupported(cls, SignatureElement); }

    public static String getName(Class<? extends TElXMLSOAPCustomSignatureHandler> cls)
    { return TElXMLSOAPBaseSignatureHandler.getName(cls); }

    /**
     * Always constructs a plain TElXMLWSSSignatureHandler with the no-argument constructor,
     * ignoring clsCls.
     */
    public static TElXMLWSSSignatureHandler create__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPCustomSignatureHandler> clsCls)
    {
        TElXMLWSSSignatureHandler result = null;
        result = new TElXMLWSSSignatureHandler();
        return result;
    }

    public static TElXMLWSSSignatureHandler create(Class<? extends TElXMLSOAPCustomSignatureHandler> cls)
    {
        // resolves create__fpcvirtualclassmethod__ on the given class by name, so subclasses get their own version
        VirtualClassMethodProcVar pv = new VirtualClassMethodProcVar();
        // The argument-type array describes the single Class parameter of
        // create__fpcvirtualclassmethod__, and the by-name lookup uses it.
        Class[] argTypes = new Class[1];
        argTypes[0] = Class.class;
        // The proc var built for cls is deep-copied into pv, and pv is the object that is then
        // invoked.
        new VirtualClassMethodProcVar(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        return pv.invoke();
    }

    /**
     * Wraps a method found through FpcBaseProcVarType, either by owner and name or from a TMethod.
     * It exposes invoke, which returns the handler that method produces.
     */
    private static final class VirtualClassMethodProcVar
 extends FpcBaseProcVarType 
 {
        public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }
        public VirtualClassMethodProcVar(TMethod meth)
        {
            super(meth);
        }
        public VirtualClassMethodProcVar() {
        }
        public final TElXMLWSSSignatureHandler invoke()
        {
            TElXMLWSSSignatureHandler result = null;
            Object[] args = new Object[0];
            // The call is made with an empty argument array, and the result is cast. A target
            // returning something other than a TElXMLWSSSignatureHandler fails here with
            // ClassCastException.
            result = (TElXMLWSSSignatureHandler)invokeObjectFunc(args);
            return result;
        }
    }
}
