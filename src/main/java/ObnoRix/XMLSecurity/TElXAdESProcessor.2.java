package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLNodeSet;
import org.freepascal.rtl.TObject;

public abstract class TElXAdESProcessor extends TSBBaseObject 
{
	protected TElXMLQualifyingProperties FQualifyingProperties;
	protected TElXMLReferenceList FReferences;
	
	protected boolean FIgnoreChainValidationErrors;
	
	/**
	 * Builds a timestamp for the XAdES version in use and appends it as an unsigned signature
	 * property. Returns 0 on success, otherwise the code from the timestamp call. A nonzero result
	 * returns before reloadUnsignedSignatureProperties runs, but the finally blocks still free the
	 * objects.
	 */
	protected final int addUnsignedPropertiesTimestamp(TElCustomTSPClient ATSPClient, int TimestampID, 
		TElXMLCustomFormatter Formatter)
	{
		int Result = 0;
		String TimestampName = "";
		int i = 0;
		TElXMLTimestamp Timestamp_v1_1_1 =  null; 
		TElXMLTimestamp_v1_2_2 Timestamp_v1_2_2 =  null; 
		TElXMLGenericTimestamp Timestamp_v1_3_2 =  null; 
		TElXMLHashDataInfo HashDataInfo =  null; 
		TElXMLInclude Include =  null; 
		TElXMLDOMElement Element =  null; 
		TElXMLNodeSet NodeSet =  null; 
		Result = 0;
		ensureUnsignedSignatureProperties(Formatter);
		// Map the timestamp ID for XAdES version 4
		if ((FXAdESVersion == 4) && (TimestampID == 7))
			TimestampID = 39;
		// Map the timestamp IDs for extended XAdES forms
		if (SBXMLAdES.isExtendedXAdESForm(FXAdESForm) && (TimestampID == 2))
			TimestampID = 64;
		if (SBXMLAdES.isExtendedXAdESForm(FXAdESForm) && (TimestampID == 3))
			TimestampID = 65;
		// The node set is chosen with the mapped ID, so the ID mapping above has to run before
		// this call.
		NodeSet = getUnsignedObjectsForTimestamping(FQualifyingProperties.getUnsignedProperties().
				getUnsignedSignatureProperties(), null, TimestampID);
		try
		{	
			// An ID not listed here leaves TimestampName empty.
			switch (TimestampID)
			{
				case 1:
				{
					TimestampName = "SignatureTimeStamp";
					break;
				}
				case 2:
				{
					TimestampName = "RefsOnlyTimeStamp";
					break;
				}
				case 3:
				{
					TimestampName = "SigAndRefsTimeStamp";
					break;
				}
				case 7:
				case 39:  
				{
					TimestampName = "ArchiveTimeStamp";
					break;
				}
				case 64:
				{
					TimestampName = "RefsOnlyTimeStampV2";
					break;
				}
				case 65:
				{
					TimestampName = "SigAndRefsTimeStampV2";
					break;
				}
			}
			switch (FXAdESVersion)
			{
				case 1:
				{
					Timestamp_v1_1_1 = new TElXMLTimestamp(FXAdESVersion, TimestampName);
					
					try
					{
					    // add references
					    if (TimestampID == 7)
					    {
					      for (i = 0; i <= (FReferences.getCount() - 1); i++)
					      {
					        HashDataInfo = new TElXMLHashDataInfo(FXAdESVersion);
					        ((TObject)HashDataInfo.getTransformChain()).Free();
					        HashDataInfo.setTransformChain(FReferences.getReference(i).getTransformChain().cloneTransforms(
					            SBXMLAdES.getXAdESNamespaceURI(FXAdESVersion)));
					        HashDataInfo.setURI(FReferences.getReference(i).getURI());
					        HashDataInfo.setURIData(FReferences.getReference(i).getURIData());
					        HashDataInfo.setURINode(FReferences.getReference(i).getURINode());
					        Timestamp_v1_1_1.getHashDataInfos().add(HashDataInfo);
					      }
					    }
					    
					    // add unsigned properties
					    for (i = 0; i <= (NodeSet.getCount() - 1); i++)
					    {
					      HashDataInfo = new TElXMLHashDataInfo(FXAdESVersion);
					      
					      Element = (TElXMLDOMElement)NodeSet.getNode(i);
					      
					      // assign Id
					      if (Element.getAttribStrings("Id") == null || Element.getAttribStrings("Id").length() == 0)
					        Element.setAttribStrings("Id", SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xffffffffL));
					      HashDataInfo.setURI("#" + Element.getAttribStrings("Id"));
					      HashDataInfo.setURINode(Element);
					      Timestamp_v1_1_1.getHashDataInfos().add(HashDataInfo);
					    }
					    
					    Result = Timestamp_v1_1_1.timestamp(
					      ATSPClient, 
					      FCryptoProviderManager, 
					      null);
					    
					    if (Result == 0)
					    { 
					      appendUnsignedSignatureProperty(Timestamp_v1_1_1, Formatter);
					    }
					    else
					    {
					      return Result;
					    }
					}
					finally
					{
						// The one-element array lets freeAndNil set the local reference to null
						// after freeing it.
						Object[] os = new Object[] { Timestamp_v1_1_1 };
						SBUtils.freeAndNil(os);
						Timestamp_v1_1_1 = (TElXMLTimestamp)os[0];
					}
					break;
				}
				case 2:
				{
					Timestamp_v1_2_2 = new TElXMLTimestamp_v1_2_2(FXAdESVersion, TimestampName);
					try
					{
					    Timestamp_v1_2_2.setCanonicalizationMethod(FTimestampCanonicalizationMethod);
					    
					    // add references
					    if (TimestampID == 7)
					    {
					      for (i = 0; i <= (FReferences.getCount() - 1); i++)
					      {
					        Include = new TElXMLInclude(FXAdESVersion);
					        Include.setReferencedData(true);
					        String RefID = FReferences.getReference(i).getID();
					        // A reference with a null ID produces the bare URI "#".
					        Include.setURI("#" + (RefID == null ? "" : RefID));
					        Include.setURIReference(FReferences.getReference(i));
					        Timestamp_v1_2_2.getIncludes().add(Include);
					      }
					    }
					    
					    // add unsigned properties
					    for (i = 0; i <= (NodeSet.getCount() - 1); i++)
					    {
					      Include = new TElXMLInclude(FXAdESVersion);
					      
					      Element = (TElXMLDOMElement)NodeSet.getNode(i);
					      
					      // assign Id
					      if (Element.getAttribStrings("Id") == null || Element.getAttribStrings("Id").length() == 0)
					        Element.setAttribStrings("Id", SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xffffffffL));
					      Include.setURI("#" + Element.getAttribStrings("Id"));
					      Include.setURINode(Element);
					      Timestamp_v1_2_2.getIncludes().add(Include);
					    }
					    
					    // create timestamp contents
					    Result = Timestamp_v1_2_2.timestamp(ATSPClient, FCryptoProviderManager, null);
					    if (Result == 0)
					    { 
					      appendUnsignedSignatureProperty(Timestamp_v1_2_2, Formatter);
					    }
					    else
					    {
					      return Result;
					    }
					}
					finally
					{
						Object[] os = new Object[] { Timestamp_v1_2_2 };
						SBUtils.freeAndNil(os);
						Timestamp_v1_2_2 = (TElXMLTimestamp_v1_2_2)os[0];
					}
					break;
				}
				case 3:
				case 4:
				{
				    // (TimestampID & 7) == 7 holds for both archive IDs: 7 & 7 = 7 and 39 & 7 = 7,
				    // while 64 & 7 = 0 and 65 & 7 = 1. So only archive timestamps get the extra
				    // constructor flag in version 4.
				    if ((FXAdESVersion == 4) && ((TimestampID & 7) == 7))
				    {
				        Timestamp_v1_3_2 = new TElXMLGenericTimestamp(FXAdESVersion, TimestampName, true); 
				    }
				    else
				    {
				        Timestamp_v1_3_2 = new TElXMLGenericTimestamp(FXAdESVersion, TimestampName);
				    }
				    try
				    {
				        Timestamp_v1_3_2.setCryptoProviderManager(FCryptoProviderManager);
				        Timestamp_v1_3_2.getTSPClients().add(ATSPClient);
				        Timestamp_v1_3_2.setCanonicalizationMethod(FTimestampCanonicalizationMethod);
				        
				        // Only archive timestamps (7 or 39) cover the signature references as well
				        // as the unsigned properties.
				        if ((TimestampID & 7) == 7)
				        {
				            for (i = 0; i <= (FReferences.getCount() - 1); i++)
				            {
				                Timestamp_v1_3_2.addTimestampData(FReferences.getReference(i));
				            }
				        }
				        // add unsigned properties
				        for (i = 0; i <= (NodeSet.getCount() - 1); i++)
				        {
				            Timestamp_v1_3_2.addTimestampData(NodeSet.getNode(i));
				        }
				        // create timestamp contents
				        Result = Timestamp_v1_3_2.timestamp();
				        if (Result == 0)
				        { 
				            appendUnsignedSignatureProperty(Timestamp_v1_3_2, Formatter);
				        }
				        else
				        {
				            return Result;
				        }
				      
				    }
				    finally
				    {
				        Object[] os = new Object[] { Timestamp_v1_3_2 };
				        SBUtils.freeAndNil(os);
				        Timestamp_v1_3_2 = (TElXMLGenericTimestamp)os[0];
				    }
					break;
				}
			}
		}
		finally
		{
			Object[] os = new Object[] { NodeSet };
			SBUtils.freeAndNil(os);
			NodeSet = (TElXMLNodeSet)os[0];
		}
		// Reloads the properties so the newly appended timestamp element is part of the loaded
		// state.
		reloadUnsignedSignatureProperties();
		return Result;
	}

	protected boolean FCacheLoaded;
	protected TElMemoryCertStorage FCachedCertificates;
	protected TElMemoryCRLStorage FCachedCRLs;
	protected ArrayList FCachedOCSPResponses;
	protected short FXAdESForm;
	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	/**
	 * Fills the cache only once. The flag is set before the extraction, so if an extract call
	 * throws, the cache is not filled again.
	 */
	protected void loadPKICache()
	{
		if (!FCacheLoaded)
		{
			FCacheLoaded = true;
			extractAllCertificates(FCachedCertificates);
			extractAllCRLs(FCachedCRLs);
			extractAllOCSPResponses(FCachedOCSPResponses);
		}
	}

	protected short FXAdESVersion;

	/**
	 * Validates each TSA signer certificate and then adds the collected certificates, CRLs and
	 * OCSP responses as validation data. Null TSPInfos gives xsvInvalid. A missing or uncalculated
	 * QualifyingProperties throws.
	 */
	protected final TSBXAdESValidity addTimestampValidationData(ArrayList TSPInfos, String URI, 
		TElXMLCustomFormatter Formatter)
	{
		TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;
		TElClientTSPInfo TSPInfo =  null; 
		TElMemoryCertStorage CertStorage =  null; 
		TElMemoryCRLStorage CRLs =  null; 
		ArrayList OCSPResponses =  null; 
		int i = 0;
		int k = 0;
		TSBXAdESValidity Validity = TSBXAdESValidity.xsvInvalid;
		if (TSPInfos != null)
		{
			if ((FQualifyingProperties == null) || (((TElXMLCustomElement)FQualifyingProperties).getXMLElement() == null))
			{
				throw new EElXMLAdESError(726285, "QualifyingProperties object not found (or signature is not calculated).");
			}
			result = TSBXAdESValidity.xsvValid;
			loadPKICache();
			CertStorage = new TElMemoryCertStorage(null);
			try
			{
				CRLs = new TElMemoryCRLStorage();
				try
				{
					OCSPResponses = new ArrayList();
					try
					{
						for (i = 0; i <= (TSPInfos.getCount() - 1); i++)
						{
							TSPInfo = (TElClientTSPInfo)TSPInfos.getItem(i);
							
						
							for (k = 0; k <= (TSPInfo.getCertificates().getCount() - 1); k++)
							{
								// Certificates are de-duplicated across all TSP infos.
								if (((TElCustomCertStorage)CertStorage).indexOf(TSPInfo.getCertificates().getCertificate(k)) < 0)
								{
									CertStorage.add(
										TSPInfo.getCertificates().getCertificate(k), 
										true);
								}
							}
							

							Validity = validateCertificateAndCollectRevocationInfo(TSPInfo.getSignerCertificate(), CertStorage, CRLs, OCSPResponses);
							// Ordinal 2 is valid, 1 incomplete and 0 invalid. An incomplete result
							// only lowers a valid result, and once the result is invalid it stays
							// invalid.
							if ((Validity.fpcOrdinal() == 1) && (result.fpcOrdinal() == 2))
							{
								result = TSBXAdESValidity.xsvIncomplete;
							}
							else
							{
								if (Validity.fpcOrdinal() == 0)
									result = TSBXAdESValidity.xsvInvalid;
							}
							// stop without adding validation data unless chain errors are ignored
							if ((result.fpcOrdinal() != 2) && (!FIgnoreChainValidationErrors))
								return result;
							// The signer certificate is removed from the collected set, so it is
							// not passed on as validation data. Because of the de-duplication, at
							// most one copy exists.
							k = ((TElCustomCertStorage)CertStorage).indexOf(TSPInfo.getSignerCertificate());
							if (k >= 0)
								CertStorage.remove(k);
						}
						
						addTimestampValidationData(CertStorage, CRLs, OCSPResponses, URI, Formatter);
					}
					finally
					{
						// Each OCSP response is freed here before the list is cleared and freed.
						for (i = 0; i <= (OCSPResponses.getCount() - 1); i++)
						{
							((TElOCSPResponse)OCSPResponses.getItem(i)).Free();
							OCSPResponses.setItem(i, null);
						}
						OCSPResponses.clear();
						Object[] os = new Object[] { OCSPResponses };
						SBUtils.freeAndNil(os);
						OCSPResponses = (ArrayList)os[0];
					}
				}
				finally
				{
					Object[] os = new Object[] { CRLs };
					SBUtils.freeAndNil(os);
					CRLs = (TElMemoryCRLStorage)os[0];
				}
			}
			finally
			{
				Object[] os = new Object[] { CertStorage };
				SBUtils.freeAndNil(os);
				CertStorage = (TElMemoryCertStorage)os[0];
			}
		}
		else
			result = TSBXAdESValidity.xsvInvalid;
		return result;
	}

	protected short FTimestampCanonicalizationMethod;

	/**
	 * Appends every non-null timestamp info to TSPInfos without clearing it first. A null list
	 * adds nothing. A generic timestamp can contribute several infos.
	 */
	protected final void loadTimestampInfos(ArrayList TSPInfos, TElXMLCustomTimestampList Timestamps)
	{
		TElXMLGenericTimestampList XAdESTimestamps =  null; 
		TElClientTSPInfo TSPInfo =  null; 
		int i = 0;
		int j = 0;
		if (Timestamps != null)
		{
			for (i = 0; i <= (Timestamps.getCount() - 1); i++)
			{
				// The list type decides the accessor. Generic lists expose several infos per
				// timestamp through getTimestamp_2.
				if (!(Timestamps instanceof TElXMLGenericTimestampList))
				{
					
					TSPInfo = Timestamps.getTimestamp(i).getTimestampInfo();
					if (TSPInfo != null)
					{
						TSPInfos.add(TSPInfo);
					}
				}
				else
				{
					
					XAdESTimestamps = (TElXMLGenericTimestampList)Timestamps;
					
					for (j = 0; j <= (XAdESTimestamps.getTimestamp_2(i).getTimestampInfoCount() - 1); j++)
					{
						TSPInfo = XAdESTimestamps.getTimestamp_2(i).getTimestampInfo(j);
						if (TSPInfo != null)
						{
							TSPInfos.add(TSPInfo);
						}
					}
				}
			}
		}
	}

}
