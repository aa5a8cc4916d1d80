/*
 * Holds the shared state for XML signature processing on top of TElXMLProcessor: the
 * canonicalization, signature and MAC methods, optional signature method parameters, a lazily
 * created signature object and the key used to sign or verify. updateKeyMaterial resolves that
 * key. It takes the processor's own key data first, and otherwise searches the signature's KeyInfo
 * items. It then pulls key material from a DSA, RSA, GOST, EC, X.509 or PGP source and, for
 * RSA-PSS methods, writes the padding settings into it. calculateHMAC computes MACs with a numeric
 * hash algorithm chosen from the MAC method. Three flags record which objects this processor must
 * free, and Destroy and the setters follow them.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRemoteSigningParams;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.PGP.TElPGPCustomPublicKey;
import ObnoRix.PGP.TElPGPCustomSecretKey;
import ObnoRix.PGP.TElPGPPublicKey;
import ObnoRix.PGP.TElPGPPublicSubkey;
import ObnoRix.PGP.TElPGPSecretKey;
import ObnoRix.PGP.TElPGPSecretSubkey;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLDefs;

import org.freepascal.rtl.TObject;

/**
 * FReferences, FKeyMaterial and FSignatureMethodParameters are freed only when their matching FOwn
 * flag is set, while FSignature is freed unconditionally in Destroy.
 */
public class TElXMLSigProcessor extends TElXMLProcessor {
   protected short FCanonicalizationMethod;
   protected short FSignatureCompliance;
   protected short FMACMethod;
   protected short FSignatureMethod;
   protected short FSignatureMethodType;
   /**
    * Null means no explicit parameters; for the generic RSA-PSS method updateKeyMaterial then
    * applies fixed defaults instead.
    */
   protected TElXMLAlgorithmParameters FSignatureMethodParameters;
   protected TElXMLReferenceList FReferences;
   protected String FInclNSPrefixList = SBXMLDefs.EmptyXMLString;
   protected TElXMLSignature FSignature;
   /**
    * Starts as an empty array rather than null and is released in Destroy.
    */
   protected byte[] FSignedInfo;
   /**
    * Either borrowed from a key info item or certificate, or exported from a PGP key and owned;
    * FOwnKeyMaterial tells which, and updateKeyMaterial replaces it on every call.
    */
   protected TElPublicKeyMaterial FKeyMaterial;
   /**
    * Set by updateKeyMaterial only when an accepted X.509 certificate supplied the key material;
    * otherwise null.
    */
   protected TElX509Certificate FSignerCertificate;
   /**
    * The key info item the key was taken from, recorded even when no usable material could be
    * extracted from it.
    */
   protected TElXMLKeyInfoData FSignerKeyData;
   /**
    * True only after PGP key material was exported; such material is freed before replacement and
    * in Destroy.
    */
   protected boolean FOwnKeyMaterial;
   protected boolean FOwnReferences;
   /**
    * Set when this processor created the parameter object itself; values passed to the setter stay
    * owned by the caller.
    */
   protected boolean FOwnSignatureMethodParameters;

   /**
    * Maps the MAC method to a numeric HMAC algorithm id and keys a TElHashFunction with Key and
    * the inherited crypto provider manager. It feeds the whole buffer in one update and returns
    * the finished MAC. An unsupported method raises error 725778 before any hash object exists.
    */
   protected final byte[] calculateHMAC(byte[] Buf, TElHMACKeyMaterial Key, short aMethod) {
      byte[] result = null;
      int HMACAlgorithm = 0;
      int Size = 0;
      result = new byte[0];
      Size = Buf != null ? Buf.length : 0; // Handle possible null Buf
      switch (aMethod) {
         case SBXMLSec.xmmHMAC_MD5:
            HMACAlgorithm = 29446;
            break;
         case SBXMLSec.xmmHMAC_SHA1:
            HMACAlgorithm = 29441;
            break;
         case SBXMLSec.xmmHMAC_SHA224:
            HMACAlgorithm = 29442;
            break;
         case SBXMLSec.xmmHMAC_SHA256:
            HMACAlgorithm = 29443;
            break;
         case SBXMLSec.xmmHMAC_SHA384:
            HMACAlgorithm = 29444;
            break;
         case SBXMLSec.xmmHMAC_SHA512:
            HMACAlgorithm = 29445;
            break;
         case SBXMLSec.xmmHMAC_RIPEMD160:
            HMACAlgorithm = 29447;
            break;
         default:
            {
               throw new EElXMLSecurityError(725778, "HMAC method not supported.");
            }
      }

      TElHashFunction HashFunc = new TElHashFunction(HMACAlgorithm, Key, super.FCryptoProviderManager, null);
      try {
         HashFunc.update(Buf, 0, Size);
         result = HashFunc.finish();
      } finally {
         Object[] os = new Object[] { HashFunc };
         SBUtils.freeAndNil(os);
      }

      return result;
   }

   /**
    * Rebuilds FKeyMaterial from scratch: material owned from the previous call is freed, the
    * signer fields are cleared, and then a key source is chosen and its material extracted. With
    * SecretKey set, only sources carrying a private key are accepted, and without explicit key
    * data the signature's KeyInfo is not searched at all. If nothing suitable is found,
    * FKeyMaterial stays null and no error is raised.
    */
   protected final void updateKeyMaterial(boolean SecretKey, TElRemoteSigningParams ARemoteSigningParams) {
      int I = 0; // Used in loops
      TElX509Certificate Cert = null;
      TElXMLKeyInfoItem Item = null;
      TElXMLKeyInfoData Data = null;
      Object PubKey = null;
      Object SecKey = null;
      TElPublicKeyMaterial KeyMaterial = null;
      // The previous key material is dropped first, and is freed only when this processor exported
      // it.
      if (!FOwnKeyMaterial) {
         FKeyMaterial = null;
      } else {
         Object[] os = new Object[] { FKeyMaterial };
         SBUtils.freeAndNil(os);
         FKeyMaterial = (TElPublicKeyMaterial)os[0];
      }

      FOwnKeyMaterial = false;
      FSignerCertificate = null;
      FSignerKeyData = null;
      // Explicit key data set through setKeyData takes precedence over anything in the signature's
      // KeyInfo.
      Data = super.FKeyData;
      if (Data == null) {
         if (SecretKey) {
            return;
         }

         // getSignature() creates an empty signature when none exists, so this test only skips the
         // search when that signature has no KeyInfo.
         if (getSignature().FKeyInfo != null) {
            // The first pass prefers certificate or PGP items that actually hold a key, and the
            // first match in item order wins.
            for (I = 0; I <= getSignature().getKeyInfo().getCount() - 1; I++) {
               Item = getSignature().getKeyInfo().getItem(I);
               if ((Item instanceof TElXMLKeyInfoX509Data
                  && (((TElXMLKeyInfoX509Data)Item).getCertificate() != null || ((TElXMLKeyInfoX509Data)
                  Item)
                  .getCertStorage()
                  != null))
                  || (Item instanceof TElXMLKeyInfoPGPData
                  && (((TElXMLKeyInfoPGPData)Item).getPublicKey() != null || ((TElXMLKeyInfoPGPData)
                  Item)
                  .getSecretKey()
                  != null))) {
                  Data = (TElXMLKeyInfoData)Item;
                  break;
               }
            }

            // The second pass runs only if the first found nothing, and accepts RSA, GOST 2001, EC
            // or DSA key items whose material reports a public key.
            if (Data == null) {
               for (I = 0; I <= getSignature().getKeyInfo().getCount() - 1; I++) {
                  Item = getSignature().getKeyInfo().getItem(I);
                  if ((Item instanceof TElXMLKeyInfoRSAData
                     && ((TElXMLKeyInfoRSAData)Item).getRSAKeyMaterial().getPublicKey())
                     || (Item instanceof TElXMLKeyInfoGOST2001Data
                     && ((TElXMLKeyInfoGOST2001Data)Item).getGOST2001KeyMaterial().getPublicKey())
                     || (Item instanceof TElXMLKeyInfoECData
                     && ((TElXMLKeyInfoECData)Item).getECKeyMaterial().getPublicKey())
                     || (Item instanceof TElXMLKeyInfoDSAData
                     && ((TElXMLKeyInfoDSAData)Item).getDSAKeyMaterial().getPublicKey())) {
                     Data = (TElXMLKeyInfoData)Item;
                     break;
                  }
               }
            }
         }

         if (Data == null) {
            return;
         }
      }

      // This is recorded even if the branches below end up extracting no key material.
      FSignerKeyData = Data;
      // For key value items the material is the item's own object, so the processor does not own
      // it and never frees it.
      if (Data instanceof TElXMLKeyInfoDSAData) {
         FOwnKeyMaterial = false;
         FKeyMaterial = ((TElXMLKeyInfoDSAData)Data).getDSAKeyMaterial();
      } else if (Data instanceof TElXMLKeyInfoRSAData) {
         FOwnKeyMaterial = false;
         FKeyMaterial = ((TElXMLKeyInfoRSAData)Data).getRSAKeyMaterial();
      } else if (Data instanceof TElXMLKeyInfoGOST2001Data) {
         FOwnKeyMaterial = false;
         FKeyMaterial = ((TElXMLKeyInfoGOST2001Data)Data).getGOST2001KeyMaterial();
      } else if (Data instanceof TElXMLKeyInfoECData) {
         FOwnKeyMaterial = false;
         FKeyMaterial = ((TElXMLKeyInfoECData)Data).getECKeyMaterial();
      } else if (Data instanceof TElXMLKeyInfoX509Data) {
         Cert = null;
         // With no single certificate, one is picked from the storage: an index above zero from
         // the remote signing params, otherwise index 0 when the storage has no chains, otherwise
         // the certificate at the index returned by getChain(0). An index of 0 in the params is
         // treated like no index.
         if (((TElXMLKeyInfoX509Data)Data).getCertificate() == null) {
            if (((TElXMLKeyInfoX509Data)Data).getCertStorage() != null
               && ((TElXMLKeyInfoX509Data)Data).getCertStorage().getCount() > 0) {
               if (ARemoteSigningParams != null && ARemoteSigningParams.getCertificateIndex() > 0) {
                  Cert = ((TElXMLKeyInfoX509Data)Data)
                     .getCertStorage()
                     .getCertificate(ARemoteSigningParams.getCertificateIndex());
               }
               else if (((TElXMLKeyInfoX509Data)Data).getCertStorage().getChainCount() <= 0) {
                  Cert = ((TElXMLKeyInfoX509Data)Data).getCertStorage().getCertificate(0);
               }
               else {
                  Cert = ((TElXMLKeyInfoX509Data)Data)
                     .getCertStorage()
                     .getCertificate(((TElXMLKeyInfoX509Data)Data).getCertStorage().getChain(0));
               }

               // For signing, a picked certificate without a private key is replaced by the first
               // certificate in the storage that has one, or by null. Example: with three
               // certificates, no chains and only the third holding a private key, index 0 is
               // picked first and the scan then settles on index 2.
               if (Cert != null && SecretKey && !Cert.getPrivateKeyExists()) {
                  Cert = null;
                  for (I = 0;
                     I <= ((TElXMLKeyInfoX509Data)Data).getCertStorage().getCount() - 1;
                     I++) {
                     if (((TElXMLKeyInfoX509Data)Data).getCertStorage().getCertificate(I).getPrivateKeyExists()) {
                        Cert = ((TElXMLKeyInfoX509Data)Data).getCertStorage().getCertificate(I);
                        break;
                     }
                  }
               }
            }
         }
         else {
            Cert = ((TElXMLKeyInfoX509Data)Data).getCertificate();
         }

         // The certificate is accepted only if it suits the requested operation and its public key
         // algorithm code is in this set; otherwise FKeyMaterial stays null while FSignerKeyData
         // is still set.
         if (Cert != null && (!SecretKey || Cert.getPrivateKeyExists())) {
            if ((Cert.getPublicKeyAlgorithm() == 0
               || Cert.getPublicKeyAlgorithm() == 12
               || Cert.getPublicKeyAlgorithm() == 11
               || Cert.getPublicKeyAlgorithm() == 4
               || Cert.getPublicKeyAlgorithm() == 23
               || Cert.getPublicKeyAlgorithm() == 25
               || Cert.getPublicKeyAlgorithm() == 24
               || Cert.getPublicKeyAlgorithm() == 26)
               || Cert.getPublicKeyAlgorithm() == 21) {
               FOwnKeyMaterial = false;
               FKeyMaterial = Cert.getKeyMaterial();
               FSignerCertificate = Cert;
            }
         }
      } else if (Data instanceof TElXMLKeyInfoPGPData) {
         // PGP material is exported into a new object, so this processor owns it.
         FOwnKeyMaterial = true;
         KeyMaterial = null;
         // For verification the public key is preferred: the given one, or the one attached to the
         // given secret key or subkey.
         if (!SecretKey) {
            if (((TElXMLKeyInfoPGPData)Data).getPublicKey() == null) {
               if (((TElXMLKeyInfoPGPData)Data).getSecretKey() == null) {
                  PubKey = null;
               } else if (((TElXMLKeyInfoPGPData)Data).getSecretKey() instanceof TElPGPSecretKey) {
                  PubKey = ((TElPGPSecretKey)((TElXMLKeyInfoPGPData)Data).getSecretKey()).getPublicKey();
               } else if (((TElXMLKeyInfoPGPData)Data).getSecretKey() instanceof TElPGPSecretSubkey) {
                  PubKey = ((TElPGPSecretSubkey)((TElXMLKeyInfoPGPData)Data).getSecretKey()).getPublicKey();
               } else {
                  PubKey = null;
               }
            } else {
               PubKey = ((TElXMLKeyInfoPGPData)Data).getPublicKey();
            }

            if (PubKey != null) {
               KeyMaterial = ((TElPGPCustomPublicKey)PubKey).exportKeyMaterial();
            }
         }

         // Signing, or verification with no public key available, falls back to the secret key:
         // the given one, or the one attached to the given public key or subkey.
         if (KeyMaterial == null) {
            if (((TElXMLKeyInfoPGPData)Data).getSecretKey() == null) {
               if (((TElXMLKeyInfoPGPData)Data).getPublicKey() == null) {
                  SecKey = null;
               } else if (((TElXMLKeyInfoPGPData)Data).getPublicKey() instanceof TElPGPPublicKey) {
                  SecKey = ((TElPGPPublicKey)((TElXMLKeyInfoPGPData)Data).getPublicKey()).getSecretKey();
               } else if (((TElXMLKeyInfoPGPData)Data).getPublicKey() instanceof TElPGPPublicSubkey) {
                  SecKey = ((TElPGPPublicSubkey)((TElXMLKeyInfoPGPData)Data).getPublicKey()).getSecretKey();
               } else {
                  SecKey = null;
               }
            } else {
               SecKey = ((TElXMLKeyInfoPGPData)Data).getSecretKey();
            }

            if (SecKey != null) {
               KeyMaterial = ((TElPGPCustomSecretKey)SecKey).exportKeyMaterial(false);
            }
         }

         // Only RSA and DSA material is kept; any other exported material is freed, and
         // FKeyMaterial remains null.
         if (!(KeyMaterial instanceof TElRSAKeyMaterial)
            && !(KeyMaterial instanceof TElDSAKeyMaterial)) {
            Object[] os = new Object[] { KeyMaterial };
            SBUtils.freeAndNil(os);
            KeyMaterial = (TElPublicKeyMaterial)os[0];
         } else {
            FKeyMaterial = KeyMaterial;
         }
      }

      // RSA-PSS signature methods
      if (FKeyMaterial instanceof TElRSAKeyMaterial && (FSignatureMethod >= SBXMLSec.xsmRSA_PSS && FSignatureMethod <= SBXMLSec.xsmRSA_PSS_Whirlpool_MGF1)) {
         switch (FSignatureMethod) {
            case SBXMLSec.xsmRSA_PSS:
               // Generic RSA-PSS copies the MGF, digest, salt length and trailer field from
               // explicit parameters, which must be RSA-PSS parameters or error 725786 is raised;
               // the digest method is converted to a hash algorithm id. Without parameters, the
               // same four values as in the xsmRSA_PSS_SHA256_MGF1 case are written.
               if (FSignatureMethodParameters != null) {
                  if (!(FSignatureMethodParameters instanceof TElXMLRSAPSSParameters)) {
                     throw new EElXMLSecurityError(725786, "RSA-PSS parameters expected");
                  }

                  ((TElRSAKeyMaterial)FKeyMaterial).setMGFAlgorithm(((TElXMLRSAPSSParameters)FSignatureMethodParameters).getMaskGenerationFunction());
                  ((TElRSAKeyMaterial)FKeyMaterial).setHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(((TElXMLRSAPSSParameters)FSignatureMethodParameters).getDigestMethod()));
                  ((TElRSAKeyMaterial)FKeyMaterial).setSaltSize(((TElXMLRSAPSSParameters)FSignatureMethodParameters).getSaltLength());
                  ((TElRSAKeyMaterial)FKeyMaterial).setTrailerField(((TElXMLRSAPSSParameters)FSignatureMethodParameters).getTrailerField());
               }
               else {
                  ((TElRSAKeyMaterial)FKeyMaterial).setMGFAlgorithm(513);
                  ((TElRSAKeyMaterial)FKeyMaterial).setHashAlgorithm(28932);
                  ((TElRSAKeyMaterial)FKeyMaterial).setSaltSize(32);
                  ((TElRSAKeyMaterial)FKeyMaterial).setTrailerField(1);
                  if (SecretKey
                     && (((TElRSAKeyMaterial)FKeyMaterial).getHashAlgorithm() != 28932
                     || ((TElRSAKeyMaterial)FKeyMaterial).getMGFAlgorithm() != 513
                     || ((TElRSAKeyMaterial)FKeyMaterial).getSaltSize() != 32
                     || ((TElRSAKeyMaterial)FKeyMaterial).getTrailerField() != 1)) {
                     FSignatureMethodParameters = new TElXMLRSAPSSParameters();
                     FOwnSignatureMethodParameters = true;
                     ((TElXMLRSAPSSParameters)FSignatureMethodParameters).setMaskGenerationFunction(((TElRSAKeyMaterial)FKeyMaterial).getMGFAlgorithm());
                     ((TElXMLRSAPSSParameters)FSignatureMethodParameters)
                        .setDigestMethod(SBXMLSec.hashAlgorithmToDigestMethod(((TElRSAKeyMaterial)FKeyMaterial).getHashAlgorithm()));
                     ((TElXMLRSAPSSParameters)FSignatureMethodParameters).setSaltLength(((TElRSAKeyMaterial)FKeyMaterial).getSaltSize());
                     ((TElXMLRSAPSSParameters)FSignatureMethodParameters).setTrailerField(((TElRSAKeyMaterial)FKeyMaterial).getTrailerField());
                  }
               }
               break;
            // Each fixed PSS method writes its own hash id and salt size with the same MGF and
            // trailer values, then clears any explicit parameters, so getSignatureMethodParameters
            // returns null afterwards.
            case SBXMLSec.xsmRSA_PSS_MD5_MGF1:
               ((TElRSAKeyMaterial)FKeyMaterial).setMGFAlgorithm(513);
               ((TElRSAKeyMaterial)FKeyMaterial).setHashAlgorithm(28930);
               ((TElRSAKeyMaterial)FKeyMaterial).setSaltSize(16);
               ((TElRSAKeyMaterial)FKeyMaterial).setTrailerField(1);
               clearSignatureMethodParameters();
               break;
            case SBXMLSec.xsmRSA_PSS_SHA1_MGF1:
               ((TElRSAKeyMaterial)FKeyMaterial).setMGFAlgorithm(513);
               ((TElRSAKeyMaterial)FKeyMaterial).setHashAlgorithm(28929);
               ((TElRSAKeyMaterial)FKeyMaterial).setSaltSize(20);
               ((TElRSAKeyMaterial)FKeyMaterial).setTrailerField(1);
               clearSignatureMethodParameters();
               break;
            case SBXMLSec.xsmRSA_PSS_SHA224_MGF1:
               ((TElRSAKeyMaterial)FKeyMaterial).setMGFAlgorithm(513);
               ((TElRSAKeyMaterial)FKeyMaterial).setHashAlgorithm(28935);
               ((TElRSAKeyMaterial)FKeyMaterial).setSaltSize(28);
               ((TElRSAKeyMaterial)FKeyMaterial).setTrailerField(1);
               clearSignatureMethodParameters();
               break;
            case SBXMLSec.xsmRSA_PSS_SHA256_MGF1:
               ((TElRSAKeyMaterial)FKeyMaterial).setMGFAlgorithm(513);
               ((TElRSAKeyMaterial)FKeyMaterial).setHashAlgorithm(28932);
               ((TElRSAKeyMaterial)FKeyMaterial).setSaltSize(32);
               ((TElRSAKeyMaterial)FKeyMaterial).setTrailerField(1);
               clearSignatureMethodParameters();
               break;
            case SBXMLSec.xsmRSA_PSS_SHA384_MGF1:
               ((TElRSAKeyMaterial)FKeyMaterial).setMGFAlgorithm(513);
               ((TElRSAKeyMaterial)FKeyMaterial).setHashAlgorithm(28933);
               ((TElRSAKeyMaterial)FKeyMaterial).setSaltSize(48);
               ((TElRSAKeyMaterial)FKeyMaterial).setTrailerField(1);
               clearSignatureMethodParameters();
               break;
            case SBXMLSec.xsmRSA_PSS_SHA512_MGF1:
               ((TElRSAKeyMaterial)FKeyMaterial).setMGFAlgorithm(513);
               ((TElRSAKeyMaterial)FKeyMaterial).setHashAlgorithm(28934);
               ((TElRSAKeyMaterial)FKeyMaterial).setSaltSize(64);
               ((TElRSAKeyMaterial)FKeyMaterial).setTrailerField(1);
               clearSignatureMethodParameters();
               break;
            case SBXMLSec.xsmRSA_PSS_RIPEMD160_MGF1:
               ((TElRSAKeyMaterial)FKeyMaterial).setMGFAlgorithm(513);
               ((TElRSAKeyMaterial)FKeyMaterial).setHashAlgorithm(28937);
               ((TElRSAKeyMaterial)FKeyMaterial).setSaltSize(20);
               ((TElRSAKeyMaterial)FKeyMaterial).setTrailerField(1);
               clearSignatureMethodParameters();
               break;
            case SBXMLSec.xsmRSA_PSS_Whirlpool_MGF1:
               ((TElRSAKeyMaterial)FKeyMaterial).setMGFAlgorithm(513);
               ((TElRSAKeyMaterial)FKeyMaterial).setHashAlgorithm(28941);
               ((TElRSAKeyMaterial)FKeyMaterial).setSaltSize(64);
               ((TElRSAKeyMaterial)FKeyMaterial).setTrailerField(1);
               clearSignatureMethodParameters();
               break;
         }
      }
   }

   /**
    * Creates the signature on first use with the crypto provider manager current at that moment;
    * later calls return the same instance, which Destroy frees.
    */
   public final TElXMLSignature getSignature() {
      TElXMLSignature result = null;
      if (FSignature == null) {
         FSignature = new TElXMLSignature();
         FSignature.setCryptoProviderManager(super.FCryptoProviderManager);
      }

      result = FSignature;
      return result;
   }

   /**
    * Assigning the current instance does nothing. A different value frees the old one only if this
    * processor created it, and the caller keeps ownership of the new value.
    */
   public final void setSignatureMethodParameters(TElXMLAlgorithmParameters Value) {
      if (FSignatureMethodParameters != Value) {
         if (FOwnSignatureMethodParameters) {
            Object[] os = new Object[] { FSignatureMethodParameters };
            SBUtils.freeAndNil(os);
            FSignatureMethodParameters = (TElXMLAlgorithmParameters)os[0];
         }

         FSignatureMethodParameters = Value;
         FOwnSignatureMethodParameters = false;
      }
   }

   /**
    * Defaults are compliance xscDSIG, MAC xmmHMAC_SHA1, signature xsmRSA_SHA1 of type xmtSig, with
    * no references, signature, key or parameters yet and nothing owned.
    */
   public TElXMLSigProcessor(TObject AOwner) {
      super(AOwner);
      FCanonicalizationMethod = 1;
      FSignatureCompliance = SBXMLSec.xscDSIG;
      FMACMethod = SBXMLSec.xmmHMAC_SHA1;
      FSignatureMethod = SBXMLSec.xsmRSA_SHA1;
      FSignatureMethodType = SBXMLSec.xmtSig;
      FReferences = null;
      FOwnReferences = false;
      FSignature = null;
      FSignedInfo = new byte[0];
      FKeyMaterial = null;
      FOwnKeyMaterial = false;
      FSignatureMethodParameters = null;
      FOwnSignatureMethodParameters = false;
      FSignerCertificate = null;
      FSignerKeyData = null;
   }

   /**
    * Same as passing a null owner.
    */
   public TElXMLSigProcessor() {
      this((TObject)null);
   }

   @Override
   public void Destroy() {
      if (!FOwnReferences) {
         FReferences = null;
      } else {
         Object[] os = new Object[] { FReferences };
         SBUtils.freeAndNil(os);
         FReferences = (TElXMLReferenceList)os[0];
      }

      if (!FOwnKeyMaterial) {
         FKeyMaterial = null;
      } else {
         Object[] os = new Object[] { FKeyMaterial };
         SBUtils.freeAndNil(os);
         FKeyMaterial = (TElPublicKeyMaterial)os[0];
      }

      clearSignatureMethodParameters();
      Object[] signatureHolder = new Object[] { FSignature };
      SBUtils.freeAndNil(signatureHolder);
      FSignature = (TElXMLSignature)signatureHolder[0];
      byte[][] signedInfoHolder = new byte[][] { FSignedInfo };
      SBUtils.releaseArray(signedInfoHolder);
      FSignedInfo = signedInfoHolder[0];
      String[] prefixListHolder = new String[] { FInclNSPrefixList };
      SBUtils.releaseString(prefixListHolder);
      FInclNSPrefixList = prefixListHolder[0];
      FSignerCertificate = null;
      FSignerKeyData = null;
      super.Destroy();
   }

   /**
    * Frees the parameters only when this processor created them; either way the field ends null
    * and unowned.
    */
   public final void clearSignatureMethodParameters() {
      if (!FOwnSignatureMethodParameters) {
         FSignatureMethodParameters = null;
      } else {
         Object[] os = new Object[] { FSignatureMethodParameters };
         SBUtils.freeAndNil(os);
         FSignatureMethodParameters = (TElXMLAlgorithmParameters)os[0];
      }

      FOwnSignatureMethodParameters = false;
   }

   /**
    * Reads the key data kept in the base class, which is the first source updateKeyMaterial
    * consults.
    */
   public TElXMLKeyInfoData getKeyData() {
      TElXMLKeyInfoData result = null;
      result = super.FKeyData;
      return result;
   }

   /**
    * Only stores the reference, without taking ownership; FKeyMaterial is not recomputed until
    * updateKeyMaterial runs again.
    */
   public void setKeyData(TElXMLKeyInfoData Value) {
      super.FKeyData = Value;
   }

   /**
    * Returns null after clearSignatureMethodParameters, which the fixed RSA-PSS methods trigger
    * during updateKeyMaterial.
    */
   public TElXMLAlgorithmParameters getSignatureMethodParameters() {
      TElXMLAlgorithmParameters result = null;
      result = FSignatureMethodParameters;
      return result;
   }

   static  {
      // Calls a helper with an empty body, so class loading sets nothing up here.
      fpc_init_typed_consts_helper();
   }

   public static void fpc_init_typed_consts_helper() {
   }
}
