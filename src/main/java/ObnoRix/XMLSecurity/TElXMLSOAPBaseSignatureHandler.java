/*
 * Keeps one XML signature for a SOAP message, first as a signer and then, once the signature
 * exists, as a verifier of it. Callers collect references with addReference and then call sign or
 * an initiateAsyncSign variant. internalSign drives a temporary TElXMLSigner with the handler's
 * references, settings and events, and the resulting Signature element is read back through
 * loadFromXML. That call switches the handler into its calculated state, with a fresh
 * TElXMLVerifier and a certificate store filled from the signature's KeyInfo. The validate methods
 * then try candidate keys against that verifier and record which certificate or key data
 * succeeded, while reset clears the state shared by both phases.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBObject;
import ObnoRix.DC.TElDCParameters;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Both phases live in one object: before calculation the fields hold settings for signing, and
 * after loadFromXML FVerifier and FCertificates describe the loaded signature. Most mutators throw
 * error 729603 once getIsCalculated() is true, so a second sign call on a calculated handler
 * fails.
 */
public class TElXMLSOAPBaseSignatureHandler extends TElXMLSOAPCustomSignatureHandler
{
    /**
     * Signature verification engine.
     */
    protected TElXMLVerifier FVerifier;

    /**
     * List of signature references (URI-DigestMethod-DigestValue).
     */
    protected TElXMLReferenceList FReferences;

    /**
     * Collection of certificates found in the signature
     */
    protected TElCustomCertStorage FCertificates;

    /**
     * Signer's certificate
     */
    protected TElX509Certificate FSignerCertificate;

    /**
     * Signer's key data (returned instead of the certificate when the signature is
     * not X.509-like)
     */
    protected TElXMLKeyInfoData FSignerKeyData;

    /**
     * Id of the <tt>Signature</tt> element. It must be specified before signature
     * creation.
     */
    protected String FSignatureId;

    /**
     * Key name to be placed into the signature. It must be specified before signature
     * creation.
     */
    protected String FKeyName;

    /**
     * <tt>DigestMethod</tt> algorithm to be used to calculate digests of the resources
     * added to the signature.
     */
    protected short FReferencesDigestMethod;

    /**
     * Event: signature is about to be generated. At this time, key data, KeyName and other signer attributes are set.
     */
    protected TSBXMLSOAPSignEvent FOnPrepareSignature = new TSBXMLSOAPSignEvent();

    /**
     * Event: signature is generated and is about to be saved to the document.
     */
    protected TSBXMLSOAPSignEvent FOnBeforeSign = new TSBXMLSOAPSignEvent();

    /**
     * Event: the signature is generated and saved to the document.
     */
    protected TSBXMLSOAPSignEvent FOnAfterSign = new TSBXMLSOAPSignEvent();

    /**
     * Provides XAdES-specific handling for an XML signature
     */
    protected TElXAdESProcessor FXAdESProcessor;
    /**
     * When true, reset frees FXAdESProcessor; when false, reset only drops the reference.
     * loadFromXML sets it to true because it creates its own TElXAdESVerifier.
     */
    protected boolean FOwnXAdESProcessor;

    /**
     * Async state
     */
    protected TElDCAsyncState FAsyncState;
    /**
     * When true, internalSign takes the async paths of TElXMLSigner, and the certificate sign
     * overload accepts a null certificate. beginAsyncOperation sets it; endAsyncOperation and
     * reset clear it.
     */
    protected boolean FAsyncMode;
    /**
     * Parameters handed to the signer's initiateAsyncSign; null for the initiateAsyncSign
     * overloads that take no Pars argument.
     */
    protected TElDCParameters FAsyncPars;
    /**
     * Extra bytes handed to the signer's initiateAsyncSign; an empty array for overloads without
     * AdditionalData. endAsyncOperation leaves it in place until the next beginAsyncOperation.
     */
    protected byte[] FAsyncData;

    /**
     * Runs the typed-constant helper once when the class loads; that helper has an empty body.
     */
    static
    {
        fpc_init_typed_consts_helper();
    }

    /**
     * Every element reference starts from this factory, so it takes the digest method current when
     * addReference is called. Because the method code is a primitive short, changing
     * ReferencesDigestMethod later leaves references already added unchanged.
     */
    protected TElXMLReference createStandardReference()
    {
        TElXMLReference result;
        result = new TElXMLReference();
        result.setDigestMethod(FReferencesDigestMethod);
        return result;
    }

    /**
     * The result may be null or empty when the element has no Id; internalAddReference treats both
     * as missing.
     */
    protected String getStandardElementId(TElXMLDOMElement Element)
    {
        String result = "";
        result = SBXMLUtils.getElementId(Element);
        return result;
    }

    /**
     * Writes the attribute named exactly Id. A null element throws error 725003, the same code the
     * addReference overloads use for a null element.
     */
    protected void setStandardElementId(TElXMLDOMElement Element, String Value)
    {
        if (Element != null)
            Element.setAttribute("Id", Value);
        else
            throw new EElXMLSOAPSecurityError(725003, "No XML element available.");
    }

    /**
     * Fills FCertificates from the loaded signature: for each KeyInfo item of type
     * TElXMLKeyInfoX509Data, its single certificate is added and any certificate storage it
     * carries is exported into the same store. It must run after FVerifier.load, since it reads
     * the verifier's parsed signature; other KeyInfo item types are left for the last pass of
     * validate.
     */
    protected void loadCertificates()
    {
        TElXMLKeyInfoX509Data X509Data = null;
        int I = 0;
        {
            I = 0;
            // stop is Count - 1, so an empty KeyInfo gives -1 and the guard skips the loop. The
            // do-while ending in I++ == stop visits 0 through stop inclusive; with two items it
            // runs for I = 0 and I = 1.
            int stop = ((TElXMLSigProcessor) FVerifier).getSignature().getKeyInfo().getCount() - 1;
            if (I <= stop)
                do
                {
                    if (((TElXMLSigProcessor) FVerifier).getSignature().getKeyInfo().getItem(I) instanceof
                            TElXMLKeyInfoX509Data)
                    {
                        X509Data = (TElXMLKeyInfoX509Data) (((TElXMLSigProcessor) FVerifier).getSignature().getKeyInfo().
                                getItem(I));
                        if (X509Data.getCertificate() != null)
                            FCertificates.add(X509Data.getCertificate(), true);
                        if (X509Data.getCertStorage() != null)
                            X509Data.getCertStorage().exportTo(FCertificates);
                    }

                } while (!(I++ == stop));
        }
    }

    /**
     * Empty hook that loadFromXML calls last, after the verifier and certificates are loaded; it
     * is protected and not final, so a subclass can override it.
     */
    protected void resolveReferences()
    {
    }

    /**
     * The call is skipped when no method is bound, that is when the event's code pointer is null,
     * so an unassigned event does nothing.
     */
    protected void doPrepareSignature(TElXMLSigner Signer)
    {
        if (FOnPrepareSignature.method.code != null)
            FOnPrepareSignature.invoke(this, Signer);
    }

    /**
     * Runs after generation and after the Signature Id is set, but before the signature is saved
     * under the parent element or the async initiation starts.
     */
    protected void doBeforeSign(TElXMLSigner Signer)
    {
        if (FOnBeforeSign.method.code != null)
            FOnBeforeSign.invoke(this, Signer);
    }

    /**
     * Runs after save in both sync and async modes; internalSign reads the Signature element only
     * after this returns.
     */
    protected void doAfterSign(TElXMLSigner Signer)
    {
        if (FOnAfterSign.method.code != null)
            FOnAfterSign.invoke(this, Signer);
    }

    /**
     * Builds a same-document reference for Element and returns its index in getReferences(). A
     * child element gets URI '#' plus an Id: its existing Id wins; failing that, CustomId is
     * written as its Id attribute; failing that, with AutoGenerateId set, a random 'id-' value is
     * written; with none of these it throws 729606. A root element, whose parent is the document,
     * gets the empty URI and no Id. Example: no Id and CustomId 'body1' gives Id='body1' and URI
     * '#body1'; an existing Id='b' ignores CustomId and gives '#b'.
     */
    protected final int internalAddReference(TElXMLDOMElement Element, String CustomId, boolean AutoGenerateId)
    {
        String Id = "";
        int result = 0;
        TElXMLReference Ref;
        // Checked first because, once calculated, getReferences() would hand back the verifier's
        // list rather than FReferences.
        if (getIsCalculated())
            throw new EElXMLSOAPSecurityError(729603, "Cannot sign (signature already calculated)");
        if (Element != null)
        {
            // The parent is a TElXMLDOMDocument only for the document's root element, and that
            // case takes the empty URI.
            if (!((((TElXMLDOMNode) Element).getParentNode()) instanceof TElXMLDOMDocument))
            {
                Id = getStandardElementId(Element);
                int len;
                // A null Id and an empty Id both count as no Id.
                if (Id == null)
                    len = 0;
                else
                    len = Id.length();
                if (len <= 0)
                {
                    if (CustomId == null)
                        len = 0;
                    else
                        len = CustomId.length();
                    if (len <= 0)
                    {
                        // Without AutoGenerateId the caller must supply an Id through the element
                        // or CustomId. The generated value is 'id-' followed by the decimal text
                        // of SBRandom.sbRndGenerate(Integer.MAX_VALUE).
                        if (!AutoGenerateId)
                            throw new EElXMLSOAPSecurityError(729606, "The target element doesn't have an Id");
                        else
                            Id = "id-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE));
                    }
                    else
                        Id = CustomId;

                    // Runs for both CustomId and a generated Id, so the element in the DOM carries
                    // the same value the URI will point at.
                    setStandardElementId(Element, Id);
                }

                // The '#' prefix turns the Id into a same-document fragment URI.
                Id = "#" + Id;
            }
            else
                Id = "";

            Ref = createStandardReference();
            Ref.setURI(Id);
            // The reference keeps the element itself alongside the URI text, and the returned
            // index is whatever TElXMLReferenceList.add reports.
            Ref.setURINode(Element);
            result = getReferences().add(Ref);
        }
        else
            throw new EElXMLSOAPSecurityError(725003, "No XML element available.");
        return result;
    }

    /**
     * Configures one temporary TElXMLSigner, runs generation and saving, and returns the Signature
     * element the signer built. The steps run in this order: XAdES setup, signer settings,
     * OnPrepareSignature, generation (sync or async by FAsyncMode), Signature Id, OnBeforeSign,
     * save or async initiation under ParentElement, and OnAfterSign. The signer is freed in
     * finally, so callers take what they need from the returned element, as sign does through
     * loadFromXML.
     */
    protected final TElXMLDOMElement internalSign(TElXMLDOMElement ParentElement, TElXMLKeyInfoData KeyData,
            short SignatureMethod, boolean IncludeKey)
    {
        TSBObject T = new TSBObject();
        TElXMLDOMElement result = null;
        TElXMLDOMNode SigNode = null;
        TElXMLSigner Signer = new TElXMLSigner(null);
        try
        {
            Signer.setCryptoProviderManager(getCryptoProviderManager());
            // Only a TElXAdESSigner is attached; a TElXAdESVerifier left by an earlier
            // loadFromXML, or null, is ignored here.
            if (FXAdESProcessor instanceof TElXAdESSigner)
            {
                Signer.setXAdESProcessor((TElXAdESSigner) FXAdESProcessor);
                // Qualifying properties are generated on demand when the processor has none yet,
                // so a caller may either prepare them or leave them to this step.
                if (Signer.getXAdESProcessor().getQualifyingProperties() == null)
                    Signer.getXAdESProcessor().generate();
            }

            // Because every sign overload refuses to run once calculated, getReferences() here
            // returns FReferences, the list filled by addReference.
            Signer.setReferences(getReferences());
            // Every signature built here is enveloped and uses canonicalization method code 1;
            // only the signature method, key data, IncludeKey and key name vary between calls.
            Signer.setSignatureType(SBXMLSec.xstEnveloped);
            Signer.setCanonicalizationMethod(((short) (1)));
            Signer.setSignatureMethod(SignatureMethod);
            Signer.setIncludeKey(IncludeKey);
            Signer.setKeyData(KeyData);
            Signer.setKeyName(FKeyName);
            // The event sees the signer with all settings applied but before generation.
            doPrepareSignature(Signer);
            if (!FAsyncMode)
                Signer.generateSignature();
            else
                Signer.generateSignatureAsync();
            // The Id is applied after generation and just before OnBeforeSign, so handlers of that
            // event see the final Id.
            Signer.getSignature().setID(FSignatureId);
            doBeforeSign(Signer);
            // ParentElement is wrapped in a TSBObject so that save or initiateAsyncSign can take
            // it as an in/out argument, and the node is read back from T.value afterwards.
            SigNode = ParentElement;
            if (!FAsyncMode)
            {
                TSBObject.assign(SigNode).fpcDeepCopy(T);
                Signer.save(T);
                SigNode = (TElXMLDOMNode) T.value;
            }
            else
            {
                TSBObject.assign(SigNode).fpcDeepCopy(T);
                // In async mode the signer's pending state goes into FAsyncState, which
                // endAsyncOperation later hands to the caller of initiateAsyncSign.
                FAsyncState = Signer.initiateAsyncSign(FAsyncPars, T, FAsyncData);
                SigNode = (TElXMLDOMNode) T.value;
            }

            doAfterSign(Signer);
            // The result is the Signature element the signer built, not ParentElement.
            result = ((TElXMLCustomElement) ((TElXMLSigProcessor) Signer).getSignature()).getXMLElement();
        } finally
        {
            // freeAndNil works through a one-element array so that it can clear the reference; the
            // same pattern recurs wherever this class frees an object.
            Object[] tempVar = new Object[1];
            tempVar[0] = Signer;
            SBUtils.freeAndNil(tempVar);
            Signer = (TElXMLSigner) tempVar[0];
        }
        return result;
    }

    /**
     * Maps the verifier's outcome to a status, using whatever key data the caller placed on
     * FVerifier. A failed signature check gives ssvsNoKey when the verifier reports it needed key
     * data, and ssvsInvalidSignature otherwise. A good signature is followed by a digest check of
     * each reference, and the first mismatch returns ssvsInvalidReferenceDigest; with three
     * references where the second fails, the third is never checked.
     */
    protected final TSBXMLSOAPSignatureValidationStatus internalValidate()
    {
        TSBXMLSOAPSignatureValidationStatus result = TSBXMLSOAPSignatureValidationStatus.ssvsUnknown;
        int I = 0;
        if (!FVerifier.validateSignature())
        {
            if (!FVerifier.getKeyDataNeeded())
                result = TSBXMLSOAPSignatureValidationStatus.ssvsInvalidSignature;
            else
                result = TSBXMLSOAPSignatureValidationStatus.ssvsNoKey;
        }
        else
        {
            result = TSBXMLSOAPSignatureValidationStatus.ssvsValid;
            {
                I = 0;
                // The loop runs over the verifier's parsed references, not over FReferences.
                int stop = FVerifier.getReferences().getCount() - 1;
                if (I <= stop)
                    do
                    {
                        if (!FVerifier.validateReference(FVerifier.getReferences().getReference(I)))
                        {
                            result = TSBXMLSOAPSignatureValidationStatus.ssvsInvalidReferenceDigest;
                            return result;
                        }

                    } while (!(I++ == stop));
            }
        }

        return result;
    }

    /**
     * Before calculation, or without a verifier, this returns the name set for signing; afterwards
     * it returns the name the verifier read from the loaded signature.
     */
    public final String getKeyName()
    {
        String result = "";
        if (!getIsCalculated() || (FVerifier == null))
            result = FKeyName;
        else
            result = FVerifier.getKeyName();
        return result;
    }

    /**
     * Lazily creates FReferences on first use, so before calculation it never returns null. Once
     * calculated with a verifier, it returns the verifier's list instead, which holds what the
     * loaded signature actually covers.
     */
    public final TElXMLReferenceList getReferences()
    {
        TElXMLReferenceList result = null;
        if (!FCalculated || (FVerifier == null))
        {
            if (FReferences == null)
                FReferences = new TElXMLReferenceList();
            result = FReferences;
        }
        else
            result = FVerifier.getReferences();
        return result;
    }

    /**
     * Allowed only before calculation; afterwards the key name comes from the verifier, as
     * getKeyName shows.
     */
    public final void setKeyName(String Value)
    {
        if (!getIsCalculated())
            FKeyName = Value;
        else
            throw new EElXMLSOAPSecurityError(729603, "Cannot sign (signature already calculated)");
    }

    /**
     * Starts async mode for the next sign call. AdditionalData is cloned, so later changes by the
     * caller have no effect here. FAsyncMode stays true until endAsyncOperation or reset clears it.
     */
    protected final void beginAsyncOperation(TElDCParameters Pars, byte[] AdditionalData)
    {
        FAsyncMode = true;
        FAsyncPars = Pars;
        // Cleared so the state returned later belongs to this run only; if sign throws before
        // internalSign stores a state, endAsyncOperation returns null.
        FAsyncState = null;
        FAsyncData = SBUtils.cloneArray(AdditionalData);
    }

    /**
     * Switches async mode off and hands back the state stored by internalSign. FAsyncState and
     * FAsyncData stay in place until the next beginAsyncOperation.
     */
    protected final TElDCAsyncState endAsyncOperation()
    {
        TElDCAsyncState result = null;
        FAsyncPars = null;
        FAsyncMode = false;
        result = FAsyncState;
        return result;
    }

    /**
     * The certificate store is created once here; reset only empties it and Destroy frees it. New
     * references default to digest method xdmSHA1, and async mode starts off.
     */
    public TElXMLSOAPBaseSignatureHandler(TSBBaseObject Owner)
    {
        super(Owner);
        FCertificates = new TElMemoryCertStorage(null);
        FReferencesDigestMethod = SBXMLSec.xdmSHA1;
        FAsyncMode = false;
    }

    /**
     * Same setup as the Owner constructor, for use without an owner.
     */
    public TElXMLSOAPBaseSignatureHandler()
    {
        super();
        FCertificates = new TElMemoryCertStorage(null);
        FReferencesDigestMethod = SBXMLSec.xdmSHA1;
        FAsyncMode = false;
    }

    /**
     * reset runs first, so references, the verifier and an owned XAdES processor are released
     * while the certificate store still exists for reset to empty. The key name and signature Id
     * are then released, and the parent's Destroy comes last.
     */
    @Override
    public void Destroy()
    {
        reset();
        Object[] tempVar = new Object[1];
        tempVar[0] = FCertificates;
        SBUtils.freeAndNil(tempVar);
        FCertificates = (TElCustomCertStorage) tempVar[0];
        String[] tempVar1 = new String[1];
        tempVar1[0] = FSignatureId;
        SBUtils.releaseString(tempVar1);
        FSignatureId = tempVar1[0];
        String[] tempVar2 = new String[1];
        tempVar2[0] = FKeyName;
        SBUtils.releaseString(tempVar2);
        FKeyName = tempVar2[0];
        super.Destroy();
    }

    /**
     * Returns a fixed display name for this handler class, whatever Self is.
     */
    public static String getName__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPCustomSignatureHandler> Self)
    {
        String result = "";
        result = "XML-DSIG Signature Handler";
        return result;
    }

    /**
     * Switches the handler into its calculated state for SignatureElement: reset drops everything
     * from an earlier run, a new verifier parses the element, its KeyInfo certificates fill
     * FCertificates, and resolveReferences runs last. Every sign overload and completeAsyncSign
     * call this on the element they produced, which is why signing leaves the handler ready to
     * validate.
     */
    @Override
    public void loadFromXML(TElXMLDOMElement SignatureElement, TElXMLSOAPMessage Msg)
    {
        // A XAdES signer set before signing is released or dropped here, according to
        // FOwnXAdESProcessor.
        reset();
        FSOAPMessage = Msg;
        FXMLElement = SignatureElement;
        FCalculated = true;
        FVerifier = new TElXMLVerifier(null);
        // The handler now owns a fresh TElXAdESVerifier, so the next reset frees it.
        FOwnXAdESProcessor = true;
        FXAdESProcessor = new TElXAdESVerifier(null);
        FVerifier.setXAdESProcessor((TElXAdESVerifier) FXAdESProcessor);
        FVerifier.load(SignatureElement);
        // The order matters: loadCertificates reads the signature that FVerifier.load has just
        // parsed.
        loadCertificates();
        resolveReferences();
    }

    @Override
    public void reset()
    {
        // Releases references and verifier, empties but keeps the certificate store, forgets the
        // signer found by validate and leaves async mode. The flag FOwnXAdESProcessor itself is
        // not cleared here.
        super.reset();
        Object[] tempVar = new Object[1];
        tempVar[0] = FReferences;
        SBUtils.freeAndNil(tempVar);
        FReferences = (TElXMLReferenceList) tempVar[0];
        Object[] tempVar1 = new Object[1];
        tempVar1[0] = FVerifier;
        SBUtils.freeAndNil(tempVar1);
        FVerifier = (TElXMLVerifier) tempVar1[0];
        // Cleared rather than freed, because the same store object is reused until Destroy.
        FCertificates.clear();
        FSignerCertificate = null;
        FSignerKeyData = null;
        FAsyncMode = false;
        // A processor not owned by the handler is only dropped, so its owner keeps it; an owned
        // one is freed.
        if (!FOwnXAdESProcessor)
            FXAdESProcessor = null;
        else
        {
            Object[] tempVar2 = new Object[1];
            tempVar2[0] = FXAdESProcessor;
            SBUtils.freeAndNil(tempVar2);
            FXAdESProcessor = (TElXAdESProcessor) tempVar2[0];
        }
    }

    // Async (non-blocking) operations support

    public final TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement)
    {
        TElDCAsyncState result = null;
        // Signs without a certificate: in async mode the certificate overload accepts null and
        // uses xsmRSA_SHA1 with no key data. IncludeKey and IncludeKeyValue are false and
        // IncludeDataParams is 0.
        result = initiateAsyncSign(ParentElement, (TElX509Certificate) null, false, false, ((short) (0)));
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElX509Certificate Certificate)
    {
        TElDCAsyncState result = null;
        // IncludeKey defaults to true.
        result = initiateAsyncSign(ParentElement, Certificate, true);
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElX509Certificate Certificate,
            boolean IncludeKey)
    {
        TElDCAsyncState result = null;
        // Defaults are IncludeKeyValue true and IncludeDataParams xkidX509Certificate, the same as
        // the sync sign overloads.
        result = initiateAsyncSign(ParentElement, Certificate, IncludeKey, true, SBXMLSec.xkidX509Certificate);
        return result;
    }

    /**
     * Each full initiateAsyncSign variant follows one pattern: beginAsyncOperation, the matching
     * sign overload, then endAsyncOperation in finally, so async mode is switched off even when
     * sign throws. The returned state is what internalSign stored. The pending Signature element
     * is already loaded through loadFromXML, and completeAsyncSign later relies on it as
     * FXMLElement.
     */
    public TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElX509Certificate Certificate,
            boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
    {
        TElDCAsyncState result = null;
        // This overload passes null Pars and an empty AdditionalData array.
        beginAsyncOperation(null, SBUtils.emptyArray());
        try
        {
            sign(ParentElement, Certificate, IncludeKey, IncludeKeyValue, IncludeDataParams);
        } finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage)
    {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(ParentElement, CertStorage, true);
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage,
            boolean IncludeKey)
    {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(ParentElement, CertStorage, IncludeKey, true, SBXMLSec.xkidX509Certificate);
        return result;
    }

    /**
     * Same pattern with a certificate storage; the signature method comes from the storage's first
     * certificate.
     */
    public TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage,
            boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(null, SBUtils.emptyArray());
        try
        {
            sign(ParentElement, CertStorage, IncludeKey, IncludeKeyValue, IncludeDataParams);
        } finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    /**
     * The caller supplies key data and signature method; a null KeyData still throws 729609,
     * because that check does not depend on async mode.
     */
    public TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElXMLKeyInfoData KeyData,
            short SignatureMethod, boolean IncludeKey)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(null, SBUtils.emptyArray());
        try
        {
            sign(ParentElement, KeyData, SignatureMethod, IncludeKey);
        } finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement)
    {
        TElDCAsyncState result = null;
        // The Pars-taking overloads mirror those above and pass Pars on to the signer through
        // FAsyncPars.
        result = initiateAsyncSign(Pars, ParentElement, (TElX509Certificate) null, false, false, ((short) (0)));
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement,
            TElX509Certificate Certificate)
    {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(Pars, ParentElement, Certificate, true);
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement,
            TElX509Certificate Certificate, boolean IncludeKey)
    {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(Pars, ParentElement, Certificate, IncludeKey, true, SBXMLSec.xkidX509Certificate);
        return result;
    }

    public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement,
            TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
    {
        TElDCAsyncState result = null;
        // Pars reaches the signer's initiateAsyncSign through FAsyncPars.
        beginAsyncOperation(Pars, SBUtils.emptyArray());
        try
        {
            sign(ParentElement, Certificate, IncludeKey, IncludeKeyValue, IncludeDataParams);
        } finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement,
            TElCustomCertStorage CertStorage)
    {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(Pars, ParentElement, CertStorage, true);
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement,
            TElCustomCertStorage CertStorage, boolean IncludeKey)
    {
        TElDCAsyncState result = null;
        result = initiateAsyncSign(Pars, ParentElement, CertStorage, IncludeKey, true, SBXMLSec.xkidX509Certificate);
        return result;
    }

    public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement,
            TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(Pars, SBUtils.emptyArray());
        try
        {
            sign(ParentElement, CertStorage, IncludeKey, IncludeKeyValue, IncludeDataParams);
        } finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement,
            TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
    {
        TElDCAsyncState result = null;
        // Same pattern as the KeyData variant without Pars.
        beginAsyncOperation(Pars, SBUtils.emptyArray());
        try
        {
            sign(ParentElement, KeyData, SignatureMethod, IncludeKey);
        } finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElX509Certificate Certificate,
            boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams, byte[] AdditionalData)
    {
        TElDCAsyncState result = null;
        // The AdditionalData variants clone the array in beginAsyncOperation before sign runs.
        beginAsyncOperation(null, AdditionalData);
        try
        {
            sign(ParentElement, Certificate, IncludeKey, IncludeKeyValue, IncludeDataParams);
        } finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage,
            boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams, byte[] AdditionalData)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(null, AdditionalData);
        try
        {
            sign(ParentElement, CertStorage, IncludeKey, IncludeKeyValue, IncludeDataParams);
        } finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElXMLKeyInfoData KeyData,
            short SignatureMethod, boolean IncludeKey, byte[] AdditionalData)
    {
        TElDCAsyncState result = null;
        // AdditionalData goes to the signer as FAsyncData.
        beginAsyncOperation(null, AdditionalData);
        try
        {
            sign(ParentElement, KeyData, SignatureMethod, IncludeKey);
        } finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement,
            TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams,
            byte[] AdditionalData)
    {
        TElDCAsyncState result = null;
        // This variant combines Pars and AdditionalData.
        beginAsyncOperation(Pars, AdditionalData);
        try
        {
            sign(ParentElement, Certificate, IncludeKey, IncludeKeyValue, IncludeDataParams);
        } finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement,
            TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams,
            byte[] AdditionalData)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(Pars, AdditionalData);
        try
        {
            sign(ParentElement, CertStorage, IncludeKey, IncludeKeyValue, IncludeDataParams);
        } finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement,
            TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey, byte[] AdditionalData)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(Pars, AdditionalData);
        try
        {
            sign(ParentElement, KeyData, SignatureMethod, IncludeKey);
        } finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    /**
     * Finishes a signature started by initiateAsyncSign, using the state the caller got back from
     * it. FXMLElement must still be the pending Signature element and belong to a document, or
     * 729605 is thrown. A new signer completes the owner document in place, and loadFromXML then
     * reloads the element so the verifier sees the finished signature.
     */
    @Override
    public void completeAsyncSign(TElDCAsyncState State)
    {
        TElXMLSigner Signer = null;
        if ((FXMLElement == null) || (((TElXMLDOMNode) (FXMLElement)).getOwnerDocument() == null))
            throw new EElXMLSOAPSecurityError(729605, "Cannot complete async sign (no signature)");
        Signer = new TElXMLSigner(null);
        try
        {
            // A separate signer is needed, since the one from internalSign was freed when that
            // call returned.
            Signer.setCryptoProviderManager(getCryptoProviderManager());
            Signer.completeAsyncSign(((TElXMLDOMNode) (FXMLElement)).getOwnerDocument(), State);
            loadFromXML(FXMLElement, FSOAPMessage);
        } finally
        {
            Object[] tempVar = new Object[1];
            tempVar[0] = Signer;
            SBUtils.freeAndNil(tempVar);
            Signer = (TElXMLSigner) tempVar[0];
        }
    }

    public final void sign(TElXMLDOMElement ParentElement, TElX509Certificate Certificate)
    {
        sign(ParentElement, Certificate, true);
    }

    public final void sign(TElXMLDOMElement ParentElement, TElX509Certificate Certificate, boolean IncludeKey)
    {
        sign(ParentElement, Certificate, IncludeKey, true, SBXMLSec.xkidX509Certificate);
    }

    /**
     * Signs with one certificate after checking, in order, that the handler is not yet calculated
     * (729603), is attached to a SOAP message (729602) and has at least one reference (729607).
     * The signature method follows the certificate's public key algorithm code: 4 gives xsmDSS, 0,
     * 11 or 12 give xsmRSA_SHA1, and any other code throws 729610. For example, a certificate
     * reporting code 11 is signed with xsmRSA_SHA1.
     */
    public void sign(TElXMLDOMElement ParentElement, TElX509Certificate Certificate, boolean IncludeKey,
            boolean IncludeKeyValue, short IncludeDataParams)
    {
        TElXMLKeyInfoX509Data X509Data = null;
        short SignatureMethod = 0;
        TElXMLDOMElement SignatureElement = null;
        if (getIsCalculated())
            throw new EElXMLSOAPSecurityError(729603, "Cannot sign (signature already calculated)");
        if (FSOAPMessage == null)
            throw new EElXMLSOAPSecurityError(729602, "The signature handler is not attached to the envelope");
        if (getReferences().getCount() == 0)
            throw new EElXMLSOAPSecurityError(729607, "Nothing to sign");
        // A null certificate passes only in async mode, and then xsmRSA_SHA1 is used with no key
        // data.
        if ((Certificate != null) || (FAsyncMode))
        {
            SignatureElement = null;
            if (Certificate == null)
                SignatureElement = internalSign(ParentElement, null, SBXMLSec.xsmRSA_SHA1, IncludeKey);
            else
            {
                // X509Data lives only for the internalSign call and is freed in finally once that
                // returns.
                X509Data = new TElXMLKeyInfoX509Data(false, FCryptoProviderManager, null);
                try
                {
                    X509Data.setCertificate(Certificate);
                    X509Data.setIncludeDataParams(IncludeDataParams);
                    X509Data.setIncludeKeyValue(IncludeKeyValue);
                    if (Certificate.getPublicKeyAlgorithm() == 4)
                        SignatureMethod = SBXMLSec.xsmDSS;
                    else if (((Certificate.getPublicKeyAlgorithm() == 0) || (Certificate.getPublicKeyAlgorithm() ==
                            12)) || (Certificate.getPublicKeyAlgorithm() == 11))
                        SignatureMethod = SBXMLSec.xsmRSA_SHA1;
                    else
                        throw new EElXMLSOAPSecurityError(729610, "Unsupported certificate public key algorithm");

                    SignatureElement = internalSign(ParentElement, X509Data, SignatureMethod, IncludeKey);
                } finally
                {
                    Object[] tempVar = new Object[1];
                    tempVar[0] = X509Data;
                    SBUtils.freeAndNil(tempVar);
                    X509Data = (TElXMLKeyInfoX509Data) tempVar[0];
                }
            }

            // Reloads the new Signature element so the handler becomes calculated and its verifier
            // and certificates reflect what was written.
            loadFromXML(SignatureElement, FSOAPMessage);
        }
        else
            throw new EElXMLSOAPSecurityError(729608, "No certificate");
    }

    public final void sign(TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage)
    {
        sign(ParentElement, CertStorage, true);
    }

    public final void sign(TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage, boolean IncludeKey)
    {
        sign(ParentElement, CertStorage, IncludeKey, true, SBXMLSec.xkidX509Certificate);
    }

    /**
     * Runs the same checks as the certificate overload, and a null or empty storage also throws
     * 729608. The whole storage goes into the KeyInfo data, but the signature method comes from
     * the first certificate only, with the same codes: 4 for xsmDSS, and 0, 11 or 12 for
     * xsmRSA_SHA1.
     */
    public void sign(TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage, boolean IncludeKey,
            boolean IncludeKeyValue, short IncludeDataParams)
    {
        TElXMLKeyInfoX509Data X509Data = null;
        short SignatureMethod = 0;
        TElXMLDOMElement SignatureElement = null;
        if (getIsCalculated())
            throw new EElXMLSOAPSecurityError(729603, "Cannot sign (signature already calculated)");
        if (FSOAPMessage == null)
            throw new EElXMLSOAPSecurityError(729602, "The signature handler is not attached to the envelope");
        if (getReferences().getCount() == 0)
            throw new EElXMLSOAPSecurityError(729607, "Nothing to sign");
        if ((CertStorage == null) || CertStorage.getCount() == 0)
            throw new EElXMLSOAPSecurityError(729608, "No certificate");
        X509Data = new TElXMLKeyInfoX509Data(false, FCryptoProviderManager, null);
        try
        {
            X509Data.setCertStorage(CertStorage);
            X509Data.setIncludeDataParams(IncludeDataParams);
            X509Data.setIncludeKeyValue(IncludeKeyValue);
            if ((CertStorage.getCount() > 0) && (CertStorage.getCertificate(0).getPublicKeyAlgorithm() == 4))
                SignatureMethod = SBXMLSec.xsmDSS;
            else if ((CertStorage.getCount() > 0) &&
                    ((((CertStorage.getCertificate(0).getPublicKeyAlgorithm() == 0) ||
                    (CertStorage.getCertificate(0).getPublicKeyAlgorithm() == 12)) ||
                    (CertStorage.getCertificate(0).getPublicKeyAlgorithm() == 11))))
                SignatureMethod = SBXMLSec.xsmRSA_SHA1;
            else
                throw new EElXMLSOAPSecurityError(729610, "Unsupported certificate public key algorithm");

            SignatureElement = internalSign(ParentElement, X509Data, SignatureMethod, IncludeKey);
            // Called inside try, before X509Data is freed.
            loadFromXML(SignatureElement, FSOAPMessage);
        } finally
        {
            Object[] tempVar = new Object[1];
            tempVar[0] = X509Data;
            SBUtils.freeAndNil(tempVar);
            X509Data = (TElXMLKeyInfoX509Data) tempVar[0];
        }
    }

    /**
     * For keys given directly as key info data: the caller chooses SignatureMethod, and KeyData is
     * passed unchanged to internalSign; this method does not free it.
     */
    public void sign(TElXMLDOMElement ParentElement, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
    {
        TElXMLDOMElement SignatureElement = null;
        if (getIsCalculated())
            throw new EElXMLSOAPSecurityError(729603, "Cannot sign (signature already calculated)");
        if (FSOAPMessage == null)
            throw new EElXMLSOAPSecurityError(729602, "The signature handler is not attached to the envelope");
        if (getReferences().getCount() == 0)
            throw new EElXMLSOAPSecurityError(729607, "Nothing to sign");
        if (KeyData != null)
        {
            SignatureElement = internalSign(ParentElement, KeyData, SignatureMethod, IncludeKey);
            loadFromXML(SignatureElement, FSOAPMessage);
        }
        else
            throw new EElXMLSOAPSecurityError(729609, "No key data");
    }

    /**
     * Searches for a key that verifies the loaded signature, clearing any earlier signer first.
     * Candidates are tried in order: the first certificate of the first chain in FCertificates,
     * then every other certificate in the store, then each non-X.509 key data item of the
     * signature's KeyInfo. A candidate whose status ordinal is not 2 ends the search and becomes
     * FSignerCertificate or FSignerKeyData. Otherwise the last status tried is returned, or
     * ssvsNoKey when there was no candidate.
     */
    public final TSBXMLSOAPSignatureValidationStatus validate()
    {
        TSBXMLSOAPSignatureValidationStatus result = TSBXMLSOAPSignatureValidationStatus.ssvsUnknown;
        TElX509Certificate Cert = null;
        TElXMLKeyInfoX509Data X509Data = null;
        int I = 0;
        // The license check runs before any state is touched; package code 4 must be enabled, or
        // EElLicenseError is thrown.
        SBUtils.checkLicenseKey();
        if (!SBUtils.swSPackageIncluded(4))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        // Cleared first, so a failed or thrown validation leaves no signer from an earlier call.
        FSignerCertificate = null;
        FSignerKeyData = null;
        if (!getIsCalculated() || (FVerifier == null))
            throw new EElXMLSOAPSecurityError(729604, "Cannot validate (signature is not calculated)");
        result = TSBXMLSOAPSignatureValidationStatus.ssvsNoKey;
        // One X509Data wrapper is reused for every certificate tried, and FVerifier keeps it as
        // key data until the finally block.
        X509Data = new TElXMLKeyInfoX509Data(false, getCryptoProviderManager(), null);
        FVerifier.setKeyData(X509Data);
        try
        {
            if (FCertificates.getChainCount() > 0)
            {
                // getChain(0) gives an index into the store. That certificate is tried first and
                // kept in Cert so the full scan below can skip it.
                Cert = FCertificates.getCertificate(FCertificates.getChain(0));
                X509Data.setCertificate(Cert);
                result = internalValidate();
                if (result.fpcOrdinal() != 2)
                {
                    FSignerCertificate = Cert;
                    return result;
                }
            }

            {
                I = 0;
                int stop = FCertificates.getCount() - 1;
                if (I <= stop)
                    do
                    {
                        // Compared by reference, so only the exact object already tried is
                        // skipped.
                        if (FCertificates.getCertificate(I) != Cert)
                        {
                            X509Data.setCertificate(FCertificates.getCertificate(I));
                            result = internalValidate();
                            if (result.fpcOrdinal() != 2)
                            {
                                FSignerCertificate = FCertificates.getCertificate(I);
                                return result;
                            }
                        }

                    } while (!(I++ == stop));
            }
        } finally
        {
            // Also runs on the early returns above, so the wrapper is freed and the verifier's key
            // data cleared before any status leaves this part.
            Object[] tempVar = new Object[1];
            tempVar[0] = X509Data;
            SBUtils.freeAndNil(tempVar);
            X509Data = (TElXMLKeyInfoX509Data) tempVar[0];
            FVerifier.setKeyData(null);
        }

        {
            // Last pass: KeyInfo items that are key data but not X.509 data are tried as keys
            // themselves.
            I = 0;
            int stop = FVerifier.getSignature().getKeyInfo().getCount() - 1;
            if (I <= stop)
                do
                {
                    if ((FVerifier.getSignature().getKeyInfo().getItem(I) instanceof TElXMLKeyInfoData) &&
                            !(FVerifier.getSignature().getKeyInfo().getItem(I) instanceof TElXMLKeyInfoX509Data))
                    {
                        FVerifier.setKeyData((TElXMLKeyInfoData) (FVerifier.getSignature().getKeyInfo().getItem(I)));
                        result = internalValidate();
                        // Cleared after each attempt, so no KeyInfo item stays set as the
                        // verifier's key data when the method returns.
                        FVerifier.setKeyData(null);
                        if (result.fpcOrdinal() != 2)
                        {
                            FSignerKeyData = (TElXMLKeyInfoData) (FVerifier.getSignature().getKeyInfo().getItem(I));
                            return result;
                        }
                    }

                } while (!(I++ == stop));
        }

        return result;
    }

    /**
     * Tries only the given certificate; a null one throws 729608 before the calculated check. The
     * wrapper is freed in finally, and FSignerCertificate is set only when the status ordinal is
     * not 2.
     */
    public final TSBXMLSOAPSignatureValidationStatus validate(TElX509Certificate Certificate)
    {
        TSBXMLSOAPSignatureValidationStatus result = TSBXMLSOAPSignatureValidationStatus.ssvsUnknown;
        TElXMLKeyInfoX509Data X509Data = null;
        SBUtils.checkLicenseKey();
        if (!SBUtils.swSPackageIncluded(4))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        FSignerCertificate = null;
        FSignerKeyData = null;
        if (Certificate != null)
        {
            if (!getIsCalculated() || (FVerifier == null))
                throw new EElXMLSOAPSecurityError(729604, "Cannot validate (signature is not calculated)");
            X509Data = new TElXMLKeyInfoX509Data(false, getCryptoProviderManager(), null);
            X509Data.setCertificate(Certificate);
            FVerifier.setKeyData(X509Data);
            try
            {
                result = internalValidate();
            } finally
            {
                Object[] tempVar = new Object[1];
                tempVar[0] = X509Data;
                SBUtils.freeAndNil(tempVar);
                X509Data = (TElXMLKeyInfoX509Data) tempVar[0];
            }
            if (result.fpcOrdinal() != 2)
                FSignerCertificate = Certificate;
        }
        else
            throw new EElXMLSOAPSecurityError(729608, "No certificate");
        return result;
    }

    /**
     * Like the certificate variant, but KeyData is set directly on the verifier and is not freed
     * here. It is recorded as FSignerKeyData only when the status ordinal is not 2.
     */
    public final TSBXMLSOAPSignatureValidationStatus validate(TElXMLKeyInfoData KeyData)
    {
        TSBXMLSOAPSignatureValidationStatus result = TSBXMLSOAPSignatureValidationStatus.ssvsUnknown;
        SBUtils.checkLicenseKey();
        if (!SBUtils.swSPackageIncluded(4))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        FSignerCertificate = null;
        FSignerKeyData = null;
        if (KeyData != null)
        {
            if (!getIsCalculated() || (FVerifier == null))
                throw new EElXMLSOAPSecurityError(729604, "Cannot validate (signature is not calculated)");
            FVerifier.setKeyData(KeyData);
            result = internalValidate();
            if (result.fpcOrdinal() != 2)
                FSignerKeyData = KeyData;
        }
        else
            throw new EElXMLSOAPSecurityError(729609, "No key data");
        return result;
    }

    /**
     * A non-root element must already carry an Id, or 729606 is thrown.
     */
    public final int addReference(TElXMLDOMElement Element)
    {
        int result = 0;
        result = internalAddReference(Element, "", false);
        return result;
    }

    /**
     * With AutoGenerateId true, an element without an Id receives a random 'id-' Id.
     */
    public final int addReference(TElXMLDOMElement Element, boolean AutoGenerateId)
    {
        int result = 0;
        result = internalAddReference(Element, "", AutoGenerateId);
        return result;
    }

    /**
     * CustomId is used only when the element has no Id yet, and it is then written into the
     * element.
     */
    public final int addReference(TElXMLDOMElement Element, String CustomId)
    {
        int result = 0;
        result = internalAddReference(Element, CustomId, false);
        return result;
    }

    /**
     * The TElXMLCustomElement overloads unwrap the DOM element; a null wrapper throws 725003 here,
     * and a null getXMLElement() throws the same code inside internalAddReference.
     */
    public final int addReference(TElXMLCustomElement Element)
    {
        int result = 0;
        if (Element != null)
            result = internalAddReference(Element.getXMLElement(), "", false);
        else
            throw new EElXMLSOAPSecurityError(725003, "No XML element available.");
        return result;
    }

    public final int addReference(TElXMLCustomElement Element, boolean AutoGenerateId)
    {
        int result = 0;
        if (Element != null)
            result = internalAddReference(Element.getXMLElement(), "", AutoGenerateId);
        else
            throw new EElXMLSOAPSecurityError(725003, "No XML element available.");
        return result;
    }

    public final int addReference(TElXMLCustomElement Element, String CustomId)
    {
        int result = 0;
        if (Element != null)
            result = internalAddReference(Element.getXMLElement(), CustomId, false);
        else
            throw new EElXMLSOAPSecurityError(725003, "No XML element available.");
        return result;
    }

    /**
     * Adds a detached reference whose URI is used as given, with no '#' and no Id handling, and
     * whose data is read from Stream. The digest method is the current one, as in
     * createStandardReference.
     */
    public final int addReference(TElStream Stream, String FileNameURI)
    {
        int result = 0;
        TElXMLReference Ref = null;
        if (getIsCalculated())
            throw new EElXMLSOAPSecurityError(729603, "Cannot sign (signature already calculated)");
        Ref = new TElXMLReference();
        Ref.setDigestMethod(FReferencesDigestMethod);
        Ref.setURI(FileNameURI);
        Ref.setURIStream(Stream);
        result = getReferences().add(Ref);
        return result;
    }

    /**
     * Null until loadFromXML and again after reset.
     */
    public TElXMLVerifier getVerifier()
    {
        TElXMLVerifier result = null;
        result = FVerifier;
        return result;
    }

    /**
     * Filled by loadCertificates; the storage object itself lives until Destroy.
     */
    public TElCustomCertStorage getCertificates()
    {
        TElCustomCertStorage result = null;
        result = FCertificates;
        return result;
    }

    /**
     * Set only by a validate call whose status ordinal is not 2, and null otherwise.
     */
    public TElX509Certificate getSignerCertificate()
    {
        TElX509Certificate result = null;
        result = FSignerCertificate;
        return result;
    }

    public TElXMLKeyInfoData getSignerKeyData()
    {
        TElXMLKeyInfoData result = null;
        result = FSignerKeyData;
        return result;
    }

    public short getReferencesDigestMethod()
    {
        short result = 0;
        result = FReferencesDigestMethod;
        return result;
    }

    /**
     * Affects only references added after the call.
     */
    public void setReferencesDigestMethod(short value)
    {
        FReferencesDigestMethod = value;
    }

    public TElXAdESProcessor getXAdESProcessor()
    {
        TElXAdESProcessor result = null;
        result = FXAdESProcessor;
        return result;
    }

    /**
     * Does not change FOwnXAdESProcessor, and that flag alone decides whether reset frees the
     * object; after loadFromXML it is true.
     */
    public void setXAdESProcessor(TElXAdESProcessor value)
    {
        FXAdESProcessor = value;
    }

    public boolean getOwnXAdESProcessor()
    {
        boolean result = false;
        result = FOwnXAdESProcessor;
        return result;
    }

    /**
     * With false, reset only drops the processor reference; with true, it frees the processor.
     */
    public void setOwnXAdESProcessor(boolean value)
    {
        FOwnXAdESProcessor = value;
    }

    /**
     * Fills a new event object from the field through fpcDeepCopy, so changing the returned object
     * does not rebind the handler's event.
     */
    public TSBXMLSOAPSignEvent getOnPrepareSignature()
    {
        TSBXMLSOAPSignEvent result = new TSBXMLSOAPSignEvent();
        FOnPrepareSignature.fpcDeepCopy(result);
        return result;
    }

    public void setOnPrepareSignature(TSBXMLSOAPSignEvent value)
    {
        // Copies value into the existing field object instead of replacing it; a null value throws
        // NullPointerException.
        value.fpcDeepCopy(FOnPrepareSignature);
    }

    public TSBXMLSOAPSignEvent getOnBeforeSign()
    {
        TSBXMLSOAPSignEvent result = new TSBXMLSOAPSignEvent();
        // The getters for the other events follow the same copy pattern.
        FOnBeforeSign.fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeSign(TSBXMLSOAPSignEvent value)
    {
        value.fpcDeepCopy(FOnBeforeSign);
    }

    public TSBXMLSOAPSignEvent getOnAfterSign()
    {
        TSBXMLSOAPSignEvent result = new TSBXMLSOAPSignEvent();
        FOnAfterSign.fpcDeepCopy(result);
        return result;
    }

    public void setOnAfterSign(TSBXMLSOAPSignEvent value)
    {
        value.fpcDeepCopy(FOnAfterSign);
    }


    /**
     * Delegates to the base class check unchanged.
     */
    protected static boolean isSignatureSupported__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPCustomSignatureHandler>  Self, TElXMLDOMElement SignatureElement)
    {
        boolean result = false;
        result = TElXMLSOAPCustomSignatureHandler.isSignatureSupported__fpcvirtualclassmethod__(Self, SignatureElement);
        return result;
    }

    /**
     * Class-method form of the constructor; create looks up a method of this name on the requested
     * class.
     */
    public static TElXMLSOAPBaseSignatureHandler create__fpcvirtualclassmethod__(
            Class<? extends TElXMLSOAPCustomSignatureHandler> Self
    )
    {
        TElXMLSOAPBaseSignatureHandler result;
        result = new TElXMLSOAPBaseSignatureHandler();
        return result;
    }

    /**
     * Binds a procedural variable to the method named create__fpcvirtualclassmethod__ on type,
     * looked up with a single Class parameter, invokes it, and returns the produced object cast to
     * this class.
     */
    public static TElXMLSOAPBaseSignatureHandler create(Class<? extends TElXMLSOAPCustomSignatureHandler> type)
    {

        class __fpc_virtualclassmethod_pv_t186 extends FpcBaseProcVarType
        {
            public __fpc_virtualclassmethod_pv_t186(Object inst, String methodName, Class[] argTypes)
            {
                super(inst, methodName, argTypes);
            }

            public __fpc_virtualclassmethod_pv_t186(TMethod meth)
            {
                super(meth);
            }

            public __fpc_virtualclassmethod_pv_t186()
            {
                super();
            }

            public final TElXMLSOAPBaseSignatureHandler invoke()
            {
                TElXMLSOAPBaseSignatureHandler result = null;
                Object[] args = new Object[0];

                result = (TElXMLSOAPBaseSignatureHandler) invokeObjectFunc(args);
                return result;
            }
        }

        __fpc_virtualclassmethod_pv_t186 pv = new __fpc_virtualclassmethod_pv_t186();
        // The temporary procedural variable is copied into pv, which is then invoked with an empty
        // argument array.
        new __fpc_virtualclassmethod_pv_t186(type, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(pv);
        TElXMLSOAPBaseSignatureHandler result = pv.invoke();
        return result;
    }

    /**
     * Delegates to the base class's getName with the same Self.
     */
    public static String getName(Class<? extends TElXMLSOAPCustomSignatureHandler> Self)
    {
        String result = "";
        result = TElXMLSOAPCustomSignatureHandler.getName(Self);
        return result;
    }

     /**
      * The same delegation as isSignatureSupported__fpcvirtualclassmethod__.
      */
     protected static boolean isSignatureSupported ( Class<? extends TElXMLSOAPCustomSignatureHandler> Self, TElXMLDOMElement SignatureElement )
        { 
            boolean result; 
  result = TElXMLSOAPCustomSignatureHandler.isSignatureSupported(Self, SignatureElement); 
  return result;
        } 

/**
 * Empty body, called once from the static initializer.
 */
static public void fpc_init_typed_consts_helper() 
{
}
}
