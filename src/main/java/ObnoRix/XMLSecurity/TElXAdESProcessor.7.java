package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCertificateLookup;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomFormatter;
import org.freepascal.rtl.TObject;

public abstract class TElXAdESProcessor extends TSBBaseObject
{
	protected TElCustomCertStorage FSigningCertificates;

	protected TElXMLQualifyingProperties FQualifyingProperties;

	protected short FXAdESVersion;

	protected TElXMLKeyInfo FKeyInfo;

	protected TElX509Certificate FCachedSignerCertificate;

	protected TElMemoryCertStorage FCachedCertificates;

	protected TElMemoryCRLStorage FCachedCRLs;

	protected ArrayList FCachedOCSPResponses;

	protected boolean FCacheLoaded;

	public final TSBXAdESValidity addTimestampValidationData()
	{
		TSBXAdESValidity xsvInvalid = TSBXAdESValidity.xsvInvalid;
		TSBXAdESValidity result;
		result = addTimestampValidationData((TElXMLCustomFormatter)null);
		return result;
	}

	public TSBXAdESValidity addTimestampValidationData(TElXMLCustomFormatter Formatter)
	{
		TSBXAdESValidity result;
		TElXMLUnsignedSignatureProperties UnsignedSigProps;
		int i;
		ArrayList TSPInfos;
		result = TSBXAdESValidity.xsvInvalid;
		UnsignedSigProps = null;
		i = 0;
		TSPInfos = new ArrayList();
		try
		{
			UnsignedSigProps = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties();
			loadTimestampInfos(TSPInfos, FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties().getIndividualDataObjectsTimestamps());
			loadTimestampInfos(TSPInfos, FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties().getAllDataObjectsTimestamps());
			loadTimestampInfos(TSPInfos, UnsignedSigProps.getSignatureTimestamps());
			loadTimestampInfos(TSPInfos, UnsignedSigProps.getRefsOnlyTimestamps());
			loadTimestampInfos(TSPInfos, UnsignedSigProps.getRefsOnlyTimestampsV2());
			loadTimestampInfos(TSPInfos, UnsignedSigProps.getSigAndRefsTimestamps());
			loadTimestampInfos(TSPInfos, UnsignedSigProps.getSigAndRefsTimestampsV2());
			loadTimestampInfos(TSPInfos, UnsignedSigProps.getArchiveTimestamps());
			loadTimestampInfos(TSPInfos, UnsignedSigProps.getArchiveTimestampsV141());
			result = addTimestampValidationData(TSPInfos, "", Formatter);
		}
		finally
		{
			// This overload owns the TSP infos collected above, so each one is freed here, even
			// when validation throws.
			for (i = 0; i <= (TSPInfos.getCount() -  1); i++)
			{
				((TElClientTSPInfo)TSPInfos.getItem(i)).Free();
				TSPInfos.setItem(i, null);
			}
			Object[] TempObjects = new Object[1];
			TempObjects[0] = TSPInfos;
			SBUtils.freeAndNil(TempObjects);
			TSPInfos = (ArrayList)TempObjects[0];
		}
		return result;
	}

	public final TSBXAdESValidity addTimestampValidationData(TElClientTSPInfo TSPInfo, String URI, TElXMLCustomFormatter Formatter)
	{
		TSBXAdESValidity result;
		ArrayList TSPInfos;
		result = TSBXAdESValidity.xsvInvalid;
		TSPInfos = new ArrayList();
		try
		{
			TSPInfos.add(TSPInfo);
			result = addTimestampValidationData(TSPInfos, URI, Formatter);
		}
		finally
		{
			// Only the wrapper list is freed. The caller keeps ownership of TSPInfo.
			Object[] TempObjects = new Object[1];
			TempObjects[0] = TSPInfos;
			SBUtils.freeAndNil(TempObjects);
			TSPInfos = (ArrayList)TempObjects[0];
		}
		return result;
	}

	public final void addTimestampValidationData(TElCustomCertStorage Certs, TElCustomCRLStorage CRLs, ArrayList OCSPResponses, TElXMLCustomFormatter Formatter)
	{
		addTimestampValidationData(Certs, CRLs, OCSPResponses, "", Formatter);
	}

	public final void addTimestampValidationData(TElCustomCertStorage Certs, TElCustomCRLStorage CRLs, ArrayList OCSPResponses, String URI, TElXMLCustomFormatter Formatter)
	{
		TElXMLTimeStampValidationData TimestampValidationData;
		TElXMLCertificateValues CertValues;
		int i;
		TElXMLRevocationValues RevValues;
		TElOCSPResponse OCSPResponse;
		TimestampValidationData = null;
		CertValues = null;
		OCSPResponse = null;
		i = 0;
		// If all three sources are null or empty, nothing is added and FXAdESVersion stays as it
		// was.
		if (((Certs != null) && (Certs.getCount() != 0)) || ((CRLs != null) && (CRLs.getCount() != 0)) || ((OCSPResponses != null) && (OCSPResponses.getCount() != 0)))
		{
			// Validation data for timestamps cannot be added below XAdES version 3, so this throws
			// rather than writing elements the version cannot carry.
			if (FXAdESVersion < 3)
			{
				throw new EElXMLAdESError(726273, "Invalid XAdES version");
			}
			// Version 3 is raised to 4 because extractAllCertificates reads the timestamp
			// validation data list only when the version is 4 or higher. Without this bump, the
			// data added here would never be read back.
			if (FXAdESVersion == 3)
			{
				FXAdESVersion = 4;
			}
			ensureUnsignedSignatureProperties(Formatter);
			// The new element is tied to the current, possibly raised, version and is registered
			// in the list before being filled.
			TimestampValidationData = new TElXMLTimeStampValidationData(FXAdESVersion);
			FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getTimeStampValidationDataList().add(TimestampValidationData);
			int uriLength = 0;
			uriLength = URI == null ? 0 : URI.length();
			// An empty or null URI leaves the URI attribute unset.
			if (uriLength > 0)
			{
				TimestampValidationData.setURI(URI);
			}
			if (Certs != null)
			{
				CertValues = TimestampValidationData.getCertificateValues();
				for (i = 0; i <= (Certs.getCount() -  1); i++)
				{
					CertValues.getEncapsulatedX509Certificates().addCertificate(Certs.getCertificate(i), FXAdESVersion);
				}
			}
			RevValues = TimestampValidationData.getRevocationValues();
			if (CRLs != null)
			{
				for (i = 0; i <= (CRLs.getCount() -  1); i++)
				{
					RevValues.getCRLValues().addCRL(CRLs.getCRL(i), FXAdESVersion);
				}
			}
			if (OCSPResponses != null)
			{
				for (i = 0; i <= (OCSPResponses.getCount() -  1); i++)
				{
					OCSPResponse = (TElOCSPResponse)(TObject)OCSPResponses.getItem(i);
					RevValues.getOCSPValues().addOCSPResponse(OCSPResponse, FXAdESVersion);
				}
			}
			// The property is appended for output first, and then the unsigned properties are
			// reloaded so that the in-memory model matches what was written.
			appendUnsignedSignatureProperty(TimestampValidationData, Formatter);
			reloadUnsignedSignatureProperties();
		}
	}

	public final TElX509Certificate getSignerCertificate()
	{
		TElX509Certificate result;
		TElMemoryCertStorage Storage;
		int i;
		TElCertificateLookup Lookup;
		TElX509Certificate Cert;
		TElXMLCertIDList CertIDList;
		TElXMLCertIDListV2 CertIDListV2;
		TElXMLVerifier Verifier;
		result = null;
		Storage = null;
		i = 0;
		Lookup = null;
		result = null;
		Cert = null;
		Verifier = null;
		// Once a signer certificate has been resolved from the cache, it is returned until
		// clearPKICache resets it.
		if (FCachedSignerCertificate == null)
		{
			if ((FSigningCertificates == null) || (FSigningCertificates.getCount() <= 0) || (FSigningCertificates.getChainCount() <= 0))
			{
				if (FQualifyingProperties != null)
				{
					CertIDList = FQualifyingProperties.getSignedProperties().getSignedSignatureProperties().getSigningCertificate();
					CertIDListV2 = FQualifyingProperties.getSignedProperties().getSignedSignatureProperties().getSigningCertificateV2();
					Storage = new TElMemoryCertStorage(null);
					try
					{
						for (i = 0; i <= (CertIDList.getCount() -  1); i++)
						{
							try
							{
								Lookup = new TElCertificateLookup(null);
								try
								{
									Lookup.setCriteria(5121);
									Lookup.setOptions((short)7);
									Lookup.setCertificateHash(CertIDList.getCertID(i).getCertDigest().getDigestValue());
									Lookup.setCertificateHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(SBXMLSec.uriToDigestMethod(CertIDList.getCertID(i).getCertDigest().getDigestMethod())));
									Lookup.getIssuerRDN().assign(CertIDList.getCertID(i).getIssuerSerial().getIssuerRDN());
									Lookup.setSerialNumber(CertIDList.getCertID(i).getIssuerSerial().getSerialNumber());
									TElX509Certificate[] Certificates = new TElX509Certificate[1];
									Certificates[0] = Cert;
									doCertificateNeeded(Lookup, Certificates);
									Cert = Certificates[0];
									// If the first lookup, which includes issuer and serial, finds
									// nothing, it is retried with criteria 4096 alone, the same
									// criteria used below for V2 IDs.
									if (Cert == null)
									{
										Lookup.setCriteria(4096);
										TElX509Certificate[] Certificates1 = new TElX509Certificate[1];
										Certificates1[0] = Cert;
										doCertificateNeeded(Lookup, Certificates1);
										Cert = Certificates1[0];
									}
									if (Cert != null)
									{
										Storage.add(Cert, true);
									}
								}
								finally
								{
									Object[] TempObjects = new Object[1];
									TempObjects[0] = Lookup;
									SBUtils.freeAndNil(TempObjects);
									Lookup = (TElCertificateLookup)TempObjects[0];
								}
							}
							catch (Exception __dummyException0)
							{
								// A failing lookup for one ID is swallowed unless the default
								// handler asks to rethrow, so the remaining IDs are still tried.
								if (SBUtils.defaultExceptionHandler(__dummyException0))
								{
									throw __dummyException0;
								}
							}
						}
						for (i = 0; i <= (CertIDListV2.getCount() -  1); i++)
						{
							try
							{
								Lookup = new TElCertificateLookup(null);
								try
								{
									Lookup.setCriteria(4096);
									Lookup.setOptions((short)7);
									Lookup.setCertificateHash(CertIDListV2.getCertID(i).getCertDigest().getDigestValue());
									Lookup.setCertificateHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(SBXMLSec.uriToDigestMethod(CertIDListV2.getCertID(i).getCertDigest().getDigestMethod())));
									TElX509Certificate[] Certificates = new TElX509Certificate[1];
									Certificates[0] = Cert;
									doCertificateNeeded(Lookup, Certificates);
									Cert = Certificates[0];
									if (Cert != null)
									{
										Storage.add(Cert, true);
									}
								}
								finally
								{
									Object[] TempObjects2 = new Object[1];
									TempObjects2[0] = Lookup;
									SBUtils.freeAndNil(TempObjects2);
									Lookup = (TElCertificateLookup)TempObjects2[0];
								}
							}
							catch (Exception __dummyException1)
							{
								if (SBUtils.defaultExceptionHandler(__dummyException1))
								{
									throw __dummyException1;
								}
							}
						}
						// The fallback to the verifier's signer certificate and the KeyInfo
						// certificates runs only when the signed properties list no certificate
						// IDs at all. Otherwise, an ID that matches nothing leaves the result
						// null.
						if ((CertIDList.getCount() == 0) && (CertIDListV2.getCount() == 0) && ((Storage.getCount() == 0) || (Storage.getChainCount() == 0)))
						{
							Storage.clear();
							if ((this instanceof TElXAdESVerifier) && (((TElXAdESVerifier)this).FVerifier != null) && (((TElXAdESVerifier)this).FVerifier instanceof TElXMLVerifier))
							{
								Verifier = (TElXMLVerifier)((TElXAdESVerifier)this).FVerifier;
								if ((Verifier.getSignerCertificate() != null) && !FCachedCertificates.contains(Verifier.getSignerCertificate()))
								{
									Storage.add(Verifier.getSignerCertificate(), true);
								}
							}
							if (FKeyInfo != null)
							{
								FKeyInfo.extractAllCertificates(Storage);
							}
						}
						// Storage is freed in the finally block below, so the result is the
						// matching instance from FCachedCertificates, found by SHA-1 hash. If the
						// first certificate of the first chain is not in that cache, the result
						// stays null and nothing is cached.
						if ((Storage.getCount() > 0) && (Storage.getChainCount() > 0))
						{
							Cert = Storage.getCertificate(Storage.getChain(0));
							i = FCachedCertificates.findByHashSHA1(Cert.getHashSHA1());
							if (i >= 0)
							{
								result = FCachedCertificates.getCertificate(i);
								FCachedSignerCertificate = result;
							}
						}
					}
					finally
					{
						Object[] TempObjects3 = new Object[1];
						TempObjects3[0] = Storage;
						SBUtils.freeAndNil(TempObjects3);
						Storage = (TElMemoryCertStorage)TempObjects3[0];
					}
				}
			}
			else
			{
				// This path returns the first certificate of the first chain but does not set
				// FCachedSignerCertificate, so each call re-reads FSigningCertificates.
				result = FSigningCertificates.getCertificate(FSigningCertificates.getChain(0));
			}
		}
		else
		{
			result = FCachedSignerCertificate;
		}
		return result;
	}

	public final void clearPKICache()
	{
		int i;
		i = 0;
		if (FCachedOCSPResponses != null)
		{
			// The OCSP responses are owned by the cache and are freed before their slots are
			// cleared.
			for (i = 0; i <= (FCachedOCSPResponses.getCount() -  1); i++)
			{
				((TElOCSPResponse)FCachedOCSPResponses.getItem(i)).Free();
				FCachedOCSPResponses.setItem(i, null);
			}
		}
		((java.util.ArrayList)FCachedOCSPResponses).clear();
		FCachedCRLs.clear();
		FCachedCertificates.clear();
		FCachedSignerCertificate = null;
		// Clearing this flag makes the next use reload the PKI cache.
		FCacheLoaded = false;
	}

	/**
	 * This collects certificates from KeyInfo, the signing certificates, certified signer roles
	 * and the qualifying properties into Certs. Helper state is passed to the static helpers
	 * through nestedVars. Certificates already in Certs are not added again.
	 */
	public void extractAllCertificates(TElCustomCertStorage Certs)
	{
		$SBXMLAdESIntf$$_fpc_nestedvars$196 nestedVars = new $SBXMLAdESIntf$$_fpc_nestedvars$196();
		TElXMLTimeStampValidationData TSPValidationData;
		TElXMLTimeStampValidationDataList TSPValidationDataList;
		int i;
		TElX509Certificate Cert;
		nestedVars.Certs = Certs;
		nestedVars.$self = this;
		TSPValidationData = null;
		TSPValidationDataList = null;
		i = 0;
		Cert = null;
		if (nestedVars.$self.FKeyInfo != null)
		{
			nestedVars.$self.FKeyInfo.extractAllCertificates(nestedVars.Certs);
		}
		if (nestedVars.$self.FSigningCertificates != null)
		{
			nestedVars.$self.FSigningCertificates.exportTo(nestedVars.Certs);
		}
		if (!nestedVars.$self.FSignerRole.isEmpty())
		{
			try
			{
				for (i = 0; i <= (nestedVars.$self.FSignerRole.getCertifiedRoles().getCount() -  1); i++)
				{
					Cert = nestedVars.$self.FSignerRole.getCertifiedRoles().getCertificate(i);
					if (nestedVars.Certs.indexOf(Cert) < 0)
					{
						nestedVars.Certs.add(Cert, true);
					}
				}
			}
			catch (Exception __dummyException0)
			{
				if (SBUtils.defaultExceptionHandler(__dummyException0))
				{
					throw __dummyException0;
				}
			}
		}
		if (nestedVars.$self.FQualifyingProperties != null)
		{
			// Certificate values are read only for forms at level 7 or above. Attribute authority
			// values also require version 3 or higher.
			if (SBXMLAdES.xAdESFormGreaterOrEqual(nestedVars.$self.FXAdESForm, (short)7))
			{
				$extractAllCertificates$793$addCertificateValues(nestedVars, nestedVars.$self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCertificateValues());
				if (nestedVars.$self.FXAdESVersion >= 3)
				{
					$extractAllCertificates$793$addCertificateValues(nestedVars, nestedVars.$self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttrAuthoritiesCertValues());
				}
			}
			// References are read for forms at level 5 or above. Extended forms use the V2
			// reference lists, and the other forms use the V1 lists.
			if (SBXMLAdES.xAdESFormGreaterOrEqual(nestedVars.$self.FXAdESForm, (short)5))
			{
				if (!SBXMLAdES.isExtendedXAdESForm(nestedVars.$self.FXAdESForm))
				{
					$extractAllCertificates$793$addCertificateRefs(nestedVars, nestedVars.$self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteCertificateRefs());
				}
				else
				{
					$extractAllCertificates$793$addCertificateRefsV2(nestedVars, nestedVars.$self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteCertificateRefsV2());
				}
				// Version 1 has no attribute certificate references, so they are skipped there.
				if (nestedVars.$self.FXAdESVersion != 1)
				{
					if (!SBXMLAdES.isExtendedXAdESForm(nestedVars.$self.FXAdESForm))
					{
						$extractAllCertificates$793$addCertificateRefs(nestedVars, nestedVars.$self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeCertificateRefs());
					}
					else
					{
						$extractAllCertificates$793$addCertificateRefsV2(nestedVars, nestedVars.$self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeCertificateRefsV2());
					}
				}
			}
			// Timestamp validation data only exists from version 4 on, which matches the bump in
			// addTimestampValidationData.
			if (nestedVars.$self.FXAdESVersion >= 4)
			{
				TSPValidationDataList = nestedVars.$self.getTimeStampValidationDataList();
				for (i = 0; i <= (TSPValidationDataList.getCount() -  1); i++)
				{
					TSPValidationData = TSPValidationDataList.getTimeStampValidationData(i);
					$extractAllCertificates$793$addCertificateValues(nestedVars, TSPValidationData.getCertificateValues());
				}
			}
		}
	}

	/**
	 * This resolves each V1 reference through doRetrieveCertificate. A reference that resolves to
	 * nothing, or to a certificate already in Certs, is skipped. An empty list adds nothing.
	 */
	public static final void $extractAllCertificates$793$addCertificateRefs($SBXMLAdESIntf$$_fpc_nestedvars$196 parentFp, TElXMLCompleteCertificateRefs CertRefs)
	{
		TElXMLCertID CertID;
		TElX509Certificate Cert;
		int i;
		CertID = null;
		Cert = null;
		i = 0;
		if (!CertRefs.isEmpty())
		{
			for (i = 0; i <= (CertRefs.getCertRefs().getCount() -  1); i++)
			{
				CertID = CertRefs.getCertRefs().getCertID(i);
				TElX509Certificate[] Certificates = new TElX509Certificate[1];
				Certificates[0] = Cert;
				parentFp.$self.doRetrieveCertificate(CertID.getURI(), CertID, Certificates);
				Cert = Certificates[0];
				if ((Cert != null) && (parentFp.Certs.indexOf(Cert) < 0))
				{
					parentFp.Certs.add(Cert, true);
				}
			}
		}
	}

	/**
	 * This is the V2 counterpart, resolving each reference through doRetrieveCertificateV2 with
	 * the same skip rules.
	 */
	public static final void $extractAllCertificates$793$addCertificateRefsV2($SBXMLAdESIntf$$_fpc_nestedvars$196 parentFp, TElXMLCertIDListV2 CertRefs)
	{
		TElXMLCertIDV2 CertID;
		TElX509Certificate Cert;
		int i;
		CertID = null;
		Cert = null;
		i = 0;
		if (!CertRefs.isEmpty())
		{
			for (i = 0; i <= (CertRefs.getCount() -  1); i++)
			{
				CertID = CertRefs.getCertID(i);
				TElX509Certificate[] Certificates = new TElX509Certificate[1];
				Certificates[0] = Cert;
				parentFp.$self.doRetrieveCertificateV2(CertID.getURI(), CertID, Certificates);
				Cert = Certificates[0];
				if ((Cert != null) && (parentFp.Certs.indexOf(Cert) < 0))
				{
					parentFp.Certs.add(Cert, true);
				}
			}
		}
	}
}
