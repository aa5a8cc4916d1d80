// Stand-in for ObnoRix.Base's TElX509CertificateValidator, which can't be had here: builds a
// certificate's chain from the trusted and known certificates (and the OnCACertificateNeeded
// handler) and checks it offline: signatures, validity periods, CA rights and revocation through
// the CRLs and OCSP responses it holds. It fetches nothing; the JDK and BouncyCastle verify.
// UseSystemStorages, IgnoreSystemTrust, OfflineMode and CacheValidationResults are kept but change
// nothing: no system storage is read, no cache is kept and nothing is ever fetched.
package ObnoRix.Base;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.freepascal.rtl.TObject;

public class TElX509CertificateValidator extends TObject
{
	// reason bits
	public static final int vrBadData = 1;
	public static final int vrRevoked = 2;
	public static final int vrNotYetValid = 4;
	public static final int vrExpired = 8;
	public static final int vrInvalidSignature = 16;
	public static final int vrUnknownCA = 32;
	public static final int vrCAUnauthorized = 64;
	public static final int vrCRLNotVerified = 128;
	public static final int vrOCSPNotVerified = 256;

	protected boolean FUseSystemStorages;
	protected boolean FIgnoreSystemTrust;
	protected boolean FOfflineMode;
	protected boolean FCacheValidationResults = true;
	protected boolean FCheckCRL = true;
	protected boolean FCheckOCSP = true;
	protected boolean FMandatoryCRLCheck = true;
	protected boolean FMandatoryOCSPCheck = true;
	protected boolean FMandatoryRevocationCheck = true;
	protected boolean FCheckValidityPeriodForTrusted = true;
	protected boolean FIgnoreCAKeyUsage;
	protected boolean FValidateInvalidCertificates;
	protected boolean FForceCompleteChainValidationForTrusted = true;
	protected boolean FImplicitlyTrustSelfSignedCertificates;
	protected TSBCACertificateNeededEvent FOnCACertificateNeeded = new TSBCACertificateNeededEvent();

	protected java.util.ArrayList<TElCustomCertStorage> FTrustedStorages = new java.util.ArrayList<TElCustomCertStorage>();
	protected java.util.ArrayList<TElCustomCertStorage> FKnownStorages = new java.util.ArrayList<TElCustomCertStorage>();
	protected java.util.ArrayList<TElCustomCRLStorage> FKnownCRLStorages = new java.util.ArrayList<TElCustomCRLStorage>();
	protected java.util.ArrayList<TElOCSPResponse> FKnownOCSPResponses = new java.util.ArrayList<TElOCSPResponse>();

	protected TElMemoryCertStorage FUsedCertificates = new TElMemoryCertStorage();
	protected TElMemoryCRLStorage FUsedCRLs = new TElMemoryCRLStorage();
	protected ArrayList FUsedOCSPResponses = new ArrayList();

	public TElX509CertificateValidator()
	{
	}

	public void setUseSystemStorages(boolean Value)
	{
		FUseSystemStorages = Value;
	}

	public void setIgnoreSystemTrust(boolean Value)
	{
		FIgnoreSystemTrust = Value;
	}

	public void setOfflineMode(boolean Value)
	{
		FOfflineMode = Value;
	}

	public void setCacheValidationResults(boolean Value)
	{
		FCacheValidationResults = Value;
	}

	public void setCheckCRL(boolean Value)
	{
		FCheckCRL = Value;
	}

	public void setCheckOCSP(boolean Value)
	{
		FCheckOCSP = Value;
	}

	public void setMandatoryCRLCheck(boolean Value)
	{
		FMandatoryCRLCheck = Value;
	}

	public void setMandatoryOCSPCheck(boolean Value)
	{
		FMandatoryOCSPCheck = Value;
	}

	public void setMandatoryRevocationCheck(boolean Value)
	{
		FMandatoryRevocationCheck = Value;
	}

	public void setCheckValidityPeriodForTrusted(boolean Value)
	{
		FCheckValidityPeriodForTrusted = Value;
	}

	public void setIgnoreCAKeyUsage(boolean Value)
	{
		FIgnoreCAKeyUsage = Value;
	}

	public void setValidateInvalidCertificates(boolean Value)
	{
		FValidateInvalidCertificates = Value;
	}

	public void setForceCompleteChainValidationForTrusted(boolean Value)
	{
		FForceCompleteChainValidationForTrusted = Value;
	}

	public void setImplicitlyTrustSelfSignedCertificates(boolean Value)
	{
		FImplicitlyTrustSelfSignedCertificates = Value;
	}

	public void setOnCACertificateNeeded(TSBCACertificateNeededEvent Value)
	{
		FOnCACertificateNeeded = Value;
	}

	/** The storage is used by reference, so later changes to it count. */
	public void addTrustedCertificates(TElCustomCertStorage Storage)
	{
		if (Storage != null && !FTrustedStorages.contains(Storage))
			FTrustedStorages.add(Storage);
	}

	public void addKnownCertificates(TElCustomCertStorage Storage)
	{
		if (Storage != null && !FKnownStorages.contains(Storage))
			FKnownStorages.add(Storage);
	}

	public void addKnownCRLs(TElCustomCRLStorage Storage)
	{
		if (Storage != null && !FKnownCRLStorages.contains(Storage))
			FKnownCRLStorages.add(Storage);
	}

	public void addKnownOCSPResponses(TElOCSPResponse Response)
	{
		if (Response != null)
			FKnownOCSPResponses.add(Response);
	}

	/** The certificates of the last validation's chain, with any OCSP responder certificates. */
	public TElMemoryCertStorage getUsedCertificates()
	{
		return FUsedCertificates;
	}

	public TElMemoryCRLStorage getUsedCRLs()
	{
		return FUsedCRLs;
	}

	/** The OCSP responses (TElOCSPResponse) the last validation used. */
	public ArrayList getUsedOCSPResponses()
	{
		return FUsedOCSPResponses;
	}

	/**
	 * Validates Certificate at ValidityMoment (now when null). AdditionalCertificates, when given,
	 * are further candidates for the chain. Without CompleteChainValidation only the certificate
	 * itself is checked for revocation.
	 */
	public void validate(TElX509Certificate Certificate, TElCustomCertStorage AdditionalCertificates,
		boolean CompleteChainValidation, Date ValidityMoment, TElX509CertificateValidateResult Result)
	{
		Date moment = ValidityMoment == null ? new Date() : ValidityMoment;
		FUsedCertificates.clear();
		FUsedCRLs.clear();
		FUsedOCSPResponses.clear();
		Result.Validity = TSBCertificateValidity.cvOk;
		Result.Reason = 0;
		if (Certificate == null || Certificate.getJavaCertificate() == null)
		{
			Result.Validity = TSBCertificateValidity.cvInvalid;
			Result.Reason = vrBadData;
			return;
		}
		boolean invalid = false;
		boolean unvalidated = false;
		int reason = 0;
		// a trusted certificate needs no chain unless complete validation is forced for it
		if (isTrusted(Certificate) && !FForceCompleteChainValidationForTrusted)
		{
			FUsedCertificates.add(Certificate, false);
			if (FCheckValidityPeriodForTrusted)
				reason |= periodReason(Certificate, moment);
			Result.Validity = reason != 0 ? TSBCertificateValidity.cvInvalid : TSBCertificateValidity.cvOk;
			Result.Reason = reason;
			return;
		}
		java.util.ArrayList<TElX509Certificate> chain = buildChain(Certificate, AdditionalCertificates);
		for (TElX509Certificate c : chain)
			if (FUsedCertificates.indexOf(c) < 0)
				FUsedCertificates.add(c, false);
		TElX509Certificate top = chain.get(chain.size() - 1);
		boolean topTrusted = isTrusted(top) || (isSelfSigned(top) && FImplicitlyTrustSelfSignedCertificates);
		// signatures, validity periods and CA rights
		for (int i = 0; i < chain.size(); i++)
		{
			TElX509Certificate c = chain.get(i);
			boolean trusted = isTrusted(c);
			if (i + 1 < chain.size() ? !isSignedBy(c, chain.get(i + 1)) : (isSelfSigned(c) && !isSignedBy(c, c)))
				reason |= vrInvalidSignature;
			if (!trusted || FCheckValidityPeriodForTrusted)
				reason |= periodReason(c, moment);
			if (i > 0 && !FIgnoreCAKeyUsage && !mayIssue(c, trusted))
				reason |= vrCAUnauthorized;
		}
		invalid = reason != 0;
		// revocation of every certificate below the top (only the first without complete validation)
		if (!invalid || FValidateInvalidCertificates)
		{
			int last = CompleteChainValidation ? chain.size() - 1 : Math.min(1, chain.size() - 1);
			for (int i = 0; i < last; i++)
			{
				TElX509Certificate c = chain.get(i);
				if (isTrusted(c) && i > 0)
					break;
				int r = checkRevocation(c, chain.get(i + 1), moment);
				if ((r & vrRevoked) != 0)
					invalid = true;
				else if (r != 0)
					unvalidated = true;
				reason |= r;
			}
		}
		if (!topTrusted)
		{
			if (!isSelfSigned(top))
			{
				unvalidated = true;
				reason |= vrUnknownCA;
			}
			else if (chain.size() > 1)
			{
				unvalidated = true;
				reason |= vrUnknownCA;
			}
		}
		Result.Reason = reason;
		if (invalid)
			Result.Validity = TSBCertificateValidity.cvInvalid;
		else if (!topTrusted && chain.size() == 1 && isSelfSigned(top))
			Result.Validity = TSBCertificateValidity.cvSelfSigned;
		else if (unvalidated)
			Result.Validity = TSBCertificateValidity.cvChainUnvalidated;
		else
			Result.Validity = TSBCertificateValidity.cvOk;
	}

	protected final java.util.ArrayList<TElX509Certificate> buildChain(TElX509Certificate Certificate, TElCustomCertStorage Additional)
	{
		java.util.ArrayList<TElX509Certificate> chain = new java.util.ArrayList<TElX509Certificate>();
		chain.add(Certificate);
		TElX509Certificate cur = Certificate;
		while (!isTrusted(cur) && !isSelfSigned(cur))
		{
			TElX509Certificate issuer = findIssuer(cur, Additional);
			if (issuer == null && FOnCACertificateNeeded != null && FOnCACertificateNeeded.method.code != null)
			{
				issuer = FOnCACertificateNeeded.invoke(this, cur);
				if (issuer != null && (issuer.getJavaCertificate() == null || !isSignedBy(cur, issuer)))
					issuer = null;
			}
			if (issuer == null || chain.contains(issuer))
				break;
			chain.add(issuer);
			cur = issuer;
		}
		return chain;
	}

	/** A certificate of the trusted, additional or known storages that issued and signed Cert. */
	protected final TElX509Certificate findIssuer(TElX509Certificate Cert, TElCustomCertStorage Additional)
	{
		java.util.ArrayList<TElCustomCertStorage> storages = new java.util.ArrayList<TElCustomCertStorage>(FTrustedStorages);
		if (Additional != null)
			storages.add(Additional);
		storages.addAll(FKnownStorages);
		for (TElCustomCertStorage s : storages)
			for (int i = 0; i < s.getCount(); i++)
			{
				TElX509Certificate c = s.getCertificate(i);
				if (!c.equals(Cert) && isSignedBy(Cert, c))
					return c;
			}
		return null;
	}

	protected final boolean isTrusted(TElX509Certificate Cert)
	{
		for (TElCustomCertStorage s : FTrustedStorages)
			if (s.indexOf(Cert) >= 0)
				return true;
		return false;
	}

	protected static boolean isSelfSigned(TElX509Certificate Cert)
	{
		return PKIStandInUtils.sameName(Cert.getBCCertificate().getIssuer(), Cert.getBCCertificate().getSubject());
	}

	/** True when Issuer's subject is Cert's issuer and Issuer's key verifies Cert's signature. */
	protected static boolean isSignedBy(TElX509Certificate Cert, TElX509Certificate Issuer)
	{
		if (!PKIStandInUtils.sameName(Cert.getBCCertificate().getIssuer(), Issuer.getBCCertificate().getSubject()))
			return false;
		try
		{
			Cert.getJavaCertificate().verify(Issuer.getJavaPublicKey(), PKIStandInUtils.BC);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	protected static int periodReason(TElX509Certificate Cert, Date Moment)
	{
		if (Moment.before(Cert.getJavaCertificate().getNotBefore()))
			return vrNotYetValid;
		if (Moment.after(Cert.getJavaCertificate().getNotAfter()))
			return vrExpired;
		return 0;
	}

	/**
	 * A CA may issue unless its basic constraints deny it (an untrusted version 3 CA must have them)
	 * or its key usage lacks keyCertSign.
	 */
	protected static boolean mayIssue(TElX509Certificate CA, boolean Trusted)
	{
		Extensions exts = CA.getBCCertificate().getTBSCertificate().getExtensions();
		BasicConstraints bc = exts == null ? null : BasicConstraints.fromExtensions(exts);
		if (bc == null ? !Trusted && CA.getJavaCertificate().getVersion() >= 3 : !bc.isCA())
			return false;
		if (exts == null)
			return true;
		KeyUsage ku = KeyUsage.fromExtensions(exts);
		return ku == null || ku.hasUsages(KeyUsage.keyCertSign);
	}

	/**
	 * Looks Cert up in the CRLs and OCSP responses of Issuer valid at Moment, recording those
	 * used; answers vrRevoked, the missing-information bits the mandatory checks ask for, or 0.
	 */
	protected final int checkRevocation(TElX509Certificate Cert, TElX509Certificate Issuer, Date Moment)
	{
		boolean crlFound = false;
		boolean ocspFound = false;
		boolean revoked = false;
		BigInteger serial = Cert.getJavaCertificate().getSerialNumber();
		PublicKey issuerKey = Issuer.getJavaPublicKey();
		if (FCheckCRL)
			for (TElCustomCRLStorage s : FKnownCRLStorages)
				for (int i = 0; i < s.getCount(); i++)
				{
					TElAbstractCRL crl = s.getCRL(i);
					if (!PKIStandInUtils.sameName(crl.getBCCRL().getIssuer(), Cert.getBCCertificate().getIssuer()) || crl.getThisUpdate().after(Moment))
						continue;
					try
					{
						crl.getJavaCRL().verify(issuerKey, PKIStandInUtils.BC);
					}
					catch (Exception e)
					{
						continue;
					}
					crlFound = true;
					if (!containsCRL(FUsedCRLs, crl))
						FUsedCRLs.add(crl);
					java.security.cert.X509CRLEntry entry = crl.getJavaCRL().getRevokedCertificate(serial);
					if (entry != null && !entry.getRevocationDate().after(Moment))
						revoked = true;
				}
		if (FCheckOCSP)
			for (TElOCSPResponse resp : FKnownOCSPResponses)
			{
				int status = ocspStatus(resp, Cert, Issuer, Moment);
				if (status < 0)
					continue;
				ocspFound = true;
				boolean used = false;
				for (int i = 0; i < FUsedOCSPResponses.getCount() && !used; i++)
					used = ((TElOCSPResponse)FUsedOCSPResponses.getItem(i)).equalsTo(resp);
				if (!used)
					FUsedOCSPResponses.add(resp);
				if (status == 1)
					revoked = true;
			}
		if (revoked)
			return vrRevoked;
		int result = 0;
		Extensions exts = Cert.getBCCertificate().getTBSCertificate().getExtensions();
		if (FCheckCRL && FMandatoryCRLCheck && !crlFound && exts != null && exts.getExtension(Extension.cRLDistributionPoints) != null)
			result |= vrCRLNotVerified;
		if (FCheckOCSP && FMandatoryOCSPCheck && !ocspFound && hasOCSPLocation(exts))
			result |= vrOCSPNotVerified;
		if ((FCheckCRL || FCheckOCSP) && FMandatoryRevocationCheck && !crlFound && !ocspFound)
			result |= (FCheckCRL ? vrCRLNotVerified : 0) | (FCheckOCSP ? vrOCSPNotVerified : 0);
		return result;
	}

	protected static boolean containsCRL(TElCustomCRLStorage Storage, TElAbstractCRL CRL)
	{
		for (int i = 0; i < Storage.getCount(); i++)
			if (java.util.Arrays.equals(Storage.getCRL(i).FData, CRL.FData))
				return true;
		return false;
	}

	protected static boolean hasOCSPLocation(Extensions Exts)
	{
		AuthorityInformationAccess aia = Exts == null ? null : AuthorityInformationAccess.fromExtensions(Exts);
		if (aia != null)
			for (AccessDescription ad : aia.getAccessDescriptions())
				if (ad.getAccessMethod().equals(AccessDescription.id_ad_ocsp))
					return true;
		return false;
	}

	/** A delegated OCSP responder's certificate must name id-kp-OCSPSigning (RFC 6960, 4.2.2.2). */
	protected static boolean isOCSPSigner(X509CertificateHolder Cert)
	{
		ExtendedKeyUsage eku = ExtendedKeyUsage.fromExtensions(Cert.getExtensions());
		return eku != null && eku.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning);
	}

	/**
	 * Cert's status in Response: -1 when the response doesn't answer for it (or isn't signed by
	 * Issuer or a responder Issuer certified, or is later than Moment), 0 good, 1 revoked.
	 */
	protected final int ocspStatus(TElOCSPResponse Response, TElX509Certificate Cert, TElX509Certificate Issuer, Date Moment)
	{
		BasicOCSPResp basic = Response.getBasicResponse();
		if (basic == null || basic.getProducedAt().after(Moment))
			return -1;
		try
		{
			DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().setProvider(PKIStandInUtils.BC).build();
			X509CertificateHolder issuerHolder = new X509CertificateHolder(Issuer.getBCCertificate());
			SingleResp single = null;
			for (SingleResp sr : basic.getResponses())
				if (sr.getCertID().getSerialNumber().equals(Cert.getJavaCertificate().getSerialNumber())
					&& sr.getCertID().matchesIssuer(issuerHolder, dcp))
					single = sr;
			if (single == null || single.getThisUpdate().after(Moment))
				return -1;
			// the responder: the issuer itself or an OCSP-signing certificate in the response that the issuer signed
			JcaContentVerifierProviderBuilder vpb = new JcaContentVerifierProviderBuilder().setProvider(PKIStandInUtils.BC);
			X509CertificateHolder responder = null;
			if (basic.isSignatureValid(vpb.build(Issuer.getJavaPublicKey())))
				responder = issuerHolder;
			else
				for (X509CertificateHolder h : basic.getCerts())
					if (PKIStandInUtils.sameName(h.getIssuer(), issuerHolder.getSubject()) && isOCSPSigner(h) && h.isSignatureValid(vpb.build(Issuer.getJavaPublicKey()))
						&& basic.isSignatureValid(vpb.build(h)))
					{
						responder = h;
						TElX509Certificate rc = new TElX509Certificate();
						rc.loadFromBuffer(h.getEncoded());
						if (FUsedCertificates.indexOf(rc) < 0)
							FUsedCertificates.add(rc, false);
						break;
					}
			if (responder == null)
				return -1;
			CertificateStatus status = single.getCertStatus();
			if (status == CertificateStatus.GOOD)
				return 0;
			if (status instanceof RevokedStatus)
				return ((RevokedStatus)status).getRevocationTime().after(Moment) ? 0 : 1;
			return -1;
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
