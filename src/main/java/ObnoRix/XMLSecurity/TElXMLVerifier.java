/*
 * Verifies XML digital signatures. load finds a Signature element, or an AuthSignature element in
 * the H003 namespace, and parses it into the inherited signature object. It then canonicalizes
 * SignedInfo into FSignedInfo, maps the SignatureMethod URI to a MAC or signature method code, and
 * resolves each reference's target node to set the enveloped, enveloping or detached type.
 * validateSignature checks FSignedInfo against the signature value, passing it to a DSA, ECDSA,
 * GOST or RSA helper, or comparing an HMAC. validateReference recomputes reference digests, and
 * removeSignature takes the signature out of its DOM. load must run first, and every load starts
 * by calling clear, so nothing from an earlier signature carries over.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElGOST2001KeyMaterial;
import ObnoRix.Base.TElGOST2001PublicKeyCrypto;
import ObnoRix.Base.TElGOST94KeyMaterial;
import ObnoRix.Base.TElGOST94PublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBPublicKeyCryptoEncoding;
import ObnoRix.Base.TSBPublicKeyVerificationResult;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElXMLVerifier extends TElXMLSigProcessor {
    /**
     * Set by validateSignature when it skipped verification because the key material or HMAC key
     * was absent or of the wrong kind for the signature method. A false result with this flag set
     * therefore means "not checked", not "invalid". It is reset at the start of every
     * validateSignature and by clear.
     */
    protected boolean FKeyDataNeeded;

    /**
     * Optional XAdES processor that load hands this verifier to. Destroy only drops the field and
     * does not free it, so the caller who set it keeps control of its lifetime.
     */
    protected TElXAdESVerifier FXAdESProcessor;

    /**
     * Resets all per-signature state so a new load starts empty. The reference list is freed only
     * when FOwnReferences says this verifier owns it. Otherwise the field is just nulled, because
     * load takes the list straight from the signature's SignedInfo.
     */
    protected final void clear() {
        if (!FOwnReferences) {
            FReferences = (TElXMLReferenceList) null;
        } else {
            Object[] ref0 = new Object[1]; ref0[0] = FReferences;
            SBUtils.freeAndNil(ref0);
            FReferences = (TElXMLReferenceList) ref0[0];
        }
        FOwnReferences = false;
        FKeyName = SBXMLDefs.EmptyXMLString;
        FSignedInfo = new byte[0];
        // freeAndNil works through a one-slot holder array, and reading the slot back is what
        // leaves FSignature null.
        Object[] ref1 = new Object[1]; ref1[0] = FSignature;
        SBUtils.freeAndNil(ref1);
        FSignature = (TElXMLSignature) ref1[0];
        clearSignatureMethodParameters();
        FSignatureType = 0;
        FKeyDataNeeded = false;
    }

    /**
     * Hashes Buf with SHA-1 or SHA-256 and verifies Sig against that hash with the DSA key. Sig
     * may already be in the encoded form the crypto object accepts, or it may be raw R followed by
     * S. The raw form is recognized only by its length being exactly twice the byte size of Q, and
     * it is re-encoded first. The crypto result is returned unchanged, and validateSignature
     * counts only the ordinal-0 result as a pass.
     */
    protected final TSBPublicKeyVerificationResult verifyDSA(byte[] Buf, byte[] Sig, TElDSAKeyMaterial KeyMaterial, short AMethod) {
        byte[] HashBuf = new byte[0];
        byte[] Blob = new byte[0];
        byte[] R = new byte[0];
        byte[] S = new byte[0];
        TSBPublicKeyVerificationResult result = TSBPublicKeyVerificationResult.pkvrSuccess;
        TElDSAPublicKeyCrypto Crypto = null;
        int QSize = 0;
        int BlobSize = 0;
        int HashAlg = 0;
        short DigestMethod = 0;

        // method 12 is DSA with SHA-256, everything else uses SHA-1
        if (AMethod != SBXMLSec.xsmDSA_SHA256) {
            // The digest method and the hash identifier handed to setHashAlgorithm are chosen
            // together, so the crypto object is told which hash produced the already computed
            // HashBuf.
            DigestMethod = SBXMLSec.xdmSHA1;
            HashAlg = 28929;
        } else {
            DigestMethod = SBXMLSec.xdmSHA256;
            HashAlg = 28932;
        }
        
        // HashBuf is the finished digest. setInputIsHash(true) below stops the crypto object from
        // hashing it a second time.
        HashBuf = SBXMLSec.calculateDigest(Buf, DigestMethod, FCryptoProviderManager, null);
        Crypto = new TElDSAPublicKeyCrypto(4, FCryptoProviderManager, null);
        try {
            Crypto.setKeyMaterial(KeyMaterial);
            Crypto.setInputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);            
            Crypto.setOutputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
            Crypto.setInputIsHash(true);
            Crypto.setHashAlgorithm(HashAlg);
            
            // checking if the signature is in the R#S format - in this case we must encode it to Blob
            int unicodeExpr = 0;
            // Byte length of Q, rounded up. For example, QBits 160 gives (160 + 7) >>> 3 = 20, so
            // a raw signature is 40 bytes. QBits 256 gives 32, so a raw signature is 64 bytes.
            QSize = (int)((KeyMaterial.getQBits() + 7) >>> 3);
            // A null signature counts as length 0, so it never matches 2 * QSize and goes straight
            // to verifyDetached.
            if (Sig != null) unicodeExpr = Sig.length; else unicodeExpr = 0;
			
            // Any other length is passed on unchanged. With a 160-bit Q, a 40-byte value takes the
            // re-encoding branch, while a 46-byte value does not.
            if (QSize << 1 != unicodeExpr ) {
                result = Crypto.verifyDetached(HashBuf, 0, (HashBuf != null) ? HashBuf.length : 0, Sig, 0, (Sig != null) ? Sig.length : 0);
            } else {
                // Preset to invalid so the method reports failure if the second encoding call does
                // not succeed.
                result = TSBPublicKeyVerificationResult.pkvrInvalidSignature;
                BlobSize = 0;
                // R is taken from the first QSize bytes of Sig and S from the next QSize bytes.
                R = (byte[]) system.fpc_setlength_dynarr_generic(R, new byte[QSize], false, true);
                SBUtils.sbMove(Sig, 0, R, 0, QSize);
                S = (byte[]) system.fpc_setlength_dynarr_generic(S, new byte[QSize], false, true);
                SBUtils.sbMove(Sig, QSize, S, 0, QSize);
                // The first encodeDSASignature call gets an empty Blob and a size of 0, and its
                // return value is ignored. Only the size it writes back into ref0 is used, to
                // allocate Blob for the second call.
                int[] ref0 = new int[1]; ref0[0] = BlobSize;
                byte[][] ref1 = new byte[1][]; system.fpc_initialize_array_dynarr(ref1, 0);
                ref1[0] = Blob;
                
                SBUtils.encodeDSASignature(R, S, ref1, ref0);
                
                Blob = ref1[0];
                BlobSize = ref0[0];
                Blob = (byte[]) system.fpc_setlength_dynarr_generic(Blob, new byte[BlobSize], false, true);

                ref0 = new int[1]; ref0[0] = BlobSize;
                ref1 = new byte[1][]; system.fpc_initialize_array_dynarr(ref1, 0);
                ref1[0] = Blob;
                                
                // The real encoding happens here. Verification runs only when this call reports
                // success.
                boolean encoded = SBUtils.encodeDSASignature(R, S, ref1, ref0);
                Blob = ref1[0];
                BlobSize = ref0[0];
                if (encoded) {
                    result = Crypto.verifyDetached(HashBuf, 0, (HashBuf != null) ? HashBuf.length : 0, Blob, 0, BlobSize);
                }
            }
        } finally {
            // Runs even when verification throws: the crypto object is freed, and the hash and
            // blob buffers are released.
            Object[] ref0 = new Object[1]; ref0[0] = Crypto;
            SBUtils.freeAndNil(ref0);
            Crypto = (TElDSAPublicKeyCrypto) ref0[0];
            byte[][] ref1 = new byte[1][]; system.fpc_initialize_array_dynarr(ref1, 0);            
            ref1[0] = HashBuf;
            SBUtils.releaseArray(ref1);
            HashBuf = ref1[0];
            ref1[0] = Blob;
            SBUtils.releaseArray(ref1);
            Blob = ref1[0];
        }
        return result;
    }

    /**
     * Same flow as verifyDSA, but the digest is derived from the signature method, and the raw
     * form is r followed by s, each as wide as the curve field. A raw signature is re-encoded
     * through the crypto object's own encodeSignature. Unlike the DSA path, the encoding result is
     * not checked before verifyDetached runs.
     */
    protected final TSBPublicKeyVerificationResult verifyECDSA(byte[] Buf, byte[] Sig, TElECKeyMaterial KeyMaterial, short AMethod) {
        byte[] Hash = new byte[0];
        byte[] Blob = new byte[0];
        TSBPublicKeyVerificationResult result = TSBPublicKeyVerificationResult.pkvrSuccess;
        TElECDSAPublicKeyCrypto Crypto = null;
        int Size = 0;
        int BlobSize = 0;
        short DigestMethod = SBXMLSec.getDigestMethodFromSignatureMethod(AMethod);
        Hash = SBXMLSec.calculateDigest(Buf, DigestMethod, FCryptoProviderManager, null);
        Crypto = new TElECDSAPublicKeyCrypto(21, FCryptoProviderManager, null);
        try {
            Crypto.setKeyMaterial(KeyMaterial);
            Crypto.setInputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);            
            Crypto.setOutputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
            Crypto.setInputIsHash(true);
            Crypto.setHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(DigestMethod));
            // Field bytes, rounded up. For example, 256 field bits give 32, so a raw signature is
            // 64 bytes. 521 bits give (521 + 7) >>> 3 = 66, so it is 132 bytes.
            Size = (int)((KeyMaterial.getFieldBits() + 7) >>> 3);
            
            int unicodeExpr = 0;
            if (Sig != null) {
                unicodeExpr = Sig.length;
            } else {
                unicodeExpr = 0;
            }
            
            if (Size << 1 != unicodeExpr ) { 
                result = Crypto.verifyDetached(Hash, 0, (Hash != null) ? Hash.length : 0, Sig, 0, (Sig != null) ? Sig.length : 0);
            } else {
                result = TSBPublicKeyVerificationResult.pkvrInvalidSignature;
                BlobSize = 0;
                byte[][] ref0 = new byte[1][]; system.fpc_initialize_array_dynarr(ref0, 0);
                ref0[0] = Blob;
                int[] ref1 = new int[1]; ref1[0] = BlobSize;                
                
                // r is read from Sig[0, Size) and s from Sig[Size, 2*Size). This first call only
                // writes the needed size into ref1, which is used to size Blob for the second
                // call.
                Crypto.encodeSignature(Sig, 0, Size, Sig, Size, Size, ref0, 0, ref1);
                Blob = ref0[0];
                BlobSize = ref1[0];
                Blob = (byte[]) system.fpc_setlength_dynarr_generic(Blob, new byte[BlobSize], false, true);
                ref0 = new byte[1][]; system.fpc_initialize_array_dynarr(ref0, 0);
                ref0[0] = Blob;
                ref1 = new int[1]; ref1[0] = BlobSize;
                Crypto.encodeSignature(Sig, 0, Size, Sig, Size, Size, ref0, 0, ref1);
                Blob = ref0[0];
                BlobSize = ref1[0];
                // Called whatever the second encodeSignature call returned. Its output in Blob and
                // BlobSize is what gets verified.
                result = Crypto.verifyDetached(Hash, 0, (Hash != null) ? Hash.length : 0, Blob, 0, BlobSize);
            }
        } finally {
            Object[] ref0 = new Object[1]; ref0[0] = Crypto;
            SBUtils.freeAndNil(ref0);
            Crypto = (TElECDSAPublicKeyCrypto) ref0[0];
            byte[][] ref1 = new byte[1][]; system.fpc_initialize_array_dynarr(ref1, 0);            
            ref1[0] = Hash;
            SBUtils.releaseArray(ref1);
            Hash = ref1[0];
        }
        
        return result;
    }

    /**
     * Hashes Buf with the GOST digest and the signature method parameters stored by load, then
     * verifies Sig unchanged against that hash. KeyMaterial is typed generally here.
     * validateSignature has already checked that it is the GOST 94 or GOST 2001 class matching
     * AMethod.
     */
    protected final TSBPublicKeyVerificationResult verifyGOST(byte[] Buf, byte[] Sig, TElPublicKeyMaterial KeyMaterial, short AMethod, TElXMLAlgorithmParameters Parameters) {
        byte[] HashBuf = new byte[0];
        TSBPublicKeyVerificationResult result = TSBPublicKeyVerificationResult.pkvrSuccess;
        TElPublicKeyCrypto Crypto = null;
        HashBuf = SBXMLSec.calculateDigest(Buf, SBXMLSec.xdmGOST, Parameters, FCryptoProviderManager, null);
        
        // method 8 is GOST R 34.10-94, everything else GOST R 34.10-2001
        if (AMethod != SBXMLSec.xsmGOST1994) {
            // validateSignature calls this method only for the two GOST methods, so in practice
            // this branch handles GOST 2001.
            Crypto = new TElGOST2001PublicKeyCrypto(FCryptoProviderManager, null);
        } else {
            Crypto = new TElGOST94PublicKeyCrypto(FCryptoProviderManager, null);
        }
        try {
            Crypto.setKeyMaterial(KeyMaterial);
            Crypto.setInputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);            
            Crypto.setOutputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
            Crypto.setInputIsHash(true);
            Crypto.setHashAlgorithm(28940);
            result = Crypto.verifyDetached(HashBuf, 0, (HashBuf != null) ? HashBuf.length : 0, Sig, 0, (Sig != null) ? Sig.length : 0);
        } finally {
            Object[] ref0 = new Object[1]; ref0[0] = Crypto;
            SBUtils.freeAndNil(ref0);
            Crypto = (TElPublicKeyCrypto) ref0[0];
            byte[][] ref1 = new byte[1][]; system.fpc_initialize_array_dynarr(ref1, 0);            
            ref1[0] = HashBuf;
            SBUtils.releaseArray(ref1);
            HashBuf = ref1[0];
        }
        
        return result;
    }

    /**
     * Hashes Buf and verifies Sig with the RSA key, using PKCS#1 or PSS depending on AMethod. The
     * digest follows the signature method, except for generic RSA-PSS, where the URI names no
     * hash. Method codes outside the accepted ranges skip verification and end in the "not
     * supported" error after the block.
     */
    protected final TSBPublicKeyVerificationResult verifyRSA(byte[] Buf, byte[] Sig, TElRSAKeyMaterial KeyMaterial, short AMethod) {
        byte[] HashBuf = new byte[0];
        TSBPublicKeyVerificationResult result = TSBPublicKeyVerificationResult.pkvrSuccess;
        TElRSAPublicKeyCrypto Crypto = null;
        int Algorithm = 0;
        short DigestMethod = SBXMLSec.getDigestMethodFromSignatureMethod(AMethod);
        // for generic RSA-PSS the digest comes from the key material
        if (AMethod == SBXMLSec.xsmRSA_PSS) {
        	DigestMethod = SBXMLSec.hashAlgorithmToDigestMethod(KeyMaterial.getHashAlgorithm());
        }
        HashBuf = SBXMLSec.calculateDigest(Buf, DigestMethod, FCryptoProviderManager, null);
        
        // methods 1..6 and 10..11 use PKCS#1, 19..27 use PSS; others are not RSA methods
        FDoSwitchStatement : 
        {
            short vns5 = AMethod;
	        // The nested subtractions form a range switch. For AMethod 20: 20-1=19 > 5, 20-6=14 is
	        // not < 4, 20-10=10 > 1, then 20-11=9 is >= 8 and 9-8=1 <= 8, so Algorithm becomes 11.
	        // For AMethod 12: 12-11=1 < 8, so control breaks out to the throw.
	        if (vns5 >= 1) { 
	            if (!((vns5 - 1) > 5)) {                
	                Algorithm = 0;
	            } else {
	                if (!((vns5 - 1 - 5) < 4)) {                    
	                    if (!((vns5 - 1 - 5 - 4) > 1)) {                        
	                        Algorithm = 0;
	                    } else {
	                        if ((vns5 - 1 - 5 - 4 - 1) >= 8 && (vns5 - 1 - 5 - 4 - 1 - 8) <= 8 ) { 
	                            Algorithm = 11;      
	                        } else {
	                            break FDoSwitchStatement;
	                        }
	                    }
	                } else {
	                    break FDoSwitchStatement;
	                }
	            }
            } else {
                break FDoSwitchStatement;
            }
            // The same Algorithm value goes to the constructor and, below, chooses PSS (11) or
            // PKCS#1 (0), so the two settings never disagree.
            Crypto = new TElRSAPublicKeyCrypto(Algorithm, FCryptoProviderManager, null);
            try {
                Crypto.setKeyMaterial(KeyMaterial);
                Crypto.setInputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);            
                Crypto.setOutputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
                Crypto.setInputIsHash(true);
                Crypto.setUseAlgorithmPrefix(true);
                
                if (Algorithm != 11) {
                    Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
                } else {
                    Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPSS);
                }
                Crypto.setHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(DigestMethod));
                result = Crypto.verifyDetached(HashBuf, 0, (HashBuf != null) ? HashBuf.length : 0, Sig, 0, (Sig != null) ? Sig.length : 0);
            } finally {
                Object[] ref0 = new Object[1]; ref0[0] = Crypto;
                SBUtils.freeAndNil(ref0);
                Crypto = (TElRSAPublicKeyCrypto) ref0[0];
                byte[][] ref1 = new byte[1][]; system.fpc_initialize_array_dynarr(ref1, 0);            
                ref1[0] = HashBuf;
                SBUtils.releaseArray(ref1);
                HashBuf = ref1[0];
            }
            // Returning from inside the labelled block is the only way to skip the throw after it.
            // Every break leads to the exception.
            return result;
        }
        throw new EElXMLSecurityError(725779, "Signature method not supported for this type of the certificate.");
    }

    /**
     * No XAdES processor by default; load then does no XAdES processing unless one is set first.
     */
    public TElXMLVerifier(TObject AOwner) {
        super(AOwner);
        FXAdESProcessor = (TElXAdESVerifier) null;
    }
    
    public TElXMLVerifier() {    	
    	this((TObject) null);
    }

    /**
     * Both the HMAC key and the XAdES processor come from the caller through setters, so Destroy
     * drops the references without freeing them.
     */
    @Override
    public void Destroy() {
    	FHMACKey = (TElXMLKeyInfoHMACData) null;
        FXAdESProcessor = (TElXAdESVerifier) null;
        super.Destroy();
    }

    /**
     * Key for the MAC signature methods. validateSignature uses only its getKey(). When it is null
     * on a MAC signature, validateSignature sets FKeyDataNeeded and returns false.
     */
    protected TElXMLKeyInfoHMACData FHMACKey = (TElXMLKeyInfoHMACData) null;

    public TElXMLKeyInfoHMACData getHMACKey() {
        TElXMLKeyInfoHMACData result = (TElXMLKeyInfoHMACData) null;
        result = FHMACKey;
        return result;
    }

    public void setHMACKey(TElXMLKeyInfoHMACData Value) {        
        FHMACKey = Value;
    }

    /**
     * Bit set built by load. Each resolved content reference ORs in xstEnveloped or xstEnveloping,
     * so both bits can be set together. xstDetached is assigned on its own, and only when nothing
     * was found.
     */
    protected short FSignatureType = 0;

    /**
     * Parses a signature into this verifier's state and prepares everything validateSignature and
     * validateReference read. Element may be the signature itself or any ancestor of it. When no
     * suitable element is found, or the signature algorithm URI is not recognized, load throws.
     */
    public final void load(TElXMLDOMElement Element) {
        String text = "";
        TElXMLDOMElement T = (TElXMLDOMElement) null;
        TElXMLReference Ref = (TElXMLReference) null;
        int i = 0;
        boolean Found = false;
        // clear runs before the null check, so even load(null), which throws, drops the previous
        // signature's state.
        clear();
        if (Element != null) {
            // Element is taken as the signature when its local name is Signature and either its
            // namespace is the XML-DSig one or its prefix is ds. Otherwise a descendant is
            // searched for, first by XML-DSig Signature, then by H003 AuthSignature.
            if (!((system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Signature") == 0) && (((system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0) || (system.fpc_unicodestr_compare_equal(Element.getPrefix(), "ds") == 0))))) {
                // Element is not a Signature element itself, so look for one inside it
                T = SBXMLUtils.findElementByName(Element, "Signature", "http://www.w3.org/2000/09/xmldsig#");
                if (T == null) {
                    // An element that is itself an H003 AuthSignature is used as it stands. Only
                    // when neither it nor any descendant qualifies does load throw.
                    if ((system.fpc_unicodestr_compare_equal(Element.getLocalName(), "AuthSignature") == 0) && (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.ebics.org/H003") == 0)) {
                        // everything ok
                    } else {
                        T = SBXMLUtils.findElementByName(Element, "AuthSignature", "http://www.ebics.org/H003");
                        if (T == null) {
                            throw new EElXMLSecurityError(725009, "Invalid XML element.");
                        } else {
                            Element = T;
                        }
                    }
                } else {
                    Element = T;
                }
            
            }
            // Parsing comes first, because the canonicalization method and inclusive prefix list
            // read here decide how SignedInfo is serialized below.
            getSignature().loadFromXML(Element);
            FCanonicalizationMethod = SBXMLUtils.uriToCanonicalizationMethod(getSignature().getSignedInfo().getCanonicalizationMethod());
            FInclNSPrefixList = getSignature().getSignedInfo().getInclusiveNamespacesPrefixList();
            FSignatureCompliance = getSignature().getSignatureCompliance();
            
            try {
	            // FSignedInfo holds the canonical SignedInfo as UTF-8 bytes, which is exactly what
	            // the signature value is checked against. Without a SignedInfo child it stays
	            // empty, and validateSignature then returns false.
	            T = SBXMLSec.findChildElementSig(Element, "SignedInfo");
	            if (T != null) {
	                text = T.getOuterXMLCanonical(FCanonicalizationMethod, FInclNSPrefixList);
	                FSignedInfo = SBStrUtils.strToUTF8(text);
	            }
	
	            // Each known URI sets either the MAC type with FMACMethod or the signature type
	            // with FSignatureMethod. RSA-RIPEMD160 is accepted under two spellings. Any other
	            // URI throws, and the finally block still releases text.
	            text = getSignature().getSignedInfo().getSignatureMethod().getAlgorithm();
	            if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2001/04/xmldsig-more#hmac-md5") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtMAC;
	                FMACMethod = SBXMLSec.xmmHMAC_MD5;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2000/09/xmldsig#hmac-sha1") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtMAC;
	                FMACMethod = SBXMLSec.xmmHMAC_SHA1;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2001/04/xmldsig-more#hmac-sha224") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtMAC;
	                FMACMethod = SBXMLSec.xmmHMAC_SHA224;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtMAC;
	                FMACMethod = SBXMLSec.xmmHMAC_SHA256;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2001/04/xmldsig-more#hmac-sha384") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtMAC;
	                FMACMethod = SBXMLSec.xmmHMAC_SHA384;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2001/04/xmldsig-more#hmac-sha512") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtMAC;
	                FMACMethod = SBXMLSec.xmmHMAC_SHA512;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2001/04/xmldsig-more#hmac-ripemd160") == 0) { 
	                FSignatureMethodType = SBXMLSec.xmtMAC;
	                FMACMethod = SBXMLSec.xmmHMAC_RIPEMD160;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2000/09/xmldsig#dsa-sha1") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmDSS;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2000/09/xmldsig#rsa-sha1") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmRSA_SHA1;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2001/04/xmldsig-more#rsa-md5") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmRSA_MD5;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2007/05/xmldsig-more#rsa-sha224") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmRSA_SHA224;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmRSA_SHA256;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmRSA_SHA384;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmRSA_SHA512;
	            } else if ((system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160") == 0) || (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2001/04/xmldsig-more/rsa-ripemd160") == 0)) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmRSA_RIPEMD160;
	            } else if (SBXMLDefs.xmlSignatureAlgorithmGOSTR341094_GOSTR3411.isEqual(text)) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmGOST1994;
	            } else if (SBXMLDefs.xmlSignatureAlgorithmGOSTR34102001_GOSTR3411.isEqual(text)) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmGOST2001;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2007/05/xmldsig-more#rsa-whirlpool") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmRSA_Whirlpool;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2009/xmldsig11#dsa-sha256") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmDSA_SHA256;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmECDSA_SHA1;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmECDSA_SHA224;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmECDSA_SHA256;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmECDSA_SHA384;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmECDSA_SHA512;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2007/05/xmldsig-more#ecdsa-ripemd160") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmECDSA_RIPEMD160;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2007/05/xmldsig-more#ecdsa-whirlpool") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmECDSA_Whirlpool;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2007/05/xmldsig-more#rsa-pss") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmRSA_PSS;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2007/05/xmldsig-more#md5-rsa-MGF1") == 0) {
	            	FSignatureMethodType = SBXMLSec.xmtSig;
	            	FSignatureMethod = SBXMLSec.xsmRSA_PSS_MD5_MGF1;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2007/05/xmldsig-more#sha1-rsa-MGF1") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmRSA_PSS_SHA1_MGF1;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2007/05/xmldsig-more#sha224-rsa-MGF1") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmRSA_PSS_SHA224_MGF1;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmRSA_PSS_SHA256_MGF1;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmRSA_PSS_SHA384_MGF1;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmRSA_PSS_SHA512_MGF1;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2007/05/xmldsig-more#ripemd160-rsa-MGF1") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmRSA_PSS_RIPEMD160_MGF1;
	            } else if (system.fpc_unicodestr_compare_equal(text, "http://www.w3.org/2007/05/xmldsig-more#whirlpool-rsa-MGF1") == 0) {
	                FSignatureMethodType = SBXMLSec.xmtSig;
	                FSignatureMethod = SBXMLSec.xsmRSA_PSS_Whirlpool_MGF1;
	            } else {
	                throw new EElXMLSecurityError(725780, "Unsupported signature algorithm.");
	            }
	            
	            // FOwnSignatureMethodParameters marks the stored parameters as this verifier's
	            // own. The reference list, by contrast, is marked not owned because it stays part
	            // of the signature's SignedInfo.
	            if (getSignature().getSignedInfo().getSignatureMethod().getParameters() != null) {
	                FSignatureMethodParameters = getSignature().getSignedInfo().getSignatureMethod().getParameters().clone_2();
	                FOwnSignatureMethodParameters = true;
	            }
	            FKeyName = getSignature().getKeyInfo().getKeyName();
	            FReferences = getSignature().getSignedInfo().getReferences();
	            FOwnReferences = false;
	            // Runs after FKeyName and FReferences are set, so the XAdES processor can read
	            // them from this verifier.
	            if (FXAdESProcessor != null) {
	                FXAdESProcessor.load(this);
	            }
	            
	            FSignatureType = 0;
	            Found = false;
	            
	            if (FReferences != null) {
	                for (i = 0; i <= FReferences.getCount() - 1; ++i) {
	                    Ref = FReferences.getReference(i);
	                    
	                    // if the reference is empty URI - then it's resolved to the enveloped document
	                    if (((Ref.getURI() == null) ? 0 : Ref.getURI().length()) == 0 && Ref.getHasURI()) {
	                        Found = true;
	                        FSignatureType |= SBXMLSec.xstEnveloped;
	                    	// An empty URI resolves to the owner document's root element, not to
	                    	// the signature's parent.
	                    	Ref.setURINode(((TElXMLDOMNode) Element).getOwnerDocument().getDocumentElement());
	                        continue;
	                    }
	
	                    String[] ref0 = new String[1]; system.fpc_initialize_array_unicodestring(ref0, 0);
	                    // A URI that yields no id, or an empty id, leaves the reference
	                    // unresolved. Such a reference does not affect FSignatureType.
	                    boolean extracted = SBXMLUtils.extractIdFromLocalURI(Ref.getURI(), ref0);
	                    text = ref0[0];
	                    if (!extracted) continue;
	                    if (((text == null) ? 0 : text.length()) <= 0) continue;
	
	                    // The id is looked for inside the signature element first. A match there
	                    // marks the reference as pointing into the signature itself.
	                    Ref.setURINode(SBXMLUtils.findElementById(Element, text));
	                    // References typed as Manifest, SignatureProperties, SignatureProperty or
	                    // one of three XAdES SignedProperties namespaces are still resolved, but
	                    // they neither set Found nor change the signature type.
	                    if ((system.fpc_unicodestr_compare_equal(Ref.getRefType(), "http://www.w3.org/2000/09/xmldsig#Manifest") != 0) &&
	                        (system.fpc_unicodestr_compare_equal(Ref.getRefType(), "http://www.w3.org/2000/09/xmldsig#SignatureProperties") != 0) &&
	                        (system.fpc_unicodestr_compare_equal(Ref.getRefType(), "http://www.w3.org/2000/02/xmldsig#SignatureProperty") != 0) &&
	                        (system.fpc_unicodestr_compare_equal(Ref.getRefType(), "http://uri.etsi.org/01903/v1.1.1#SignedProperties") != 0) &&
	                        (system.fpc_unicodestr_compare_equal(Ref.getRefType(), "http://uri.etsi.org/01903/v1.2.2#SignedProperties") != 0) &&
	                        (system.fpc_unicodestr_compare_equal(Ref.getRefType(), "http://uri.etsi.org/01903#SignedProperties") != 0)) {
	                        Found = true;
	                        // A target outside the signature means the signature sits within the
	                        // signed document, so it counts as enveloped and the search is
	                        // repeated over the whole document. A target inside, such as an Object
	                        // child whose Id matches, counts as enveloping.
	                        if (Ref.getURINode() == null) {
	                            FSignatureType |= SBXMLSec.xstEnveloped;
	                            // element isn't inside the signature, so it may be in other part of the document
	                            Ref.setURINode(SBXMLUtils.findElementById(((TElXMLDOMNode) Element).getOwnerDocument().getDocumentElement(), text));
	                        } else {
	                            FSignatureType |= SBXMLSec.xstEnveloping;                            
	                        }
	
	                    }
	
	                }
	            }
	            
	            // Detached is assigned only when no reference counted and the signature element is
	            // the document's root. In any other case with nothing found, FSignatureType stays
	            // 0.
	            if (!Found) {
	                if (((TElXMLDOMNode) Element).getParentNode() instanceof TElXMLDOMDocument) {
	                    FSignatureType = SBXMLSec.xstDetached;
	                }
	            }
            } finally {        	
				String[] ref0 = new String[1]; system.fpc_initialize_array_unicodestring(ref0, 0);
				ref0[0] = text;
				SBUtils.releaseString(ref0);
				text = ref0[0];
            }
        } else {
            throw new EElXMLSecurityError(725003, "No XML element available.");
        }
    }

    /**
     * Returns true only when verification actually ran and passed. It returns false when no
     * signature is loaded, SignedInfo or the signature value is empty, the key does not fit the
     * method (FKeyDataNeeded is then set), or the check fails. Exceptions from the helpers
     * propagate, such as the unsupported-method error from verifyRSA.
     */
    public final boolean validateSignature() {
        byte[] Sig = new byte[0];
        boolean result = false;
        result = false;
        FKeyDataNeeded = false;
        // The license check runs before any state is read, so an unlicensed call throws
        // EElLicenseError even when no signature is loaded.
        SBUtils.checkLicenseKey();
        if (!SBUtils.swSPackageIncluded(4)) {
            
        	// XML security package not included
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        
        }
        if ((SBUtils.getTimeLen() & 0xffffffffL) != 1L) {
            SBXMLSec.tickCounter();
        }
        
        // nothing to verify without a loaded signature, SignedInfo and signature value
        if (FSignature == null || ((FSignedInfo != null) ? FSignedInfo.length : 0) == 0) {
            return result;
        }
        byte[] value = getSignature().getSignatureValue().getValue();
        if (((value != null) ? value.length : 0) == 0) {
            return result;
        }
        
        try {
	        if (FSignatureMethodType != SBXMLSec.xmtMAC) {
	            // FKeyMaterial is read right after this call, so each branch below checks whatever
	            // updateKeyMaterial left there.
	            updateKeyMaterial(false, null);
	            // Each family needs its own key material class. A missing or mismatched key sets
	            // FKeyDataNeeded and leaves the result false instead of throwing.
	            if (FSignatureMethod == SBXMLSec.xsmDSS || FSignatureMethod == SBXMLSec.xsmDSA_SHA256) {
	                if ((FKeyMaterial == null) || (!(FKeyMaterial instanceof TElDSAKeyMaterial))) {
	                    FKeyDataNeeded = true;
	                } else {
	                    result = verifyDSA(FSignedInfo, getSignature().getSignatureValue().FValue, (TElDSAKeyMaterial) FKeyMaterial, FSignatureMethod).fpcOrdinal() == 0;
	                }
	            } else if (FSignatureMethod == SBXMLSec.xsmGOST1994 || FSignatureMethod == SBXMLSec.xsmGOST2001) {
	                // GOST is stricter than the other families: the key class must match the exact
	                // method, 94 or 2001, not just be some GOST key.
	                if ((FKeyMaterial == null) || ((FSignatureMethod == SBXMLSec.xsmGOST1994) && (!(FKeyMaterial instanceof TElGOST94KeyMaterial))) || ((FSignatureMethod == SBXMLSec.xsmGOST2001) && (!(FKeyMaterial instanceof TElGOST2001KeyMaterial)))) {
	                    FKeyDataNeeded = true;
	                } else {
	                    result = verifyGOST(FSignedInfo, getSignature().getSignatureValue().FValue, FKeyMaterial, FSignatureMethod, FSignatureMethodParameters).fpcOrdinal() == 0;
	                }
	            } else if ((FSignatureMethod == SBXMLSec.xsmECDSA_SHA1) || (FSignatureMethod == SBXMLSec.xsmECDSA_SHA224) || (FSignatureMethod == SBXMLSec.xsmECDSA_SHA256) || (FSignatureMethod == SBXMLSec.xsmECDSA_SHA384) || (FSignatureMethod == SBXMLSec.xsmECDSA_SHA512) || (FSignatureMethod == SBXMLSec.xsmECDSA_RIPEMD160) || (FSignatureMethod == SBXMLSec.xsmECDSA_Whirlpool)) {
	                if ((FKeyMaterial == null) || (!(FKeyMaterial instanceof TElECKeyMaterial))) {
	                    FKeyDataNeeded = true;
	                } else {
	                    result = verifyECDSA(FSignedInfo, getSignature().getSignatureValue().FValue, (TElECKeyMaterial) FKeyMaterial, FSignatureMethod).fpcOrdinal() == 0;
	                }
	            } else {
	                if (FKeyMaterial == null || 
	                	!(FKeyMaterial instanceof TElRSAKeyMaterial)) {
	                	FKeyDataNeeded = true;
	                } else {
	               		result = verifyRSA(FSignedInfo, getSignature().getSignatureValue().FValue, (TElRSAKeyMaterial) FKeyMaterial, FSignatureMethod).fpcOrdinal() == 0;
	                }
	            }
	        } else {
	            if (FHMACKey == null) {
	                FKeyDataNeeded = true;
	            } else {
	                // The MAC is computed over the same canonical SignedInfo bytes with the
	                // caller's key. A non-positive HMACOutputLength means the whole MAC is
	                // compared.
	                Sig = calculateHMAC(FSignedInfo, FHMACKey.getKey(), FMACMethod);
	                if (getSignature().getSignedInfo().getSignatureMethod().getHMACOutputLength() <= 0) {
	                	result = SBUtils.compareMem(getSignature().getSignatureValue().FValue, Sig);
	                } else {
	                    // truncated output must be at least 80 bits and at least half of the HMAC length
	                    int OutputBits = (int) getSignature().getSignedInfo().getSignatureMethod().getHMACOutputLength();
	                    // Example for HMAC-SHA256, where Sig is 32 bytes and HashBits is 256.
	                    // OutputBits 128 passes all three bounds (>= 80, >= 128, <= 256) and
	                    // compares the first 16 bytes. OutputBits 120 fails, because it is below
	                    // half of 256.
	                    int HashBits = ((Sig != null) ? Sig.length : 0) << 3;
	                    if ((OutputBits < 80) || (OutputBits < (HashBits >>> 1)) || (OutputBits > HashBits)) {
	                        result = false;
	                    } else {
	                        // Only whole bytes are compared, because the bit count is shifted
	                        // down. For example, OutputBits 130 compares 16 bytes.
	                        result = SBUtils.compareMem(getSignature().getSignatureValue().FValue, 0, Sig, 0, (int) (OutputBits >>> 3));
	                    }
	                }
	            }
	        }
        } catch (java.lang.Throwable e) {
			byte[][] ref1 = new byte[1][]; system.fpc_initialize_array_dynarr(ref1, 0);            
            ref1[0] = Sig;
            SBUtils.releaseArray(ref1);
            Sig = ref1[0];
            
            throw e;
        }

		byte[][] ref1 = new byte[1][]; system.fpc_initialize_array_dynarr(ref1, 0);            
        ref1[0] = Sig;
        SBUtils.releaseArray(ref1);
        Sig = ref1[0];
        return result;
    }

    /**
     * With null, checks every reference in order and stops at the first failure. It returns true
     * when there are no references. With a reference, it resolves the target if needed, recomputes
     * the digest and compares it with the stored one. After every completed check, swallowed
     * errors included, the stored value is put back.
     */
    public final boolean validateReference(TElXMLReference Reference) {
        byte[] RefDigest = new byte[0];
        String id = "";
        boolean result = false;
        int i = 0;
        result = false;
        SBUtils.checkLicenseKey();
        if (!SBUtils.swSPackageIncluded(4)) {
            
        	// XML security package not included
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
            
        }
        if ((SBUtils.getTimeLen() & 0xffffffffL) != 1L) {
            SBXMLSec.tickCounter();
        }        
        
        try {
	        if (Reference == null) {
	            // if the reference isn't assigned - we verify all the references of the signature
	            result = true;
	            if (getReferences() != null) {
	                for (i = 0; i <= getReferences().getCount() - 1; ++i) {
	                    // A null entry is skipped, and result keeps the previous entry's outcome.
	                    if (getReferences().getReference(i) != null) {
	                        result = validateReference(getReferences().getReference(i));
	                    }
	                    if (!(result)) {
	                        break;
	                    }
	                }
	            }
	        } else {
	            // Resolution follows load's rules: an empty URI means the document root, and an id
	            // is searched within the signature first, then across the document. Unlike load,
	            // no reference type is filtered and FSignatureType is not touched.
	            if (!(Reference.isURIResolved())) {
	                // see if no URI resolution done yet
	                if (((Reference.getURI() == null) ? 0 : Reference.getURI().length()) == 0 && Reference.getHasURI()) {
	                    // if the reference is empty URI - then it's resolved to the enveloped document
	                    Reference.setURINode(((TElXMLDOMNode) ((TElXMLCustomElement) getSignature()).getXMLElement()).getOwnerDocument().getDocumentElement());
	                } else {
	                    String[] ref0 = new String[1]; system.fpc_initialize_array_unicodestring(ref0, 0);
	                    boolean extracted = SBXMLUtils.extractIdFromLocalURI(Reference.getURI(), ref0);
	                    id = ref0[0];
	                    if (extracted) {
	                        if (((id == null) ? 0 : id.length()) > 0) {
	                            Reference.setURINode(SBXMLUtils.findElementById(((TElXMLCustomElement) getSignature()).getXMLElement(), id));
	                            if (Reference.getURINode() == null) {
	                                Reference.setURINode(SBXMLUtils.findElementById(((TElXMLDOMNode) ((TElXMLCustomElement) getSignature()).getXMLElement()).getOwnerDocument().getDocumentElement(), id));
	                            }
	                        }
	                    }
	                }
	            }
	            
	            // The stored digest is saved first, because updateDigestValue replaces the
	            // reference's digest value with the recomputed one.
	            RefDigest = Reference.getDigestValue();
	            try {
	                Reference.updateDigestValue(FCryptoProviderManager, null);
	                result = SBUtils.compareMem(RefDigest, Reference.getDigestValue());
	                
	                // on mismatch, retry with the alternative digest calculation modes 1 and 2
	                if (!result) {
	                    Reference.updateDigestValue(1, FCryptoProviderManager, null);
	                    result = SBUtils.compareMem(RefDigest, Reference.getDigestValue());
	                    if (!result) {
	                        Reference.updateDigestValue(2, FCryptoProviderManager, null);
	                        result = SBUtils.compareMem(RefDigest, Reference.getDigestValue());
	                    }
	                }
	                
	            } catch (java.lang.Exception E) {
	                if (SBUtils.defaultExceptionHandler(E)) {
	                    throw E;
	                }
	            }
	            // Puts the document's digest back. Without this, a second validation would compare
	            // the recomputed value with itself and always pass.
	            Reference.setDigestValue(RefDigest);
	        }
        } finally {
        	// Runs on every exit, including a rethrow, to release the saved digest and the id
        	// string.
        	byte[][] ref1 = new byte[1][]; system.fpc_initialize_array_dynarr(ref1, 0);
        	ref1[0] = RefDigest;
        	SBUtils.releaseArray(ref1);
        	RefDigest = ref1[0];
        	String[] ref0 = new String[1]; system.fpc_initialize_array_unicodestring(ref0, 0);
        	ref0[0] = id;
        	SBUtils.releaseString(ref0);
        	id = ref0[0];
        }
        
        return result;
    }

    /**
     * Same as validateReference(null): true only when every non-null reference matches, in list
     * order.
     */
    public final boolean validateReferences() {
        boolean result;
        result = validateReference(null);
        return result;
    }

    /**
     * Takes the loaded signature out of its DOM and then frees it, so a second call throws. For an
     * enveloping signature, deep clones of the DOM-node items in each Object are put where the
     * signature was. Elements named QualifyingProperties or QualifyingPropertiesReferences are
     * skipped by local name alone, whatever their namespace.
     */
    public final void removeSignature() {
        TElXMLDOMNode parent = (TElXMLDOMNode) null;
        TElXMLDOMNode Node = (TElXMLDOMNode) null;
        TElXMLDOMNode before = (TElXMLDOMNode) null;
        TElXMLObject object = (TElXMLObject) null;
        int i = 0;
        int j = 0;
        if (FSignature != null && (((TElXMLCustomElement) FSignature).getXMLElement() != null)) {
            // for an enveloping signature, the object contents are kept in place of
            // the signature, except the XAdES qualifying properties
            if ((FSignatureType & SBXMLSec.xstEnveloping) != 0) {
                parent = ((TElXMLDOMNode) ((TElXMLCustomElement) FSignature).getXMLElement()).getParentNode();
                before = ((TElXMLCustomElement) FSignature).getXMLElement();
                // Node type 9 is a document node in DOM terms. Its single element slot must be
                // vacated before any cloned content can be added, which is why the signature is
                // removed first there.
                if (parent.getNodeType() == 9) {
                    // a document holds one root element: the signature leaves before its content takes its place
                    parent.removeChild(before);
                    before = (TElXMLDOMNode) null;
                }
                for (i = 0; i <= getSignature().getObjects().getCount() - 1; ++i) {
                    object = getSignature().getObjects().getObject(i);
                    for (j = 0; j <= object.getDataList().getCount() - 1; ++j) {
                        // Items in the data list that are not DOM nodes are skipped and do not
                        // reach the output.
                        if ((((object.getDataList().getItem(j) instanceof TElXMLDOMNode)) ? (TElXMLDOMNode) object.getDataList().getItem(j) : (TElXMLDOMNode) null) != null) {
                            Node = (TElXMLDOMNode) object.getDataList().getItem(j);
                            if (Node.getNodeType() == 1) {
                                if ((system.fpc_unicodestr_compare_equal(Node.getLocalName(), "QualifyingProperties") == 0) || (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "QualifyingPropertiesReferences") == 0)) {
                                    continue;
                                }
                            }
    
                            // When the parent is a document, before is null, and by the DOM
                            // insertBefore rule the clones are appended. Otherwise they go just
                            // ahead of the signature element, keeping its position.
                            parent.insertBefore(Node.cloneNode(true), before);
                        }
                    }
                }
                // Non-null only when the parent was not a document. The signature is removed only
                // after all content has been inserted ahead of it.
                if (before != null) {
                    parent.removeChild(before);
                }
            } else {
                parent = ((TElXMLDOMNode) ((TElXMLCustomElement) FSignature).getXMLElement()).getParentNode();
                parent.removeChild(((TElXMLCustomElement) FSignature).getXMLElement());
            }
        } else {
            throw new EElXMLSecurityError(725785, "Signature not loaded or already removed.");
        }
        // With FSignature null, a later validateSignature returns false and a later
        // removeSignature throws.
        Object[] ref0 = new Object[1]; ref0[0] = FSignature;
        SBUtils.freeAndNil(ref0);
        FSignature = (TElXMLSignature) ref0[0];
    }

    /**
     * The list belongs to the signature's SignedInfo, as load marks it not owned. clear nulls this
     * field without freeing the list.
     */
    public TElXMLReferenceList getReferences() {
        TElXMLReferenceList result = (TElXMLReferenceList) null;
        result = FReferences;
        return result;
    }

    public short getCanonicalizationMethod() {
        short result = 0;
        result = FCanonicalizationMethod;
        return result;
    }

    public String getInclusiveNamespacesPrefixList() {
        String result = "";
        result = FInclNSPrefixList;
        return result;
    }

    /**
     * Bit set of the xst flags set by load, or 0 when no reference was classified and the
     * signature is not the document root.
     */
    public short getSignatureType() {
        short result = 0;
        result = FSignatureType;
        return result;
    }

    public short getSignatureCompliance() {
        short result = 0;
        result = FSignatureCompliance;
        return result;
    }

    public short getSignatureMethodType() {
        short result = 0;
        result = FSignatureMethodType;
        return result;
    }

    public short getMACMethod() {
        short result = 0;
        result = FMACMethod;
        return result;
    }

    public short getSignatureMethod() {
        short result = 0;
        result = FSignatureMethod;
        return result;
    }

    /**
     * True only after a validateSignature call that found no usable key or HMAC key. The next
     * validateSignature or load resets it.
     */
    public boolean getKeyDataNeeded() {
        boolean result = false;
        result = FKeyDataNeeded;
        return result;
    }

    public String getKeyName() {
        String result = "";
        result = FKeyName;
        return result;
    }

    public TElX509Certificate getSignerCertificate() {
        TElX509Certificate result = (TElX509Certificate) null;
        result = FSignerCertificate;
        return result;
    }

    public TElXMLKeyInfoData getSignerKeyData() {
        TElXMLKeyInfoData result = (TElXMLKeyInfoData) null;
        result = FSignerKeyData;
        return result;
    }

    public TElXAdESVerifier getXAdESProcessor() {
        TElXAdESVerifier result = (TElXAdESVerifier) null;
        result = FXAdESProcessor;
        return result;
    }

    /**
     * Must be set before load, because load is the only place shown that hands the verifier to the
     * processor.
     */
    public void setXAdESProcessor(TElXAdESVerifier Value) {        
        FXAdESProcessor = Value;
    }

    static {
        // The static initializer only calls an empty helper, so loading the class has no further
        // side effects.
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {

    }
}
