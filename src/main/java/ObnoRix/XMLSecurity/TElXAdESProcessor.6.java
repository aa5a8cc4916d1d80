package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;

public abstract class TElXAdESProcessor extends TSBBaseObject
{
	/**
	 * Signer's role.
	 */
	protected TElXMLSignerRole FSignerRole;

	/**
	 * QualifyingProperties object.
	 */
	protected TElXMLQualifyingProperties FQualifyingProperties;

	/**
	 * XAdES form.
	 */
	protected short FXAdESForm;

	/**
	 * XAdES version.
	 */
	protected short FXAdESVersion;

	/**
	 * Ignore errors occurred within validation functions.
	 */
	protected boolean FIgnoreChainValidationErrors;

	/**
	 * Validates the signing certificate (and the certified role certificates)
	 * and adds references to the collected certificates and revocation info.
	 */
	public TSBXAdESValidity addValidationDataRefs(TElX509Certificate SigningCertificate, boolean IncludeCRL, boolean IncludeOCSP, short DigestMethod, boolean ResponderIdByKey, TElXMLCustomFormatter Formatter)
	{
		TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;
		TElMemoryCertStorage CertStorage = null;
		TElMemoryCRLStorage CRLs = null;
		ArrayList OCSPResponses = null;
		int I = 0;
		int K = 0;
		TSBXAdESValidity Validity = TSBXAdESValidity.xsvInvalid;

		// Refs may only be added while the form is not greater than 5, a tighter limit than the 7
		// used by the methods that embed values.
		if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 5))
			throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");

		// The signature must already be computed: the QualifyingProperties object and its XML
		// element must both exist.
		if ((FQualifyingProperties == null) || (((TElXMLCustomElement)(FQualifyingProperties)).getXMLElement() == null))
			throw new EElXMLAdESError(726285, "QualifyingProperties object not found (or signature is not calculated).");
		
		// refresh certificate and CRL cache
		loadPKICache();
		
		// With no certificate passed, the one found in the signature is used, and the call throws
		// only when that is missing too.
		if (SigningCertificate == null)
		{
			SigningCertificate = getSignerCertificate();
			
			if (SigningCertificate == null)
				throw new EElXMLAdESError(726284, "Signing certificate not found");
		}
		
		// Created before the outer try so that its finally block can always free it, even when one
		// of the later steps throws.
		CertStorage = new TElMemoryCertStorage(null);
		
		try
		{
			CRLs = null;
			OCSPResponses = null;
			// A collection that is not requested stays null, and every later step has to accept
			// null here.
			if (IncludeCRL)
				CRLs = new TElMemoryCRLStorage();
			if (IncludeOCSP)
				OCSPResponses = new ArrayList();
			
			try
			{
				result = validateCertificateAndCollectRevocationInfo(SigningCertificate, CertStorage, CRLs, OCSPResponses);

				// With FIgnoreChainValidationErrors set, refs are added even for an invalid or
				// incomplete chain, and the real validity is still returned.
				if ((result == TSBXAdESValidity.xsvValid) || (FIgnoreChainValidationErrors))
				{
					// first process the signing certificate
					I = CertStorage.indexOf(SigningCertificate);
					// The signing certificate is dropped so that CompleteCertificateRefs lists
					// only the rest of its chain.
					if (I >= 0)
						CertStorage.remove(I);

					addCompleteCertificateRefs(CertStorage, DigestMethod, Formatter);

					addCompleteRevocationRefs(CRLs, OCSPResponses, DigestMethod, ResponderIdByKey, Formatter);

					// Role refs are added only when the version is not 1 and a signer role is set.
					if ((FXAdESVersion != 1) && (!FSignerRole.isEmpty()))
					{
						
						if (FSignerRole.getCertifiedRoles().getCount() > 0)
						{
							// The storages are emptied so that the role data is gathered apart
							// from the signing certificate's data, which has already been written.
							CertStorage.clear();

							if (CRLs != null)
								CRLs.clear();

							if (OCSPResponses != null)
							{
								// The list holds the OCSP responses and owns them, so each one is
								// freed before the list is cleared.
								for(I = 0; I <= (OCSPResponses.getCount() - 1); I++)
								{
									((TElOCSPResponse)OCSPResponses.getItem(I)).Free();
									OCSPResponses.setItem(I, null);
								}
								OCSPResponses.clear();
							}

							// collect validation data for the certified role certificates
							for(I = 0; I <= (FSignerRole.getCertifiedRoles().getCount() - 1); I++)
							{
								Validity = validateCertificateAndCollectRevocationInfo(((TElXMLEncapsulatedX509Certificates)(FSignerRole.getCertifiedRoles())).getCertificate(I), CertStorage, CRLs, OCSPResponses);

								// Incomplete only lowers a valid result, while invalid always
								// wins. For example, valid then incomplete gives incomplete, but
								// invalid then incomplete stays invalid.
								if ((Validity == TSBXAdESValidity.xsvIncomplete) && (result == TSBXAdESValidity.xsvValid))
									result = TSBXAdESValidity.xsvIncomplete;
								else if (Validity == TSBXAdESValidity.xsvInvalid)
									result = TSBXAdESValidity.xsvInvalid;

								// Incomplete also ends the method here unless errors are ignored.
								// Refs already written for the signing certificate stay in the
								// document, and the finally blocks still free the storages.
								if ((result == TSBXAdESValidity.xsvValid) || (FIgnoreChainValidationErrors))
								{
									// The role certificate itself is removed, so only its chain
									// goes into the attribute certificate refs.
									K = CertStorage.indexOf(((TElXMLEncapsulatedX509Certificates)(FSignerRole.getCertifiedRoles())).getCertificate(I));
									if (K >= 0)
										CertStorage.remove(K);
								}
								else
									// validation failed: no attribute refs are added
									return result;
							}

							addAttributeCertificateRefs(CertStorage, DigestMethod, Formatter);
							addAttributeRevocationRefs(CRLs, OCSPResponses, DigestMethod, ResponderIdByKey, Formatter);
						}
					}
				}
			}
			finally
			{
				if (OCSPResponses != null)
				{
					for(I = 0; I <= (OCSPResponses.getCount() - 1); I++)
					{
						((TElOCSPResponse)OCSPResponses.getItem(I)).Free();
						OCSPResponses.setItem(I, null);
					}
					OCSPResponses.clear();
				}
				// freeAndNil takes a one-element array to stand in for a by-reference argument,
				// and the nulled value is read back from slot 0.
				Object[] stubVarOCSPResponses__Object0 = new Object[] { OCSPResponses };
				SBUtils.freeAndNil(stubVarOCSPResponses__Object0);
				OCSPResponses = (ArrayList)stubVarOCSPResponses__Object0[0];
				Object[] stubVarCRLs__Object1 = new Object[] { CRLs };
				SBUtils.freeAndNil(stubVarCRLs__Object1);
				CRLs = (TElMemoryCRLStorage)stubVarCRLs__Object1[0];
			}
		}
		finally
		{
			Object[] stubVarCertStorage__Object2 = new Object[] { CertStorage };
			SBUtils.freeAndNil(stubVarCertStorage__Object2);
			CertStorage = (TElMemoryCertStorage)stubVarCertStorage__Object2[0];
		}
		return result;
	}

	/**
	 * Adds the certificates of attribute authorities as the AttrAuthoritiesCertValues
	 * unsigned signature property.
	 * 
	 * @param Certs
	 */
	public final void addAttrAuthoritiesCertValues(TElCustomCertStorage Certs)
	{
		addAttrAuthoritiesCertValues(Certs, null);
	}

	/**
	 * Adds the certificates of attribute authorities as the AttrAuthoritiesCertValues
	 * unsigned signature property.
	 * 
	 * @param Certs
	 * @param Formatter
	 */
	public final void addAttrAuthoritiesCertValues(TElCustomCertStorage Certs, TElXMLCustomFormatter Formatter)
	{
		TElXMLCertificateValues AttrCertValues = null;
		int I = 0;

		// Null or empty input returns before the form check, so it never throws.
		if ((Certs == null) || (Certs.getCount() == 0))
			return;

		// Values may be added only while the form is not greater than 7.
		if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 7))
			throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");

		ensureUnsignedSignatureProperties(Formatter);

		AttrCertValues = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttrAuthoritiesCertValues();

		// The property may appear only once, so a second call throws instead of merging.
		if (((TElXMLCustomElement)(AttrCertValues)).getXMLElement() != null)
			throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

		for(I = 0; I <= (Certs.getCount() - 1); I++)
			AttrCertValues.getEncapsulatedX509Certificates().addCertificate(Certs.getCertificate(I), FXAdESVersion);

		// The property is filled before it is appended, and the cached properties are then re-read
		// from the document.
		appendUnsignedSignatureProperty(AttrCertValues, Formatter);
		reloadUnsignedSignatureProperties();
	}

	/**
	 * Adds certificates contained in the Certs collection as the CertificateValues
	 * unsigned signature property.
	 * 
	 * @param Certs
	 */
	public final void addCertificateValues(TElCustomCertStorage Certs)
	{
		addCertificateValues(Certs, null);
	}

	/**
	 * Adds certificates contained in the Certs collection as the CertificateValues
	 * unsigned signature property.
	 * 
	 * @param Certs
	 * @param Formatter
	 */
	public final void addCertificateValues(TElCustomCertStorage Certs, TElXMLCustomFormatter Formatter)
	{
		TElXMLCertificateValues CertValues = null;
		int I = 0;

		if ((Certs == null) || (Certs.getCount() == 0))
			return;

		if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 7))
			throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");

		ensureUnsignedSignatureProperties(Formatter);

		CertValues = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCertificateValues();

		if (((TElXMLCustomElement)(CertValues)).getXMLElement() != null)
			throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

		for(I = 0; I <= (Certs.getCount() - 1); I++)
			CertValues.getEncapsulatedX509Certificates().addCertificate(Certs.getCertificate(I), FXAdESVersion);

		appendUnsignedSignatureProperty(CertValues, Formatter);
		reloadUnsignedSignatureProperties();
	}

	/**
	 * Adds CRLs and OCSP responses contained in the CRLs and OCSPResponses collections
	 * as the AttributeRevocationValues unsigned signature property.
	 * 
	 * @param CRLs
	 * @param OCSPResponses
	 */
	public final void addAttributeRevocationValues(TElCustomCRLStorage CRLs, ArrayList OCSPResponses)
	{
		addAttributeRevocationValues(CRLs, OCSPResponses, null);
	}

	/**
	 * Adds CRLs and OCSP responses contained in the CRLs and OCSPResponses collections
	 * as the AttributeRevocationValues unsigned signature property.
	 * 
	 * @param CRLs
	 * @param OCSPResponses
	 * @param Formatter
	 */
	public final void addAttributeRevocationValues(TElCustomCRLStorage CRLs, ArrayList OCSPResponses, TElXMLCustomFormatter Formatter)
	{
		TElXMLRevocationValues AttrRevValues = null;
		int I = 0;
		TElOCSPResponse OCSPResponse = null;

		// This returns only when both the CRLs and the OCSP responses are null or empty. One
		// non-empty source is enough to write the property.
		if (((CRLs == null) || (CRLs.getCount() == 0)) && ((OCSPResponses == null) || (OCSPResponses.getCount() == 0)))
			return;

		if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 7))
			throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");

		ensureUnsignedSignatureProperties(Formatter);

		AttrRevValues = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationValues();

		if (((TElXMLCustomElement)(AttrRevValues)).getXMLElement() != null)
			throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

		// Either source may be null here when the other one is non-empty.
		if (CRLs != null)
			for(I = 0; I <= (CRLs.getCount() - 1); I++)
				AttrRevValues.getCRLValues().addCRL(CRLs.getCRL(I), FXAdESVersion);

		if (OCSPResponses != null)
			for(I = 0; I <= (OCSPResponses.getCount() - 1); I++)
			{
				OCSPResponse = (TElOCSPResponse)(OCSPResponses.getItem(I));
				AttrRevValues.getOCSPValues().addOCSPResponse(OCSPResponse, FXAdESVersion);
			}
		appendUnsignedSignatureProperty(AttrRevValues, Formatter);
		reloadUnsignedSignatureProperties();
	}

	/**
	 * Adds CRLs and OCSP responses contained in the CRLs and OCSPResponses collections
	 * as the RevocationValues unsigned signature property.
	 * 
	 * @param CRLs
	 * @param OCSPResponses
	 */
	public final void addRevocationValues(TElCustomCRLStorage CRLs, ArrayList OCSPResponses)
	{
		addRevocationValues(CRLs, OCSPResponses, null);
	}

	/**
	 * Adds CRLs and OCSP responses contained in the CRLs and OCSPResponses collections
	 * as the RevocationValues unsigned signature property.
	 * 
	 * @param CRLs
	 * @param OCSPResponses
	 * @param Formatter
	 */
	public final void addRevocationValues(TElCustomCRLStorage CRLs, ArrayList OCSPResponses, TElXMLCustomFormatter Formatter)
	{
		TElXMLRevocationValues RevValues = null;
		int I = 0;
		TElOCSPResponse OCSPResponse = null;

		if (((CRLs == null) || (CRLs.getCount() == 0)) && ((OCSPResponses == null) || (OCSPResponses.getCount() == 0)))
			return;

		if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 7))
			throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");

		ensureUnsignedSignatureProperties(Formatter);

		RevValues = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getRevocationValues();

		if (((TElXMLCustomElement)(RevValues)).getXMLElement() != null)
			throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

		if (CRLs != null)
			for(I = 0; I <= (CRLs.getCount() - 1); I++)
				RevValues.getCRLValues().addCRL(CRLs.getCRL(I), FXAdESVersion);

		if (OCSPResponses != null)
			for(I = 0; I <= (OCSPResponses.getCount() - 1); I++)
			{
				OCSPResponse = (TElOCSPResponse)(OCSPResponses.getItem(I));
				RevValues.getOCSPValues().addOCSPResponse(OCSPResponse, FXAdESVersion);
			}
		appendUnsignedSignatureProperty(RevValues, Formatter);
		reloadUnsignedSignatureProperties();
	}

	/**
	 * Validates the signing certificate and embeds the collected certificates
	 * and revocation info as unsigned signature properties.
	 * The certificate from the signature structure is being used as signing certificate.
	 */
	public final TSBXAdESValidity addValidationDataValues()
	{
		TSBXAdESValidity xsvInvalid = TSBXAdESValidity.xsvInvalid;
		return addValidationDataValues(null, true, true, null);
	}

	/**
	 * Validates the signing certificate and embeds the collected certificates
	 * and revocation info as unsigned signature properties.
	 * 
	 * @param SigningCertificate
	 * @param Formatter
	 */
	public TSBXAdESValidity addValidationDataValues(TElX509Certificate SigningCertificate, TElXMLCustomFormatter Formatter)
	{
		TSBXAdESValidity xsvInvalid = TSBXAdESValidity.xsvInvalid;
		return addValidationDataValues(SigningCertificate, true, true, Formatter);
	}

	/**
	 * Validates the signing certificate and embeds the collected certificates
	 * and revocation info as unsigned signature properties.
	 * 
	 * @param SigningCertificate
	 * @param IncludeCRL
	 * @param IncludeOCSP
	 * @param Formatter
	 */
	public TSBXAdESValidity addValidationDataValues(TElX509Certificate SigningCertificate, boolean IncludeCRL, boolean IncludeOCSP, TElXMLCustomFormatter Formatter)
	{
		TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;
		TElMemoryCertStorage CertStorage = null;
		TElMemoryCRLStorage CRLs = null;
		ArrayList OCSPResponses = null;
		int I = 0;
		int K = 0;
		TSBXAdESValidity Validity = TSBXAdESValidity.xsvInvalid;

		// This shares the limit of 7 with addCertificateValues and addRevocationValues, which it
		// calls.
		if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 7))
			throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");

		if ((FQualifyingProperties == null) || (((TElXMLCustomElement)(FQualifyingProperties)).getXMLElement() == null))
			throw new EElXMLAdESError(726285, "QualifyingProperties object not found (or signature is not calculated).");

		// refresh certificate and CRL cache
		loadPKICache();

		// check whether the SigningCertificate exists
		if (SigningCertificate == null)
		{
			SigningCertificate = getSignerCertificate();

			if (SigningCertificate == null)
				throw new EElXMLAdESError(726284, "Signing certificate not found");
		}

		CertStorage = new TElMemoryCertStorage(null);

		try
		{
			CRLs = null;
			OCSPResponses = null;
			if (IncludeCRL)
				CRLs = new TElMemoryCRLStorage();
			if (IncludeOCSP)
				OCSPResponses = new ArrayList();
			try
			{
				// The same validity rules apply as in addValidationDataRefs, but collected data is
				// embedded instead of referenced.
				result = validateCertificateAndCollectRevocationInfo(SigningCertificate, CertStorage, CRLs, OCSPResponses);

				if ((result == TSBXAdESValidity.xsvValid) || (FIgnoreChainValidationErrors))
				{
					// Unlike the refs path, the signing certificate is not removed, so it is
					// embedded together with its chain. A second call throws because
					// CertificateValues already exists.
					addCertificateValues(CertStorage, Formatter);

					addRevocationValues(CRLs, OCSPResponses, Formatter);

					// Here role values need version 3 or above, while the refs method only
					// excludes version 1.
					if ((FXAdESVersion >= 3) && (!FSignerRole.isEmpty()))
					{
						// signer role is present, so adding additional certificate references and revocation info for signer role
						if (FSignerRole.getCertifiedRoles().getCount() > 0)
						{
							// The storages are cleared, and the OCSP responses freed, so that role
							// data does not repeat what has just been embedded.
							CertStorage.clear();

							if (CRLs != null)
								CRLs.clear();

							if (OCSPResponses != null)
							{
								for(I = 0; I <= (OCSPResponses.getCount() - 1); I++)
								{
									((TElOCSPResponse)OCSPResponses.getItem(I)).Free();
									OCSPResponses.setItem(I, null);
								}
								OCSPResponses.clear();
							}

							I = 0;
							while (I <= (FSignerRole.getCertifiedRoles().getCount() - 1))
							{
								Validity = validateCertificateAndCollectRevocationInfo(((TElXMLEncapsulatedX509Certificates)(FSignerRole.getCertifiedRoles())).getCertificate(I), CertStorage, CRLs, OCSPResponses);
								if ((Validity == TSBXAdESValidity.xsvIncomplete) && (result == TSBXAdESValidity.xsvValid))
									result = TSBXAdESValidity.xsvIncomplete;
								else if (Validity == TSBXAdESValidity.xsvInvalid)
									result = TSBXAdESValidity.xsvInvalid;

								// A non-valid result stops the loop unless errors are ignored, and
								// values already embedded for the signing certificate remain.
								if ((result == TSBXAdESValidity.xsvValid) || (FIgnoreChainValidationErrors))
								{
									K = CertStorage.indexOf(((TElXMLEncapsulatedX509Certificates)(FSignerRole.getCertifiedRoles())).getCertificate(I));
									if (K >= 0)
										CertStorage.remove(K);
								}
								else
									// validation failed: no attribute values are added
									return result;

								I++;
							}

							// Only the role certificates' chains are left in CertStorage at this
							// point, because each role certificate was removed above.
							addAttrAuthoritiesCertValues(CertStorage, Formatter);
							addAttributeRevocationValues(CRLs, OCSPResponses, Formatter);
						}
					}
				}
			}
			finally
			{
				// This frees responses left over from either collection pass. The list may be null
				// when OCSP was not requested.
				if (OCSPResponses != null)
				{
					for(I = 0; I <= (OCSPResponses.getCount() - 1); I++)
					{
						((TElOCSPResponse)OCSPResponses.getItem(I)).Free();
						OCSPResponses.setItem(I, null);
					}
					OCSPResponses.clear();
				}
				Object[] stubVarOCSPResponses__Object0 = new Object[] { OCSPResponses };
				SBUtils.freeAndNil(stubVarOCSPResponses__Object0);
				OCSPResponses = (ArrayList)stubVarOCSPResponses__Object0[0];
				Object[] stubVarCRLs__Object1 = new Object[] { CRLs };
				SBUtils.freeAndNil(stubVarCRLs__Object1);
				CRLs = (TElMemoryCRLStorage)stubVarCRLs__Object1[0];
			}
		}
		finally
		{
			Object[] stubVarCertStorage__Object2 = new Object[] { CertStorage };
			SBUtils.freeAndNil(stubVarCertStorage__Object2);
			CertStorage = (TElMemoryCertStorage)stubVarCertStorage__Object2[0];
		}
		return result;
	}
}
