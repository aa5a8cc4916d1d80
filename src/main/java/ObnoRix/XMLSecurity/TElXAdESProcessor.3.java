package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.JNI;
import ObnoRix.Base.SBThreading;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCertificateLookup;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidateResult;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBCACertificateNeededEvent;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMNode;
import java.util.Date;
import org.freepascal.rtl.TObject;

public abstract class TElXAdESProcessor extends TSBBaseObject {
   protected TElXMLSignatureProductionPlaceV2 FProductionPlaceV2;
   protected TElXMLSignerRoleV2 FSignerRoleV2;
   protected TElXMLQualifyingProperties FQualifyingProperties;
   protected short FXAdESForm;
   protected short FXAdESVersion;
   protected int FGracePeriod;
   protected boolean FOfflineMode;
   protected TElCustomCertStorage FTrustedCertificates;
   protected TElMemoryCertStorage FCachedCertificates;
   protected TElMemoryCRLStorage FCachedCRLs;
   protected ArrayList FCachedOCSPResponses;
   protected Date FValidationMoment;
   protected boolean FForceCompleteChainValidation;
   protected boolean FIgnoreChainValidationErrors;
   protected TElX509CertificateValidator FCertificateValidator;
   protected TSBXAdESBeforeSaveUnsignedPropertyEvent FOnBeforeSaveUnsignedProperty;
   protected TSBXAdESBeforeCertificateValidateEvent FOnBeforeCertificateValidate;
   protected TSBXAdESAfterCertificateValidateEvent FOnAfterCertificateValidate;
   protected TSBXAdESCertificateNeededEvent FOnCertificateNeeded;

   protected final void appendUnsignedSignatureProperty(TElXMLAdESElement Element, TElXMLCustomFormatter Formatter) {
      TElXMLDOMDocument Document = null;
      TElXMLUnsignedSignatureProperties UnsignedSignatureProperties = null;
      TElXMLDOMNode Node = null;
      // The event fires before the element is serialized, so a handler can still change what is
      // written.
      this.doBeforeSaveUnsignedProperty(Element);
      UnsignedSignatureProperties = this.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties();
      Document = ((TElXMLDOMNode)((TElXMLCustomElement)this.FQualifyingProperties).getXMLElement()).getOwnerDocument();
      if (Formatter == null) {
         ((TElXMLDOMNode)((TElXMLCustomElement)UnsignedSignatureProperties).getXMLElement()).appendChild(((TElXMLCustomElement)Element).saveToXML(Document));
      } else {
         // With a formatter, a trailing text node (DOM node type 3) is kept last.
         Node = ((TElXMLDOMNode)((TElXMLCustomElement)UnsignedSignatureProperties).getXMLElement()).getLastChild();
         // a trailing text node (formatting whitespace) stays after the new element
         if (Node != null && Node.getNodeType() == 3) {
            Formatter.insertBefore(((TElXMLCustomElement)UnsignedSignatureProperties).getXMLElement(), Node, Element, Document);
         } else {
            Formatter.appendElement(((TElXMLCustomElement)UnsignedSignatureProperties).getXMLElement(), Element, Document);
         }
      }

   }

   /**
    * Throws when QualifyingProperties or its XML element is missing. Otherwise it creates only the
    * missing elements and leaves existing ones untouched.
    */
   protected final void ensureUnsignedSignatureProperties(TElXMLCustomFormatter Formatter) {
      TElXMLDOMDocument Document = null;
      if (this.FQualifyingProperties != null && ((TElXMLCustomElement)this.FQualifyingProperties).getXMLElement() != null) {
         if (((TElXMLCustomElement)this.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties()).getXMLElement() == null) {
            Document = ((TElXMLDOMNode)((TElXMLCustomElement)this.FQualifyingProperties).getXMLElement()).getOwnerDocument();
            if (((TElXMLCustomElement)this.FQualifyingProperties.getUnsignedProperties()).getXMLElement() == null) {
               if (Formatter == null) {
                  ((TElXMLDOMNode)((TElXMLCustomElement)this.FQualifyingProperties).getXMLElement()).appendChild(((TElXMLCustomElement)this.FQualifyingProperties.getUnsignedProperties()).saveToXML(Document));
               } else {
                  Formatter.appendElement(((TElXMLCustomElement)this.FQualifyingProperties).getXMLElement(), this.FQualifyingProperties.getUnsignedProperties(), Document);
                  Formatter.push(((TElXMLCustomElement)this.FQualifyingProperties).getXMLElement());
               }
            }

            // This is checked again because the UnsignedProperties element may have just been
            // created above. The order matters: the signature properties element is appended
            // inside it.
            if (((TElXMLCustomElement)this.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties()).getXMLElement() == null) {
               if (Formatter == null) {
                  ((TElXMLDOMNode)((TElXMLCustomElement)this.FQualifyingProperties.getUnsignedProperties()).getXMLElement()).appendChild(((TElXMLCustomElement)this.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties()).saveToXML(Document));
               } else {
                  Formatter.appendElement(((TElXMLCustomElement)this.FQualifyingProperties.getUnsignedProperties()).getXMLElement(), this.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties(), Document);
                  Formatter.push(((TElXMLCustomElement)this.FQualifyingProperties.getUnsignedProperties()).getXMLElement());
               }
            }
         }

      } else {
         throw new EElXMLAdESError(726285, "QualifyingProperties object not found (or signature is not calculated).");
      }
   }

   /**
    * This rereads the properties from their XML element, then derives FXAdESForm and FXAdESVersion
    * from what was loaded.
    */
   protected void reloadUnsignedSignatureProperties() {
      TElXMLUnsignedSignatureProperties UnsignedSignatureProperties = null;
      TElXMLSignedSignatureProperties SigProps = null;
      this.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().loadFromXML(((TElXMLCustomElement)this.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties()).getXMLElement());
      SigProps = this.FQualifyingProperties.getSignedProperties().getSignedSignatureProperties();
      UnsignedSignatureProperties = this.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties();
      this.FXAdESForm = UnsignedSignatureProperties.getXAdESForm();
      // The extended form is used only when signed signature properties exist and at least one V2
      // property (signing certificate, production place or signer role) is non-empty.
      if (!SigProps.isEmpty() && (!SigProps.getSigningCertificateV2().isEmpty() || !this.FProductionPlaceV2.isEmpty() || !this.FSignerRoleV2.isEmpty())) {
         this.FXAdESForm = SBXMLAdES.xAdESFormToExtendedForm(this.FXAdESForm);
         // After extension, form 15 is lowered to 14 when neither the SigAndRefs nor the RefsOnly
         // V2 timestamp list has entries.
         if (this.FXAdESForm == 15 && this.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getSigAndRefsTimestampsV2().getCount() == 0 && this.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getRefsOnlyTimestampsV2().getCount() == 0) {
            this.FXAdESForm = 14;
         }
      }

      this.FXAdESVersion = ((TElXMLAdESElement)this.FQualifyingProperties).getXAdESVersion();
      // Version 3 is raised to 4 when any of these lists has entries. Null lists are skipped.
      if (this.FXAdESVersion == 3 && (UnsignedSignatureProperties.getTimeStampValidationDataList() != null && UnsignedSignatureProperties.getTimeStampValidationDataList().getCount() > 0 || UnsignedSignatureProperties.getRefsOnlyTimestampsV2() != null && UnsignedSignatureProperties.getRefsOnlyTimestampsV2().getCount() > 0 || UnsignedSignatureProperties.getSigAndRefsTimestampsV2() != null && UnsignedSignatureProperties.getSigAndRefsTimestampsV2().getCount() > 0 || UnsignedSignatureProperties.getArchiveTimestampsV141() != null && UnsignedSignatureProperties.getArchiveTimestampsV141().getCount() > 0)) {
         this.FXAdESVersion = 4;
      }

   }

   /**
    * Null collectors mean only the internal caches are updated.
    */
   protected final TSBXAdESValidity validateCertificate(TElX509Certificate Cert) {
      TSBXAdESValidity xsvInvalid = TSBXAdESValidity.xsvInvalid;
      TSBXAdESValidity result = this.validateCertificateAndCollectRevocationInfo(Cert, (TElCustomCertStorage)null, (TElCustomCRLStorage)null, (ArrayList)null);
      return result;
   }

   protected final TSBXAdESValidity validateCertificateAndCollectRevocationInfo(TElX509Certificate Cert, TElCustomCertStorage Certs, TElCustomCRLStorage CRLs, ArrayList OCSPResponses) {
      TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;
      TElX509CertificateValidator CertValidator = null;
      TElOCSPResponse OCSPResponse = null;
      TSBCertificateValidity Validity = TSBCertificateValidity.cvOk;
      int Reason = 0;
      Date VM = null;
      int i = 0;
      int k = 0;
      boolean Found = false;
      TElX509CertificateValidateResult Params = null;
      result = TSBXAdESValidity.xsvIncomplete;
      Validity = TSBCertificateValidity.cvChainUnvalidated;
      Reason = 0;
      // The cache is loaded before the cached storages are handed to the validator.
      this.loadPKICache();
      if (this.FCertificateValidator == null) {
         CertValidator = new TElX509CertificateValidator();
      } else {
         CertValidator = this.FCertificateValidator;
      }

      try {
         // Only a validator created here is configured. A supplied FCertificateValidator gets no
         // settings, no caller Certs, CRLs or OCSP responses and no CA-needed handler, but it
         // still receives the caches and trusted certificates below.
         if (this.FCertificateValidator == null) {
            // System storages are used only when JNI is initialized on Windows. System trust is
            // ignored regardless.
            CertValidator.setUseSystemStorages(JNI.isInitialized() && SBUtils.isWindowsOS());
            CertValidator.setIgnoreSystemTrust(true);
            CertValidator.setCheckCRL(true);
            CertValidator.setCheckOCSP(true);
            CertValidator.setOfflineMode(this.FOfflineMode);
            // Ignoring chain errors relaxes revocation, validity-period and key-usage checks and
            // trusts self-signed certificates.
            if (this.FIgnoreChainValidationErrors) {
               CertValidator.setMandatoryCRLCheck(false);
               CertValidator.setMandatoryOCSPCheck(false);
               CertValidator.setMandatoryRevocationCheck(false);
               CertValidator.setCheckValidityPeriodForTrusted(false);
               CertValidator.setIgnoreCAKeyUsage(true);
               CertValidator.setValidateInvalidCertificates(true);
               CertValidator.setForceCompleteChainValidationForTrusted(false);
               CertValidator.setImplicitlyTrustSelfSignedCertificates(true);
            }

            if (Certs != null && Certs.getCount() > 0) {
               CertValidator.addKnownCertificates(Certs);
            }

            if (CRLs != null && CRLs.getCount() > 0) {
               CertValidator.addKnownCRLs(CRLs);
            }

            // This loop form runs the body for indexes 0 to Count-1. With Count 0 the last index
            // is -1, so the body is skipped. The other loops below follow the same pattern.
            if (OCSPResponses != null) {
               int lastResponse = OCSPResponses.getCount() - 1;
               i = 0;
               if (lastResponse >= i) {
                  --i;
                  do {
                     ++i;
                     CertValidator.addKnownOCSPResponses((TElOCSPResponse)OCSPResponses.getItem(i));
                  } while(lastResponse > i);
               }
            }

            // The handler is bound by method name and these argument types, so
            // handleCACertificateNeeded must keep exactly the signature (TObject,
            // TElX509Certificate) or the binding breaks.
            Class[] argTypes = new Class[2];
            argTypes[0] = TObject.class;
            argTypes[1] = TElX509Certificate.class;
            CertValidator.setOnCACertificateNeeded(new TSBCACertificateNeededEvent(this, "handleCACertificateNeeded", argTypes));
         }

         CertValidator.addKnownCertificates(this.FCachedCertificates);
         CertValidator.addKnownCRLs(this.FCachedCRLs);
         int lastCached = this.FCachedOCSPResponses.getCount() - 1;
         i = 0;
         if (lastCached >= i) {
            --i;
            do {
               ++i;
               CertValidator.addKnownOCSPResponses((TElOCSPResponse)this.FCachedOCSPResponses.getItem(i));
            } while(lastCached > i);
         }

         if (this.FTrustedCertificates != null) {
            CertValidator.addTrustedCertificates(this.FTrustedCertificates);
         }

         // The handler sees the fully configured validator just before validate and may still
         // change it.
         this.doBeforeCertificateValidate(Cert, CertValidator);

         try {
            // Result caching is turned off so each call validates afresh against the current
            // moment and stores.
            CertValidator.setCacheValidationResults(false);
            // An empty FValidationMoment means validating at the current UTC time.
            if (SBUtils.dateTimeEquals(this.FValidationMoment, SBUtils.emptyDateTime())) {
               VM = SBUtils.utcNow();
            } else {
               VM = this.FValidationMoment;
            }

            Params = new TElX509CertificateValidateResult();

            try {
               CertValidator.validate(Cert, null, this.FForceCompleteChainValidation, VM, Params);
               Validity = Params.Validity;
               Reason = Params.Reason;
            } finally {
               // freeAndNil works through the array, and os[0] is read back to clear the local
               // reference.
               Object[] os = new Object[]{Params};
               SBUtils.freeAndNil(os);
               Params = (TElX509CertificateValidateResult)os[0];
            }
         } catch (Exception e) {
            // When the exception is not absorbed and chain errors are not ignored, the after-event
            // sees cvInvalid with reason 1 before rethrowing. Otherwise the exception is
            // swallowed, and Validity and Reason keep their starting values cvChainUnvalidated and
            // 0.
            if (SBUtils.defaultExceptionHandler(e) || !this.FIgnoreChainValidationErrors) {
               this.doAfterCertificateValidate(Cert, CertValidator, TSBCertificateValidity.cvInvalid, 1);
               throw e;
            }
         }

         this.doAfterCertificateValidate(Cert, CertValidator, Validity, Reason);
         // Ordinal 0 gives xsvValid and ordinal 2 gives xsvInvalid. Any other ordinal keeps the
         // xsvIncomplete set at the start.
         switch(Validity.fpcOrdinal()) {
         case 0:
            result = TSBXAdESValidity.xsvValid;
            break;
         case 1:
         default:
            break;
         case 2:
            result = TSBXAdESValidity.xsvInvalid;
         }

         // remember the certificates, CRLs and OCSP responses used during validation
         int lastCert = ((TElCustomCertStorage)CertValidator.getUsedCertificates()).getCount() - 1;
         i = 0;
         if (lastCert >= i) {
            --i;
            do {
               ++i;
               // The caller's storage is updated only when Certs is non-null. The cache is always
               // updated. Both skip certificates that indexOf already finds.
               if (Certs != null && Certs.indexOf(((TElCustomCertStorage)CertValidator.getUsedCertificates()).getCertificate(i)) < 0) {
                  Certs.add(((TElCustomCertStorage)CertValidator.getUsedCertificates()).getCertificate(i), true);
               }

               if (((TElCustomCertStorage)this.FCachedCertificates).indexOf(((TElCustomCertStorage)CertValidator.getUsedCertificates()).getCertificate(i)) < 0) {
                  this.FCachedCertificates.add(((TElCustomCertStorage)CertValidator.getUsedCertificates()).getCertificate(i), true);
               }
            } while(lastCert > i);
         }

         // CRLs are matched with sameCRL rather than by reference, so an equal CRL already in CRLs
         // or the cache is not added twice.
         int lastCRL = ((TElCustomCRLStorage)CertValidator.getUsedCRLs()).getCount() - 1;
         i = 0;
         if (lastCRL >= i) {
            --i;
            do {
               ++i;
               if (CRLs != null) {
                  Found = false;
                  int lastKnownCRL = CRLs.getCount() - 1;
                  k = 0;
                  if (lastKnownCRL >= k) {
                     --k;
                     do {
                        ++k;
                        if (CRLs.getCRL(k).sameCRL(((TElCustomCRLStorage)CertValidator.getUsedCRLs()).getCRL(i), true)) {
                           Found = true;
                           break;
                        }
                     } while(lastKnownCRL > k);
                  }

                  if (!Found) {
                     CRLs.add(((TElCustomCRLStorage)CertValidator.getUsedCRLs()).getCRL(i));
                  }
               }

               Found = false;
               int lastCachedCRL = ((TElCustomCRLStorage)this.FCachedCRLs).getCount() - 1;
               k = 0;
               if (lastCachedCRL >= k) {
                  --k;
                  do {
                     ++k;
                     if (((TElCustomCRLStorage)this.FCachedCRLs).getCRL(k).sameCRL(((TElCustomCRLStorage)CertValidator.getUsedCRLs()).getCRL(i), true)) {
                        Found = true;
                        break;
                     }
                  } while(lastCachedCRL > k);
               }

               if (!Found) {
                  this.FCachedCRLs.add(((TElCustomCRLStorage)CertValidator.getUsedCRLs()).getCRL(i));
               }
            } while(lastCRL > i);
         }

         // Caller and cache lists are de-duplicated with equalsTo. Each missing response is stored
         // as a new object filled by assign, not as the validator's own instance.
         int lastUsedResponse = CertValidator.getUsedOCSPResponses().getCount() - 1;
         i = 0;
         if (lastUsedResponse >= i) {
            --i;
            do {
               ++i;
               if (OCSPResponses != null) {
                  Found = false;
                  int lastKnownResponse = OCSPResponses.getCount() - 1;
                  k = 0;
                  if (lastKnownResponse >= k) {
                     --k;
                     do {
                        ++k;
                        if (((TElOCSPResponse)CertValidator.getUsedOCSPResponses().getItem(i)).equalsTo((TElOCSPResponse)OCSPResponses.getItem(k))) {
                           Found = true;
                           break;
                        }
                     } while(lastKnownResponse > k);
                  }

                  if (!Found) {
                     OCSPResponse = new TElOCSPResponse();
                     OCSPResponses.add(OCSPResponse);
                     OCSPResponse.assign((TElOCSPResponse)CertValidator.getUsedOCSPResponses().getItem(i));
                  }
               }

               Found = false;
               int lastCachedResponse = this.FCachedOCSPResponses.getCount() - 1;
               k = 0;
               if (lastCachedResponse >= k) {
                  --k;
                  do {
                     ++k;
                     if (((TElOCSPResponse)CertValidator.getUsedOCSPResponses().getItem(i)).equalsTo((TElOCSPResponse)this.FCachedOCSPResponses.getItem(k))) {
                        Found = true;
                        break;
                     }
                  } while(lastCachedResponse > k);
               }

               if (!Found) {
                  OCSPResponse = new TElOCSPResponse();
                  this.FCachedOCSPResponses.add(OCSPResponse);
                  OCSPResponse.assign((TElOCSPResponse)CertValidator.getUsedOCSPResponses().getItem(i));
               }
            } while(lastUsedResponse > i);
         }
      } finally {
         // Only a validator created in this method is freed. A supplied FCertificateValidator is
         // left alone even after an exception.
         if (this.FCertificateValidator == null) {
            Object[] os = new Object[]{CertValidator};
            SBUtils.freeAndNil(os);
            CertValidator = (TElX509CertificateValidator)os[0];
         }

      }

      return result;
   }

   /**
    * FGracePeriod is multiplied by 1000 for sleep, and zero skips the wait. The int product
    * overflows above 2147483.
    */
   protected final void allowGracePeriod() {
      if (this.FGracePeriod != 0) {
         SBThreading.sleep(this.FGracePeriod * 1000);
      }

   }

   protected final void doBeforeCertificateValidate(TElX509Certificate Cert, TElX509CertificateValidator CertValidator) {
      // Each event is raised only when a handler method is assigned.
      if (this.FOnBeforeCertificateValidate.method.code != null) {
         this.FOnBeforeCertificateValidate.invoke(this, Cert, CertValidator);
      }

   }

   protected final void doAfterCertificateValidate(TElX509Certificate Cert, TElX509CertificateValidator CertValidator, TSBCertificateValidity Validity, int Reason) {
      if (this.FOnAfterCertificateValidate.method.code != null) {
         this.FOnAfterCertificateValidate.invoke(this, Cert, CertValidator, Validity, Reason);
      }

   }

   protected final void doBeforeSaveUnsignedProperty(TElXMLAdESElement Element) {
      if (this.FOnBeforeSaveUnsignedProperty.method.code != null) {
         this.FOnBeforeSaveUnsignedProperty.invoke(this, Element);
      }

   }

   /**
    * Cert is a one-element out array and always starts as null. The cache is searched first, but
    * only when Lookup is non-null. A certificate returned by the event is added to the cache if
    * missing, and the cache's entry is returned in its place.
    */
   protected final void doCertificateNeeded(TElCertificateLookup Lookup, TElX509Certificate[] Cert) {
      int k = 0;
      Cert[0] = null;
      this.loadPKICache();
      if (Lookup != null) {
         k = this.FCachedCertificates.findFirst(Lookup);
         if (k >= 0) {
            Cert[0] = this.FCachedCertificates.getCertificate(k);
            return;
         }
      }

      if (this.FOnCertificateNeeded.method.code != null) {
         Cert[0] = this.FOnCertificateNeeded.invoke(this, Lookup);
         if (Cert[0] != null) {
            k = this.FCachedCertificates.indexOf(Cert[0]);
            if (k < 0) {
               // The new index is taken as Count before the add, so getCertificate(k) returns the
               // cache's entry. This relies on add placing it at index Count.
               k = this.FCachedCertificates.getCount();
               this.FCachedCertificates.add(Cert[0], true);
            }

            Cert[0] = this.FCachedCertificates.getCertificate(k);
         }
      }

   }

   /**
    * The lookup matches the certificate's issuer RDN against a subject RDN. The result is null
    * when neither the cache nor the event supplies a certificate.
    */
   protected final TElX509Certificate handleCACertificateNeeded(TObject Sender, TElX509Certificate Certificate) {
      TElX509Certificate result = null;
      TElCertificateLookup Lookup = null;
      result = null;
      Lookup = new TElCertificateLookup(null);

      try {
         Lookup.setCriteria(2);
         Lookup.setOptions((short)3);
         Lookup.getSubjectRDN().assign(Certificate.getIssuerRDN());
         // When bit 1 of the included-extensions mask is set, the authority key identifier's key
         // id is added as a further criterion, raising the criteria by 128.
         if ((Certificate.getExtensions().getIncluded() & 1) == 1) {
            Lookup.setCriteria(Lookup.getCriteria() + 128);
            Lookup.setSubjectKeyIdentifier(Certificate.getExtensions().getAuthorityKeyIdentifier().getKeyIdentifier());
         }

         TElX509Certificate[] certificates = new TElX509Certificate[]{result};
         this.doCertificateNeeded(Lookup, certificates);
         result = certificates[0];
      } finally {
         // The lookup is released even when doCertificateNeeded throws.
         Object[] os = new Object[]{Lookup};
         SBUtils.freeAndNil(os);
         Lookup = (TElCertificateLookup)os[0];
      }

      return result;
   }
}
