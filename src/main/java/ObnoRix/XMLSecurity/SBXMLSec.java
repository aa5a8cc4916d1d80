/*
 * Static helpers for XML signature and encryption code. It defines numeric constants for digest,
 * signature, MAC, key-info, encryption, key-transport and key-wrap methods, and converts digest
 * constants to and from library hash identifiers and W3C URIs. Digests are computed with a
 * TElHashFunction that each call creates and frees. Relative distinguished names are formatted to
 * text and parsed back through one shared descriptor map (RDNDescriptorMapInt), which the static
 * initializer creates and finalizeUnit frees. Small hex, URN and mask-generation helpers round out
 * the class.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBMath;
import ObnoRix.Base.SBRDN;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElStream;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

/**
 * Every member is static, so the class carries no per-instance state and is used only through its
 * static methods.
 */
public final class SBXMLSec {
  /**
   * Digest method codes. No constant has the value 7, so digestMethodToHashAlgorithm and
   * getDigestMethodFromSignatureMethod reach their default branches and throw for it.
   */
  public static final short xdmMD5 = 0;
  public static final short xdmSHA1 = 1;
  public static final short xdmSHA224 = 2;
  public static final short xdmSHA256 = 3;
  public static final short xdmSHA384 = 4;
  public static final short xdmSHA512 = 5;
  public static final short xdmRIPEMD160 = 6;
  public static final short xdmGOST = 8;
  public static final short xdmWhirlpool = 9;
  public static final short xdmSHA3_224 = 10;
  public static final short xdmSHA3_256 = 11;
  public static final short xdmSHA3_384 = 12;
  public static final short xdmSHA3_512 = 13;
    /**
     * Distinguishes a public-key signature (xmtSig) from a keyed MAC (xmtMAC).
     */
    public static final short xmtSig = 0;
    public static final short xmtMAC = 1;
    /**
     * Signature placements are single bits (1, 2, 4), so they can be OR-ed together into one mask.
     */
    public static final short xstDetached = 0x0001;
    public static final short xstEnveloping = 0x0002;
    public static final short xstEnveloped = 0x0004;
    /**
     * Signature method codes, numbered 0 to 27 with no gaps. getDigestMethodFromSignatureMethod
     * maps each one to the xdm digest it uses.
     */
    public static final short xsmDSS = 0;
    public static final short xsmRSA_MD5 = 1;
    public static final short xsmRSA_SHA1 = 2;
    public static final short xsmRSA_SHA256 = 3;
    public static final short xsmRSA_SHA384 = 4;
    public static final short xsmRSA_SHA512 = 5;
    public static final short xsmRSA_RIPEMD160 = 6;
    public static final short xsmECDSA_SHA1 = 7;
    public static final short xsmGOST1994 = 8;
    public static final short xsmGOST2001 = 9;
    public static final short xsmRSA_SHA224 = 10;
    public static final short xsmRSA_Whirlpool = 11;
    public static final short xsmDSA_SHA256 = 12;
    public static final short xsmECDSA_SHA224 = 13;
    public static final short xsmECDSA_SHA256 = 14;
    public static final short xsmECDSA_SHA384 = 15;
    public static final short xsmECDSA_SHA512 = 16;
    public static final short xsmECDSA_RIPEMD160 = 17;
    public static final short xsmECDSA_Whirlpool = 18;
    public static final short xsmRSA_PSS = 19;
    public static final short xsmRSA_PSS_MD5_MGF1 = 20;
    public static final short xsmRSA_PSS_SHA1_MGF1 = 21;
    public static final short xsmRSA_PSS_SHA224_MGF1 = 22;
    public static final short xsmRSA_PSS_SHA256_MGF1 = 23;
    public static final short xsmRSA_PSS_SHA384_MGF1 = 24;
    public static final short xsmRSA_PSS_SHA512_MGF1 = 25;
    public static final short xsmRSA_PSS_RIPEMD160_MGF1 = 26;
    public static final short xsmRSA_PSS_Whirlpool_MGF1 = 27;
    /**
     * HMAC codes. Their values 0 to 6 match the xdm codes of the same hashes (for example
     * xmmHMAC_SHA256 and xdmSHA256 are both 3).
     */
    public static final short xmmHMAC_MD5 = 0;
    public static final short xmmHMAC_SHA1 = 1;
    public static final short xmmHMAC_SHA224 = 2;
    public static final short xmmHMAC_SHA256 = 3;
    public static final short xmmHMAC_SHA384 = 4;
    public static final short xmmHMAC_SHA512 = 5;
    public static final short xmmHMAC_RIPEMD160 = 6;
    /**
     * The X509 key-info kinds are bit flags (1, 2, 4, 8, 16) and can be combined. The PGP kinds
     * below are plain sequential values.
     */
    public static final short xkidX509IssuerSerial = 0x0001;
    public static final short xkidX509SKI = 0x0002;
    public static final short xkidX509SubjectName = 0x0004;
    public static final short xkidX509Certificate = 0x0008;
    public static final short xkidX509CRL = 0x0010;
    public static final short xkidPGPKeyID = 0;
    public static final short xkidPGPKeyPacket = 1;
    /**
     * Distinguishes encrypting a whole element, only its content, or external data.
     */
    public static final short xedtElement = 0;
    public static final short xedtContent = 1;
    public static final short xedtExternal = 2;
    /**
     * Bulk encryption algorithm codes, numbered 0 to 6.
     */
    public static final short xem3DES = 0;
    public static final short xemAES = 1;
    public static final short xemCamellia = 2;
    public static final short xemDES = 3;
    public static final short xemRC4 = 4;
    public static final short xemSEED = 5;
    public static final short xemAES_GCM = 6;
    /**
     * Key transport codes: RSA PKCS#1 v1.5 and RSA-OAEP.
     */
    public static final short xktRSA15 = 0;
    public static final short xktRSAOAEP = 1;
    public static final short xetKeyTransport = 0;
    public static final short xetKeyWrap = 1;
    /**
     * Key-wrap algorithm codes. The AES and Camellia entries are separated by key size.
     */
    public static final short xwm3DES = 0;
    public static final short xwmAES128 = 1;
    public static final short xwmAES192 = 2;
    public static final short xwmAES256 = 3;
    public static final short xwmCamellia128 = 4;
    public static final short xwmCamellia192 = 5;
    public static final short xwmCamellia256 = 6;
    public static final short xwmSEED = 7;
    public static final short xscDSIG = 0;
    public static final short xscEBICS = 1;
    /**
     * Two choices of EC key format, and two of parameter encoding (integer or hex).
     */
    public static final short xekfRFC4050 = 0;
    public static final short xekfDSIG11 = 1;
    public static final short xeptInteger = 0;
    public static final short xeptHex = 1;
    /**
     * Set to 32 in the static initializer.
     */
    static int tickCounterMaxCount;
    /**
     * Message texts for the exceptions raised here. The %s in
     * SXMLUnsupportedMaskGenerationFunction is filled with the rejected URI by
     * uriToMaskGenerationFunction.
     */
    public static final String SXMLReferenceNoContext = "Reference requires a context";
    public static final String SXMLUnsupportedECFieldType = "Unsupported EC field type";
    public static final String SXMLNotSupportedAlgorithm = "Unsupported algorithm";
    final static String SXMLInternalError = "Internal error";
    final static String SXMLInvalidPublicKey = "Invalid public key";
    final static String SXMLTranformChainNoData = "Transform chain returned no data";
    final static String SXMLUnsupportedHashAlgorithm = "Hash algorithm not supported";
    final static String SXMLUnsupportedPrimeNumberType = "Unsupported prime number type";
    final static String SXMLNoSigningCertificate = "Signing Certificate not present in the Certificate Storage";
    final static String SXMLUnsupportedMaskGenerationFunction = "Mask generation function is unknown or unsupported: %s";
    final static String SXMLWrongRdnValue = "Wrong RDN value format";
    /**
     * The one descriptor map used by formatRDN, extractRDN and rdnDescriptorMap. It lives from the
     * static initializer until finalizeUnit frees it and sets it to null.
     */
    static TElXMLDescriptorMap RDNDescriptorMapInt;
    /**
     * Incremented by one on each tickCounter call.
     */
    static long G_TickCounter = 0;
    /**
     * Defaults assigned in the static initializer: SHA-256 digest, mask function 513 (the value
     * uriToMaskGenerationFunction pairs with the MGF1 URI), salt length 32 and trailer field 1.
     */
    static short DefaultDigestMethod;
    static int DefaultMaskGenerationFunction;
    static int DefaultSaltLength;
    static int DefaultTrailerField;
    /**
     * Passes KeepTrailingZero as true, so at most one leading zero byte is left in place.
     */
    public static final byte[] toCryptoBinary(byte[] Buf){
        byte[] result = new byte[0];
        result = toCryptoBinary(Buf, true);
        return result;
    }
    /**
     * Strips leading zero bytes from a big-endian number. When KeepTrailingZero is true it leaves
     * one of them, for example {0,0,0,0x80} becomes {0,0x80}. When it is false the same input
     * gives {0x80}. For an all-zero {0,0,0} the results are {0} and an empty array. If nothing
     * needs stripping, the very same array object is returned, not a copy.
     */
    public static final byte[] toCryptoBinary(byte[] Buf, boolean KeepTrailingZero){
        byte[] result = new byte[0];
        int i = 0;
        int n = 0;
        i = 0;
        // A null buffer counts as length 0, so the scan below does nothing and null is returned
        // unchanged.
        n = ((Buf) != null ? Buf.length : 0);
        // After this loop, i is the number of leading zero bytes, or n if the buffer is all zeros.
        while (((i < n) && ((Buf[i] & 0xFF) == 0))) {
            i++;
        }
        // Keeps the input as is when it has no leading zeros, or exactly one zero and that zero is
        // to be kept.
        if (((i <= 1) && (KeepTrailingZero || (i <= 0)))) {
            result = Buf;
        }
        else {
            // Steps back one position so a single zero byte stays at the front of the copy.
            if (KeepTrailingZero) {
                i--;
            }
            n -= i;
            // Allocates the shortened result. For all-zero input with KeepTrailingZero false, n is
            // 0 and the result is empty.
            result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[n], false, true);
            if (n > 0) {
                SBUtils.sbMove(Buf, i, result, 0, n);
            }
        }
        return result;
    }
    /**
     * Looks for a child in the XML Encryption namespace, passing "xenc" as the prefix.
     */
    public static final TElXMLDOMElement findChildElementEnc(TElXMLDOMElement Element, String Name){
        TElXMLDOMElement result = null;
        result = SBXMLUtils.findChildElement(Element, Name, "http://www.w3.org/2001/04/xmlenc#", "xenc");
        return result;
    }
    /**
     * Looks for a child in the XML Signature namespace, passing "ds" as the prefix.
     */
    public static final TElXMLDOMElement findChildElementSig(TElXMLDOMElement Element, String Name){
        TElXMLDOMElement result = null;
        result = SBXMLUtils.findChildElement(Element, Name, "http://www.w3.org/2000/09/xmldsig#", "ds");
        return result;
    }
    /**
     * The caller supplies the namespace because the XAdES namespace varies. An empty prefix is
     * passed.
     */
    public static final TElXMLDOMElement findChildElementXAdES(TElXMLDOMElement Element, String Name, String NamespaceURI){
        TElXMLDOMElement result = null;
        result = SBXMLUtils.findChildElement(Element, Name, NamespaceURI, "");
        return result;
    }
    /**
     * Uses no crypto-provider manager or provider, and passes both on as null.
     */
    public static final byte[] calculateDigest(byte[] Buf, short aMethod){
        byte[] result = new byte[0];
        result = calculateDigest(Buf, aMethod, null, null);
        return result;
    }
    /**
     * Hashes the whole buffer in one pass and returns the finished digest. Null or empty input
     * hashes zero bytes, so the result is the algorithm's digest of an empty message.
     */
    public static final byte[] calculateDigest(byte[] Buf, short aMethod, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov){
        byte[] result = new byte[0];
        TElHashFunction HashFunc = null;
        int Size = 0;
        result = new byte[0];
        Size = ((Buf) != null ? Buf.length : 0);
        // An unsupported aMethod throws inside digestMethodToHashAlgorithm before any hash object
        // exists, so there is nothing to free.
        HashFunc = new TElHashFunction(digestMethodToHashAlgorithm(aMethod), (TElCPParameters)null, Manager, Prov);
        try {
            // update is skipped for an empty buffer, but finish still runs.
            if (Size > 0) {
                HashFunc.update(Buf, 0, Size);
            }
            result = HashFunc.finish();
        } finally {
            // The hash object is freed even when update or finish throws. freeAndNil works through
            // a one-element array so the local reference is cleared too.
            Object[] hashFuncRef = new Object[] { HashFunc };
            SBUtils.freeAndNil(hashFuncRef);
            HashFunc = (TElHashFunction)hashFuncRef[0];
        }
        return result;
    }
    /**
     * Same as the overload above, except the hash function gets the crypto-provider parameters
     * taken from Parameters. Null Parameters means none.
     */
    public static final byte[] calculateDigest(byte[] Buf, short aMethod, TElXMLAlgorithmParameters Parameters, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov){
        byte[] result = new byte[0];
        TElHashFunction HashFunc = null;
        TElCPParameters Params = null;
        int Size = 0;
        result = new byte[0];
        Size = ((Buf) != null ? Buf.length : 0);
        if (Parameters != null) {
            // Takes the provider-level parameter object from Parameters. The finally block below
            // frees it, so this call treats it as its own.
            Params = Parameters.getCryptoProviderParameters();
        }
        else {
            Params = null;
        }
        HashFunc = new TElHashFunction(digestMethodToHashAlgorithm(aMethod), Params, Manager, Prov);
        try {
            if (Size > 0) {
                HashFunc.update(Buf, 0, Size);
            }
            result = HashFunc.finish();
        } finally {
            Object[] hashFuncRef = new Object[] { HashFunc };
            SBUtils.freeAndNil(hashFuncRef);
            HashFunc = (TElHashFunction)hashFuncRef[0];
            // Freed together with the hash function, after the digest is finished.
            Object[] paramsRef = new Object[] { Params };
            SBUtils.freeAndNil(paramsRef);
            Params = (TElCPParameters)paramsRef[0];
        }
        return result;
    }
    /**
     * Feeds Count from Stream into the hash through updateStream, then finishes. No parameters are
     * passed, and the hash object is freed afterwards.
     */
    public static final byte[] calculateDigestStream(TElStream Stream, long Count, short aMethod, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov){
        byte[] result = new byte[0];
        TElHashFunction HashFunc = null;
        result = new byte[0];
        HashFunc = new TElHashFunction(digestMethodToHashAlgorithm(aMethod), (TElCPParameters)null, Manager, Prov);
        try {
            HashFunc.updateStream(Stream, Count);
            result = HashFunc.finish();
        } finally {
            Object[] hashFuncRef = new Object[] { HashFunc };
            SBUtils.freeAndNil(hashFuncRef);
            HashFunc = (TElHashFunction)hashFuncRef[0];
        }
        return result;
    }
    /**
     * Turns an xdm code into the numeric hash algorithm id that TElHashFunction expects.
     * hashAlgorithmToDigestMethod holds the exact reverse table, so both must change together.
     */
    public static final int digestMethodToHashAlgorithm(short DigestMethod){
        int result = 0;
        // values are the library's hash algorithm identifiers
        switch (DigestMethod) {
            case xdmMD5: 
                result = 28930;
            break;
            case xdmSHA1: 
                result = 28929;
            break;
            case xdmSHA224: 
                result = 28935;
            break;
            case xdmSHA256: 
                result = 28932;
            break;
            case xdmSHA384: 
                result = 28933;
            break;
            case xdmSHA512: 
                result = 28934;
            break;
            case xdmRIPEMD160: 
                result = 28937;
            break;
            case xdmGOST: 
                result = 28940;
            break;
            case xdmWhirlpool: 
                result = 28941;
            break;
            case xdmSHA3_224: 
                result = 28943;
            break;
            case xdmSHA3_256: 
                result = 28946;
            break;
            case xdmSHA3_384: 
                result = 28944;
            break;
            case xdmSHA3_512: 
                result = 28945;
            break;
            // Codes without a case, such as 7, raise EElXMLSecurityError instead of returning a
            // value.
            default: 
                throw new EElXMLSecurityError(725763, SBXMLSec.SXMLUnsupportedHashAlgorithm);
            
        }
        return result;
    }
    /**
     * Gives the URI written into documents for a digest code. Unlike digestMethodToHashAlgorithm,
     * an unknown code does not throw; it returns SBXMLDefs.EmptyXMLString.
     */
    public static final String digestMethodToURI(short DigestMethod){
        String result = "";
        result = SBXMLDefs.EmptyXMLString;
        switch (DigestMethod) {
            case xdmMD5: 
                result = "http://www.w3.org/2001/04/xmldsig-more#md5";
            break;
            case xdmSHA1: 
                result = "http://www.w3.org/2000/09/xmldsig#sha1";
            break;
            case xdmSHA224: 
                result = "http://www.w3.org/2001/04/xmldsig-more#sha224";
            break;
            case xdmSHA256: 
                result = "http://www.w3.org/2001/04/xmlenc#sha256";
            break;
            case xdmSHA384: 
                result = "http://www.w3.org/2001/04/xmldsig-more#sha384";
            break;
            case xdmSHA512: 
                result = "http://www.w3.org/2001/04/xmlenc#sha512";
            break;
            case xdmRIPEMD160: 
                result = "http://www.w3.org/2001/04/xmlenc#ripemd160";
            break;
            case xdmGOST: 
                // The GOST URI comes from a versioned definition object, and its default version
                // is the one written out.
                result = SBXMLDefs.xmlDigestMethodGOSTR3411.getDefaultVersion();
            break;
            case xdmWhirlpool: 
                result = "http://www.w3.org/2007/05/xmldsig-more#whirlpool";
            break;
            case xdmSHA3_224: 
                result = "http://www.w3.org/2007/05/xmldsig-more#sha3-224";
            break;
            case xdmSHA3_256: 
                result = "http://www.w3.org/2007/05/xmldsig-more#sha3-256";
            break;
            case xdmSHA3_384: 
                result = "http://www.w3.org/2007/05/xmldsig-more#sha3-384";
            break;
            case xdmSHA3_512: 
                result = "http://www.w3.org/2007/05/xmldsig-more#sha3-512";
            break;
        }
        return result;
    }
    /**
     * Reverse of digestMethodToURI. The URIs are checked in the same order as the constants, each
     * for exact string equality. Any other URI throws.
     */
    public static final short uriToDigestMethod(String DigestMethod){
        short result = 0;
        if (system.fpc_unicodestr_compare_equal(DigestMethod, "http://www.w3.org/2001/04/xmldsig-more#md5") == 0) {
            result = xdmMD5;
        }
        else {
            if (system.fpc_unicodestr_compare_equal(DigestMethod, "http://www.w3.org/2000/09/xmldsig#sha1") == 0) {
                result = xdmSHA1;
            }
            else {
                if (system.fpc_unicodestr_compare_equal(DigestMethod, "http://www.w3.org/2001/04/xmldsig-more#sha224") == 0) {
                    result = xdmSHA224;
                }
                else {
                    if (system.fpc_unicodestr_compare_equal(DigestMethod, "http://www.w3.org/2001/04/xmlenc#sha256") == 0) {
                        result = xdmSHA256;
                    }
                    else {
                        if (system.fpc_unicodestr_compare_equal(DigestMethod, "http://www.w3.org/2001/04/xmldsig-more#sha384") == 0) {
                            result = xdmSHA384;
                        }
                        else {
                            if (system.fpc_unicodestr_compare_equal(DigestMethod, "http://www.w3.org/2001/04/xmlenc#sha512") == 0) {
                                result = xdmSHA512;
                            }
                            else {
                                if (system.fpc_unicodestr_compare_equal(DigestMethod, "http://www.w3.org/2001/04/xmlenc#ripemd160") == 0) {
                                    result = xdmRIPEMD160;
                                }
                                else {
                                    // GOST is matched with the definition object's isEqual, not
                                    // against one literal, so more than one form of its URI can be
                                    // accepted.
                                    if (SBXMLDefs.xmlDigestMethodGOSTR3411.isEqual(DigestMethod)) {
                                        result = xdmGOST;
                                    }
                                    else {
                                        if (system.fpc_unicodestr_compare_equal(DigestMethod, "http://www.w3.org/2007/05/xmldsig-more#whirlpool") == 0) {
                                            result = xdmWhirlpool;
                                        }
                                        else {
                                            if (system.fpc_unicodestr_compare_equal(DigestMethod, "http://www.w3.org/2007/05/xmldsig-more#sha3-224") == 0) {
                                                result = xdmSHA3_224;
                                            }
                                            else {
                                                if (system.fpc_unicodestr_compare_equal(DigestMethod, "http://www.w3.org/2007/05/xmldsig-more#sha3-256") == 0) {
                                                    result = xdmSHA3_256;
                                                }
                                                else {
                                                    if (system.fpc_unicodestr_compare_equal(DigestMethod, "http://www.w3.org/2007/05/xmldsig-more#sha3-384") == 0) {
                                                        result = xdmSHA3_384;
                                                    }
                                                    else {
                                                        if (system.fpc_unicodestr_compare_equal(DigestMethod, "http://www.w3.org/2007/05/xmldsig-more#sha3-512") == 0) {
                                                            result = xdmSHA3_512;
                                                        }
                                                        else {
                                                            // This failure is raised as EElXMLError, with the
                                                            // same code and message used by the other digest
                                                            // lookups.
                                                            throw new EElXMLError(725763, SBXMLSec.SXMLUnsupportedHashAlgorithm);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
    /**
     * Gives the digest method that belongs to a signature method. RSA, DSA, ECDSA, GOST and
     * RSA-PSS variants that use the same hash map to the same xdm code.
     */
    public static final short getDigestMethodFromSignatureMethod(short SignatureMethod){
        short result = 0;
        switch (SignatureMethod) {
            case xsmDSS: 
                result = xdmSHA1;
            break;
            case xsmRSA_MD5: 
                result = xdmMD5;
            break;
            case xsmRSA_SHA1: 
                result = xdmSHA1;
            break;
            case xsmRSA_SHA224: 
                result = xdmSHA224;
            break;
            case xsmRSA_SHA256: 
            // DSA with SHA-256 shares the SHA-256 branch with RSA.
            case xsmDSA_SHA256: 
                result = xdmSHA256;
            break;
            case xsmRSA_SHA384: 
                result = xdmSHA384;
            break;
            case xsmRSA_SHA512: 
                result = xdmSHA512;
            break;
            case xsmRSA_RIPEMD160: 
                result = xdmRIPEMD160;
            break;
            case xsmECDSA_SHA1: 
                result = xdmSHA1;
            break;
            // Both GOST signature variants use the single GOST digest.
            case xsmGOST1994: 
            case xsmGOST2001: 
                result = xdmGOST;
            break;
            case xsmRSA_Whirlpool: 
                result = xdmWhirlpool;
            break;
            case xsmECDSA_SHA224: 
                result = xdmSHA224;
            break;
            case xsmECDSA_SHA256: 
                result = xdmSHA256;
            break;
            case xsmECDSA_SHA384: 
                result = xdmSHA384;
            break;
            case xsmECDSA_SHA512: 
                result = xdmSHA512;
            break;
            case xsmECDSA_RIPEMD160: 
                result = xdmRIPEMD160;
            break;
            case xsmECDSA_Whirlpool: 
                result = xdmWhirlpool;
            break;
            // The plain RSA-PSS method names no hash of its own. It maps to SHA-256, the same
            // digest set as DefaultDigestMethod.
            case xsmRSA_PSS: 
                result = xdmSHA256;
            break;
            case xsmRSA_PSS_MD5_MGF1: 
                result = xdmMD5;
            break;
            case xsmRSA_PSS_SHA1_MGF1: 
                result = xdmSHA1;
            break;
            case xsmRSA_PSS_SHA224_MGF1: 
                result = xdmSHA224;
            break;
            case xsmRSA_PSS_SHA256_MGF1: 
                result = xdmSHA256;
            break;
            case xsmRSA_PSS_SHA384_MGF1: 
                result = xdmSHA384;
            break;
            case xsmRSA_PSS_SHA512_MGF1: 
                result = xdmSHA512;
            break;
            case xsmRSA_PSS_RIPEMD160_MGF1: 
                result = xdmRIPEMD160;
            break;
            case xsmRSA_PSS_Whirlpool_MGF1: 
                result = xdmWhirlpool;
            break;
            // Any code outside 0 to 27 throws the unsupported-hash error.
            default: 
                throw new EElXMLSecurityError(725763, SBXMLSec.SXMLUnsupportedHashAlgorithm);
            
        }
        return result;
    }
    /**
     * Inverse of digestMethodToHashAlgorithm. For example, 28932 gives xdmSHA256 and 28932 is also
     * what xdmSHA256 maps to. Ids outside the table throw.
     */
    public static final short hashAlgorithmToDigestMethod(int HashAlgorithm){
        short result = 0;
        switch (HashAlgorithm) {
            case 28930: 
                result = xdmMD5;
            break;
            case 28929: 
                result = xdmSHA1;
            break;
            case 28935: 
                result = xdmSHA224;
            break;
            case 28932: 
                result = xdmSHA256;
            break;
            case 28933: 
                result = xdmSHA384;
            break;
            case 28934: 
                result = xdmSHA512;
            break;
            case 28937: 
                result = xdmRIPEMD160;
            break;
            case 28940: 
                result = xdmGOST;
            break;
            case 28941: 
                result = xdmWhirlpool;
            break;
            case 28943: 
                result = xdmSHA3_224;
            break;
            case 28946: 
                result = xdmSHA3_256;
            break;
            case 28944: 
                result = xdmSHA3_384;
            break;
            case 28945: 
                result = xdmSHA3_512;
            break;
            default: 
                throw new EElXMLSecurityError(725763, SBXMLSec.SXMLUnsupportedHashAlgorithm);
            
        }
        return result;
    }
    /**
     * Writes an RDN as text in four steps. Each attribute gets an order from the descriptor map.
     * Attributes with a non-negative order are listed in ascending order. Attributes with order -1
     * come next, forwards or backwards depending on the map. Each entry is then printed as
     * name=value, with the map's separator between entries.
     */
    public static final String formatRDN(TElRelativeDistinguishedName RDN){
        String result = "";
        String name = "";
        String value = "";
        String escaped = "";
        int[] indexes = new int[0];
        int[] orders = new int[0];
        byte[] buf = new byte[0];
        int i = 0;
        int j = 0;
        int low = 0;
        int high = 0;
        int pos = 0;
        int size = 0;
        boolean hasDesc = false;
        TElASN1SimpleTag sTag = null;
        result = "";
        // indexes receives attribute positions in output order. orders holds each attribute's rank
        // from the map, where -1 means the map gives it no rank.
        indexes = new int[RDN.getCount()];
        orders = new int[RDN.getCount()];
        try {
            // low starts at the largest int so the first non-negative order replaces it. If no
            // attribute has one, low stays above high and the next loop is skipped.
            low = Integer.MAX_VALUE;
            high = 0;
            i = 0;
            int stop = ((indexes) != null ? indexes.length : 0) - 1;
            if (i <= stop) {
                do {
                    // Records each attribute's order and keeps the smallest non-negative value and
                    // the largest value.
                    orders[i] = RDNDescriptorMapInt.getOrder(RDN.getOID(i));
                    if ((orders[i] >= 0) && (orders[i] < low)) {
                        low = orders[i];
                    }
                    if (orders[i] > high) {
                        high = orders[i];
                    }
                    i++;
                } while (!(i > stop));
            }
            pos = 0;
            // Counting sort over the range low to high. For each order value, the matching
            // attributes are appended in their original order, so ties keep their input order.
            // Example: orders {2,-1,0} give indexes starting {2,0}.
            i = low;
            int stop1 = high;
            if (i <= stop1) {
                do {
                    j = 0;
                    int stop2 = ((orders) != null ? orders.length : 0) - 1;
                    if (j <= stop2) {
                        do {
                            if (orders[j] == i) {
                                indexes[pos] = j;
                                pos++;
                            }
                            j++;
                        } while (!(j > stop2));
                    }
                    i++;
                } while (!(i > stop1));
            }
            // Unranked attributes go after all ranked ones. getReverseOrder decides whether they
            // are added first-to-last or last-to-first.
            if (!RDNDescriptorMapInt.getReverseOrder()) {
                i = 0;
                int stop3 = ((orders) != null ? orders.length : 0) - 1;
                if (i <= stop3) {
                    do {
                        if (orders[i] == -1) {
                            indexes[pos] = i;
                            pos++;
                        }
                        i++;
                    } while (!(i > stop3));
                }
            }
            else {
                i = ((orders) != null ? orders.length : 0) - 1;
                if (i >= 0) {
                    do {
                        if (orders[i] == -1) {
                            indexes[pos] = i;
                            pos++;
                        }
                        i--;
                    } while (!(i < 0));
                }
            }
            // Emits the entries in the order collected in indexes.
            i = 0;
            int stop4 = ((indexes) != null ? indexes.length : 0) - 1;
            if (i <= stop4) {
                do {
                    // Uses the map's short name when it has one. Otherwise the dotted OID string
                    // is used, and hasDesc is false, which selects the hex value form below.
                    name = RDNDescriptorMapInt.findDescriptor(RDN.getOID(indexes[i]));
                    hasDesc = ((name == null ? 0 : name.length()) > 0);
                    if ((name == null ? 0 : name.length()) == 0) {
                        name = SBStrUtils.oidToStr(RDN.getOID(indexes[i]));
                    }
                    // An entry with no usable name is skipped entirely, and no separator is added
                    // for it.
                    if ((name == null ? 0 : name.length()) > 0) {
                        if ((result == null ? 0 : result.length()) > 0) {
                            result = result + RDNDescriptorMapInt.getSeparator();
                        }
                        // Attributes without a descriptor are written as '#' followed by the hex
                        // of a DER element built from the stored tag id and raw value bytes.
                        if (!hasDesc) {
                            sTag = new TElASN1SimpleTag();
                            try {
                                ((TElASN1CustomTag)(sTag)).setTagId((byte)(RDN.getTag(indexes[i]) & 0xFF));
                                sTag.setContent(RDN.getValue(indexes[i]));
                                size = 0;
                                buf = new byte[0];
                                // first call only reports the required size
                                byte[][] bufRef = new byte[][] { buf };
                                int[] sizeRef = new int[] { size };
                                // The first saveToBuffer call runs with size 0 and an empty
                                // buffer, only to learn the needed size.
                                sTag.saveToBuffer(bufRef, 0, sizeRef);
                                buf = bufRef[0];
                                size = sizeRef[0];
                                // Allocates the reported size. The second call then writes the
                                // encoding and reports the bytes it actually used.
                                buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[size], false, true);
                                byte[][] bufRef1 = new byte[][] { buf };
                                int[] sizeRef1 = new int[] { size };
                                sTag.saveToBuffer(bufRef1, 0, sizeRef1);
                                buf = bufRef1[0];
                                size = sizeRef1[0];
                                // Trims the buffer to the length actually written before
                                // hex-encoding it.
                                buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[size], false, true);
                                escaped = "#" + SBUtils.binaryToString(buf);
                            } finally {
                                Object[] sTagRef = new Object[] { sTag };
                                SBUtils.freeAndNil(sTagRef);
                                sTag = (TElASN1SimpleTag)sTagRef[0];
                            }
                        }
                        else {
                            // Named attributes use the decoded string value and are escaped
                            // character by character.
                            value = SBRDN.getRDNStringValue(RDN, indexes[i]);
                            // Reuses low and high, which the sorting steps no longer need. low
                            // counts leading characters at or below 0x20 and high counts trailing
                            // ones. For " a,b " both are 1.
                            low = 0;
                            j = 1;
                            if ((value == null ? 0 : value.length()) >= j) {
                                do {
                                    if (value.charAt(j - 1) > 0x20) {
                                        break;
                                    }
                                    low++;
                                    j++;
                                } while (!(j > (value == null ? 0 : value.length())));
                            }
                            high = 0;
                            j = (value == null ? 0 : value.length());
                            if (j >= 1) {
                                do {
                                    if (value.charAt(j - 1) > 0x20) {
                                        break;
                                    }
                                    high++;
                                    j--;
                                } while (!(j < 1));
                            }
                            // Worked example: " a,b " becomes "\20a\,b\20", since the outer spaces
                            // are hex-escaped and the comma is backslash-escaped.
                            escaped = "";
                            j = 1;
                            if ((value == null ? 0 : value.length()) >= j) {
                                do {
                                    // Leading whitespace is written as a backslash and two hex
                                    // digits. These characters are at or below 0x20, so two digits
                                    // always suffice.
                                    if (j - 1 < low) {
                                        escaped = escaped + "\\";
                                        escaped = escaped + SBUtils.intToHex(value.charAt(j - 1), 2);
                                    }
                                    else {
                                        // Trailing whitespace and any control character below 0x20
                                        // anywhere in the value are hex-escaped the same way.
                                        if ( (j - 1 >= (value == null ? 0 : value.length()) - high) || (value.charAt(j - 1) < 0x20) ) {
                                            escaped = escaped + "\\";
                                            escaped = escaped + SBUtils.intToHex(value.charAt(j - 1), 2);
                                        }
                                        else {
                                            // Only a '#' in the first position is escaped, so a
                                            // parser does not take the value for the hex form. A
                                            // '#' elsewhere is copied as is.
                                            if (j == 1 && value.charAt(j - 1) == '#') {
                                                escaped = escaped + "\\";
                                                escaped = escaped + system.fpc_uchar_to_unicodestr(value.charAt(j - 1));
                                            }
                                            else {
                                                // These special characters get a backslash before
                                                // them and otherwise stay unchanged.
                                                if ( (value.charAt(j - 1) == ',') || (value.charAt(j - 1) == '=') || (value.charAt(j - 1) == '+') || (value.charAt(j - 1) == '<') || (value.charAt(j - 1) == '>') || (value.charAt(j - 1) == '\\') || (value.charAt(j - 1) == ';') || (value.charAt(j - 1) == '"') ) {
                                                    escaped = escaped + "\\";
                                                    escaped = escaped + system.fpc_uchar_to_unicodestr(value.charAt(j - 1));
                                                }
                                                else {
                                                    escaped = escaped + system.fpc_uchar_to_unicodestr(value.charAt(j - 1));
                                                }
                                            }
                                        }
                                    }
                                    j++;
                                } while (!(j > (value == null ? 0 : value.length())));
                            }
                        }
                        result = result + name + "=" + escaped;
                    }
                    i++;
                } while (!(i > stop4));
            }
        } finally {
            // Releases the working arrays and strings whether or not formatting threw.
            SBUtils.releaseArray(new int[][] { indexes });
            SBUtils.releaseArray(new int[][] { orders });
            SBUtils.releaseString(new String[] { name });
            SBUtils.releaseString(new String[] { value });
            SBUtils.releaseString(new String[] { escaped });
        }
        return result;
    }
    /**
     * Parses text such as "CN=Name,O=Org" and adds one attribute to RDN for each name=value pair.
     * Pairs with an empty name or value are dropped. A name that is neither known to the map nor a
     * valid OID is dropped unless the exception handler rethrows. A '#' value is read as hex DER,
     * and any other value is stored as a UTF-8 string.
     */
    public static final void extractRDN(String Data, TElRelativeDistinguishedName RDN){
        String p = "";
        String s = "";
        String t = "";
        byte[] Buf = new byte[0];
        byte[] OID = new byte[0];
        int i = 0;
        int j = 0;
        int k1 = 0;
        int k2 = 0;
        int TagID = 0;
        TElASN1ConstrainedTag CTag = null;
        TElASN1SimpleTag STag = null;
        s = "";
        try {
            // Each pass takes text up to the next comma. s builds up a pair until it is complete,
            // so a comma that was escaped or sits inside quotes does not split the value.
            while (!((Data == null ? 0 : Data.length()) <= 0)) {
                i = SBStrUtils.stringIndexOf(Data, (char)',');
                // stringIndexOf is 1-based and returns less than 1 when there is no comma, so the
                // rest of Data is taken whole.
                if (i < 1) {
                    s = s + Data;
                    Data = "";
                }
                else {
                    s = s + SBStrUtils.stringSubstring(Data, 1, i - 1);
                    Data = SBStrUtils.stringSubstring(Data, i + 1);
                }
                if ((s == null ? 0 : s.length()) > 0) {
                    // an escaped comma belongs to the value
                    if (s.charAt((s == null ? 0 : s.length()) - 1) == '\\') {
                        s = s + ",";
                        if ((Data == null ? 0 : Data.length()) > 0) {
                            continue;
                        }
                    }
                }
                // Splits the collected pair into name p and value t. If the split fails, the pair
                // is discarded and s is reset for the next one.
                String[] pRef = new String[] { "" };
                String[] tRef = new String[] { "" };
                boolean split = SBStrUtils.stringSplitPV(s, pRef, tRef);
                p = pRef[0];
                t = tRef[0];
                if (!split) {
                    s = "";
                    continue;
                }
                p = SBStrUtils.stringTrim(p);
                s = SBStrUtils.stringTrim(t);
                if (!((p == null ? 0 : p.length()) <= 0)) {
                    if (!((s == null ? 0 : s.length()) <= 0)) {
                        // Short names are looked up in the descriptor map first. An empty result
                        // means the name is not registered there.
                        OID = RDNDescriptorMapInt.findOID(p);
                        if (((OID) != null ? OID.length : 0) == 0) {
                            p = SBStrUtils.stringToLower(p);
                            if ((((p == null ? 0 : p.length()) >= 4) && system.fpc_unicodestr_compare_equal(SBStrUtils.stringSubstring(
                                p, 1, 4), "oid.") == 0) ) {
                                p = SBStrUtils.stringRemove(p, 1, 4);
                            }
                            try {
                                OID = SBStrUtils.strToOID(p);
                            } catch (Exception ee) {
                                // A bad OID drops only this pair unless defaultExceptionHandler
                                // asks for the exception to be rethrown.
                                if (SBUtils.defaultExceptionHandler(ee)) {
                                    throw ee;
                                }
                                s = "";
                                continue;
                            }
                        }
                        // A value starting with '#' carries a hex-encoded DER element. Everything
                        // after the '#' is decoded.
                        if (s.charAt(0) == '#') {
                            t = SBStrUtils.stringSubstring(s, 2);
                            try {
                                // Odd-length hex gets a leading '0', so "abc" decodes as "0abc",
                                // giving {0x0A,0xBC}.
                                if (((t == null ? 0 : t.length()) & 1) > 0) {
                                    t = "0" + t;
                                }
                                Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[(t == null ? 0 : t.length()) >>> 1], false, true);
                                j = 0;
                                int stop = ((Buf) != null ? Buf.length : 0) - 1;
                                if (j <= stop) {
                                    do {
                                        // Characters above 255 or non-hex digits raise an error.
                                        // The handler below then decides whether to rethrow or
                                        // fall back to the string path.
                                        if ( (t.charAt((j << 1) + 1 - 1) > 255) || (t.charAt((j << 1) + 2 - 1) > 255) ) {
                                            throw new EObnoRixError(724993, SBXMLSec.SXMLInternalError);
                                        }
                                        k1 = SBMath.hexToDecDigit(t.charAt((j << 1) + 1 - 1));
                                        k2 = SBMath.hexToDecDigit(t.charAt((j << 1) + 2 - 1));
                                        if ((k1 < 0) || (k2 < 0)) {
                                            throw new EObnoRixError(724993, SBXMLSec.SXMLInternalError);
                                        }
                                        // Builds each byte from two hex digits, high nibble first.
                                        // For example "7F" gives 7*16+15 = 127.
                                        Buf[j] = (byte)(k2 + (k1 << 4) & 0xFF);
                                        j++;
                                    } while (!(j > stop));
                                }
                                CTag = new TElASN1ConstrainedTag();
                                try {
                                    // The decoded bytes must parse, and must contain exactly one
                                    // primitive element. Otherwise the value is rejected as being
                                    // in the wrong format.
                                    if (!((TElASN1CustomTag)(CTag)).loadFromBuffer(Buf, 0, (Buf == null ? 0 : Buf.length))) {
                                        throw new EObnoRixError(SBXMLSec.SXMLWrongRdnValue);
                                    }
                                    if ((CTag.getCount() != 1) || CTag.getField(0).getIsConstrained()) {
                                        throw new EObnoRixError(SBXMLSec.SXMLWrongRdnValue);
                                    }
                                    // The inner element's content and tag id become the attribute
                                    // value and tag. The container is freed right after.
                                    STag = (TElASN1SimpleTag)CTag.getField(0);
                                    Buf = STag.getContent();
                                    TagID = ((TElASN1CustomTag)(STag)).getTagId() & 0xFF;
                                } finally {
                                    Object[] cTagRef = new Object[] { CTag };
                                    SBUtils.freeAndNil(cTagRef);
                                    CTag = (TElASN1ConstrainedTag)cTagRef[0];
                                }
                                // Stores the value with its original tag and moves on, skipping
                                // the string handling below.
                                RDN.add(OID, Buf, (byte)(TagID & 0xFF));
                                s = "";
                                continue;
                            } catch (Exception ee) {
                                if (SBUtils.defaultExceptionHandler(ee)) {
                                    throw ee;
                                }
                            }
                        }
                        // A value that starts with a quote but does not end with one was cut at a
                        // comma inside the quotes. The comma is put back and text is pulled up to
                        // the next quote.
                        if (s.charAt(0) == '"') {
                            if (s.charAt((s == null ? 0 : s.length()) - 1) != '"') {
                                // the quoted value contained commas, collect the rest
                                s = s + ",";
                                // Keeps pulling while the text gathered so far ends with a
                                // backslash, since that quote was escaped and does not close the
                                // value. The loop also stops when Data runs out.
                                do {
                                    if ((Data == null ? 0 : Data.length()) <= 0) {
                                        break;
                                    }
                                    i = SBStrUtils.stringIndexOf(Data, (char)'"');
                                    if (i < 1) {
                                        s = s + Data;
                                        Data = "";
                                    }
                                    else {
                                        s = s + SBStrUtils.stringSubstring(Data, 1, i);
                                        Data = SBStrUtils.stringSubstring(Data, i + 1);
                                    }
                                } while (s.charAt((s == null ? 0 : s.length()) - 1) == '\\');
                            }
                            // Removes the opening quote and, if present, the closing one. For
                            // "\"a,b\"" the substring from position 2 with length 5-2 is "a,b".
                            i = 1;
                            if (s.charAt((s == null ? 0 : s.length()) - 1) == '"') {
                                i++;
                            }
                            s = SBStrUtils.stringSubstring(s, 2, (s == null ? 0 : s.length()) - i);
                        }
                        t = "";
                        try {
                            // Removes backslash escapes. A backslash before one of the listed
                            // special characters, '#' included, yields that character.
                            j = 1;
                            if (!((s == null ? 0 : s.length()) < j)) {
                                do {
                                    if (s.charAt(j - 1) != '\\') {
                                        t = t + system.fpc_uchar_to_unicodestr(s.charAt(j - 1));
                                    }
                                    else {
                                        if ( (j + 1 <= (s == null ? 0 : s.length())) && ((s.charAt(j + 1 - 1) == ',') 
                                            || (s.charAt(j + 1 - 1) == '=') || (s.charAt(j + 1 - 1) == '+') 
                                            || (s.charAt(j + 1 - 1) == '<') || (s.charAt(j + 1 - 1) == '>') 
                                            || (s.charAt(j + 1 - 1) == '\\') || (s.charAt(j + 1 - 1) == ';') 
                                            || (s.charAt(j + 1 - 1) == '"') || (s.charAt(j + 1 - 1) == '#')) ) {
                                            t = t + system.fpc_uchar_to_unicodestr(s.charAt(j + 1 - 1));
                                            j++;
                                        }
                                        else {
                                            // Otherwise the backslash may start two hex digits.
                                            // Example: "a\2Cb" gives k1=2 and k2=12, so the
                                            // character is 12+32=44, a comma, and the result is
                                            // "a,b".
                                            k1 = -1;
                                            k2 = -1;
                                            if ((j + 1 <= (s == null ? 0 : s.length())) && (s.charAt(j + 1 - 1) < 256)) {
                                                k1 = SBMath.hexToDecDigit(s.charAt(j + 1 - 1));
                                            }
                                            if ((j + 2 <= (s == null ? 0 : s.length())) && (s.charAt(j + 2 - 1) < 256)) {
                                                k2 = SBMath.hexToDecDigit(s.charAt(j + 2 - 1));
                                            }
                                            // Neither following character is hex. A backslash at
                                            // the very end is kept as is; otherwise the next
                                            // character is copied literally.
                                            if ( (k1 < 0) && (k2 < 0) ) {
                                                if (j + 1 > (s == null ? 0 : s.length())) {
                                                    t = t + system.fpc_uchar_to_unicodestr(s.charAt(j - 1));
                                                }
                                                else {
                                                    t = t + system.fpc_uchar_to_unicodestr(s.charAt(j + 1 - 1));
                                                    j++;
                                                }
                                            }
                                            else {
                                                // Adds the decoded character and skips both digits.
                                                // The j++ at the end of the loop then moves past the
                                                // last digit.
                                                t = t + system.fpc_uchar_to_unicodestr((char)((k2 + (k1 << 4))));
                                                j += 2;
                                            }
                                        }
                                    }
                                    j++;
                                } while (!(j > (s == null ? 0 : s.length())));
                            }
                            s = t;
                        } catch (Exception ee) {
                            if (SBUtils.defaultExceptionHandler(ee)) {
                                throw ee;
                            }
                        }
                        // String values are stored as UTF-8 with tag 12, the ASN.1 universal tag
                        // number for UTF8String.
                        Buf = SBStrUtils.strToUTF8(s);
                        RDN.add(OID, Buf, (byte)12);
                    }
                }
                // Clears the collected pair so the next comma-separated chunk starts fresh.
                s = "";
            }
        } finally {
            SBUtils.releaseArray(new byte[][] { Buf });
            SBUtils.releaseArray(new byte[][] { OID });
            SBUtils.releaseString(new String[] { p });
            SBUtils.releaseString(new String[] { s });
            SBUtils.releaseString(new String[] { t });
        }
    }
    /**
     * Returns the shared map itself, so changes made through it affect formatRDN and extractRDN.
     * After finalizeUnit it returns null.
     */
    public static final TElXMLDescriptorMap rdnDescriptorMap(){
        TElXMLDescriptorMap result = null;
        result = RDNDescriptorMapInt;
        return result;
    }
    /**
     * Adds one to G_TickCounter on each call.
     */
    public static final void tickCounter(){
        G_TickCounter++;
    }
    /**
     * Accepts OIDs written as a URN, without regard to case or surrounding spaces.
     * "URN:OID:1.2.840" and "oid.1.2.840" both reduce to "1.2.840" before parsing.
     */
    final static byte[] urnStrToOID(String Str){
        byte[] result = new byte[0];
        String s = "";
        try {
            s = SBStrUtils.stringToLower(SBStrUtils.stringTrim(Str));
            if (SBStrUtils.stringStartsWith(s, "urn:")) {
                s = SBStrUtils.stringRemove(s, 1, 4);
            }
            if ( (SBStrUtils.stringStartsWith(s, "oid:")) || (SBStrUtils.stringStartsWith(s, "oid.")) ) {
                s = SBStrUtils.stringRemove(s, 1, 4);
            }
            result = SBStrUtils.strToOID(s);
        } finally {
            SBUtils.releaseString(new String[] { s });
        }
        return result;
    }
    /**
     * Only the mask-generation value 513 has a URI, the MGF1 one. Every other value gives
     * SBXMLDefs.EmptyXMLString.
     */
    final static String maskGenerationFunctionToURI(int MGF){
        String result = "";
        switch (MGF) {
            case 513: 
                result = "http://www.w3.org/2007/05/xmldsig-more#MGF1";
            break;
            default: 
                result = SBXMLDefs.EmptyXMLString;
            
        }
        return result;
    }
    /**
     * Inverse of maskGenerationFunctionToURI. Any URI other than MGF1 throws EElXMLSecurityError,
     * and the message includes that URI.
     */
    final static int uriToMaskGenerationFunction(String URI){
        int result = 0;
        if (SBStrUtils.stringEquals(URI, "http://www.w3.org/2007/05/xmldsig-more#MGF1")) {
            result = 513;
        }
        else {
            throw new EElXMLSecurityError(725765, SBXMLSec.SXMLUnsupportedMaskGenerationFunction, URI);
        }
        return result;
    }
    /**
     * Reverses arrayToHex. Non-empty decoded bytes must start with a zero byte, which is removed, so
     * "00AB" gives {0xAB}. A non-zero first byte throws.
     */
    final static byte[] hexToArray(String S){
        byte[] result = new byte[0];
        int Size = 0;
        Size = 0;
        result = new byte[0];
        // first call only reports the required size
        int[] sizeRef = new int[] { Size };
        SBUtils.stringToBinary(S, result, sizeRef);
        Size = sizeRef[0];
        result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);
        int[] sizeRef1 = new int[] { Size };
        SBUtils.stringToBinary(S, result, sizeRef1);
        Size = sizeRef1[0];
        // Trims the buffer to the size the second conversion actually reported.
        result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);
        // Empty or undecodable input returns an empty array without checking for a leading zero.
        if (Size <= 0) {
            return result;
        }
        if ((result[0] & 0xFF) != 0) {
            throw new EElXMLError(725009, "Invalid XML element.");
        }
        // Copies everything after the required leading zero byte.
        result = SBStrUtils.sbCopy(result, 1, ((result) != null ? result.length : 0) - 1);
        return result;
    }
    /**
     * Hex-encodes Buf with "00" in front, so hexToArray can check for the zero byte and strip it.
     * Null or empty input gives "", which hexToArray turns back into an empty array.
     */
    final static String arrayToHex(byte[] Buf){
        String result = "";
        if (((Buf) != null ? Buf.length : 0) <= 0) {
            result = "";
        }
        else {
            result = "00" + SBUtils.binaryToString(Buf);
        }
        return result;
    }
    static {
        // Runs once when the class loads, before any method can read these defaults or the map.
        SBXMLSec.tickCounterMaxCount = 32;
        SBXMLSec.DefaultDigestMethod = SBXMLSec.xdmSHA256;
        SBXMLSec.DefaultMaskGenerationFunction = 513;
        SBXMLSec.DefaultSaltLength = 32;
        SBXMLSec.DefaultTrailerField = 1;
        // Creates the shared descriptor map used by the RDN routines.
        SBXMLSec.RDNDescriptorMapInt = new TElXMLDescriptorMap();
    }
    /**
     * Frees the shared descriptor map and clears the field. Any RDN routine called after this
     * finds the field null.
     */
    private static final void finalizeUnit() {
        Object[] mapRef = new Object[] { SBXMLSec.RDNDescriptorMapInt };
        SBUtils.freeAndNil(mapRef);
        SBXMLSec.RDNDescriptorMapInt = (TElXMLDescriptorMap)mapRef[0];
    }
    
}
