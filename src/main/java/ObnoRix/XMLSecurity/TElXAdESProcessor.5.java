package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBObject;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import org.freepascal.rtl.system;

/**
 * Abstract base for adding unsigned signature properties to an existing XAdES signature. Each add
 * method checks that the current form allows the property, creates the UnsignedSignatureProperties
 * container if needed, appends the property and then reloads the cached property objects.
 */
public abstract class TElXAdESProcessor extends TSBBaseObject
{
	protected int FXAdESOptions;

	protected TElXMLQualifyingProperties FQualifyingProperties;
	protected short FXAdESForm;
	protected short FXAdESVersion;
	protected TElXMLDOMElement FSignatureValueElement;

	public void addCounterSignature(TElXMLProcessor Signer, TElXMLCustomFormatter Formatter) {
		TSBObject NodeRef = new TSBObject();
		String s = "";
		TElXMLSigner Sig = null;
		TElXMLDOMNode Node = null;
		TElXMLReference Ref = null;
		int i = 0;
		// A counter signature may only be added while the form is not greater than 3; otherwise
		// error 726291 is raised and nothing is changed.
		if (!SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short)3))
			{
				ensureUnsignedSignatureProperties(Formatter);
				// Signer must be a TElXMLSigner; any other processor fails here with a
				// ClassCastException.
				Sig = (TElXMLSigner)(Signer);
				int stop = Sig.getReferences().getCount() - 1;
				i = 0;
				if (stop >= i)
				{
					// i is decremented first so that the do-while visits indexes 0..stop; an empty
					// reference list is skipped by the stop >= i check.
					i--;
					do
					{
						i++;
						Ref = Sig.getReferences().getReference(i);
						// resolve local references that have no digest yet against the signature's parent element
						if (!Ref.isURIResolved())
						{
							// Only unresolved references with a null or empty digest are resolved
							// here; references that already carry a digest are left untouched.
							byte[] digest = Ref.getDigestValue();
							int digestLen = (digest == null) ? 0 : digest.length;
							if (digestLen == 0)
							{
								String uri = Ref.getURI();
								String[] idArr = new String[1];
								system.fpc_initialize_array_unicodestring(idArr, 0);
								// A lookup happens only when the URI yields a local id and that id
								// is non-empty; otherwise Node stays null.
								boolean extracted = SBXMLUtils.extractIdFromLocalURI(uri, idArr);
								s = idArr[0];
								if (extracted)
								{
									int idLen = (s == null) ? 0 : s.length();
									// The search starts at the parent of the SignatureValue
									// element, so that element must be set and attached under an
									// element parent.
									if (idLen > 0)
										Node = SBXMLUtils.findElementById((TElXMLDOMElement)FSignatureValueElement.getParentNode(), s);
									else
										Node = null;
								}
								else
									Node = null;
								// An id that matches no element leaves the reference unchanged and
								// raises no error.
								if (Node != null)
								{
									// The target node has to be set before updateDigestValue so
									// that the digest is computed over that node.
									Ref.setURINode(Node);
									Ref.updateDigestValue();
								}
							}
						}
						// s is released on every pass, including passes that never assigned it.
						String[] releaseArr = new String[1];
						system.fpc_initialize_array_unicodestring(releaseArr, 0);
						releaseArr[0] = s;
						SBUtils.releaseString(releaseArr);
						s = releaseArr[0];
					}
					while (!(stop <= i));
				}
				TElXMLCounterSignature CounterSignature = new TElXMLCounterSignature(FXAdESVersion);
				try
				{
					// The property is appended before signing so that the signer saves into the
					// element that is already in the document.
					appendUnsignedSignatureProperty(CounterSignature, Formatter);
					Node = ((TElXMLCustomElement)CounterSignature).getXMLElement();
					try
					{
						Sig.setSignatureType((short)4);
						String canonMethod = Sig.getSignature().getSignedInfo().getCanonicalizationMethod();
						int canonLen = (canonMethod == null) ? 0 : canonMethod.length();
						// The signature is generated only when SignedInfo has no canonicalization
						// method; a signer that already has one is saved as it is.
						if (canonLen == 0)
							Sig.generateSignature();
						// save takes a by-reference holder, so Node is copied into NodeRef and
						// replaced afterwards by whatever save returns.
						TSBObject.assign(Node).fpcDeepCopy(NodeRef);
						Sig.save(NodeRef);
						Node = (TElXMLDOMNode)(NodeRef.value);
					}
					catch (Throwable e)
					{
						((TElXMLDOMElement)FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getXMLElement()).removeChild(Node);
						// On any failure the partly built element is detached from
						// UnsignedSignatureProperties before the exception is rethrown, so no
						// half-written counter signature stays in the document.
						throw e;
					}
				}
				finally
				{
					Object[] os = new Object[1];
					os[0] = CounterSignature;
					// The wrapper object is freed on every path; only its XML element stays in the
					// document.
					SBUtils.freeAndNil(os);
					CounterSignature = (TElXMLCounterSignature)(os[0]);
				}
				// Reloading makes the cached property objects match the DOM after the new element
				// was inserted.
				reloadUnsignedSignatureProperties();
			}
		else
			throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");
	}

	/**
	 * Convenience overload that passes a null formatter.
	 */
	public final int addSignatureTimestamp(TElCustomTSPClient ATSPClient) {
		return addSignatureTimestamp(ATSPClient, null);
	}

	public abstract int addSignatureTimestamp(TElCustomTSPClient ATSPClient, TElXMLCustomFormatter Formatter);

	public final int addRefsOnlyTimestamp(TElCustomTSPClient ATSPClient) {
		return addRefsOnlyTimestamp(ATSPClient, null);
	}

	public abstract int addRefsOnlyTimestamp(TElCustomTSPClient ATSPClient, TElXMLCustomFormatter Formatter);

	public final int addSigAndRefsTimestamp(TElCustomTSPClient ATSPClient) {
		return addSigAndRefsTimestamp(ATSPClient, null);
	}

	public abstract int addSigAndRefsTimestamp(TElCustomTSPClient ATSPClient, TElXMLCustomFormatter Formatter);

	public final int addArchiveTimestamp(TElCustomTSPClient ATSPClient) {
		return addArchiveTimestamp(ATSPClient, null);
	}

	public abstract int addArchiveTimestamp(TElCustomTSPClient ATSPClient, TElXMLCustomFormatter Formatter);

	/**
	 * Convenience overload with digest method 1 and a null formatter.
	 */
	public final void addAttributeCertificateRefs(TElCustomCertStorage Certs) {
		addAttributeCertificateRefs(Certs, (short)1, null);
	}

	public void addAttributeCertificateRefs(TElCustomCertStorage Certs, short DigestMethod, TElXMLCustomFormatter Formatter) {
		String s = "";
		TElXMLCompleteCertificateRefs CompleteCertificateRefs = null;
		TElXMLCertIDListV2 CompleteCertificateRefsV2 = null;
		int i = 0;
		int l = 0;
		// A null or empty storage is a silent no-op: no container is created and nothing is
		// appended.
		if ((Certs == null) || (Certs.getCount() == 0))
			return;
		// These reference properties are accepted only while the form is not greater than 5.
		if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short)5))
			throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");
		ensureUnsignedSignatureProperties(Formatter);
		// Non-extended forms use the CompleteCertificateRefs list and extended forms use the V2
		// list; exactly one of the two locals is non-null afterwards.
		if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
		{
			CompleteCertificateRefsV2 = null;
			CompleteCertificateRefs = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeCertificateRefs();
			// A property whose element already exists is rejected with 726292 instead of being
			// merged or replaced.
			if (((TElXMLCustomElement)CompleteCertificateRefs).getXMLElement() != null)
				throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");
		}
		else
		{
			CompleteCertificateRefs = null;
			CompleteCertificateRefsV2 = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeCertificateRefsV2();
			if (((TElXMLCustomElement)CompleteCertificateRefsV2).getXMLElement() != null)
				throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");
		}
		int stop = Certs.getCount() - 1;
		i = 0;
		if (stop >= i)
		{
			i--;
			do
			{
				i++;
				// s is reset on each pass so that a URI stored for the previous certificate is
				// never reused when doStoreCertificate leaves it unset.
				s = "";
				String[] uriArr = new String[1];
				system.fpc_initialize_array_unicodestring(uriArr, 0);
				uriArr[0] = s;
				doStoreCertificate(Certs.getCertificate(i), uriArr);
				s = uriArr[0];
				if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
				{
					// Bit 1 of FXAdESOptions is passed through as the flag argument of
					// addCertificate.
					l = CompleteCertificateRefs.getCertRefs().addCertificate(Certs.getCertificate(i), DigestMethod, ((FXAdESOptions & 1) == 1), FXAdESVersion);
					CompleteCertificateRefs.getCertRefs().getCertID(l).setURI(s);
				}
				else
				{
					l = CompleteCertificateRefsV2.addCertificate(Certs.getCertificate(i), DigestMethod, FXAdESVersion);
					CompleteCertificateRefsV2.getCertID(l).setURI(s);
				}
			}
			while (!(stop <= i));
		}
		String[] __arg1 = new String[1];
		system.fpc_initialize_array_unicodestring(__arg1, 0);
		__arg1[0] = s;
		SBUtils.releaseString(__arg1);
		s = __arg1[0];
		// The property is appended only after all certificate ids have been filled in.
		if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
			appendUnsignedSignatureProperty(CompleteCertificateRefs, Formatter);
		else
			appendUnsignedSignatureProperty(CompleteCertificateRefsV2, Formatter);
		reloadUnsignedSignatureProperties();
	}

	public final void addCompleteCertificateRefs(TElCustomCertStorage Certs) {
		addCompleteCertificateRefs(Certs, (short)1, null);
	}

	public void addCompleteCertificateRefs(TElCustomCertStorage Certs, short DigestMethod, TElXMLCustomFormatter Formatter) {
		String s = "";
		TElXMLCompleteCertificateRefs CompleteCertificateRefs = null;
		TElXMLCertIDListV2 CompleteCertificateRefsV2 = null;
		int i = 0;
		int l = 0;
		if ((Certs == null) || (Certs.getCount() == 0))
			return;
		if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short)5))
			throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");
		ensureUnsignedSignatureProperties(Formatter);
		if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
		{
			CompleteCertificateRefsV2 = null;
			CompleteCertificateRefs = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteCertificateRefs();
			if (((TElXMLCustomElement)CompleteCertificateRefs).getXMLElement() != null)
				throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");
		}
		else
		{
			CompleteCertificateRefs = null;
			CompleteCertificateRefsV2 = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteCertificateRefsV2();
			if (((TElXMLCustomElement)CompleteCertificateRefsV2).getXMLElement() != null)
				throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");
		}
		int stop = Certs.getCount() - 1;
		i = 0;
		if (stop >= i)
		{
			i--;
			do
			{
				i++;
				s = "";
				String[] uriArr = new String[1];
				system.fpc_initialize_array_unicodestring(uriArr, 0);
				uriArr[0] = s;
				doStoreCertificate(Certs.getCertificate(i), uriArr);
				s = uriArr[0];
				if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
				{
					l = CompleteCertificateRefs.getCertRefs().addCertificate(Certs.getCertificate(i), DigestMethod, ((FXAdESOptions & 1) == 1), FXAdESVersion);
					// No URI is written for version 1, even when doStoreCertificate returned one.
					if (FXAdESVersion != 1)
						CompleteCertificateRefs.getCertRefs().getCertID(l).setURI(s);
				}
				else
				{
					l = CompleteCertificateRefsV2.addCertificate(Certs.getCertificate(i), DigestMethod, FXAdESVersion);
					if (FXAdESVersion != 1)
						CompleteCertificateRefsV2.getCertID(l).setURI(s);
				}
			}
			while (!(stop <= i));
		}
		String[] __arg1 = new String[1];
		system.fpc_initialize_array_unicodestring(__arg1, 0);
		__arg1[0] = s;
		SBUtils.releaseString(__arg1);
		s = __arg1[0];
		if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
			appendUnsignedSignatureProperty(CompleteCertificateRefs, Formatter);
		else
			appendUnsignedSignatureProperty(CompleteCertificateRefsV2, Formatter);
		reloadUnsignedSignatureProperties();
	}

	public final void addAttributeRevocationRefs(TElCustomCRLStorage CRLs, ArrayList OCSPResponses) {
		addAttributeRevocationRefs(CRLs, OCSPResponses, (short)1, true, null);
	}

	public final void addAttributeRevocationRefs(TElCustomCRLStorage CRLs, ArrayList OCSPResponses, short DigestMethod, boolean ResponderIdByKey, TElXMLCustomFormatter Formatter) {
		String s = "";
		TElOCSPResponse OCSPResponse = null;
		int i = 0;
		int l = 0;
		// The method returns only when both sources are empty; CRLs alone or OCSP responses alone
		// are enough to build the property.
		if (((CRLs == null) || (CRLs.getCount() == 0)) && ((OCSPResponses == null) || (OCSPResponses.getCount() == 0)))
			return;
		if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short)5))
			throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");
		ensureUnsignedSignatureProperties(Formatter);
		TElXMLCompleteRevocationRefs CompleteRevocationRefs = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationRefs();
		if (((TElXMLCustomElement)CompleteRevocationRefs).getXMLElement() != null)
			throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");
		// CRLs may be null when OCSP responses are given, so each source is checked on its own.
		if (CRLs != null)
		{
			int stop = CRLs.getCount() - 1;
			i = 0;
			if (stop >= i)
			{
				i--;
				do
				{
					i++;
					s = "";
					String[] uriArr = new String[1];
					system.fpc_initialize_array_unicodestring(uriArr, 0);
					uriArr[0] = s;
					doStoreCRL(CRLs.getCRL(i), uriArr);
					s = uriArr[0];
					l = CompleteRevocationRefs.getCRLRefs().addCRL(CRLs.getCRL(i), DigestMethod, FXAdESVersion);
					CompleteRevocationRefs.getCRLRefs().getCRLRef(l).getCRLIdentifier().setURI(s);
				}
				while (!(stop <= i));
			}
		}
		if (OCSPResponses != null)
		{
			int stop = OCSPResponses.getCount() - 1;
			i = 0;
			if (stop >= i)
			{
				i--;
				do
				{
					i++;
					s = "";
					// Every item must be a TElOCSPResponse; any other element type fails the cast.
					OCSPResponse = (TElOCSPResponse)OCSPResponses.getItem(i);
					String[] uriArr = new String[1];
					system.fpc_initialize_array_unicodestring(uriArr, 0);
					uriArr[0] = s;
					doStoreOCSPResponse(OCSPResponse, uriArr);
					s = uriArr[0];
					// ResponderIdByKey selects how the responder is identified in each OCSP
					// reference.
					l = CompleteRevocationRefs.getOCSPRefs().addOCSP(OCSPResponse, ResponderIdByKey, DigestMethod, FXAdESVersion);
					CompleteRevocationRefs.getOCSPRefs().getOCSPRef(l).getOCSPIdentifier().setURI(s);
				}
				while (!(stop <= i));
			}
		}
		String[] __arg1 = new String[1];
		system.fpc_initialize_array_unicodestring(__arg1, 0);
		__arg1[0] = s;
		SBUtils.releaseString(__arg1);
		s = __arg1[0];
		// CRL references come first in the property, then OCSP references, in the same order as
		// the inputs.
		appendUnsignedSignatureProperty(CompleteRevocationRefs, Formatter);
		reloadUnsignedSignatureProperties();
	}

	public final void addCompleteRevocationRefs(TElCustomCRLStorage CRLs, ArrayList OCSPResponses) {
		addCompleteRevocationRefs(CRLs, OCSPResponses, (short)1, true, null);
	}

	public final void addCompleteRevocationRefs(TElCustomCRLStorage CRLs, ArrayList OCSPResponses, short DigestMethod, boolean ResponderIdByKey, TElXMLCustomFormatter Formatter) {
		String s = "";
		TElOCSPResponse OCSPResponse = null;
		int i = 0;
		int l = 0;
		if (((CRLs == null) || (CRLs.getCount() == 0)) && ((OCSPResponses == null) || (OCSPResponses.getCount() == 0)))
			return;
		if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short)5))
			throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");
		ensureUnsignedSignatureProperties(Formatter);
		TElXMLCompleteRevocationRefs CompleteRevocationRefs = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteRevocationRefs();
		if (((TElXMLCustomElement)CompleteRevocationRefs).getXMLElement() != null)
			throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");
		if (CRLs != null)
		{
			int stop = CRLs.getCount() - 1;
			i = 0;
			if (stop >= i)
			{
				i--;
				do
				{
					i++;
					s = "";
					String[] uriArr = new String[1];
					system.fpc_initialize_array_unicodestring(uriArr, 0);
					uriArr[0] = s;
					doStoreCRL(CRLs.getCRL(i), uriArr);
					s = uriArr[0];
					l = CompleteRevocationRefs.getCRLRefs().addCRL(CRLs.getCRL(i), DigestMethod, FXAdESVersion);
					CompleteRevocationRefs.getCRLRefs().getCRLRef(l).getCRLIdentifier().setURI(s);
				}
				while (!(stop <= i));
			}
		}
		if (OCSPResponses != null)
		{
			int stop = OCSPResponses.getCount() - 1;
			i = 0;
			if (stop >= i)
			{
				i--;
				do
				{
					i++;
					s = "";
					OCSPResponse = (TElOCSPResponse)OCSPResponses.getItem(i);
					String[] uriArr = new String[1];
					system.fpc_initialize_array_unicodestring(uriArr, 0);
					uriArr[0] = s;
					doStoreOCSPResponse(OCSPResponse, uriArr);
					s = uriArr[0];
					l = CompleteRevocationRefs.getOCSPRefs().addOCSP(OCSPResponse, ResponderIdByKey, DigestMethod, FXAdESVersion);
					CompleteRevocationRefs.getOCSPRefs().getOCSPRef(l).getOCSPIdentifier().setURI(s);
				}
				while (!(stop <= i));
			}
		}
		String[] __arg1 = new String[1];
		system.fpc_initialize_array_unicodestring(__arg1, 0);
		__arg1[0] = s;
		SBUtils.releaseString(__arg1);
		s = __arg1[0];
		appendUnsignedSignatureProperty(CompleteRevocationRefs, Formatter);
		reloadUnsignedSignatureProperties();
	}

	/**
	 * Convenience overload that delegates with a null certificate, digest method 1 and a null
	 * formatter.
	 */
	public final TSBXAdESValidity addValidationDataRefs() {
		TSBXAdESValidity xsvInvalid = TSBXAdESValidity.xsvInvalid;
		return addValidationDataRefs(null, true, true, (short)1, true, null);
	}

	public TSBXAdESValidity addValidationDataRefs(TElX509Certificate SigningCertificate, short DigestMethod, boolean ResponderIdByKey, TElXMLCustomFormatter Formatter) {
		TSBXAdESValidity xsvInvalid = TSBXAdESValidity.xsvInvalid;
		return addValidationDataRefs(null, true, true, DigestMethod, ResponderIdByKey, Formatter);
	}

}
