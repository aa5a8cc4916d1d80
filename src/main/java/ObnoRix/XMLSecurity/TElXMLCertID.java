/*
 * Represents an XAdES certificate identifier element: a certificate digest, an issuer-and-serial
 * pair and, for versions other than 1, an optional URI attribute. loadFromXML clears the object
 * and fills the two children from matching child elements. saveToXML builds the element back,
 * appending the children itself or through a formatter. isMatch checks a certificate against the
 * stored digest first, then the issuer name, then the serial number. The three parameterised
 * constructors create the child objects, and Destroy frees them.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBRDN;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLCertID extends TElXMLAdESElement
{
  /**
   * Digest of the whole certificate encoding; isMatch checks it before anything else.
   */
  protected TElXMLDigestAlgAndValue FCertDigest;
  protected TElXMLIssuerSerial FIssuerSerial;
  /**
   * Read, written and settable only when the version is not 1.
   */
  protected String FURI;

  public final void setURI(String Value)
  {
    // At version 1 the URI is not part of the element, so setting it throws instead of storing a
    // value that saveToXML would never write.
    if (super.FVersion != 1) {
      FURI = Value;
    } else {
      throw new EElXMLAdESError(726278, "Property not supported in specified XAdES version.");
    }
  }
  
  public TElXMLCertID(short AVersion)
  {
    // Uses element name Cert and SupportedV141 false; the issuer serial child reuses the namespace
    // the base constructor set.
    super(AVersion, "Cert", false);
    FCertDigest = new TElXMLDigestAlgAndValue(AVersion, "CertDigest");
    FIssuerSerial = new TElXMLIssuerSerial("IssuerSerial", super.FNamespaceURI, "");
    FURI = SBXMLDefs.EmptyXMLString;
  }
  
  public TElXMLCertID(short AVersion, String AName)
  {
    super(AVersion, AName, false);
    FCertDigest = new TElXMLDigestAlgAndValue(AVersion, "CertDigest");
    FIssuerSerial = new TElXMLIssuerSerial("IssuerSerial", super.FNamespaceURI, "");
    FURI = SBXMLDefs.EmptyXMLString;
  }
  
  public TElXMLCertID(short AVersion, String AName, boolean SupportedV141)
  {
    super(AVersion, AName, SupportedV141);
    FCertDigest = new TElXMLDigestAlgAndValue(AVersion, "CertDigest");
    FIssuerSerial = new TElXMLIssuerSerial("IssuerSerial", super.FNamespaceURI, "");
    FURI = SBXMLDefs.EmptyXMLString;
  }
  
  @Override
  public void Destroy()
  {
    // Both children are freed and the URI released before the base class tears itself down.
    Object[] localObject = new Object[1];
    localObject[0] = FIssuerSerial;
    SBUtils.freeAndNil(localObject);
    FIssuerSerial = ((TElXMLIssuerSerial)localObject[0]);
    localObject = new Object[1];
    localObject[0] = FCertDigest;
    SBUtils.freeAndNil(localObject);
    FCertDigest = ((TElXMLDigestAlgAndValue)localObject[0]);
    String[] arrayOfString = new String[1];
    system.fpc_initialize_array_unicodestring(arrayOfString, 0);
    arrayOfString[0] = FURI;
    SBUtils.releaseString(arrayOfString);
    FURI = arrayOfString[0];
    super.Destroy();
  }
  
  @Override
  public void clear()
  {
    super.clear();
    FCertDigest.clear();
    FIssuerSerial.clear();
    FURI = SBXMLDefs.EmptyXMLString;
  }
  
  @Override
  public boolean isEmpty()
  {
    boolean result = false;
    // Only the two children decide emptiness; a URI on its own does not make the element
    // non-empty.
    if ((!FCertDigest.isEmpty()) || (!FIssuerSerial.isEmpty())) {
      result = false;
    } else {
      result = true;
    }
    return result;
  }
  
  @Override
  public void loadFromXML(TElXMLDOMElement Element)
  {
    TElXMLDOMElement NextNode;
    // Clearing first means fields missing from the element end up empty instead of keeping earlier
    // values; it runs even when Element is null.
    clear();
    if (Element != null)
    {
      // The local name is matched against FName ignoring case, and the namespace URI must match
      // exactly; any mismatch throws.
      if (!(Element instanceof TElXMLDOMElement)
          || system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(((TElXMLDOMNode)Element).getLocalName()), SBStrUtils.lowerCase(super.FName)) != 0
          || system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(), super.FNamespaceURI) != 0) {
        throw new EElXMLAdESError(725009, "Invalid XML element.");
      }
      FXMLElement = Element;
      
      // At version 1 any URI attribute on the element is ignored and FURI is set to an empty
      // string.
      if (super.FVersion != 1) {
        FURI = Element.getAttribStrings("URI");
      } else {
        FURI = "";
      }
      // Both children are optional; a missing one stays in the cleared state set above.
      NextNode = SBXMLSec.findChildElementXAdES(Element, "CertDigest", super.FNamespaceURI);
      if (NextNode != null) {
        FCertDigest.loadFromXML(NextNode);
      }
      NextNode = SBXMLSec.findChildElementXAdES(Element, "IssuerSerial", super.FNamespaceURI);
      if (NextNode != null) {
        FIssuerSerial.loadFromXML(NextNode);
      }
      return;
    }
    // A null element throws, after clear has already emptied the object.
    throw new EElXMLAdESError(725003, "No XML element available.");
  }
  
  @Override
  public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
  {
    TElXMLDOMElement result = null;
    if (Document != null)
    {
      result = Document.createElementNS(super.FNamespaceURI, super.FName);
      FXMLElement = result;
      // The URI attribute is written only for versions other than 1 and only when it is non-empty,
      // so a null or empty URI produces no attribute.
      if (super.FVersion != 1)
      {
        int i = 0;
        if (FURI == null) {
          i = 0;
        } else {
          i = FURI.length();
        }
        if (i > 0) {
          result.setAttribStrings("URI", FURI);
        }
      }
      // Without a formatter the children are appended directly; with one, the formatter decides
      // how each child is added.
      if (Formatter == null)
      {
        result.appendChild(FCertDigest.saveToXML(Document));
        result.appendChild(FIssuerSerial.saveToXML(Document));
      }
      else
      {
        Formatter.appendElement(result, FCertDigest, Document);
        Formatter.appendElement(result, FIssuerSerial, Document);
      }
      return result;
    }
    throw new EElXMLAdESError(725002, "No XML document available.");
  }
  
  /**
   * Returns true only when the digest matches and the issuer RDN matches; the serial numbers must
   * then also agree unless LiberalMode is set and the stored serial is empty.
   */
  public final boolean isMatch(TElX509Certificate Cert, boolean LiberalMode)
  {
    byte[] HashBuf = new byte[0];
    byte[] SubjectSerial = new byte[0];
    byte[] IssuerSerial = new byte[0];
    boolean result = false;
    TElHashFunction HashFunction = null;
    result = false;
    if (Cert != null) {
      // The SHA-1 and MD5 URIs compare against hashes the certificate object already provides; any
      // other URI hashes the certificate encoding with a new TElHashFunction.
      if (system.fpc_unicodestr_compare_equal(getCertDigest().getDigestMethod(), "http://www.w3.org/2000/09/xmldsig#sha1") != 0) {
        if (system.fpc_unicodestr_compare_equal(getCertDigest().getDigestMethod(), "http://www.w3.org/2001/04/xmldsig-more#md5") != 0) {
          try
          {
            // The digest URI is mapped to a digest method code and then to a hash algorithm for
            // the hash function.
            HashFunction = new TElHashFunction(SBXMLSec.digestMethodToHashAlgorithm(SBXMLSec.uriToDigestMethod(getCertDigest().getDigestMethod())), null);
            // 0: digest matches, 2: digest mismatch
            int i;
            try
            {
              // Hashes getCertificateSize bytes of the certificate binary starting at offset 0.
              HashFunction.update(Cert.getCertificateBinary(), 0, Cert.getCertificateSize());
              HashBuf = HashFunction.finish();
              if (!SBUtils.compareMem(getCertDigest().getDigestValue(), HashBuf))
              {
                byte[][] arrayOfByte = new byte[1][];
                system.fpc_initialize_array_dynarr(arrayOfByte, 0);
                arrayOfByte[0] = HashBuf;
                SBUtils.releaseArray(arrayOfByte);
                HashBuf = arrayOfByte[0];
                i = 2;
              }
              else
              {
                byte[][] arrayOfByte = new byte[1][];
                system.fpc_initialize_array_dynarr(arrayOfByte, 0);
                arrayOfByte[0] = HashBuf;
                SBUtils.releaseArray(arrayOfByte);
                HashBuf = arrayOfByte[0];
                i = 0;
              }
            }
            finally
            {
              // The hash function is freed on both outcomes before the result code is acted on.
              Object[] localObject = new Object[1];
              localObject[0] = HashFunction;
              SBUtils.freeAndNil(localObject);
              HashFunction = ((TElHashFunction)localObject[0]);
            }
            // A code of 2 means the digest differs, so the certificate is reported as not
            // matching.
            if (i != 0) {
              return result;
            }
          }
          catch (Exception ex)
          {
            // When defaultExceptionHandler returns false the exception is dropped and the result
            // is false; otherwise it is rethrown.
            if (!SBUtils.defaultExceptionHandler(ex)) {
              return result;
            }
            throw ex;
          }
        } else {
          // The certificate's MD5 hash is turned into a 16-byte array and compared with the stored
          // digest value.
          HashBuf = SBUtils.digestToBinary128(Cert.getHashMD5());
          if (!SBUtils.compareMem(getCertDigest().getDigestValue(), HashBuf))
          {
            byte[][] arrayOfByte = new byte[1][];
            system.fpc_initialize_array_dynarr(arrayOfByte, 0);
            arrayOfByte[0] = HashBuf;
            SBUtils.releaseArray(arrayOfByte);
            HashBuf = arrayOfByte[0];
            return result;
          }
          byte[][] arrayOfByte = new byte[1][];
          system.fpc_initialize_array_dynarr(arrayOfByte, 0);
          arrayOfByte[0] = HashBuf;
          SBUtils.releaseArray(arrayOfByte);
          HashBuf = arrayOfByte[0];
        }
      } else {
        // The certificate's SHA-1 hash is turned into a 20-byte array and compared with the stored
        // digest value.
        HashBuf = SBUtils.digestToBinary160(Cert.getHashSHA1());
        if (!SBUtils.compareMem(getCertDigest().getDigestValue(), HashBuf))
        {
          byte[][] arrayOfByte = new byte[1][];
          system.fpc_initialize_array_dynarr(arrayOfByte, 0);
          arrayOfByte[0] = HashBuf;
          SBUtils.releaseArray(arrayOfByte);
          HashBuf = arrayOfByte[0];
          return result;
        }
        byte[][] arrayOfByte = new byte[1][];
        system.fpc_initialize_array_dynarr(arrayOfByte, 0);
        arrayOfByte[0] = HashBuf;
        SBUtils.releaseArray(arrayOfByte);
        HashBuf = arrayOfByte[0];
      }
      // Reaching here means the digest matched; a failed issuer name comparison leaves the result
      // false.
      if (SBRDN.nonstrictCompareRDNAsStrings(getIssuerSerial().getIssuerRDN(), Cert.getIssuerRDN()))
      {
        byte[] serialNumber = getIssuerSerial().getSerialNumber();
        // With LiberalMode true and no stored serial number, a certificate whose digest and issuer
        // match is accepted without looking at its serial; in strict mode the empty serial still
        // goes through the comparison below.
        if (((serialNumber == null ? 0 : serialNumber.length) == 0) && (LiberalMode))
        {
          result = true;
        }
        else
        {
          // Both serials go through the same toCryptoBinary conversion before compareContent, so
          // the stored and certificate values are compared in one form.
          SubjectSerial = SBXMLSec.toCryptoBinary(Cert.getSerialNumber());
          IssuerSerial = SBXMLSec.toCryptoBinary(getIssuerSerial().getSerialNumber());
          if (SBUtils.compareContent(SubjectSerial, IssuerSerial)) {
            result = true;
          }
          byte[][] arrayOfByte = new byte[1][];
          system.fpc_initialize_array_dynarr(arrayOfByte, 0);
          arrayOfByte[0] = SubjectSerial;
          SBUtils.releaseArray(arrayOfByte);
          SubjectSerial = arrayOfByte[0];
          arrayOfByte = new byte[1][];
          system.fpc_initialize_array_dynarr(arrayOfByte, 0);
          arrayOfByte[0] = IssuerSerial;
          SBUtils.releaseArray(arrayOfByte);
          IssuerSerial = arrayOfByte[0];
          return result;
        }
      }
    }
    return result;
  }
  
  public final boolean isMatch(TElX509Certificate Cert)
  {
    int i = 0;
    // Strict mode: an empty stored serial number is not accepted on its own.
    boolean result = isMatch(Cert, false);
    return result;
  }
  
  public TElXMLDigestAlgAndValue getCertDigest()
  {
    TElXMLDigestAlgAndValue result = null;
    result = FCertDigest;
    return result;
  }
  
  public TElXMLIssuerSerial getIssuerSerial()
  {
    TElXMLIssuerSerial result = null;
    result = FIssuerSerial;
    return result;
  }
  
  public String getURI()
  {
    String result = "";
    result = FURI;
    return result;
  }
  
  /**
   * Leaves FCertDigest and FIssuerSerial null, so clear, isEmpty, isMatch and the XML methods
   * cannot be used on such an object until those fields are set.
   */
  public TElXMLCertID() {}
  
  /**
   * Target of create's reflective lookup; builds a plain TElXMLCertID from the three arguments.
   */
  public static TElXMLCertID create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
  {
    TElXMLCertID result = new TElXMLCertID(AVersion, AName, SupportedV141);
    return result;
  }
  
  // virtual class constructor: dispatches by reflection to the given class's create__fpcvirtualclassmethod__
  public static TElXMLCertID create(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
  {
    __fpc_virtualclassmethod_pv_t547 pv = new __fpc_virtualclassmethod_pv_t547();
    Class[] argTypes = new Class[4];
    argTypes[0] = Class.class;
    argTypes[1] = short.class;
    argTypes[2] = String.class;
    argTypes[3] = boolean.class;
    // The method handle built for class c is deep-copied into pv, which then performs the call.
    new __fpc_virtualclassmethod_pv_t547(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
    TElXMLCertID result = pv.invoke(AVersion, AName, SupportedV141);
    return result;
  }
  
  /**
   * Empty; it runs once, from the static block, when the class is loaded.
   */
  public static void fpc_init_typed_consts_helper() {}
  
  static
  {
    fpc_init_typed_consts_helper();
  }
  
  /**
   * Wraps a reflectively resolved method so create can call it and get back a typed TElXMLCertID.
   */
  private static final class __fpc_virtualclassmethod_pv_t547 extends FpcBaseProcVarType
  {
    public __fpc_virtualclassmethod_pv_t547(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    
    public __fpc_virtualclassmethod_pv_t547(TMethod meth)
    {
      super(meth);
    }
    
    public __fpc_virtualclassmethod_pv_t547() {}
    
    public final TElXMLCertID invoke(short AVersion, String AName, boolean SupportedV141)
    {
      TElXMLCertID result = null;
      Object[] args = new Object[3];
      args[0] = AVersion;
      args[1] = AName;
      args[2] = SupportedV141;
      // The three arguments are boxed into an array, the wrapped method is called, and its result
      // is cast to TElXMLCertID.
      result = (TElXMLCertID)invokeObjectFunc(args);
      return result;
    }
  }
}
