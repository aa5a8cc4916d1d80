package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAbstractCRL;
import ObnoRix.Base.TElCertificateLookup;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLDOMElement;
import java.util.Date;
import org.freepascal.rtl.TObject;

public abstract class TElXAdESProcessor extends TSBBaseObject
{
    protected int FIncluded;

    protected int FXAdESOptions;

    protected TElXMLSignaturePolicyId FPolicyId;

    protected TElXMLSignatureProductionPlace FProductionPlace;

    protected TElXMLSignatureProductionPlaceV2 FProductionPlaceV2;

    protected TElXMLSignerRole FSignerRole;

    protected TElXMLSignerRoleV2 FSignerRoleV2;

    protected Date FSigningTime;

    protected TElCustomCertStorage FSigningCertificates;

    /**
     * When true, Destroy frees FSigningCertificates; when false, it only drops the reference.
     */
    protected boolean FOwnSigningCertificates;

    protected TElXMLQualifyingProperties FQualifyingProperties;

    protected TElXMLQualifyingPropertiesReferenceList FQualifyingPropertiesReferences;

    /**
     * When true, Destroy frees FQualifyingProperties; when false, it only drops the reference.
     */
    protected boolean FOwnQualifyingProperties;

    protected short FXAdESForm;

    protected short FXAdESVersion;

    protected TElXMLDOMElement FSignedInfoElement;

    protected TElXMLDOMElement FSignatureValueElement;

    protected TElXMLKeyInfo FKeyInfo;

    protected TElXMLReferenceList FReferences;

    protected Object FObjects;

    protected int FGracePeriod;

    protected boolean FOfflineMode;

    protected short FTimestampCanonicalizationMethod;

    protected TElCustomCertStorage FTrustedCertificates;

    protected TElX509Certificate FCachedSignerCertificate;

    protected TElMemoryCertStorage FCachedCertificates;

    protected TElMemoryCRLStorage FCachedCRLs;

    /**
     * Holds TElOCSPResponse objects created by doRetrieveOCSPResponse.
     */
    protected ArrayList FCachedOCSPResponses;

    protected boolean FCacheLoaded;

    protected Date FValidationMoment;

    protected boolean FForceCompleteChainValidation;

    protected boolean FIgnoreChainValidationErrors;

    protected TElX509CertificateValidator FCertificateValidator;

    protected TSBXAdESBeforeSaveUnsignedPropertyEvent FOnBeforeSaveUnsignedProperty;

    protected TSBXAdESBeforeCertificateValidateEvent FOnBeforeCertificateValidate;

    protected TSBXAdESAfterCertificateValidateEvent FOnAfterCertificateValidate;

    protected TSBXAdESCertificateNeededEvent FOnCertificateNeeded;

    protected TSBXAdESStoreCertificateEvent FOnStoreCertificate;

    protected TSBXAdESStoreCRLEvent FOnStoreCRL;

    protected TSBXAdESStoreOCSPResponseEvent FOnStoreOCSPResponse;

    protected TSBXAdESRetrieveCertificateEvent FOnRetrieveCertificate;

    protected TSBXAdESRetrieveCertificateV2Event FOnRetrieveCertificateV2;

    protected TSBXAdESRetrieveCRLEvent FOnRetrieveCRL;

    protected TSBXAdESRetrieveOCSPResponseEvent FOnRetrieveOCSPResponse;

    protected TElCustomCryptoProviderManager FCryptoProviderManager;

    protected final void doStoreCertificate(TElX509Certificate Cert, final String[] URI)
    {
        // Callers get an empty URI when no OnStoreCertificate handler is assigned.
        URI[0] = SBXMLDefs.EmptyXMLString;

        if (FOnStoreCertificate.method.code != null)
        {
            URI[0] = FOnStoreCertificate.invoke(this, Cert);
        }
    }

    protected final void doStoreCRL(TElAbstractCRL CRL, final String[] URI)
    {
        // Callers get an empty URI when no OnStoreCRL handler is assigned.
        URI[0] = SBXMLDefs.EmptyXMLString;

        if (FOnStoreCRL.method.code != null)
        {
            URI[0] = FOnStoreCRL.invoke(this, CRL);
        }
    }

    protected final void doStoreOCSPResponse(TElOCSPResponse OCSPResponse, String[] URI)
    {
        // Callers get an empty URI when no OnStoreOCSPResponse handler is assigned.
        URI[0] = SBXMLDefs.EmptyXMLString;

        if (FOnStoreOCSPResponse.method.code != null)
        {
            URI[0] = FOnStoreOCSPResponse.invoke(this, OCSPResponse);
        }
    }

    protected final void doRetrieveCertificate(String URI, TElXMLCertID CertID,
            TElX509Certificate[] Cert)
    {
        // Looks up a certificate by CertID: first in the PKI cache, then through
        // OnRetrieveCertificate, then through doCertificateNeeded. Cert[0] is cleared first, so it
        // stays null if every source fails.
        TSBBoolean ReleaseObj = new TSBBoolean();
        Object unusedObject = null;

        TElX509Certificate TmpCert = null;
        int index = 0;
        int status;
        TElCertificateLookup Lookup;
        TElXAdESRetrieveCertificateEventParams Params = null;
        Cert[0] = null;

        // The cache has to be loaded before findFirst below, or certificates it already holds
        // would be missed and asked for again.
        loadPKICache();

        Lookup = new TElCertificateLookup(null);
        try
        {
            // The lookup matches on the certificate digest together with issuer and serial number,
            // all taken from CertID.
            Lookup.setCriteria(5121);

            Lookup.setOptions((short) 7);

            Lookup.setCertificateHash(CertID.getCertDigest().getDigestValue());

            Lookup.setCertificateHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(
                    SBXMLSec.uriToDigestMethod(CertID.getCertDigest().getDigestMethod())));

            Lookup.getIssuerRDN().assign(CertID.getIssuerSerial().getIssuerRDN());
            Lookup.setSerialNumber(CertID.getIssuerSerial().getSerialNumber());

            index = ((TElCustomCertStorage) (TObject) FCachedCertificates).findFirst(Lookup);
            if (index < 0)
            {
                if (FOnRetrieveCertificate.method.code != null)
                {
                    Params = new TElXAdESRetrieveCertificateEventParams();
                    try
                    {
                        Params.Certificate = null;
                        Params.ReleaseObj = false;

                        FOnRetrieveCertificate.invoke(this, URI, CertID,
                                Params);

                        TmpCert = Params.Certificate;
                        // ReleaseObj is copied out before the finally block frees Params. After
                        // that, only this copy tells whether TmpCert must be freed here.
                        TSBBoolean.assign(Params.ReleaseObj).fpcDeepCopy(ReleaseObj);
                        status = 0;
                    }
                    finally
                    {
                        Object[] tempObj = new Object[1];
                        tempObj[0] = Params;
                        SBUtils.freeAndNil(tempObj);
                        Params = (TElXAdESRetrieveCertificateEventParams) tempObj[0];
                    }
                    if (TmpCert != null)
                    {
                        // A handler may return any certificate. It is checked against CertID
                        // before it enters the cache, and a mismatch raises an error rather than
                        // being ignored.
                        if (!CertID.isMatch(TmpCert))
                        {
                            throw new EElXMLAdESError(726288,
                                    "Retrieved certificate does not match specified CertID.");
                        }

                        // This avoids storing a duplicate when the handler returns an instance the
                        // cache already holds.
                        index = ((TElCustomCertStorage) (TObject) FCachedCertificates).indexOf(TmpCert);
                        if (index < 0)
                        {
                            // The index is the count before adding, which relies on add placing
                            // the new certificate at the end.
                            index = ((TElCustomCertStorage) (TObject) FCachedCertificates).getCount();
                            FCachedCertificates.add(TmpCert, true);
                        }

                        // Cert[0] is read back from the cache, not taken from TmpCert, because
                        // TmpCert may be freed just below.
                        Cert[0] = ((TElCustomCertStorage) (TObject) FCachedCertificates).getCertificate(index);

                        if (TSBBoolean.assign(ReleaseObj))
                        {
                            Object[] tempObj = new Object[1];
                            tempObj[0] = TmpCert;
                            SBUtils.freeAndNil(tempObj);
                            TmpCert = (TElX509Certificate) tempObj[0];
                        }
                    }
                }

                // This runs on every cache miss, whether or not the handler found a certificate,
                // and it passes the current Cert[0] in.
                TElX509Certificate[] tempCert = new TElX509Certificate[1];
                tempCert[0] = Cert[0];
                doCertificateNeeded(Lookup, tempCert);
                Cert[0] = tempCert[0];
                status = 0;
            }
            else
            {
                // A cache hit returns at once; neither event is raised.
                Cert[0] = ((TElCustomCertStorage) (TObject) FCachedCertificates).getCertificate(index);
                status = 2;
            }
        }
        finally
        {
            Object[] tempObj2 = new Object[1];
            tempObj2[0] = Lookup;
            SBUtils.freeAndNil(tempObj2);
            Lookup = (TElCertificateLookup) tempObj2[0];
        }
    }

    protected final void doRetrieveCertificateV2(String URI, TElXMLCertIDV2 CertID, TElX509Certificate[] Cert)
    {
        // Same flow as doRetrieveCertificate, but for CertIDV2 and OnRetrieveCertificateV2.
        TSBBoolean ReleaseObj = new TSBBoolean();
        Object unusedObject = null;

        TElX509Certificate TmpCert = null;
        int index = 0;
        int status;
        TElCertificateLookup Lookup;
        TElXAdESRetrieveCertificateEventParams Params = null;
        Cert[0] = null;

        loadPKICache();

        Lookup = new TElCertificateLookup(null);
        try
        {
            // Only the digest and its algorithm are set here; issuer and serial are not used in
            // this lookup.
            Lookup.setCriteria(4096);

            Lookup.setOptions((short) 7);

            Lookup.setCertificateHash(CertID.getCertDigest().getDigestValue());

            Lookup.setCertificateHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(
                    SBXMLSec.uriToDigestMethod(CertID.getCertDigest().getDigestMethod())));

            index = ((TElCustomCertStorage) (TObject) FCachedCertificates).findFirst(Lookup);
            if (index < 0)
            {
                if (FOnRetrieveCertificateV2.method.code != null)
                {
                    Params = new TElXAdESRetrieveCertificateEventParams();
                    try
                    {
                        Params.Certificate = null;
                        Params.ReleaseObj = false;

                        FOnRetrieveCertificateV2.invoke(this, URI, CertID,
                                Params);

                        TmpCert = Params.Certificate;
                        TSBBoolean.assign(Params.ReleaseObj).fpcDeepCopy(ReleaseObj);
                        status = 0;
                    }
                    finally
                    {
                        Object[] tempObj = new Object[1];
                        tempObj[0] = Params;
                        SBUtils.freeAndNil(tempObj);
                        Params = (TElXAdESRetrieveCertificateEventParams) tempObj[0];
                    }
                    if (TmpCert != null)
                    {
                        if (!CertID.isMatch(TmpCert))
                        {
                            throw new EElXMLAdESError(726288,
                                    "Retrieved certificate does not match specified CertID.");
                        }

                        index = ((TElCustomCertStorage) (TObject) FCachedCertificates).indexOf(TmpCert);
                        if (index < 0)
                        {
                            index = ((TElCustomCertStorage) (TObject) FCachedCertificates).getCount();
                            FCachedCertificates.add(TmpCert, true);
                        }

                        Cert[0] = ((TElCustomCertStorage) (TObject) FCachedCertificates).getCertificate(index);

                        if (TSBBoolean.assign(ReleaseObj))
                        {
                            Object[] tempObj = new Object[1];
                            tempObj[0] = TmpCert;
                            SBUtils.freeAndNil(tempObj);
                            TmpCert = (TElX509Certificate) tempObj[0];
                        }
                    }
                }

                TElX509Certificate[] tempCert = new TElX509Certificate[1];
                tempCert[0] = Cert[0];
                doCertificateNeeded(Lookup, tempCert);
                Cert[0] = tempCert[0];
                status = 0;
            }
            else
            {
                Cert[0] = ((TElCustomCertStorage) (TObject) FCachedCertificates).getCertificate(index);
                status = 2;
            }
        }
        finally
        {
            Object[] tempObj2 = new Object[1];
            tempObj2[0] = Lookup;
            SBUtils.freeAndNil(tempObj2);
            Lookup = (TElCertificateLookup) tempObj2[0];
        }
    }

    protected final void doRetrieveCRL(String URI, TElXMLCRLRef CRLRef, TElAbstractCRL[] CRL)
    {
        // Unlike certificate retrieval, the cache is not searched first, so OnRetrieveCRL is
        // raised on every call when assigned. With no handler, or a null result, CRL[0] stays
        // null.
        TSBBoolean ReleaseObj = new TSBBoolean();

        TElAbstractCRL TmpCRL = null;
        int scan, scanend;
        int crlIndex;
        TElXAdESRetrieveCRLEventParams Params = null;
        CRL[0] = null;

        loadPKICache();

        if (FOnRetrieveCRL.method.code != null)
        {
            Params = new TElXAdESRetrieveCRLEventParams();
            try
            {
                Params.CRL = null;
                Params.ReleaseObj = false;

                FOnRetrieveCRL.invoke(this, URI, CRLRef, Params);

                TmpCRL = Params.CRL;
                // Copied before Params is freed in the finally block.
                TSBBoolean.assign(Params.ReleaseObj).fpcDeepCopy(ReleaseObj);
            }
            finally
            {
                Object[] tempObj = new Object[1];
                tempObj[0] = Params;
                SBUtils.freeAndNil(tempObj);
                Params = (TElXAdESRetrieveCRLEventParams) tempObj[0];
            }

            if (TmpCRL != null)
            {
                // A CRL that does not match CRLRef raises an error instead of being cached.
                if (!CRLRef.isMatch(TmpCRL))
                {
                    throw new EElXMLAdESError(726289,
                            "Retrieved CRL does not match specified CRLRef.");
                }

                crlIndex = -1;
                scanend = ((TElCustomCRLStorage) (TObject) FCachedCRLs).getCount() - 1;
                // Duplicates are found with sameCRL rather than by reference, so an equal CRL
                // loaded earlier is reused.
                for (scan = 0; scan <= scanend; scan++)
                {
                    if (((TElCustomCRLStorage) (TObject) FCachedCRLs).getCRL(scan).sameCRL(TmpCRL, true))
                    {
                        crlIndex = scan;
                        break;
                    }
                }

                if (crlIndex < 0)
                {
                    // The index is the count before adding, so the new CRL is expected at the end.
                    crlIndex = ((TElCustomCRLStorage) (TObject) FCachedCRLs).getCount();
                    FCachedCRLs.add(TmpCRL);
                }

                // The cached instance is returned, so the result stays valid after TmpCRL is freed
                // below.
                CRL[0] = ((TElCustomCRLStorage) (TObject) FCachedCRLs).getCRL(crlIndex);

                if (TSBBoolean.assign(ReleaseObj))
                {
                    Object[] tempObj3 = new Object[1];
                    tempObj3[0] = TmpCRL;
                    SBUtils.freeAndNil(tempObj3);
                    TmpCRL = (TElAbstractCRL) tempObj3[0];
                }
            }
        }
    }

    protected final void doRetrieveOCSPResponse(String URI,
                                          TElXMLOCSPRef OCSPRef, TElOCSPResponse[] OCSPResponse)
    {
        // This follows doRetrieveCRL: no cache search before the event, and a matching response is
        // reused or added to the cache.
        TSBBoolean ReleaseObj = new TSBBoolean();

        TElOCSPResponse TmpOCSPResponse = null;
        int scan, scanend;
        int ocspIndex;
        TElXAdESRetrieveOCSPResponseEventParams Params = null;
        OCSPResponse[0] = null;

        loadPKICache();

        if (FOnRetrieveOCSPResponse.method.code != null)
        {
            Params = new TElXAdESRetrieveOCSPResponseEventParams();
            try
            {
                Params.OCSPResponse = null;
                Params.ReleaseObj = false;

                FOnRetrieveOCSPResponse.invoke(this, URI, OCSPRef,
                        Params);

                TmpOCSPResponse = Params.OCSPResponse;
                TSBBoolean.assign(Params.ReleaseObj).fpcDeepCopy(ReleaseObj);
            }
            finally
            {
                Object[] tempObj = new Object[1];
                tempObj[0] = Params;
                SBUtils.freeAndNil(tempObj);
                Params = (TElXAdESRetrieveOCSPResponseEventParams) tempObj[0];
            }

            if (TmpOCSPResponse != null)
            {
                if (!OCSPRef.isMatch(TmpOCSPResponse))
                {
                    throw new EElXMLAdESError(726290,
                            "Retrieved OCSP response does not match specified OCSPRef.");
                }

                ocspIndex = -1;
                scanend = FCachedOCSPResponses.getCount() - 1;
                for (scan = 0; scan <= scanend; scan++)
                {
                    // Matching uses equalsTo on content, not object identity.
                    if (TmpOCSPResponse.equalsTo((TElOCSPResponse) (TObject) FCachedOCSPResponses.getItem(
                            scan)))
                    {
                        ocspIndex = scan;
                        break;
                    }
                }

                if (ocspIndex >= 0)
                {
                    OCSPResponse[0] = (TElOCSPResponse) (TObject) FCachedOCSPResponses.getItem(ocspIndex);
                }
                else
                {
                    // The cache gets its own new object filled by assign, so freeing
                    // TmpOCSPResponse below does not affect what was cached or returned.
                    OCSPResponse[0] = new TElOCSPResponse();
                    FCachedOCSPResponses.add(OCSPResponse[0]);

                    OCSPResponse[0].assign(TmpOCSPResponse);
                }

                // The handler decides, through ReleaseObj, whether the object it supplied is freed
                // here.
                if (TSBBoolean.assign(ReleaseObj))
                {
                    Object[] tempObj3 = new Object[1];
                    tempObj3[0] = TmpOCSPResponse;
                    SBUtils.freeAndNil(tempObj3);
                    TmpOCSPResponse = (TElOCSPResponse) tempObj3[0];
                }
            }
        }
    }

    protected TElXMLTimeStampValidationDataList getTimeStampValidationDataList()
    {
        // Returns null when no qualifying properties are set. Otherwise the unsigned properties
        // chain is followed without null checks.
        TElXMLTimeStampValidationDataList result = null;

        if (FQualifyingProperties == null)
        {
            result = null;
        }
        else
        {
            result = FQualifyingProperties.getUnsignedProperties()
                    .getUnsignedSignatureProperties()
                    .getTimeStampValidationDataList();
        }

        return result;
    }

    public final void setCertificateValidator(
            TElX509CertificateValidator Value)
    {
        // The validator is only referenced; Destroy does not free it.
        FCertificateValidator = Value;
    }

    public final void setCryptoProviderManager(
            TElCustomCryptoProviderManager Value)
    {
        FCryptoProviderManager = Value;
    }

    public final void setTrustedCertificates(TElCustomCertStorage Value)
    {
        // The storage is only referenced; Destroy does not free it.
        FTrustedCertificates = Value;
    }

    public TElXAdESProcessor(TObject AOwner)
    {
        super();
        // Every event holder is created up front, so the method.code checks in the do* methods
        // never meet a null holder.
        FOnBeforeSaveUnsignedProperty = new TSBXAdESBeforeSaveUnsignedPropertyEvent();
        FOnBeforeCertificateValidate = new TSBXAdESBeforeCertificateValidateEvent();
        FOnAfterCertificateValidate = new TSBXAdESAfterCertificateValidateEvent();
        FOnCertificateNeeded = new TSBXAdESCertificateNeededEvent();
        FOnStoreCertificate = new TSBXAdESStoreCertificateEvent();
        FOnStoreCRL = new TSBXAdESStoreCRLEvent();
        FOnStoreOCSPResponse = new TSBXAdESStoreOCSPResponseEvent();
        FOnRetrieveCertificate = new TSBXAdESRetrieveCertificateEvent();
        FOnRetrieveCertificateV2 = new TSBXAdESRetrieveCertificateV2Event();
        FOnRetrieveCRL = new TSBXAdESRetrieveCRLEvent();
        FOnRetrieveOCSPResponse = new TSBXAdESRetrieveOCSPResponseEvent();
        FTrustedCertificates = null;
        FCachedSignerCertificate = null;
        // These caches are owned by this object and freed in Destroy.
        FCachedCertificates = new TElMemoryCertStorage(null);
        FCachedCRLs = new TElMemoryCRLStorage();
        FCachedOCSPResponses = new ArrayList();
        FCacheLoaded = false;
        // An empty date marks that no validation moment is set.
        FValidationMoment = SBUtils.emptyDateTime();
        // Chain validation is complete by default, and its errors are not ignored.
        FForceCompleteChainValidation = true;
        FIgnoreChainValidationErrors = false;
        FOfflineMode = false;
        FGracePeriod = 0;
        FTimestampCanonicalizationMethod = 1;
        FIncluded = 0;
        FXAdESOptions = 0;
        FSigningTime = SBUtils.emptyDateTime();
        FXAdESVersion = 1;
        FXAdESForm = 1;
        FCertificateValidator = null;
        FPolicyId = null;
        FProductionPlace = null;
        FProductionPlaceV2 = null;
        FSignerRole = null;
        FSignerRoleV2 = null;
        FSigningCertificates = null;
        // The two ownership flags start false, so Destroy only drops the references unless a
        // subclass takes ownership.
        FOwnSigningCertificates = false;
        FQualifyingProperties = null;
        FOwnQualifyingProperties = false;
        FQualifyingPropertiesReferences = null;
        FSignedInfoElement = null;
        FSignatureValueElement = null;
        FKeyInfo = null;
        FReferences = null;
        FObjects = null;
    }

    public TElXAdESProcessor()
    {
        this(null);
    }

    @Override
    public void Destroy()
    {
        // The cache contents are cleared before the containers holding them are freed.
        clearPKICache();

        Object[] tempObj = new Object[1];
        tempObj[0] = FCachedOCSPResponses;
        SBUtils.freeAndNil(tempObj);
        FCachedOCSPResponses = (ArrayList) tempObj[0];

        Object[] tempObj2 = new Object[1];
        tempObj2[0] = FCachedCRLs;
        SBUtils.freeAndNil(tempObj2);
        FCachedCRLs = (TElMemoryCRLStorage) tempObj2[0];

        Object[] tempObj3 = new Object[1];
        tempObj3[0] = FCachedCertificates;
        SBUtils.freeAndNil(tempObj3);
        FCachedCertificates = (TElMemoryCertStorage) tempObj3[0];

        // Signing certificates are freed only when owned; otherwise the reference is just dropped,
        // leaving the object to its owner.
        if (!FOwnSigningCertificates)
        {
            FSigningCertificates = null;
        }
        else
        {
            Object[] tempObj4 = new Object[1];
            tempObj4[0] = FSigningCertificates;
            SBUtils.freeAndNil(tempObj4);
            FSigningCertificates = (TElCustomCertStorage) tempObj4[0];
        }

        // Qualifying properties follow the same ownership rule as the signing certificates.
        if (!FOwnQualifyingProperties)
        {
            FQualifyingProperties = null;
        }
        else
        {
            Object[] tempObj5 = new Object[1];
            tempObj5[0] = FQualifyingProperties;
            SBUtils.freeAndNil(tempObj5);
            FQualifyingProperties = (TElXMLQualifyingProperties) tempObj5[0];
        }

        super.Destroy();
    }

    public final void addCounterSignature(TElXMLProcessor Signer)
    {
        // A null second argument is passed to the two-argument overload.
        addCounterSignature(Signer, null);
    }
}
