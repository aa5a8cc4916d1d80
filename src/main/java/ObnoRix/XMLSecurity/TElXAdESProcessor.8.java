package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.TElAbstractCRL;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
* <p>Base class for all XAdES engines.</p>
*/
public abstract class TElXAdESProcessor extends TSBBaseObject 
{                                 
	/**
	* <p>Contains options that control XAdES-related processing.</p>
	*/
	protected int FXAdESOptions;
	protected int FGracePeriod;
	protected boolean FOfflineMode;
	/**
	* <p>Controls the canonicalization method used for timestamp generation.</p>
	*/
	protected short FTimestampCanonicalizationMethod;
	protected TElCustomCertStorage FTrustedCertificates;
	protected java.util.Date FValidationMoment;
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
	protected TElCustomCryptoProviderManager FCryptoProviderManager;
	/**
	 * Appends encapsulated certificates from CertValues to parent.Certs. Does nothing when
	 * CertValues is empty, and skips any certificate that indexOf already finds.
	 */
	public static final void $extractAllCertificates$793$addCertificateValues($SBXMLAdESIntf$$_fpc_nestedvars$196 parent, TElXMLCertificateValues CertValues)
	{
		TElX509Certificate Cert = null;
		int i = 0;
		if (CertValues.isEmpty())
			return;
		for (i = 0; i <= ((TElXMLEncapsulatedPKIDataList) CertValues.getEncapsulatedX509Certificates()).getCount() - 1; i++)
		{
			Cert = CertValues.getEncapsulatedX509Certificates().getCertificate(i);
			if (parent.Certs.indexOf(Cert) < 0)
			    parent.Certs.add(Cert, true);
		}
	}

	/**
	 * Collects CRLs into the given storage: embedded revocation values first, then references
	 * resolved by callback, then timestamp validation data. Does nothing when there are no
	 * qualifying properties. CRLs already in the storage, whether they were there before or added
	 * earlier in this call, are not added again.
	 */
	public final void extractAllCRLs(TElCustomCRLStorage CRLs)
	{
		$SBXMLAdESIntf$$_fpc_nestedvars$197 nestedVars = new $SBXMLAdESIntf$$_fpc_nestedvars$197();
		TElXMLTimeStampValidationDataList TSPValidationDataList = null;
		int i = 0;
		nestedVars.$self = this;
		nestedVars.CRLs = CRLs;
		if (nestedVars.$self.FQualifyingProperties == null)
			return;
		// The two form checks are independent. A form at or above 7 is also at or above 5, so it
		// collects both values and references.
		if (SBXMLAdES.xAdESFormGreaterOrEqual(nestedVars.$self.FXAdESForm, (short) 7))
		{
			$extractAllCRLs$796$addRevocationValues(nestedVars, nestedVars.$self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getRevocationValues());
			// Attribute revocation values are read only when FXAdESVersion is 3 or more, but
			// attribute revocation refs are read for every version except 1.
			if (nestedVars.$self.FXAdESVersion >= 3)
				$extractAllCRLs$796$addRevocationValues(nestedVars, nestedVars.$self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationValues());
		}
		if (SBXMLAdES.xAdESFormGreaterOrEqual(nestedVars.$self.FXAdESForm, (short) 5))
		{
			$extractAllCRLs$796$addRevocationRefs(nestedVars, nestedVars.$self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteRevocationRefs());
			if (nestedVars.$self.FXAdESVersion != 1)
				$extractAllCRLs$796$addRevocationRefs(nestedVars, nestedVars.$self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationRefs());
		}
		// This depends only on the version, not the form. It runs even when neither form check
		// passed.
		if (nestedVars.$self.FXAdESVersion >= 4)
		{
			TSPValidationDataList = nestedVars.$self.getTimeStampValidationDataList();
			for (i = 0; i <= TSPValidationDataList.getCount() - 1; i++)
				$extractAllCRLs$796$addRevocationValues(nestedVars, TSPValidationDataList.getTimeStampValidationData(i).getRevocationValues());
		}
	}

	/**
	 * Linear scan of the storage on every candidate, so collecting n CRLs costs on the order of n
	 * squared sameCRL calls. Returns at the first match.
	 */
	public static final boolean $extractAllCRLs$796$containCRL($SBXMLAdESIntf$$_fpc_nestedvars$197 parent, TElAbstractCRL CRL)
	{
		boolean result = false;
		int i = 0;
		result = false;
		for (i = 0; i <= parent.CRLs.getCount() - 1; i++)
		{
			if (parent.CRLs.getCRL(i).sameCRL(CRL, true))
			{
				result = true;
				return result;
			}
		}
		return result;
	}

	/**
	 * Resolves each CRL reference through doRetrieveCRL, using the reference's URI. A null result
	 * adds nothing. A CRL already present by sameCRL is skipped.
	 */
	public static final void $extractAllCRLs$796$addRevocationRefs($SBXMLAdESIntf$$_fpc_nestedvars$197 parent, TElXMLCompleteRevocationRefs RevRefs)
	{
		TElXMLCRLRef CRLRef = null;
		TElAbstractCRL CRL = null;
		int i = 0;
		CRL = null;
		if (RevRefs.isEmpty())
			return;
		for (i = 0; i <= RevRefs.getCRLRefs().getCount() - 1; i++)
		{
			CRLRef = RevRefs.getCRLRefs().getCRLRef(i);
			
			// one-element array carries the CRL in and out of the call
			TElAbstractCRL[] crlHolder = new TElAbstractCRL[1];
			crlHolder[0]= CRL;
			parent.$self.doRetrieveCRL((CRLRef.getCRLIdentifier().getURI()), CRLRef, crlHolder);
			CRL = crlHolder[0];
			
			if ((CRL != null) && (!$extractAllCRLs$796$containCRL(parent, CRL)))
			    parent.CRLs.add(CRL);
		}
	}

	/**
	 * Adds each embedded CRL not yet in the storage. An empty RevValues adds nothing.
	 */
	public static final void $extractAllCRLs$796$addRevocationValues($SBXMLAdESIntf$$_fpc_nestedvars$197 parent, TElXMLRevocationValues RevValues)
	{
		TElAbstractCRL CRL = null;
		int i = 0;
		if (RevValues.isEmpty())
			return;
		for (i = 0; i <= ((TElXMLEncapsulatedPKIDataList) RevValues.getCRLValues()).getCount() - 1; i++)
		{
			CRL = RevValues.getCRLValues().getCRL(i);
			if (!$extractAllCRLs$796$containCRL(parent, CRL))
			    parent.CRLs.add(CRL);
		}
	}

	/**
	 * Follows the same order and the same form and version gates as extractAllCRLs, but collects
	 * OCSP responses into the list. Duplicates are detected with equalsTo against every item
	 * already in the list.
	 */
	public final void extractAllOCSPResponses(ArrayList OCSPResponses)
	{
		$SBXMLAdESIntf$$_fpc_nestedvars$198 nestedVars = new $SBXMLAdESIntf$$_fpc_nestedvars$198();
		TElXMLTimeStampValidationDataList TSPValidationDataList = null;
		int i = 0;
		nestedVars.$self = this;
		nestedVars.OCSPResponses = OCSPResponses;
		if (nestedVars.$self.FQualifyingProperties == null)
			return;
		if (SBXMLAdES.xAdESFormGreaterOrEqual(nestedVars.$self.FXAdESForm, (short) 7))
		{
			$extractAllOCSPResponses$799$addRevocationValues(nestedVars, nestedVars.$self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getRevocationValues());
			if (nestedVars.$self.FXAdESVersion >= 3)
				$extractAllOCSPResponses$799$addRevocationValues(nestedVars, nestedVars.$self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationValues());
		}
		if (SBXMLAdES.xAdESFormGreaterOrEqual(nestedVars.$self.FXAdESForm, (short) 5))
		{
			$extractAllOCSPResponses$799$addRevocationRefs(nestedVars, nestedVars.$self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteRevocationRefs());
			if (nestedVars.$self.FXAdESVersion != 1)
				$extractAllOCSPResponses$799$addRevocationRefs(nestedVars, nestedVars.$self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationRefs());
		}
		if (nestedVars.$self.FXAdESVersion >= 4)
		{
			TSPValidationDataList = nestedVars.$self.getTimeStampValidationDataList();
			for (i = 0; i <= TSPValidationDataList.getCount() - 1; i++)
				$extractAllOCSPResponses$799$addRevocationValues(nestedVars, TSPValidationDataList.getTimeStampValidationData(i).getRevocationValues());
		}
	}

	/**
	 * Linear scan using equalsTo. Every list item is cast to TElOCSPResponse, so the list must
	 * hold only OCSP responses.
	 */
	public static final boolean $extractAllOCSPResponses$799$containOCSPResponse($SBXMLAdESIntf$$_fpc_nestedvars$198 parent, TElOCSPResponse OCSPResponse)
	{
		boolean result = false;
		int i = 0;
		result = false;
		for (i = 0; i <= parent.OCSPResponses.getCount() - 1; i++)
		{
			if (OCSPResponse.equalsTo((TElOCSPResponse) (TObject)parent.OCSPResponses.getItem(i)))
			{
				result = true;
				return result;
			}
		}
		return result;
	}

	/**
	 * Resolves each OCSP reference through doRetrieveOCSPResponse. A null result adds nothing, and
	 * a response already present by equalsTo is skipped.
	 */
	public static final void $extractAllOCSPResponses$799$addRevocationRefs($SBXMLAdESIntf$$_fpc_nestedvars$198 parent, TElXMLCompleteRevocationRefs RevRefs)
	{
		TElXMLOCSPRef OCSPRef = null;
		TElOCSPResponse OCSPResponse = null;
		TElOCSPResponse TmpOCSPResponse = null;
		int i = 0;
		TmpOCSPResponse = null;
		if (RevRefs.isEmpty())
			return;
		for (i = 0; i <= RevRefs.getOCSPRefs().getCount() - 1; i++)
		{
			OCSPRef = RevRefs.getOCSPRefs().getOCSPRef(i);
			
			// one-element array carries the response in and out of the call
			TElOCSPResponse[] responseHolder = new TElOCSPResponse[1];
			responseHolder[0]= TmpOCSPResponse;
			parent.$self.doRetrieveOCSPResponse((OCSPRef.getOCSPIdentifier().getURI()), OCSPRef, responseHolder);
			TmpOCSPResponse = responseHolder[0];
			
			if ((TmpOCSPResponse != null) && (!$extractAllOCSPResponses$799$containOCSPResponse(parent, TmpOCSPResponse)))
			{
				// The list receives a fresh TElOCSPResponse filled by assign, never the retrieved
				// instance itself. The object is in the list before assign runs.
				OCSPResponse = new TElOCSPResponse();
				parent.OCSPResponses.add(OCSPResponse);
				OCSPResponse.assign(TmpOCSPResponse);
			}
		}
	}

	public static final void $extractAllOCSPResponses$799$addRevocationValues($SBXMLAdESIntf$$_fpc_nestedvars$198 parent, TElXMLRevocationValues RevValues)
	{
		TElOCSPResponse OCSPResponse = null;
		int i = 0;
		if (RevValues.isEmpty())
			return;
		for (i = 0; i <= ((TElXMLEncapsulatedPKIDataList) RevValues.getOCSPValues()).getCount() - 1; i++)
		{
			if (!$extractAllOCSPResponses$799$containOCSPResponse(parent, RevValues.getOCSPValues().getOCSPResponse(i)))
			{
				// Each embedded response is copied into a new object, whereas embedded CRLs are
				// passed to add as they are.
				OCSPResponse = new TElOCSPResponse();
				parent.OCSPResponses.add(OCSPResponse);
				OCSPResponse.assign(RevValues.getOCSPValues().getOCSPResponse(i));
			}
		}
	}

	public int getGracePeriod()
	{
		int result = 0;
		result = FGracePeriod;
		return result;
	}

	public void setGracePeriod(int __fpc_newval__)
	{
		FGracePeriod = __fpc_newval__;
	}

	public boolean getOfflineMode()
	{
		boolean result = false;
		result = FOfflineMode;
		return result;
	}

	public void setOfflineMode(boolean __fpc_newval__)
	{
		FOfflineMode = __fpc_newval__;
	}

	public short getTimestampCanonicalizationMethod()
	{
		short result = 0;
		result = FTimestampCanonicalizationMethod;
		return result;
	}

	public void setTimestampCanonicalizationMethod(short __fpc_newval__)
	{
		FTimestampCanonicalizationMethod = __fpc_newval__;
	}

	public int getXAdESOptions()
	{
		int result = 0;
		result = FXAdESOptions;
		return result;
	}

	public void setXAdESOptions(int __fpc_newval__)
	{
		FXAdESOptions = __fpc_newval__;
	}

	public java.util.Date getValidationMoment()
	{
		java.util.Date result = null;
		result = FValidationMoment;
		return result;
	}

	public void setValidationMoment(java.util.Date __fpc_newval__)
	{
		FValidationMoment = __fpc_newval__;
	}

	public boolean getForceCompleteChainValidation()
	{
		boolean result = false;
		result = FForceCompleteChainValidation;
		return result;
	}

	public void setForceCompleteChainValidation(boolean __fpc_newval__)
	{
		FForceCompleteChainValidation = __fpc_newval__;
	}

	public boolean getIgnoreChainValidationErrors()
	{
		boolean result = false;
		result = FIgnoreChainValidationErrors;
		return result;
	}

	public void setIgnoreChainValidationErrors(boolean __fpc_newval__)
	{
		FIgnoreChainValidationErrors = __fpc_newval__;
	}

	public TElCustomCertStorage getTrustedCertificates()
	{
		TElCustomCertStorage result = null;
		result = FTrustedCertificates;
		return result;
	}

	public TElCustomCryptoProviderManager getCryptoProviderManager()
	{
		TElCustomCryptoProviderManager result = null;
		result = FCryptoProviderManager;
		return result;
	}

	public TElX509CertificateValidator getCertificateValidator()
	{
		TElX509CertificateValidator result = null;
		result = FCertificateValidator;
		return result;
	}

	public TSBXAdESBeforeSaveUnsignedPropertyEvent getOnBeforeSaveUnsignedProperty()
	{
		// Returns a separate event object filled by fpcDeepCopy, not the stored field itself.
		TSBXAdESBeforeSaveUnsignedPropertyEvent result = new TSBXAdESBeforeSaveUnsignedPropertyEvent();
		((FpcBaseProcVarType) FOnBeforeSaveUnsignedProperty).fpcDeepCopy(result);
		return result;
	}

	/**
	 * Copies into the existing field object rather than replacing the reference, so the field must
	 * already exist. A null argument throws NullPointerException.
	 */
	public void setOnBeforeSaveUnsignedProperty(TSBXAdESBeforeSaveUnsignedPropertyEvent __fpc_newval__)
	{
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnBeforeSaveUnsignedProperty);
	}

	public TSBXAdESBeforeCertificateValidateEvent getOnBeforeCertificateValidate()
	{
		TSBXAdESBeforeCertificateValidateEvent result = new TSBXAdESBeforeCertificateValidateEvent();
		((FpcBaseProcVarType) FOnBeforeCertificateValidate).fpcDeepCopy(result);
		return result;
	}

	/**
	 * Same copy-into-field rule as setOnBeforeSaveUnsignedProperty, and a null argument throws.
	 */
	public void setOnBeforeCertificateValidate(TSBXAdESBeforeCertificateValidateEvent __fpc_newval__)
	{
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnBeforeCertificateValidate);
	}

	public TSBXAdESAfterCertificateValidateEvent getOnAfterCertificateValidate()
	{
		TSBXAdESAfterCertificateValidateEvent result = new TSBXAdESAfterCertificateValidateEvent();
		((FpcBaseProcVarType) FOnAfterCertificateValidate).fpcDeepCopy(result);
		return result;
	}

	/**
	 * Same copy-into-field rule, and a null argument throws.
	 */
	public void setOnAfterCertificateValidate(TSBXAdESAfterCertificateValidateEvent __fpc_newval__)
	{
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnAfterCertificateValidate);
	}

	public TSBXAdESCertificateNeededEvent getOnCertificateNeeded()
	{
		TSBXAdESCertificateNeededEvent result = new TSBXAdESCertificateNeededEvent();
		((FpcBaseProcVarType) FOnCertificateNeeded).fpcDeepCopy(result);
		return result;
	}

	/**
	 * Same copy-into-field rule, and a null argument throws.
	 */
	public void setOnCertificateNeeded(TSBXAdESCertificateNeededEvent __fpc_newval__)
	{
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnCertificateNeeded);
	}

	public TSBXAdESStoreCertificateEvent getOnStoreCertificate()
	{
		TSBXAdESStoreCertificateEvent result = new TSBXAdESStoreCertificateEvent();
		((FpcBaseProcVarType) FOnStoreCertificate).fpcDeepCopy(result);
		return result;
	}

	/**
	 * Same copy-into-field rule, and a null argument throws.
	 */
	public void setOnStoreCertificate(TSBXAdESStoreCertificateEvent __fpc_newval__)
	{
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnStoreCertificate);
	}

	public TSBXAdESStoreCRLEvent getOnStoreCRL()
	{
		TSBXAdESStoreCRLEvent result = new TSBXAdESStoreCRLEvent();
		((FpcBaseProcVarType) FOnStoreCRL).fpcDeepCopy(result);
		return result;
	}

	/**
	 * Same copy-into-field rule, and a null argument throws.
	 */
	public void setOnStoreCRL(TSBXAdESStoreCRLEvent __fpc_newval__)
	{
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnStoreCRL);
	}

	public TSBXAdESStoreOCSPResponseEvent getOnStoreOCSPResponse()
	{
		TSBXAdESStoreOCSPResponseEvent result = new TSBXAdESStoreOCSPResponseEvent();
		((FpcBaseProcVarType) FOnStoreOCSPResponse).fpcDeepCopy(result);
		return result;
	}

	/**
	 * Same copy-into-field rule, and a null argument throws.
	 */
	public void setOnStoreOCSPResponse(TSBXAdESStoreOCSPResponseEvent __fpc_newval__)
	{
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnStoreOCSPResponse);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
