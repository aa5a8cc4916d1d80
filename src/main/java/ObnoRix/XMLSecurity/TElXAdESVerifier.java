/*
 * Reads the XAdES qualifying properties of an XML signature that a verifier has already processed,
 * and checks their timestamps and signing certificate. Loading copies references to the signed and
 * unsigned properties, works out the XAdES version and form, gathers the signing certificates, and
 * turns every timestamp element into a TElClientTSPInfo kept in one of six owned lists. Validation
 * walks those lists through validateTimestamps, which calls checkTimestamp for each item, then
 * checks the signing certificate and builds a reason bitmask and a validity. The add methods put
 * new unsigned timestamps or validation data on the loaded signature. load must run before
 * validate or any add call, and clearTSPInfos resets the lists and the two derived times that all
 * of these share.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLNodeSet;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Verifier side of the XAdES processor; all state comes from the latest load call, and each reload
 * frees the previous timestamp infos.
 */
public class TElXAdESVerifier extends TElXAdESProcessor
{
    /**
     * Set only by the public load(TElXMLProcessor), which accepts TElXMLVerifier instances only;
     * validate fails without it and loadPKICache adds its signer certificate to the cache.
     */
    protected TElXMLProcessor FVerifier;
    /**
     * Optional storage searched first for certificates that match the signing certificate IDs; it
     * is read only while load runs, so a later change takes effect only after the next load.
     */
    protected TElCustomCertStorage FCertStorage;
    /**
     * Points at the cert ID list inside the signed signature properties; Destroy only nulls it, so
     * the properties object keeps ownership.
     */
    protected TElXMLCertIDList FCertIDs;
    /**
     * V2 counterpart of FCertIDs, taken from the same signed signature properties and also not
     * freed here.
     */
    protected TElXMLCertIDListV2 FCertIDV2s;
    /**
     * Signature timestamp matched to the SignatureValue element during loading; it is an element
     * of FSignatureTSPInfos and is freed with that list, not on its own.
     */
    protected TElClientTSPInfo FTSPInfo;
    /**
     * Each of the six lists owns its TElClientTSPInfo items; the refs-only, sig-and-refs and
     * archive lists each hold the legacy entries first and the V2 or V141 entries after them,
     * which is the order checkTimestamp's index mapping expects.
     */
    protected ArrayList FIndividualDataObjectsTSPInfos;
    protected ArrayList FAllDataObjectsTSPInfos;
    protected ArrayList FSignatureTSPInfos;
    protected ArrayList FRefsOnlyTSPInfos;
    protected ArrayList FSigAndRefsTSPInfos;
    protected ArrayList FArchiveTSPInfos;
    /**
     * Earliest time of the fully valid signature, sig-and-refs and archive timestamps, built by
     * internalValidateTimestamps; the empty date means no such timestamp has been accepted yet.
     */
    protected Date FCertifiedSigningTime;
    /**
     * Latest time of the fully valid archive timestamps; the empty date means none has been
     * accepted.
     */
    protected Date FLastArchivalTime;

     static 
    {
        // The helper is empty, so class loading does nothing beyond running it.
        fpc_init_typed_consts_helper();
    }
    
    /**
     * Frees every timestamp info in the six lists, empties the lists and resets both derived times
     * to the empty date; load, reloadUnsignedSignatureProperties and Destroy all call it before
     * they rebuild or free the lists.
     */
    protected final void clearTSPInfos() 
    {
        int I;
        // Dropped first because it points into FSignatureTSPInfos and would refer to a freed
        // object after the loops below.
        FTSPInfo = null;
        {
            for (I = 0;I < FIndividualDataObjectsTSPInfos.getCount();I ++) 
            {
                ((TElClientTSPInfo)(FIndividualDataObjectsTSPInfos.getItem(I))).Free();
                // The slot is nulled right after Free, so if a later Free throws, the earlier
                // slots hold no freed objects.
                FIndividualDataObjectsTSPInfos.setItem(I,null);
            }
        }
        // clear runs only after the loop, so the indexes stay stable while items are freed.
        FIndividualDataObjectsTSPInfos.clear();
        {
            for (I = 0;I < FAllDataObjectsTSPInfos.getCount();I ++) 
            {
                ((TElClientTSPInfo)(FAllDataObjectsTSPInfos.getItem(I))).Free();
                FAllDataObjectsTSPInfos.setItem(I,null);
            }
        }
        FAllDataObjectsTSPInfos.clear();
        {
            for (I = 0;I < FSignatureTSPInfos.getCount();I ++) 
            {
                ((TElClientTSPInfo)(FSignatureTSPInfos.getItem(I))).Free();
                FSignatureTSPInfos.setItem(I,null);
            }
        }
        FSignatureTSPInfos.clear();
        {
            for (I = 0;I < FRefsOnlyTSPInfos.getCount();I ++) 
            {
                ((TElClientTSPInfo)(FRefsOnlyTSPInfos.getItem(I))).Free();
                FRefsOnlyTSPInfos.setItem(I,null);
            }
        }
        FRefsOnlyTSPInfos.clear();
        {
            for (I = 0;I < FSigAndRefsTSPInfos.getCount();I ++) 
            {
                ((TElClientTSPInfo)(FSigAndRefsTSPInfos.getItem(I))).Free();
                FSigAndRefsTSPInfos.setItem(I,null);
            }
        }
        FSigAndRefsTSPInfos.clear();
        {
            for (I = 0;I < FArchiveTSPInfos.getCount();I ++) 
            {
                ((TElClientTSPInfo)(FArchiveTSPInfos.getItem(I))).Free();
                FArchiveTSPInfos.setItem(I,null);
            }
        }
        FArchiveTSPInfos.clear();
        // The empty date is the "unset" marker that validateTimestamps tests before it takes a
        // first or last time.
        FCertifiedSigningTime = SBUtils.emptyDateTime();
        FLastArchivalTime = SBUtils.emptyDateTime();
    }
    
    /**
     * Points the processor at one signature's parts and derives version, form, included-property
     * mask, policy, signing time, signing certificates and timestamp infos from the qualifying
     * properties. Null or empty qualifying properties leave those derived fields at their previous
     * values; only the lists, caches and part references are reset.
     */
    protected final void load(TElXMLQualifyingProperties QProp, TElXMLQualifyingPropertiesReferenceList QPropRefList, TElXMLDOMElement SignedInfo, TElXMLDOMElement SignatureValue, TElXMLKeyInfo KeyInfo, TElXMLReferenceList AReferences, Object AObjects) 
    {
        TElXMLUnsignedSignatureProperties UnsignedSignatureProperties = null;
        TElXMLSignedSignatureProperties SigProps = null;
        TElMemoryCertStorage TmpCertStorage = null;
        int I;
        // Old timestamp infos and cached PKI data are dropped before any field is replaced, so
        // nothing from a previous signature remains mixed in.
        clearTSPInfos();
        clearPKICache();
        FQualifyingProperties = QProp;
        // The qualifying properties belong to the signature they came from, so this processor must
        // not free them.
        FOwnQualifyingProperties = false;
        FQualifyingPropertiesReferences = QPropRefList;
        FSignedInfoElement = SignedInfo;
        FSignatureValueElement = SignatureValue;
        FKeyInfo = KeyInfo;
        FReferences = AReferences;
        FObjects = AObjects;
        // Rebuilt from scratch below, using the same crypto provider manager as the processor.
        FSigningCertificates.clear();
        FSigningCertificates.setCryptoProviderManager(FCryptoProviderManager);
        if((FQualifyingProperties != null) && (!FQualifyingProperties.isEmpty())) 
        {
            // Starts from the version the element reports; a version of 3 may be raised to 4 just
            // below.
            FXAdESVersion = ((TElXMLAdESElement)(FQualifyingProperties)).getXAdESVersion();
            UnsignedSignatureProperties = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties();
            // A version-3 document counts as 4 as soon as any one of the v1.4.1-only unsigned
            // lists (timestamp validation data, V2 refs-only, V2 sig-and-refs, V141 archive)
            // exists and holds at least one entry.
            if(FXAdESVersion == 3) 
            {
            	if((UnsignedSignatureProperties.getTimeStampValidationDataList() != null && UnsignedSignatureProperties.getTimeStampValidationDataList().getCount() > 0)
                		|| (UnsignedSignatureProperties.getRefsOnlyTimestampsV2() != null && UnsignedSignatureProperties.getRefsOnlyTimestampsV2().getCount() > 0)
                        || (UnsignedSignatureProperties.getSigAndRefsTimestampsV2() != null && UnsignedSignatureProperties.getSigAndRefsTimestampsV2().getCount() > 0)
                        || (UnsignedSignatureProperties.getArchiveTimestampsV141() != null && UnsignedSignatureProperties.getArchiveTimestampsV141().getCount() > 0)) 
                {
                    FXAdESVersion = 4;
                }
            }
            SigProps = FQualifyingProperties.getSignedProperties().getSignedSignatureProperties();
            FProductionPlace = SigProps.getSignatureProductionPlace();
            FProductionPlaceV2 = SigProps.getSignatureProductionPlaceV2();
            FSignerRole = SigProps.getSignerRole();
            FSignerRoleV2 = SigProps.getSignerRoleV2();
            // The form comes from the unsigned signature properties when they are present.
            // Otherwise the fallback uses the version the element itself reports, not the raised
            // value: 1 stays 1, and any other version gives 3.
            if((!FQualifyingProperties.getUnsignedProperties().isEmpty()) && (!FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().isEmpty())) 
            {
                FXAdESForm = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getXAdESForm();
            }
            else if(((TElXMLAdESElement)(FQualifyingProperties)).getXAdESVersion() != 1) 
            {
                FXAdESForm = 3;
            }
            else 
            {
                FXAdESForm = 1;
            }
            // A non-empty V2 signing certificate, production place or signer role moves the form
            // into the extended numbering; then an extended form of 15 drops to 14 when both the
            // V2 sig-and-refs and the V2 refs-only lists are empty.
            if((!SigProps.isEmpty()) && ((!SigProps.getSigningCertificateV2().isEmpty() || (!FProductionPlaceV2.isEmpty())) || (!FSignerRoleV2.isEmpty()))) 
            {
                FXAdESForm = SBXMLAdES.xAdESFormToExtendedForm(FXAdESForm);
                if((FXAdESForm == 15) && ((FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getSigAndRefsTimestampsV2().getCount() == 0) && (FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getRefsOnlyTimestampsV2().getCount() == 0))) 
                {
                    FXAdESForm = 14;
                }
            }
            // These two steps run after the extended mapping: without a signature policy
            // identifier, form 3 becomes 2 and form 10 becomes 9, and other forms are left as they
            // are.
            if((FXAdESForm == 3) && (SigProps.getSignaturePolicyIdentifier().isEmpty())) 
            {
                FXAdESForm = 2;
            }
            if((FXAdESForm == 10) && (SigProps.getSignaturePolicyIdentifier().isEmpty())) 
            {
                FXAdESForm = 9;
            }
            // Bitmask read back by getIncluded: 1 signer role, 2 production place, 4 signer role
            // V2, 8 production place V2. For example, a signer role, a V2 signer role and a V2
            // production place give 1 + 4 + 8 = 13.
            FIncluded = 0;
            if((!FSignerRole.isEmpty())) 
            {
                FIncluded ++;
            }
            if((!FSignerRoleV2.isEmpty())) 
            {
                FIncluded += 4;
            }
            if(!FProductionPlace.isEmpty()) 
            {
                FIncluded += 2;
            }
            if(!FProductionPlaceV2.isEmpty()) 
            {
                FIncluded += 8;
            }
            // An implied policy leaves FPolicyId null; only an explicit policy keeps its
            // identifier.
            if(!(SigProps.getSignaturePolicyIdentifier().getSignaturePolicyImplied())) 
            {
                FPolicyId = SigProps.getSignaturePolicyIdentifier().getSignaturePolicyId();
            }
            else 
            {
                FPolicyId = null;
            }
            // Reading the signed time can throw; when the default handler does not ask for a
            // rethrow, the signing time becomes the empty date and loading goes on.
            try 
            {
                FSigningTime = SigProps.getSignedTimeUTC();
            }
            catch (Exception e)
			{
                if (SBUtils.defaultExceptionHandler(e))
                {
                    throw e;
                }
                FSigningTime = SBUtils.emptyDateTime();
            }
            FCertIDs = SigProps.getSigningCertificate();
            FCertIDV2s = SigProps.getSigningCertificateV2();
            // Certificates from the caller's storage come first; a certificate that matches both
            // ID lists is added once, because isPresent is checked again before the second add.
            if(FCertStorage != null) 
            {
                {
                    for (I = 0;I < FCertStorage.getCount();I ++) 
                    {
                        if((FCertIDs.hasCertificate(FCertStorage.getCertificate(I)) >= 0) && (!FSigningCertificates.isPresent(FCertStorage.getCertificate(I)))) 
                        {
                            FSigningCertificates.add(FCertStorage.getCertificate(I),true);
                        }
                        if((FCertIDV2s.hasCertificate(FCertStorage.getCertificate(I)) >= 0) && (!FSigningCertificates.isPresent(FCertStorage.getCertificate(I)))) 
                        {
                            FSigningCertificates.add(FCertStorage.getCertificate(I),true);
                        }
                    }
                }
            }
            // The extra search runs only when fewer certificates were found than there are V1 IDs.
            // At this point the timestamp lists are still empty (cleared above, filled by
            // loadUnsignedSignatureProperties below), so only certificates from the base
            // extraction can match.
            if(FSigningCertificates.getCount() < FCertIDs.getCount()) 
            {
                // The temporary storage is freed in the finally block even if extraction or
                // matching throws.
                TmpCertStorage = new TElMemoryCertStorage(null);
				try {
                
	                extractAllCertificates(TmpCertStorage);
	                {
	                    for (I = 0;I < ((TElCustomCertStorage)(TmpCertStorage)).getCount();I ++) 
	                    {
	                        if((FCertIDs.hasCertificate(((TElCustomCertStorage)(TmpCertStorage)).getCertificate(I)) >= 0) && (!FSigningCertificates.isPresent(((TElCustomCertStorage)(TmpCertStorage)).getCertificate(I)))) 
	                        {
	                            FSigningCertificates.add(((TElCustomCertStorage)(TmpCertStorage)).getCertificate(I),true);
	                        }
	                    }
	                }
				} finally {
	                // freeAndNil takes a one-slot array to act as a by-reference argument, and the
	                // cleared value is copied back into the local.
	                Object[] objRef = new Object[1];
	                objRef[0] = TmpCertStorage;
	                SBUtils.freeAndNil(objRef);
	                TmpCertStorage = (TElMemoryCertStorage)(objRef[0]);
	            }
            }
            // Compares the combined count found so far against the V2 ID count. Example: 2 V1 IDs,
            // 1 V2 ID and one certificate found: the V1 search above runs (1 < 2), but this one is
            // skipped (1 < 1 is false).
            if(FSigningCertificates.getCount() < FCertIDV2s.getCount()) 
            {
                TmpCertStorage = new TElMemoryCertStorage(null);
				try {
                
	                extractAllCertificates(TmpCertStorage);
	                {
	                    for (I = 0;I < ((TElCustomCertStorage)(TmpCertStorage)).getCount();I ++) 
	                    {
	                        if((FCertIDV2s.hasCertificate(((TElCustomCertStorage)(TmpCertStorage)).getCertificate(I)) >= 0) && (!FSigningCertificates.isPresent(((TElCustomCertStorage)(TmpCertStorage)).getCertificate(I)))) 
	                        {
	                            FSigningCertificates.add(((TElCustomCertStorage)(TmpCertStorage)).getCertificate(I),true);
	                        }
	                    }
	                }
				} finally {
	                Object[] objRef = new Object[1];
	                objRef[0] = TmpCertStorage;
	                SBUtils.freeAndNil(objRef);
	                TmpCertStorage = (TElMemoryCertStorage)(objRef[0]);
	            }
            }
            // Must run after the version is settled, because matching the signature timestamp
            // depends on FXAdESVersion.
            loadUnsignedSignatureProperties();
            // If anything during loading filled the PKI cache, it is dropped so the next
            // loadPKICache starts from the fully loaded state.
            if(FCacheLoaded) 
            {
                clearPKICache();
            }
        }
    }
    
    /**
     * Loads the cache once; after the base class has filled it, the verifier's signer certificate
     * is added unless the cache already contains it.
     */
    @Override
    protected void loadPKICache() 
    {
        if(!FCacheLoaded) 
        {
            super.loadPKICache();
            if((FVerifier != null) && (FVerifier instanceof TElXMLVerifier) && (((TElXMLVerifier)(FVerifier)).getSignerCertificate() != null) && (!FCachedCertificates.contains(((TElXMLVerifier)(FVerifier)).getSignerCertificate()))) 
            {
                FCachedCertificates.add(((TElXMLVerifier)(FVerifier)).getSignerCertificate(),true);
            }
        }
    }
    
    /**
     * Order matters: the base reload runs first, then the cache and the old infos are dropped, and
     * the infos are rebuilt from the reloaded properties.
     */
    @Override
    protected void reloadUnsignedSignatureProperties() 
    {
        super.reloadUnsignedSignatureProperties();
        clearPKICache();
        clearTSPInfos();
        loadUnsignedSignatureProperties();
    }
    
    /**
     * Builds the six info lists from the timestamp elements, then picks the signature timestamp
     * that covers the SignatureValue element. The legacy and V2/V141 lists go into the same info
     * list, legacy first, which checkTimestamp relies on when it maps an info back to its element.
     */
    protected final void loadUnsignedSignatureProperties() 
    {
        String SignatureValueId, s = "";
        TElXMLUnsignedSignatureProperties UnsignedSignatureProperties = null;
        TElXMLCustomTimestampList Timestamps = null;
        int I, J, K;
        // The Id attribute of the SignatureValue element is what timestamp URIs are compared
        // against in versions 1 and 2.
        SignatureValueId = FSignatureValueElement.getAttribStrings("Id");
        UnsignedSignatureProperties = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties();
        loadTimestampInfos(FIndividualDataObjectsTSPInfos,FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties().getIndividualDataObjectsTimestamps());
        loadTimestampInfos(FAllDataObjectsTSPInfos,FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties().getAllDataObjectsTimestamps());
        loadTimestampInfos(FSignatureTSPInfos,UnsignedSignatureProperties.getSignatureTimestamps());
        loadTimestampInfos(FRefsOnlyTSPInfos,UnsignedSignatureProperties.getRefsOnlyTimestamps());
        loadTimestampInfos(FRefsOnlyTSPInfos,UnsignedSignatureProperties.getRefsOnlyTimestampsV2());
        loadTimestampInfos(FSigAndRefsTSPInfos,UnsignedSignatureProperties.getSigAndRefsTimestamps());
        loadTimestampInfos(FSigAndRefsTSPInfos,UnsignedSignatureProperties.getSigAndRefsTimestampsV2());
        loadTimestampInfos(FArchiveTSPInfos,UnsignedSignatureProperties.getArchiveTimestamps());
        loadTimestampInfos(FArchiveTSPInfos,UnsignedSignatureProperties.getArchiveTimestampsV141());
        // Same list as the one loaded into FSignatureTSPInfos above, so an index into one lines up
        // with the other.
        Timestamps = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getSignatureTimestamps();
        // -1 means no covering timestamp was found, which leaves FTSPInfo null.
        K = -1;
        // find the signature timestamp that covers the SignatureValue element
        switch(FXAdESVersion) 
        {
            // Version 1: the first timestamp with a HashDataInfo whose local-URI id equals the
            // SignatureValue Id is chosen.
            case 1:
                {
                    for (I = 0;I < Timestamps.getCount();I ++)
                    {
                        for (J = 0;J < ((TElXMLTimestamp)(Timestamps.getTimestamp(I))).getHashDataInfos().getCount();J ++)
                        {
                            String t = ((TElXMLTimestamp)(Timestamps.getTimestamp(I))).getHashDataInfos().getHashDataInfo(J).getURI();
                            String[] stringRef = new String[1];
                            system.fpc_initialize_array_unicodestring(stringRef, 0);
                            boolean extracted = SBXMLUtils.extractIdFromLocalURI(t, stringRef);
                            s = stringRef[0];
                            if(extracted && (system.fpc_unicodestr_compare_equal(s, SignatureValueId) == 0)) 
                            {
                                K = I;
                                break;
                            }
                        }
                        if(K >= 0)
						{
						    break;
						}
                    }
                    break;
                }
            // Version 2 does the same search over the timestamp's Include elements.
            case 2:
				for (I = 0;I < Timestamps.getCount();I ++)
                {
                    for (J = 0;J < ((TElXMLTimestamp_v1_2_2)(Timestamps.getTimestamp(I))).getIncludes().getCount();J ++)
                    {
                        String t = ((TElXMLTimestamp_v1_2_2)(Timestamps.getTimestamp(I))).getIncludes().getInclude(J).getURI();
                        String[] stringRef = new String[1];
                        system.fpc_initialize_array_unicodestring(stringRef, 0);
                        boolean extracted = SBXMLUtils.extractIdFromLocalURI(t, stringRef);
                        s = stringRef[0];
                        if(extracted && (system.fpc_unicodestr_compare_equal(s, SignatureValueId) == 0)) 
                        {
                            K = I;
                            break;
                        }
                    }
                    if(K >= 0)
					{
                        break;
					}
                }
                break;
            // Versions 3 and 4: each timestamp with no Include elements sets K to 0.
            case 3:
            case 4:
                {
                    for (I = 0;I < Timestamps.getCount();I ++)
                    {
                        if((((TElXMLGenericTimestamp)(Timestamps.getTimestamp(I))).getIncludes().getCount() == 0)) 
                        {
                            K = 0;
                        }
                    }
                    break;
                }
        }
        // K is used as an index straight into the info list; the count check keeps it in range
        // when fewer infos than elements were produced.
        if((K >= 0) && (FSignatureTSPInfos.getCount() > K)) 
        {
            FTSPInfo = (TElClientTSPInfo)(FSignatureTSPInfos.getItem(K));
        }
        // Both local strings go through releaseString before the method ends, each through a
        // one-slot array.
        String[] stringRef1 = new String[1];
		stringRef1[0] = SignatureValueId;
		SBUtils.releaseString(stringRef1);
		SignatureValueId = stringRef1[0];
		String[] stringRef2 = new String[1];
		stringRef2[0] = s;
		SBUtils.releaseString(stringRef2);
		s = stringRef2[0];
    }
    
    /**
     * Runs validateTimestamps over the six lists in a fixed order and threads the running
     * validity, the reason flags and the derived times through them. Each list gets its own pair
     * of flag bits (invalid, incomplete); each pair is two consecutive powers of two, so callers
     * can tell which list failed.
     */
    protected final TSBXAdESValidity internalValidateTimestamps(int[] Reasons) 
    {
        XAdESVerifierReasonVars Frame = new XAdESVerifierReasonVars();
        TSBXAdESValidity Result;
        Date DummyTime;
        TSBXAdESValidity[] ValidityRef = new TSBXAdESValidity[1];
        Date[] FirstTimeRef = new Date[1];
        Date[] LastTimeRef = new Date[1];
        Frame.owner = this;
        Frame.Reasons = Reasons;
        // Starts from valid; the calls below can only move it to incomplete or invalid.
        Result = TSBXAdESValidity.xsvValid;
        DummyTime = SBUtils.emptyDateTime();

        ValidityRef[0] = Result;
        FirstTimeRef[0] = DummyTime;
        LastTimeRef[0] = DummyTime;
        // For the data-object lists only the latest time is kept and carried on in DummyTime as
        // the starting value for the next list.
        validateTimestamps(Frame, FIndividualDataObjectsTSPInfos, ValidityRef, FirstTimeRef, LastTimeRef, 65536, 131072);
        Result = ValidityRef[0];
        DummyTime = LastTimeRef[0];

        ValidityRef[0] = Result;
        FirstTimeRef[0] = DummyTime;
        LastTimeRef[0] = DummyTime;
        validateTimestamps(Frame, FAllDataObjectsTSPInfos, ValidityRef, FirstTimeRef, LastTimeRef, 262144, 524288);
        Result = ValidityRef[0];
        DummyTime = LastTimeRef[0];

        ValidityRef[0] = Result;
        FirstTimeRef[0] = FCertifiedSigningTime;
        LastTimeRef[0] = DummyTime;
        // Signature timestamps start from FCertifiedSigningTime, so the earliest fully valid one
        // becomes the certified signing time. Example: valid timestamps at 10:00 and 09:00 with an
        // empty starting value give 09:00.
        validateTimestamps(Frame, FSignatureTSPInfos, ValidityRef, FirstTimeRef, LastTimeRef, 1048576, 2097152);
        Result = ValidityRef[0];
        FCertifiedSigningTime = FirstTimeRef[0];
        DummyTime = LastTimeRef[0];

        ValidityRef[0] = Result;
        FirstTimeRef[0] = DummyTime;
        LastTimeRef[0] = DummyTime;
        // Refs-only timestamps change only the carried latest time; the certified signing time is
        // not touched here.
        validateTimestamps(Frame, FRefsOnlyTSPInfos, ValidityRef, FirstTimeRef, LastTimeRef, 4194304, 8388608);
        Result = ValidityRef[0];
        DummyTime = LastTimeRef[0];

        ValidityRef[0] = Result;
        FirstTimeRef[0] = FCertifiedSigningTime;
        LastTimeRef[0] = DummyTime;
        // Sig-and-refs timestamps can also pull the certified signing time earlier.
        validateTimestamps(Frame, FSigAndRefsTSPInfos, ValidityRef, FirstTimeRef, LastTimeRef, 16777216, 33554432);
        Result = ValidityRef[0];
        FCertifiedSigningTime = FirstTimeRef[0];
        DummyTime = LastTimeRef[0];

        ValidityRef[0] = Result;
        FirstTimeRef[0] = FCertifiedSigningTime;
        LastTimeRef[0] = FLastArchivalTime;
        // Archive timestamps take the latest value from FLastArchivalTime instead of the carried
        // time, so it ends as the latest fully valid archive time; this value and
        // FCertifiedSigningTime persist between validate calls until clearTSPInfos.
        validateTimestamps(Frame, FArchiveTSPInfos, ValidityRef, FirstTimeRef, LastTimeRef, 67108864, 134217728);
        Result = ValidityRef[0];
        FCertifiedSigningTime = FirstTimeRef[0];
        FLastArchivalTime = LastTimeRef[0];
        return Result;
    }

    /**
     * Folds one list into the running validity and times. A null entry, a nonzero last validation
     * result or a failed checkTimestamp marks the result invalid; a signer certificate with
     * ordinal 1 adds the incomplete flag; only a timestamp whose certificate has another ordinal,
     * not 0 or 1, moves FirstTime and LastTime.
     */
    public static final void validateTimestamps(XAdESVerifierReasonVars ParentFrame, ArrayList TSPInfos, TSBXAdESValidity[] Validity, Date[] FirstTime, Date[] LastTime, int InvalidReason, int IncompleteReason) 
    {
        TElClientTSPInfo TSPInfo = null;
        TSBXAdESValidity V;
        int I;
        V = TSBXAdESValidity.xsvInvalid;
        for (I = 0;I < TSPInfos.getCount();I ++) 
        {
            TSPInfo = (TElClientTSPInfo)(TSPInfos.getItem(I));
            if(TSPInfo != null) 
            {
                // Timestamps dated after FValidationMoment are skipped entirely. They affect
                // neither the validity nor the times. An empty moment means now, so none is skipped.
                if(SBUtils.dateTimeEquals(ParentFrame.owner.FValidationMoment, SBUtils.emptyDateTime()) || (SBUtils.dateTimeCompare(TSPInfo.getTime(), ParentFrame.owner.FValidationMoment) <= 0)) 
                {
                    // The && short-circuit means checkTimestamp runs only for infos whose last
                    // validation result is 0.
                    if((TSPInfo.getLastValidationResult() == 0) && (ParentFrame.owner.checkTimestamp(TSPInfo))) 
                    {
                        // validateCertificate is applied to the TSA's signer certificate, not to
                        // the signature's own signer.
                        V = ParentFrame.owner.validateCertificate(TSPInfo.getSignerCertificate());
                        if(V.fpcOrdinal() == 1)
                        {
                            ParentFrame.Reasons[0] |= IncompleteReason;
                            // An incomplete timestamp downgrades the result only while its ordinal
                            // is 2, so it never overrides an invalid result.
                            if(Validity[0].fpcOrdinal() == 2) 
                            {
                                Validity[0] = TSBXAdESValidity.xsvIncomplete;
                            }
                        }
                        else if(V.fpcOrdinal() == 0)
                        {
                            // Invalid always wins, whatever earlier items set.
                            ParentFrame.Reasons[0] |= InvalidReason;
                            Validity[0] = TSBXAdESValidity.xsvInvalid;
                        }
                        else
                        {
                            // Keeps the minimum time, with the empty date counted as unset.
                            // Example: FirstTime 10:00 and an item at 09:30 give 09:30; an item at
                            // 10:30 leaves 10:00.
                            if(SBUtils.dateTimeEquals(FirstTime[0], SBUtils.emptyDateTime()) || (SBUtils.dateTimeCompare(FirstTime[0], TSPInfo.getTime()) > 0)) 
                            {
                                FirstTime[0] = TSPInfo.getTime();
                            }
                            // Keeps the maximum in the same way; with LastTime at 10:00, an item
                            // at 10:30 moves it to 10:30.
                            if(SBUtils.dateTimeEquals(LastTime[0], SBUtils.emptyDateTime()) || (SBUtils.dateTimeCompare(LastTime[0], TSPInfo.getTime()) < 0)) 
                            {
                                LastTime[0] = TSPInfo.getTime();
                            }
                        }
                    }
                    else 
                    {
                        ParentFrame.Reasons[0] |= InvalidReason;
                        Validity[0] = TSBXAdESValidity.xsvInvalid;
                    }
                }
            }
            else 
            {
                // A null slot counts as an invalid timestamp instead of being skipped.
                ParentFrame.Reasons[0] |= InvalidReason;
                Validity[0] = TSBXAdESValidity.xsvInvalid;
            }
        }
    }
    
    /**
     * True only when qualifying properties were loaded and are not empty.
     */
    public final boolean getIsEnabled() 
    {
        boolean result;
        if((FQualifyingProperties == null) || (FQualifyingProperties.isEmpty())) 
        {
            result = false;
        }
        else 
        {
            result = true;
        }
        return result;
    }
    
    /**
     * Returns 0 before any load has set the list.
     */
    public final int getCertIDCount() 
    {
        int result;
        if(FCertIDs == null) 
        {
            result = 0;
        }
        else 
        {
            result = FCertIDs.getCount();
        }
        return result;
    }
    
    public final int getCertIDV2Count() 
    {
        int result;
        if(FCertIDV2s == null) 
        {
            result = 0;
        }
        else 
        {
            result = FCertIDV2s.getCount();
        }
        return result;
    }
    
    /**
     * Stores the reference only; the storage is read during the next load, not at once.
     */
    public final void setCertStorage(TElCustomCertStorage Value) 
    {
        if(FCertStorage != Value) 
        {
            FCertStorage = Value;
        }
    }
    
    /**
     * Counts the infos built from this list's elements; a timestamp element can yield more than
     * one.
     */
    public final int getIndividualDataObjectsTimestampCount() 
    {
        int result;
        result = FIndividualDataObjectsTSPInfos.getCount();
        return result;
    }
    
    public final int getAllDataObjectsTimestampCount() 
    {
        int result;
        result = FAllDataObjectsTSPInfos.getCount();
        return result;
    }
    
    /**
     * Covers the signature timestamp elements only; FTSPInfo is one of these entries, not an extra
     * one.
     */
    public final int getSignatureTimestampCount() 
    {
        int result;
        result = FSignatureTSPInfos.getCount();
        return result;
    }
    
    /**
     * Includes both legacy and V2 refs-only timestamps, legacy ones first.
     */
    public final int getRefsOnlyTimestampCount() 
    {
        int result;
        result = FRefsOnlyTSPInfos.getCount();
        return result;
    }
    
    /**
     * Includes both legacy and V2 sig-and-refs timestamps.
     */
    public final int getSigAndRefsTimestampCount() 
    {
        int result;
        result = FSigAndRefsTSPInfos.getCount();
        return result;
    }
    
    /**
     * Includes both legacy and V141 archive timestamps.
     */
    public final int getArchiveTimestampCount() 
    {
        int result;
        result = FArchiveTSPInfos.getCount();
        return result;
    }
    
    /**
     * Throws for a missing list or an index outside 0..count-1; for example index 2 with a count
     * of 2 throws.
     */
    protected final TElXMLCertID getCertID(int Index) 
    {
        TElXMLCertID result = null;
        if((FCertIDs == null) || ((Index < 0) || (FCertIDs.getCount() <= Index))) 
        {
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
        }
        result = FCertIDs.getCertID(Index);
        return result;    
    }
    
    /**
     * Same bounds rule as getCertID, applied to the V2 list.
     */
    protected final TElXMLCertIDV2 getCertIDV2(int Index) 
    {
        TElXMLCertIDV2 result = null;
        if((FCertIDV2s == null) || ((Index < 0) || (FCertIDV2s.getCount() <= Index))) 
        {
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
        }
        result = FCertIDV2s.getCertID(Index);
        return result;    
    }
    
    /**
     * Returns the owned info itself; it stays valid only until the next load, reload or Destroy
     * frees it.
     */
    protected final TElClientTSPInfo getIndividualDataObjectsTimestamp(int Index) 
    {
        TElClientTSPInfo result = null;
        if((Index < 0) || (FIndividualDataObjectsTSPInfos.getCount() <= Index)) 
        {
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
        }
        result = (TElClientTSPInfo)(FIndividualDataObjectsTSPInfos.getItem(Index));
        return result;    
    }
    
    protected final TElClientTSPInfo getAllDataObjectsTimestamp(int Index) 
    {
        TElClientTSPInfo result = null;
        if((Index < 0) || (FAllDataObjectsTSPInfos.getCount() <= Index)) 
        {
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
        }
        result = (TElClientTSPInfo)(FAllDataObjectsTSPInfos.getItem(Index));
        return result;    
    }
    
    protected final TElClientTSPInfo getSignatureTimestamp(int Index) 
    {
        TElClientTSPInfo result = null;
        if((Index < 0) || (FSignatureTSPInfos.getCount() <= Index)) 
        {
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
        }
        result = (TElClientTSPInfo)(FSignatureTSPInfos.getItem(Index));
        return result;    
    }
    
    protected final TElClientTSPInfo getRefsOnlyTimestamp(int Index) 
    {
        TElClientTSPInfo result = null;
        if((Index < 0) || (FRefsOnlyTSPInfos.getCount() <= Index)) 
        {
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
        }
        result = (TElClientTSPInfo)(FRefsOnlyTSPInfos.getItem(Index));
        return result;    
    }
    
    protected final TElClientTSPInfo getSigAndRefsTimestamp(int Index) 
    {
        TElClientTSPInfo result = null;
        if((Index < 0) || (FSigAndRefsTSPInfos.getCount() <= Index)) 
        {
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
        }
        result = (TElClientTSPInfo)(FSigAndRefsTSPInfos.getItem(Index));
        return result;    
    }
    
    protected final TElClientTSPInfo getArchiveTimestamp(int Index) 
    {
        TElClientTSPInfo result = null;
        if((Index < 0) || (FArchiveTSPInfos.getCount() <= Index)) 
        {
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
        }
        result = (TElClientTSPInfo)(FArchiveTSPInfos.getItem(Index));
        return result;    
    }
    

	/**
	 * Delegates to the owner constructor with a null owner.
	 */
	public TElXAdESVerifier() 
	{
    	this(null);
	}    

	
	/**
	 * The signing certificate storage is owned by this object (flag set true); the six lists start
	 * empty and both derived times start at the empty date.
	 */
	public TElXAdESVerifier(TObject AOwner) 
	{
		FSigningCertificates = new TElMemoryCertStorage(null);
		FOwnSigningCertificates = true;
		FIndividualDataObjectsTSPInfos = new ArrayList();
		FAllDataObjectsTSPInfos = new ArrayList();
		FSignatureTSPInfos = new ArrayList();
		FRefsOnlyTSPInfos = new ArrayList();
		FSigAndRefsTSPInfos = new ArrayList();
		FArchiveTSPInfos = new ArrayList();
		FCertifiedSigningTime = SBUtils.emptyDateTime();
		FLastArchivalTime = SBUtils.emptyDateTime();
	}
    
    /**
     * The cert ID, policy, place and role references are only nulled because they belong to the
     * qualifying properties; the signing certificate storage and the lists are freed.
     * clearTSPInfos must run before the lists themselves are freed because it walks them, and the
     * base Destroy runs last.
     */
    @Override
    public void Destroy() 
    {
        FCertIDs = null;
        FCertIDV2s = null;
        FPolicyId = null;
        FProductionPlace = null;
        FProductionPlaceV2 = null;
        FSignerRole = null;
        FSignerRoleV2 = null;
        FQualifyingPropertiesReferences = null;
        Object[] objRef = new Object[1];
        objRef[0] = FSigningCertificates;
        SBUtils.freeAndNil(objRef);
        FSigningCertificates = (TElCustomCertStorage)(objRef[0]);

        clearTSPInfos();
        objRef[0] = FIndividualDataObjectsTSPInfos;
        SBUtils.freeAndNil(objRef);
        FIndividualDataObjectsTSPInfos = (ArrayList)(objRef[0]);
        objRef[0] = FAllDataObjectsTSPInfos;
        SBUtils.freeAndNil(objRef);
        FAllDataObjectsTSPInfos = (ArrayList)(objRef[0]);
        objRef[0] = FSignatureTSPInfos;
        SBUtils.freeAndNil(objRef);
        FSignatureTSPInfos = (ArrayList)(objRef[0]);
        objRef[0] = FRefsOnlyTSPInfos;
        SBUtils.freeAndNil(objRef);
        FRefsOnlyTSPInfos = (ArrayList)(objRef[0]);
        objRef[0] = FSigAndRefsTSPInfos;
        SBUtils.freeAndNil(objRef);
        FSigAndRefsTSPInfos = (ArrayList)(objRef[0]);
        objRef[0] = FArchiveTSPInfos;
        SBUtils.freeAndNil(objRef);
        FArchiveTSPInfos = (ArrayList)(objRef[0]);
        super.Destroy();
    }
    
    /**
     * Accepts only a TElXMLVerifier and keeps it in FVerifier before loading, so validate and
     * loadPKICache can use its signer certificate.
     */
    public final void load(TElXMLProcessor Verifier) 
    {
        TElXMLSignature Signature = null;
        if(!(Verifier instanceof TElXMLVerifier)) 
        {
            throw new EElXMLAdESError(726295, "Verifier processor expected");
        }
        FVerifier = Verifier;
        Signature = ((TElXMLVerifier)(Verifier)).getSignature();
        // Each part is taken from the verifier's signature, except the references, which come from
        // the verifier itself.
        load(Signature.getQualifyingProperties(),Signature.getQualifyingPropertiesReferences(),Signature.getSignedInfo().getXMLElement(),Signature.getSignatureValue().getXMLElement(),Signature.getKeyInfo(),((TElXMLVerifier)(Verifier)).getReferences(),Signature.getObjects());
    }
    
    /**
     * Requires a signer processor and qualifying properties that already have an XML element
     * before handing off to the base implementation.
     */
    @Override
    public void addCounterSignature(TElXMLProcessor Signer, TElXMLCustomFormatter Formatter) 
    {
        if(!(Signer instanceof TElXMLSigner)) 
        {
            throw new EElXMLAdESError(726287, "Signer processor expected");
        }
        if((FQualifyingProperties == null) || (FQualifyingProperties.getXMLElement() == null)) 
        {
            throw new EElXMLAdESError(726285, "QualifyingProperties object not found (or signature is not calculated).");
        }
        super.addCounterSignature(Signer,Formatter);
    }
    
    /**
     * Kind 1 is the same value checkTimestamp uses as TimestampID for the signature timestamp
     * list.
     */
    @Override
    public int addSignatureTimestamp(TElCustomTSPClient ATSPClient, TElXMLCustomFormatter Formatter) 
    {
        int result = 0;
        if((FQualifyingProperties == null) || (FQualifyingProperties.getXMLElement() == null)) 
        {
            throw new EElXMLAdESError(726285, "QualifyingProperties object not found (or signature is not calculated).");
        }
        result = addUnsignedPropertiesTimestamp(ATSPClient,1,Formatter);
        return result;    
    }
    
    /**
     * Kind 2 matches the TimestampID checkTimestamp gives to legacy refs-only timestamps.
     */
    @Override
    public int addRefsOnlyTimestamp(TElCustomTSPClient ATSPClient, TElXMLCustomFormatter Formatter) 
    {
        int result = 0;
        if((FQualifyingProperties == null) || (FQualifyingProperties.getXMLElement() == null)) 
        {
            throw new EElXMLAdESError(726285, "QualifyingProperties object not found (or signature is not calculated).");
        }
        result = addUnsignedPropertiesTimestamp(ATSPClient,2,Formatter);
        return result;    
    }
    
    /**
     * Convenience overload that passes a null formatter.
     */
    public final int addRefsOnlyTimestampV2(TElCustomTSPClient ATSPClient) 
    {
        int result = 0;
        result = addRefsOnlyTimestampV2(ATSPClient,null);
        return result;    
    }
    
    /**
     * The version is raised before the properties check, so a version-3 signature becomes 4, and
     * any version other than 3 or 4 throws, even if the check below would also fail. Kind 64 is
     * the value checkTimestamp switches to for V2 refs-only timestamps.
     */
    public final int addRefsOnlyTimestampV2(TElCustomTSPClient ATSPClient, TElXMLCustomFormatter Formatter) 
    {
        int result = 0;
        upgradeToXAdESv141();
        if((FQualifyingProperties == null) || (FQualifyingProperties.getXMLElement() == null)) 
        {
            throw new EElXMLAdESError(726285, "QualifyingProperties object not found (or signature is not calculated).");
        }
        result = addUnsignedPropertiesTimestamp(ATSPClient,64,Formatter);
        return result;    
    }
    
    /**
     * Kind 3 matches checkTimestamp's TimestampID for legacy sig-and-refs timestamps.
     */
    @Override
    public int addSigAndRefsTimestamp(TElCustomTSPClient ATSPClient, TElXMLCustomFormatter Formatter) 
    {
        int result = 0;
        if((FQualifyingProperties == null) || (FQualifyingProperties.getXMLElement() == null)) 
        {
            throw new EElXMLAdESError(726285, "QualifyingProperties object not found (or signature is not calculated).");
        }
        result = addUnsignedPropertiesTimestamp(ATSPClient,3,Formatter);
        return result;    
    }
    
    /**
     * Convenience overload that passes a null formatter.
     */
    public final int addSigAndRefsTimestampV2(TElCustomTSPClient ATSPClient) 
    {
        int result = 0;
        result = addSigAndRefsTimestampV2(ATSPClient,null);
        return result;    
    }
    
    /**
     * Raises the version first, like the V2 refs-only variant; kind 65 is the value checkTimestamp
     * switches to for V2 sig-and-refs timestamps.
     */
    public final int addSigAndRefsTimestampV2(TElCustomTSPClient ATSPClient, TElXMLCustomFormatter Formatter) 
    {
        int result = 0;
        upgradeToXAdESv141();
        if((FQualifyingProperties == null) || (FQualifyingProperties.getXMLElement() == null)) 
        {
            throw new EElXMLAdESError(726285, "QualifyingProperties object not found (or signature is not calculated).");
        }
        result = addUnsignedPropertiesTimestamp(ATSPClient,65,Formatter);
        return result;    
    }
    
    /**
     * Kind 7 matches checkTimestamp's TimestampID for the legacy archive list.
     */
    @Override
    public int addArchiveTimestamp(TElCustomTSPClient ATSPClient, TElXMLCustomFormatter Formatter) 
    {
        int result = 0;
        if((FQualifyingProperties == null) || (FQualifyingProperties.getXMLElement() == null)) 
        {
            throw new EElXMLAdESError(726285, "QualifyingProperties object not found (or signature is not calculated).");
        }
        result = addUnsignedPropertiesTimestamp(ATSPClient,7,Formatter);
        return result;    
    }
    
    /**
     * Convenience overload that passes a null formatter.
     */
    public final int addArchiveTimestampV141(TElCustomTSPClient ATSPClient) 
    {
        int result = 0;
        result = addArchiveTimestampV141(ATSPClient,null);
        return result;    
    }
    
    /**
     * Raises the version to 4 before the properties check and the timestamp request.
     */
    public final int addArchiveTimestampV141(TElCustomTSPClient ATSPClient, TElXMLCustomFormatter Formatter) 
    {
        int result = 0;
        upgradeToXAdESv141();
        if((FQualifyingProperties == null) || (FQualifyingProperties.getXMLElement() == null)) 
        {
            throw new EElXMLAdESError(726285, "QualifyingProperties object not found (or signature is not calculated).");
        }
        result = addUnsignedPropertiesTimestamp(ATSPClient,7,Formatter);
        return result;    
    }
    
    /**
     * Collects all timestamp infos into one temporary list in the same order as the validation
     * steps and hands it to the list-based overload with an empty second argument. The temporary
     * list is released in the finally block even if the overload throws.
     */
    @Override
    public TSBXAdESValidity addTimestampValidationData(TElXMLCustomFormatter Formatter) 
    {
        XAdESTSPInfoVars Frame = new XAdESTSPInfoVars();
        TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;
		Frame.TSPInfos = new ArrayList();
		try {
        
    		addToTSPInfos(Frame, FIndividualDataObjectsTSPInfos);
    		addToTSPInfos(Frame, FAllDataObjectsTSPInfos);
    		addToTSPInfos(Frame, FSignatureTSPInfos);
    		addToTSPInfos(Frame, FRefsOnlyTSPInfos);
    		addToTSPInfos(Frame, FSigAndRefsTSPInfos);
    		addToTSPInfos(Frame, FArchiveTSPInfos);
    		result = addTimestampValidationData(Frame.TSPInfos,"",Formatter);
		} finally {
    		Object[] objRef = new Object[1];
    		objRef[0] = Frame.TSPInfos;
    		SBUtils.freeAndNil(objRef);
    		Frame.TSPInfos = (ArrayList)(objRef[0]);
        }
        return result;    
    }

    /**
     * Appends every entry as it is, nulls included, keeping the source order.
     */
    public static final void addToTSPInfos(XAdESTSPInfoVars ParentFrame, ArrayList Source) 
    {
        int I;
        for (I = 0;I < Source.getCount();I ++) 
        {
            ParentFrame.TSPInfos.add(Source.getItem(I));
        }
    }
    
    
    /**
     * Finds which list holds Info by identity, maps its position back to the timestamp element it
     * came from, binds that element's URIs to nodes or references, and runs the check that fits
     * the XAdES version. It returns false when Info is in no list, no element is found, the
     * document has no root element, or the element's class does not match the version.
     */
    public final boolean checkTimestamp(TElClientTSPInfo Info) 
    {
		String s = "";
        boolean result = false;
        TElXMLCustomTimestampList Timestamps = null;
        TElXMLCustomTimestampList Timestamps2 = null;
        TElXMLCustomTimestamp Timestamp = null;
        TElXMLTimestamp Timestamp_v1_1_1 = null;
        TElXMLTimestamp_v1_2_2 Timestamp_v1_2_2 = null;
        TElXMLGenericTimestamp Timestamp_v1_3_2 = null;
		TElXMLGenericTimestampList XAdESTimestamps = null;
        TElXMLDOMElement DocElement = null;
        TElXMLNodeSet NodeSet = null;
        int I, J, K;
        int TimestampID;
	    result = false;
        K = -1;
        Timestamps = null;
        TimestampID = 0;
		DocElement = null;
		Timestamps2 = null;
        // Lists are searched in a fixed order with reference equality, so only the exact object
        // handed out by this verifier is found.
        for (I = 0;I < FIndividualDataObjectsTSPInfos.getCount();I ++)
        {
            if(((TElClientTSPInfo)(FIndividualDataObjectsTSPInfos.getItem(I))) == Info) 
            {
                Timestamps = FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties().getIndividualDataObjectsTimestamps();
                // TimestampID records which kind of timestamp this is and decides later which data
                // are hashed for timestamps without Include elements.
                TimestampID = 16;
                K = I;
                break;
            }
        }
        if(K < 0) 
        {
            for (I = 0;I < FAllDataObjectsTSPInfos.getCount();I ++)
            {
                
                if(((TElClientTSPInfo)(FAllDataObjectsTSPInfos.getItem(I))) == Info) 
                {
                    Timestamps = FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties().getAllDataObjectsTimestamps();
                    TimestampID = 8;
                    K = I;
                    break;
                }
            }
        }
        if(K < 0) 
        {
            for (I = 0;I < FSignatureTSPInfos.getCount();I ++)
            {
                if(((TElClientTSPInfo)(FSignatureTSPInfos.getItem(I))) == Info) 
                {
                    Timestamps = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getSignatureTimestamps();
                    TimestampID = 1;
                    K = I;
                    break;
                }
            }
        }
        if(K < 0) 
        {
            for (I = 0;I < FRefsOnlyTSPInfos.getCount();I ++)
            {
                if(((TElClientTSPInfo)(FRefsOnlyTSPInfos.getItem(I))) == Info) 
                {
                    Timestamps = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getRefsOnlyTimestamps();
                    Timestamps2 = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getRefsOnlyTimestampsV2();
                    TimestampID = 2;
                    K = I;
                    break;
                }
            }
        }
        if(K < 0) 
        {
            for (I = 0;I < FSigAndRefsTSPInfos.getCount();I ++)
            {
                if(((TElClientTSPInfo)(FSigAndRefsTSPInfos.getItem(I))) == Info) 
                {
                    Timestamps = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getSigAndRefsTimestamps();
                    Timestamps2 = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getSigAndRefsTimestampsV2();
                    TimestampID = 3;
                    K = I;
                    break;
                }
            }
        }
        if(K < 0) 
        {
            for (I = 0;I < FArchiveTSPInfos.getCount();I ++)
            {
                if(((TElClientTSPInfo)(FArchiveTSPInfos.getItem(I))) == Info) 
                {
                    Timestamps = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getArchiveTimestamps();
                    Timestamps2 = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getArchiveTimestampsV141();
                    TimestampID = 7;
                    K = I;
                    break;
                }
            }
        }
        // K is the position of Info within its info list and is turned into an element index
        // below.
        if(K >= 0) 
        {
            Timestamp = null;
            if((Timestamps instanceof TElXMLGenericTimestampList)) 
            {
                // K is an index over timestamp infos; each timestamp may hold several of them
                XAdESTimestamps = (TElXMLGenericTimestampList)(Timestamps);
                // Skips whole elements while K is at or past their info count. Example: elements
                // with 2 and 3 infos and K = 3: the first element is skipped (2 <= 3, K becomes
                // 1), the second stops the loop, so the info is entry 1 of element 1.
                for (I = 0;(XAdESTimestamps.getCount() > I) && (XAdESTimestamps.getTimestamp_2(I).getTimestampInfoCount() <= K);I ++) 
                {
                    K -= XAdESTimestamps.getTimestamp_2(I).getTimestampInfoCount();
                }
                // Running past the legacy list carries the remaining K into the V2/V141 list,
                // which matches the legacy-first order used when the infos were built.
                if(XAdESTimestamps.getCount() <= I) 
                {
                    XAdESTimestamps = (TElXMLGenericTimestampList)(Timestamps2);
                    for (I = 0;(XAdESTimestamps.getCount() > I) && (XAdESTimestamps.getTimestamp_2(I).getTimestampInfoCount() <= K);I ++) 
                    {
                        K -= XAdESTimestamps.getTimestamp_2(I).getTimestampInfoCount();
                    }
                    if(XAdESTimestamps.getCount() > I) 
                    {
                        Timestamp = XAdESTimestamps.getTimestamp_2(I);
                        // The kind is switched to its V2/V141 value (2 to 64, 3 to 65, 7 to 39) so
                        // the implicit-data rules below treat the element by its actual list.
                        switch(TimestampID) 
                        {
                            case 2:
                                TimestampID = 64;
                                break;
                            case 3:
                                TimestampID = 65;
                                break;
                            case 7:
                                TimestampID = 39;
                                break;
                        }
                    }
                }
                else 
                {
                    Timestamp = XAdESTimestamps.getTimestamp_2(I);
                }
            }
            else 
            {
                // Non-generic lists hold one info per element, so K is used directly as the
                // element index.
                if(Timestamps.getCount() > K) 
                {
                    Timestamp = Timestamps.getTimestamp(K);
                }
            }
            if(Timestamp != null) 
            {
                // URIs are resolved against the root element of the document that owns the
                // qualifying properties.
                DocElement = FQualifyingProperties.getXMLElement();
                DocElement = DocElement.getOwnerDocument().getDocumentElement();
                if(DocElement != null) 
                {
                    switch(FXAdESVersion) 
                    {
                        // Versions 1 and 2 bind each URI before checking: an empty URI binds the
                        // whole root element, and a URI with an id binds whatever findElementById
                        // returns for that id.
                        case 1:
                            {
                                // A class that does not fit the version just leaves the switch, so
                                // the result stays false.
                                if(!(Timestamp instanceof TElXMLTimestamp)) 
                                {
                                    break;
                                }
                                Timestamp_v1_1_1 = (TElXMLTimestamp)(Timestamp);
                                
                                for (I = 0;I <= Timestamp_v1_1_1.getHashDataInfos().getCount() - 1;I ++) 
                                {
                                    if((Timestamp_v1_1_1.getHashDataInfos().getHashDataInfo(I).getURI() == null?0:Timestamp_v1_1_1.getHashDataInfos().getHashDataInfo(I).getURI().length()) != 0) 
                                    {
                                        String t = Timestamp_v1_1_1.getHashDataInfos().getHashDataInfo(I).getURI();
				                		String[] t2 = new String[1];
				                		system.fpc_initialize_array_unicodestring(t2, 0);
				                		boolean extracted = SBXMLUtils.extractIdFromLocalURI(t, t2);
				                		s = t2[0];
				                        if(extracted && ((s == null?0:s.length()) > 0)) 
				                        {
				                            Timestamp_v1_1_1.getHashDataInfos().getHashDataInfo(I).setURINode(SBXMLUtils.findElementById(DocElement,s));
				                        }
                                    }
                                    else 
                                    {
                                        Timestamp_v1_1_1.getHashDataInfos().getHashDataInfo(I).setURINode(DocElement);
                                    }
                                }
                                result = Timestamp_v1_1_1.checkTimestamp(Info,FCryptoProviderManager,null);
                                break;
                            }
                        // Same binding as version 1, over Include elements instead of
                        // HashDataInfo.
                        case 2:
                            {
                                if(!(Timestamp instanceof TElXMLTimestamp_v1_2_2)) 
                                {
                                    break;
                                }
                                Timestamp_v1_2_2 = (TElXMLTimestamp_v1_2_2)(Timestamp);
                                
								for (I = 0;I <= Timestamp_v1_2_2.getIncludes().getCount() - 1;I ++) 
                                {
                                    if((Timestamp_v1_2_2.getIncludes().getInclude(I).getURI() == null?0:Timestamp_v1_2_2.getIncludes().getInclude(I).getURI().length()) != 0) 
                                    {
                                        String t = Timestamp_v1_2_2.getIncludes().getInclude(I).getURI();
				                		String[] t2 = new String[1];
				                		system.fpc_initialize_array_unicodestring(t2, 0);
				                		boolean extracted = SBXMLUtils.extractIdFromLocalURI(t, t2);
				                		s = t2[0];
				                        if(extracted && ((s == null?0:s.length()) > 0)) 
				                        {
				                            Timestamp_v1_2_2.getIncludes().getInclude(I).setURINode(SBXMLUtils.findElementById(DocElement,s));
				                        }
                                    }
                                    else 
                                    {
                                        Timestamp_v1_2_2.getIncludes().getInclude(I).setURINode(DocElement);
                                    }
                                }
								
                                result = Timestamp_v1_2_2.checkTimestamp(Info,FCryptoProviderManager,null);
                                break;
                            }
                        // Versions 3 and 4 skip Include elements with an empty or unparsable URI
                        // instead of binding the root element. An Include marked as referenced
                        // data is first matched to a signature reference with the same ID; a node
                        // is looked up only when it is not marked that way or when no reference
                        // matched.
                        case 3:
                        case 4:
                            {
                                if(!(Timestamp instanceof TElXMLGenericTimestamp)) 
                                {
                                    break;
                                }
                                Timestamp_v1_3_2 = (TElXMLGenericTimestamp)(Timestamp);
                                
                                for (I = 0;I <= Timestamp_v1_3_2.getIncludes().getCount() - 1;I ++) 
                                {
                                    String t = Timestamp_v1_3_2.getIncludes().getInclude(I).getURI();
				                	String[] t2 = new String[1];
				                	system.fpc_initialize_array_unicodestring(t2, 0);
				                	boolean extracted = SBXMLUtils.extractIdFromLocalURI(t, t2);
				                	s = t2[0];
                                    if(extracted && ((s == null?0:s.length()) > 0)) 
                                    {
                                        if(Timestamp_v1_3_2.getIncludes().getInclude(I).getReferencedData()) 
                                        {
                                            for (J = 0;J <= FReferences.getCount() - 1;J ++) 
                                            {
                                                if(system.fpc_unicodestr_compare_equal(FReferences.getReference(J).getID(), s) == 0) 
                                                {
                                                    Timestamp_v1_3_2.getIncludes().getInclude(I).setURIReference(FReferences.getReference(J));
                                                    break;
                                                }
                                            }
                                        }
                                        if((!Timestamp_v1_3_2.getIncludes().getInclude(I).getReferencedData()) || (Timestamp_v1_3_2.getIncludes().getInclude(I).getURIReference() == null)) 
                                        {
                                            Timestamp_v1_3_2.getIncludes().getInclude(I).setURINode(SBXMLUtils.findElementById(DocElement,s));
                                        }
                                    }
                                }
                                // With explicit Include elements the element checks itself.
                                // Without them the hashed data are rebuilt here: start, then
                                // references (archive kinds and all-data-objects only), then the
                                // unsigned nodes (every kind except the data-object ones), then
                                // finish.
                                if(Timestamp_v1_3_2.getIncludes().getCount() > 0) 
                                {
                                    result = Timestamp_v1_3_2.checkTimestamp(Info,FCryptoProviderManager,null);
                                }
                                else 
                                {
                                    Timestamp_v1_3_2.setCryptoProviderManager(FCryptoProviderManager);
                                    // Data-object timestamps (kinds 16 and 8) cover no unsigned
                                    // properties, so no node set is built for them.
                                    if((TimestampID != 16) && (TimestampID != 8)) 
                                    {
                                        NodeSet = getUnsignedObjectsForTimestamping(FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties(),Timestamp_v1_3_2,TimestampID);
                                    }
                                    try 
                                    {
                                        Timestamp_v1_3_2.startTimestampCheck(Info);
                                        // The mask admits 7 and 39 (39 & 7 = 7) as well as kind 8,
                                        // while 64 & 7 = 0 and 65 & 7 = 1 fall through, so only
                                        // archive and all-data-objects timestamps hash the
                                        // references.
                                        if(((TimestampID & 7) == 7) || (TimestampID == 8)) 
                                        {
                                        	for (I = 0;I <= FReferences.getCount() - 1;I ++) 
                                            {
                                                // all-data-objects timestamps skip the reference to the signed properties
                                                if(TimestampID == 8)
                                                {
                                                    // A reference whose resolved node is the signed
                                                    // properties element is skipped.
                                                    if(FQualifyingProperties.getSignedProperties().getXMLElement() == FReferences.getReference(I).getURINode()) 
                                                    {
                                                        continue;
                                                    }
                                                    // A reference that is not resolved yet is matched by
                                                    // looking up its local-URI id, so the signed
                                                    // properties reference is skipped even when it has
                                                    // no node bound.
                                                    if(!FReferences.getReference(I).isURIResolved()) 
                                                    {
                                                        String t = FReferences.getReference(I).getURI();
				                					    String[] t2 = new String[1];
				                					    system.fpc_initialize_array_unicodestring(t2, 0);
				                					    boolean extracted = SBXMLUtils.extractIdFromLocalURI(t, t2);
				                					    s = t2[0];
                                                        if(extracted && ((s == null?0:s.length()) > 0) && (FQualifyingProperties.getSignedProperties().getXMLElement() == SBXMLUtils.findElementById(DocElement,s))) 
                                                        {
                                                            continue;
                                                        }
                                                    }
                                                }
                                                Timestamp_v1_3_2.addTimestampData(FReferences.getReference(I));
                                            }
                                        }
                                        if((TimestampID != 16) && (TimestampID != 8)) 
                                        {
                                        	for (I = 0;I <= NodeSet.getCount() - 1;I ++) 
                                            {
                                                Timestamp_v1_3_2.addTimestampData(NodeSet.getNode(I));
                                            }
                                        }
                                        // The node set is freed in the finally block whether the
                                        // check finishes or throws.
                                        result = Timestamp_v1_3_2.finishTimestampCheck();
                                    }
                                    finally 
                                    {
                                        Object[] objRef = new Object[1];
                                        objRef[0] = NodeSet;
                                        SBUtils.freeAndNil(objRef);
                                        NodeSet = (TElXMLNodeSet)(objRef[0]);
                                    }
                                }
                                break;
                            }
                    }
                    // The last extracted id string is released once, after whichever branch ran.
                    String[] t2 = new String[1];
                	t2[0] = s;
                	SBUtils.releaseString(t2);
                	s = t2[0];
                }
            }
        }
        return result;    
    }
    
    /**
     * Collects the base class's certificates and then the certificates carried by every timestamp
     * info in all six lists into the caller's storage.
     */
    @Override
    public void extractAllCertificates(TElCustomCertStorage Certs) 
    {
        XAdESCertsVars Frame = new XAdESCertsVars();
        Frame.Certs = Certs;
        super.extractAllCertificates(Frame.Certs);
        extractTimestampCertificates(Frame, FIndividualDataObjectsTSPInfos);
        extractTimestampCertificates(Frame, FAllDataObjectsTSPInfos);
        extractTimestampCertificates(Frame, FSignatureTSPInfos);
        extractTimestampCertificates(Frame, FRefsOnlyTSPInfos);
        extractTimestampCertificates(Frame, FSigAndRefsTSPInfos);
        extractTimestampCertificates(Frame, FArchiveTSPInfos);
    }

    /**
     * Only infos whose last validation result is 0 give certificates, and certificates already in
     * the target storage are not added again.
     */
    public static final void extractTimestampCertificates(XAdESCertsVars ParentFrame, ArrayList TSPInfos) 
    {
		TElClientTSPInfo TSPInfo = null;
		int I,J;
        for (I = 0;I < TSPInfos.getCount();I ++) 
        {
            TSPInfo = (TElClientTSPInfo)(TSPInfos.getItem(I));
        	if((TSPInfo != null) && (TSPInfo.getLastValidationResult() == 0)) 
        	{
        		for (J = 0;J <= TSPInfo.getCertificates().getCount() - 1;J ++) 
        		{
        			if(ParentFrame.Certs.indexOf(TSPInfo.getCertificates().getCertificate(J)) < 0) 
                	{
        				ParentFrame.Certs.add(TSPInfo.getCertificates().getCertificate(J),true);
                	}
        		}
        	}
        }
    }
    
    /**
     * Leaves version 4 as it is, raises 3 to 4 and throws for any other value; for example a
     * version-2 signature throws here.
     */
    public final void upgradeToXAdESv141() 
    {
        if(FXAdESVersion != 4) 
        {
            if(FXAdESVersion == 3) 
            {
                FXAdESVersion = 4;
            }
            else 
            {
                throw new EElXMLAdESError(726273, "Invalid XAdES version");
            }	
        }
    }
    
    /**
     * With no certificate given, the signer certificate is looked up inside the overload.
     */
    public final TElXAdESVerifierResult validate() 
    {
        TElXAdESVerifierResult result = null;
        result = validate(null);
        return result;    
    }
    
    
    /**
     * Checks the loaded signature against SigningCertificate, or against the processor's own
     * signer certificate when none is given. The returned Reasons is a bitmask: the single codes
     * 2, 4, 64 or 1 end early or mark an error, while a run that reaches validation holds the
     * timestamp flags plus 16 or 32 for the signing certificate.
     */
    public final TElXAdESVerifierResult validate(TElX509Certificate SigningCertificate) 
    {
        TElX509Certificate Cert = null;
        TSBXAdESValidity V = TSBXAdESValidity.xsvInvalid;
        TElXAdESVerifierResult result = null;
        result = new TElXAdESVerifierResult();
        // Without qualifying properties that have an XML element, or without a loaded
        // TElXMLVerifier, nothing is checked and Reasons is 2.
        if((FQualifyingProperties == null) || (FQualifyingProperties.getXMLElement() == null) || (!(FVerifier instanceof TElXMLVerifier))) 
        {
            result.Reasons = 2;
            result.Validity = TSBXAdESValidity.xsvInvalid;
        }
        else 
        {
            try 
            {
                // The cache is filled before any certificate lookup or validation in this method.
                loadPKICache();
                if(SigningCertificate == null) 
                {
                    SigningCertificate = getSignerCertificate();
                    if(SigningCertificate == null) 
                    {
                        result.Reasons = 4;
                        result.Validity = TSBXAdESValidity.xsvInvalid;
                        return result;
                    }
                }
                Cert = ((TElXMLVerifier)(FVerifier)).getSignerCertificate();
                // When the verifier has a signer certificate, it must equal the one being
                // validated; if they differ, timestamps are not checked at all and Reasons is only
                // 64.
                if((Cert == null) || (SigningCertificate.equals(Cert))) 
                {
                    result.Reasons = 0;
                    // Reasons goes through a one-slot array so internalValidateTimestamps can OR
                    // its flags into it.
                    int[] reasonsRef = new int[1];
                    reasonsRef[0] = result.Reasons;
                    TSBXAdESValidity t = internalValidateTimestamps(reasonsRef);
                    result.Reasons = reasonsRef[0];
                    result.Validity = t;
                    V = validateCertificate(SigningCertificate);
                    // The signing certificate's own result is added after the timestamp result:
                    // ordinal 1 adds 16 and downgrades only a result whose ordinal is 2, while
                    // ordinal 0 adds 32 and makes it invalid; the timestamp flags are kept in both
                    // cases.
                    if(V.fpcOrdinal() == 1) 
                    {
                        result.Reasons |= 16;
                        if(result.Validity.fpcOrdinal() == 2) 
                        {
                            result.Validity = TSBXAdESValidity.xsvIncomplete;
                        }
                    }
                    else if(V.fpcOrdinal() == 0) 
                    {
                        result.Reasons |= 32;
                        result.Validity = TSBXAdESValidity.xsvInvalid;
                    }
                }
                else 
                {
                    result.Reasons = 64;
                    result.Validity = TSBXAdESValidity.xsvInvalid;
                }
            }
            catch (Exception e)
			{
                // An exception that is not rethrown replaces any flags gathered so far with 1 and
                // marks the result invalid.
                if (SBUtils.defaultExceptionHandler(e))
                {
                    throw e;
                }
                result.Reasons = 1;
                result.Validity = TSBXAdESValidity.xsvInvalid;
            }
        }
        return result;
    }
   
	/**
	 * Returns the included-property bitmask built in load, for example 13 for signer role, V2
	 * signer role and V2 production place.
	 */
	public int getIncluded() 
	{
		int t;
		t = FIncluded;
		return t;
	};
	
	    /**
	     * Indexed access through getCertID, with the same out-of-bounds error.
	     */
	    public final TElXMLCertID getCertIDs(int Index) 
    {
        TElXMLCertID t = null;
        t = getCertID(Index);
        return t;
    }
    
    /**
     * Indexed access through getCertIDV2, with the same out-of-bounds error.
     */
    public final TElXMLCertIDV2 getCertIDV2s(int Index) 
    {
        TElXMLCertIDV2 t = null;
        t = getCertIDV2(Index);
        return t;
    }
    
    /**
     * Null when the policy is implied.
     */
    public TElXMLSignaturePolicyId getPolicyId() 
    {
        TElXMLSignaturePolicyId t = null;
        t = FPolicyId;
        return t;
    }
    
    public TElXMLSignatureProductionPlace getProductionPlace() 
    {
        TElXMLSignatureProductionPlace t = null;
        t = FProductionPlace;
        return t;
    }
    
    public TElXMLSignatureProductionPlaceV2 getProductionPlaceV2() 
    {
        TElXMLSignatureProductionPlaceV2 t = null;
        t = FProductionPlaceV2;
        return t;
    }
    
    public TElXMLSignerRole getSignerRole() 
    {
        TElXMLSignerRole t = null;
        t = FSignerRole;
        return t;
    }
    
    public TElXMLSignerRoleV2 getSignerRoleV2() 
    {
        TElXMLSignerRoleV2 t = null;
        t = FSignerRoleV2;
        return t;
    }
    
    /**
     * This storage is owned by the processor and is rebuilt on each load, so callers should not
     * keep it beyond that.
     */
    public TElCustomCertStorage getSigningCertificates() 
    {
        TElCustomCertStorage t = null;
        t = FSigningCertificates;
        return t;
    }
    
    /**
     * Holds the empty date when the signed time could not be read during load.
     */
    public Date getSigningTime() 
    {
        Date t = null;
        t = FSigningTime;
        return t;
    }
    

    /**
     * Stays the empty date until a validate call accepts a signature, sig-and-refs or archive
     * timestamp.
     */
    public Date getCertifiedSigningTime() 
    {
        Date t = null;
        t = FCertifiedSigningTime;
        return t;
    }
    
    
    /**
     * Stays the empty date until a validate call accepts an archive timestamp.
     */
    public Date getLastArchivalTime() 
    {
        Date t = null;
        t = FLastArchivalTime;
        return t;
    }
    
    /**
     * The signature timestamp matched during load, or null; it belongs to FSignatureTSPInfos and
     * is freed with it.
     */
    public TElClientTSPInfo getTimestamp() 
    {
        TElClientTSPInfo t = null;
        t = FTSPInfo;
        return t;
    }
    
    /**
     * Indexed access through the protected getter, with its bounds check.
     */
    public final TElClientTSPInfo getIndividualDataObjectsTimestamps(int Index) 
    {
        TElClientTSPInfo t = null;
        t = getIndividualDataObjectsTimestamp(Index);
        return t;
    }
    
    public final TElClientTSPInfo getAllDataObjectsTimestamps(int Index) 
    {
        TElClientTSPInfo t = null;
        t = getAllDataObjectsTimestamp(Index);
        return t;
    }
    
    public final TElClientTSPInfo getSignatureTimestamps(int Index) 
    {
        TElClientTSPInfo t = null;
        t = getSignatureTimestamp(Index);
        return t;
    }
    
    public final TElClientTSPInfo getRefsOnlyTimestamps(int Index) 
    {
        TElClientTSPInfo t = null;
        t = getRefsOnlyTimestamp(Index);
        return t;
    }
    
    public final TElClientTSPInfo getSigAndRefsTimestamps(int Index) 
    {
        TElClientTSPInfo t = null;
        t = getSigAndRefsTimestamp(Index);
        return t;
    }
    
    public final TElClientTSPInfo getArchiveTimestamps(int Index) 
    {
        TElClientTSPInfo t = null;
        t = getArchiveTimestamp(Index);
        return t;
    }

    /**
     * Only calls the base implementation.
     */
    @Override
    public TElXMLTimeStampValidationDataList getTimeStampValidationDataList() 
    {
        TElXMLTimeStampValidationDataList t = null;
        t = super.getTimeStampValidationDataList();
        return t;
    }
    
    /**
     * The properties belong to the loaded signature, not to this processor.
     */
    public TElXMLQualifyingProperties getQualifyingProperties() 
    {
        TElXMLQualifyingProperties t = null;
        t = FQualifyingProperties;
        return t;
    }
    
    public TElXMLQualifyingPropertiesReferenceList getQualifyingPropertiesReferences() 
    {
        TElXMLQualifyingPropertiesReferenceList t = null;
        t = FQualifyingPropertiesReferences;
        return t;
    }
    
    /**
     * Form number derived in load, including the extended mapping and the policy-based step-downs.
     */
    public short getXAdESForm() 
    {
        short t = 0;
        t = FXAdESForm;
        return t;
    }
    
    /**
     * Can be higher than the element's own version after the v1.4.1 detection in load or after
     * upgradeToXAdESv141.
     */
    public short getXAdESVersion() 
    {
        short t = 0;
        t = FXAdESVersion;
        return t;
    }
    
    public TElCustomCertStorage getCertStorage() 
    {
        TElCustomCertStorage t = null;
        t = FCertStorage;
        return t;
    }
    
    /**
     * Returns a new event object filled by fpcDeepCopy from the stored handler, not the stored
     * object itself.
     */
    public TSBXAdESRetrieveCertificateEvent getOnRetrieveCertificate() 
    {
	    TSBXAdESRetrieveCertificateEvent t = new TSBXAdESRetrieveCertificateEvent();
        ((FpcBaseProcVarType)(FOnRetrieveCertificate)).fpcDeepCopy(t);
		return t;
	}
	
    /**
     * Copies the given handler into the stored event object, which stays the same instance.
     */
    public void setOnRetrieveCertificate(TSBXAdESRetrieveCertificateEvent Value) 
    {
		((FpcBaseProcVarType)(Value)).fpcDeepCopy(FOnRetrieveCertificate);
	}
	
    /**
     * Returns a new event object filled from the stored V2 handler, as in
     * getOnRetrieveCertificate.
     */
    public TSBXAdESRetrieveCertificateV2Event getOnRetrieveCertificateV2() 
    {
	    TSBXAdESRetrieveCertificateV2Event t = new TSBXAdESRetrieveCertificateV2Event();
        ((FpcBaseProcVarType)(FOnRetrieveCertificateV2)).fpcDeepCopy(t);
		return t;
	}
	
    public void setOnRetrieveCertificateV2(TSBXAdESRetrieveCertificateV2Event Value) 
    {
		((FpcBaseProcVarType)(Value)).fpcDeepCopy(FOnRetrieveCertificateV2);
	}
	
    /**
     * Returns a new event object filled from the stored CRL handler.
     */
    public TSBXAdESRetrieveCRLEvent getOnRetrieveCRL() 
    {
	    TSBXAdESRetrieveCRLEvent t = new TSBXAdESRetrieveCRLEvent();
        ((FpcBaseProcVarType)(FOnRetrieveCRL)).fpcDeepCopy(t);
		return t;
	}
	
    public void setOnRetrieveCRL(TSBXAdESRetrieveCRLEvent Value) 
    {
		((FpcBaseProcVarType)(Value)).fpcDeepCopy(FOnRetrieveCRL);
	}
	
    /**
     * Returns a new event object filled from the stored OCSP response handler.
     */
    public TSBXAdESRetrieveOCSPResponseEvent getOnRetrieveOCSPResponse() 
    {
	    TSBXAdESRetrieveOCSPResponseEvent t = new TSBXAdESRetrieveOCSPResponseEvent();
        ((FpcBaseProcVarType)(FOnRetrieveOCSPResponse)).fpcDeepCopy(t);
		return t;
	}
	
    public void setOnRetrieveOCSPResponse(TSBXAdESRetrieveOCSPResponseEvent Value) 
    {
		((FpcBaseProcVarType)(Value)).fpcDeepCopy(FOnRetrieveOCSPResponse);
	}
   
   
	/**
	 * Empty, so the static initializer that calls it does nothing else.
	 */
	public static void fpc_init_typed_consts_helper() 
	{
	}
}
