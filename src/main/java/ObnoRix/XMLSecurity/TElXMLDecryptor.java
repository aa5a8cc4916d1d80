/*
 * Decrypts an XML Encryption EncryptedData element and turns the plaintext back into XML nodes or
 * raw bytes. A caller first runs one of the load overloads, which parse the element and let
 * internalLoad map the data type, the content cipher and any EncryptedKey's key-encryption
 * algorithm onto inherited fields; decrypt then runs internalDecrypt over those fields.
 * internalDecrypt recovers the content key when an EncryptedKey is present (keyWrapDecrypt or
 * keyTransportDecrypt), decrypts the cipher data with decryptData, and parses UTF-8 plaintext into
 * FDecryptedNode or FDecryptedNodeList. Checks that internalDecrypt fails come back as nonzero
 * integer codes, while load-time structure errors are thrown. FOwnKeyData tells whether FKeyData
 * was created here and must be freed on replacement or in Destroy.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBSHA;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TEl3DESSymmetricCrypto;
import ObnoRix.Base.TElAESSymmetricCrypto;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBPublicKeyCryptoEncoding;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.XML.EElXMLDecryptionError;
import ObnoRix.XML.EElXMLEncryptedDataStructureError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElXMLDecryptor extends TElXMLEncProcessor 
{

  /**
   * Raw plaintext of the last decrypt; for external data it is the only result.
   */
  protected byte[] FDecryptedData;
  /**
   * Set when the decrypted text parses to exactly one top-level node; holds a deep clone, detached
   * from the parse container.
   */
  protected TElXMLDOMNode FDecryptedNode;
  /**
   * Set instead of FDecryptedNode when Content data parses to several top-level nodes.
   */
  protected TElXMLDOMNodeList FDecryptedNodeList;
  /**
   * True only when FKeyData was created by internalDecrypt from an unwrapped key; false for key
   * data supplied through setKeyData, so it is not freed here.
   */
  protected boolean FOwnKeyData;
  /**
   * Drops the results of a previous decrypt so a new run starts empty; internalDecrypt calls it
   * first, and Destroy calls it too.
   */
  protected final void clearData()
  {
    Object[] os = new Object[]{FDecryptedNode};
    SBUtils.freeAndNil(os);
    FDecryptedNode = (TElXMLDOMNode) os[0];
    Object[] os1 = new Object[]{FDecryptedNodeList};
    SBUtils.freeAndNil(os1);
    FDecryptedNodeList = (TElXMLDOMNodeList) os1[0];
    FDecryptedData = new byte[0];
  }

  /**
   * Returns 0 on success or a nonzero status code; checks fail with a code rather than an
   * exception, while exceptions from crypto calls become codes only when defaultExceptionHandler
   * returns false and are rethrown otherwise. Requires load to have filled the inherited fields
   * first.
   */
  protected final int internalDecrypt(TElXMLDOMDocument OwnerDocument)
  {
    int result = 0;
    String dm = "";
    int hashAlg = 0;
    TElXMLDOMElement T = null;
    TElXMLDOMNode Context = null;
    byte[] EK = new byte[0];
    EK = new byte[0];
    clearData();
    // -1 means no digest was named, so the RSA key material's own hash setting is left as it is.
    hashAlg = -1;

    if (FEncryptedData == null)
    {
      result = 34049;
      return result;
    }
    // Element and Content results are parsed into nodes of OwnerDocument, so a document is needed
    // for every type except external data.
    if ((FEncryptedDataType != SBXMLSec.xedtExternal) && (OwnerDocument == null))
    {
      result = 34056;
      return result;
    }

    // RC4 carries no length in its algorithm identifier, so the EncryptionMethod must state a
    // positive KeySize.
    if ((FEncryptionMethod == SBXMLSec.xemRC4) && (getEncryptedData().getEncryptionMethod().getKeySize() <= 0))
    {
      result = 34054;
      return result;
    }

    try
    {

      result = 0;
      // FKeyData is used directly as the content key when no EncryptedKey was loaded, or when no
      // key-encryption key was given but a content key was.
      if ((!FEncryptKey) || (FKCKeyData == null && FKeyData != null))
      {

        if (FKeyData == null)
        {
          result = 34098;
          return result;
        }
        // Only symmetric or derived key data can feed decryptData.
        if (!(FKeyData instanceof TElXMLKeyInfoSymmetricData) && !(FKeyData instanceof TElXMLKeyInfoDerivedKeyData))
        {
          result = 34099;
          return result;
        }
      }
      else
      {

        if (getKeyEncryptionType() == SBXMLSec.xetKeyTransport)
        {
          if (getKeyTransportMethod() == SBXMLSec.xktRSAOAEP)
          {
            // Maps the EncryptedKey's DigestMethod URI to the hash used for OAEP; an empty or
            // absent DigestMethod keeps hashAlg at -1, while a non-empty unknown one fails with a
            // code.
            dm = getEncryptedData().getEncryptedKey().getEncryptionMethod().getDigestMethod();
            if ("http://www.w3.org/2000/09/xmldsig#sha1".equals(dm))
              hashAlg = 28929;
            else if ("http://www.w3.org/2001/04/xmldsig-more#md5".equals(dm))
              hashAlg = 28930;
            else if ("http://www.w3.org/2001/04/xmldsig-more#sha224".equals(dm))
              hashAlg = 28935;
            else if ("http://www.w3.org/2001/04/xmlenc#sha256".equals(dm))
              hashAlg = 28932;
            else if ("http://www.w3.org/2001/04/xmldsig-more#sha384".equals(dm))
              hashAlg = 28933;
            else if ("http://www.w3.org/2001/04/xmlenc#sha512".equals(dm))
              hashAlg = 28934;
            else if ("http://www.w3.org/2007/05/xmldsig-more#sha3-224".equals(dm))
              hashAlg = 28943;
            else if ("http://www.w3.org/2007/05/xmldsig-more#sha3-256".equals(dm))
              hashAlg = 28946;
            else if ("http://www.w3.org/2007/05/xmldsig-more#sha3-384".equals(dm))
              hashAlg = 28944;
            else if ("http://www.w3.org/2007/05/xmldsig-more#sha3-512".equals(dm))
              hashAlg = 28945;
            else if (dm != null && dm.length() > 0)
            {
              result = 34053;
              return result;
            }
          }
        }

        if (FKCKeyData == null)
        {
          result = 34130;
          return result;
        }
        // Key wrap needs a symmetric key-encryption key; key transport goes through RSA key
        // material instead.
        if (FKeyEncryptionType != SBXMLSec.xetKeyTransport)
        {
          if (!(FKCKeyData instanceof TElXMLKeyInfoSymmetricData))
          {
            result = 34131;
            return result;
          }
          try
          {
            // The unwrapped content key lands in EK and replaces FKeyData below.
            EK = keyWrapDecrypt(getEncryptedData().getEncryptedKey().getCipherData().getCipherValue(), ((TElXMLKeyInfoSymmetricData )(FKCKeyData)).getKey().getKey(), FKeyWrapMethod);
          }
          catch (Exception e) {
            if (!SBUtils.defaultExceptionHandler(e))
            {
              result = 34128;
              return result;
            }
            else
              throw e;
          }
        }
        else
        {
          // Builds FRSAKeyMaterial from the key-encryption key data; a null result means that data
          // could not supply an RSA key.
          updateRSAKeyMaterial(true);

          if (FRSAKeyMaterial == null)
          {
            result = 34131;
            return result;
          }

          if (getKeyTransportMethod() == SBXMLSec.xktRSAOAEP)
          {
            if (hashAlg > 0)
              FRSAKeyMaterial.setHashAlgorithm(hashAlg);
            byte[] oaepParams = getEncryptedData().getEncryptedKey().getEncryptionMethod().getOAEPparams();
            // OAEPparams, when present, become the OAEP label as a string of their raw bytes.
            if ((oaepParams != null ? oaepParams.length : 0) > 0)
              FRSAKeyMaterial.setStrLabel(SBUtils.stringOfBytes(getEncryptedData().getEncryptedKey().getEncryptionMethod().getOAEPparams()));
          }

          try
          {
            EK = keyTransportDecrypt(getEncryptedData().getEncryptedKey().getCipherData().getCipherValue(), FRSAKeyMaterial, FKeyTransportMethod);
          }
          catch (Exception e) {
            if (!SBUtils.defaultExceptionHandler(e))
            {
              result = 34128;
              return result;
            }
            else
              throw e;
          }
        }
        
        // The previous FKeyData is freed only if this object created it; caller-owned data is just
        // dropped.
        if (!FOwnKeyData)
          FKeyData = null;
        else
        {
          Object[] os = new Object[]{FKeyData};
          SBUtils.freeAndNil(os);
          FKeyData = (TElXMLKeyInfoData) os[0];
        }
        FOwnKeyData = true;

        // The recovered key is wrapped in new symmetric key data owned by this decryptor, so
        // Destroy or the next setKeyData frees it.
        FKeyData = new TElXMLKeyInfoSymmetricData(true, FCryptoProviderManager, null);

        ((TElXMLKeyInfoSymmetricData )(FKeyData)).getKey().setKey(EK);

      }

      if (getEncryptedData().getEncryptionMethod().getKeySize() > 0)
      {
        if (FKeyData instanceof TElXMLKeyInfoSymmetricData)
        {
          byte[] key = ((TElXMLKeyInfoSymmetricData )(FKeyData)).getKey().getKey();
          // KeySize is in bits and the key length in bytes, so the length is shifted left by 3;
          // for example a 24-byte key gives 192 and passes only when KeySize is 192.
          if (((key != null ? key.length : 0) << 3) != getEncryptedData().getEncryptionMethod().getKeySize())
          {
            result = 34055;
            return result;
          }
        }

        if (FKeyData instanceof TElXMLKeyInfoDerivedKeyData)
        {
          byte[] key = ((TElXMLKeyInfoDerivedKeyData )(FKeyData)).getKey().getKey();
          if (((key != null ? key.length : 0) << 3) != getEncryptedData().getEncryptionMethod().getKeySize())
          {
            result = 34055;
            return result;
          }
        }
      }

      try
      {
        // Inline CipherValue is preferred; the CipherReference's value is used only when the
        // inline value is empty and a reference exists.
        byte[] cipherValue = getEncryptedData().getCipherData().getCipherValue();
        // Anything that is not symmetric key data is treated as derived key data here; the earlier
        // checks allow only these two kinds.
        if (!(FKeyData instanceof TElXMLKeyInfoSymmetricData))
        {
          if ((cipherValue != null ? cipherValue.length : 0) != 0 || getEncryptedData().getCipherData().FCipherReference == null)
            EK = decryptData(getEncryptedData().getCipherData().getCipherValue(), ((TElXMLKeyInfoDerivedKeyData )(FKeyData)).getKey(), FEncryptionMethod);
          else
            EK = decryptData(getEncryptedData().getCipherData().getCipherReference().getCipherValue(), ((TElXMLKeyInfoDerivedKeyData )(FKeyData)).getKey(), FEncryptionMethod);
        }
        else
        {
          if ((cipherValue != null ? cipherValue.length : 0) != 0 || getEncryptedData().getCipherData().FCipherReference == null)
            EK = decryptData(getEncryptedData().getCipherData().getCipherValue(), ((TElXMLKeyInfoSymmetricData )(FKeyData)).getKey(), FEncryptionMethod);
          else
            EK = decryptData(getEncryptedData().getCipherData().getCipherReference().getCipherValue(), ((TElXMLKeyInfoSymmetricData )(FKeyData)).getKey(), FEncryptionMethod);
        }
      }
      catch (Exception e) {
        if (!SBUtils.defaultExceptionHandler(e))
        {

          result = 34096;
          return result;
        }
        else
          throw e;
      }

      // Stored before parsing so the raw bytes stay available even when parsing later fails with a
      // code.
      FDecryptedData = EK;

      // External data and empty Content stop here with only FDecryptedData set, because such
      // plaintext need not be UTF-8 XML.
      if (FEncryptedDataType == SBXMLSec.xedtExternal || ((EK != null ? EK.length : 0) == 0) && FEncryptedDataType == SBXMLSec.xedtContent)
      {
        // sometimes resulting data can be empty, when we decrypting empty element or empty text.
        // also this data can be not utf 8 string.
        return result;

      }

      dm = SBStrUtils.utf8ToStr(EK);
      // The text is parsed in the context of the EncryptedData's parent, with the namespaces in
      // scope there (XML Encryption 4.3.3): the dummy element is a bare copy of that parent and
      // stands under it while the text is read.
      Context = ((TElXMLCustomElement) getEncryptedData()).getXMLElement() == null ? null : ((TElXMLCustomElement) getEncryptedData()).getXMLElement().getParentNode();
      // When the EncryptedData's parent is an element in OwnerDocument, a shallow clone of that
      // parent is attached under it while parsing, so the text is read with the namespaces in
      // scope there; otherwise a bare element of OwnerDocument is used.
      if (Context instanceof TElXMLDOMElement && Context.getOwnerDocument() == OwnerDocument)
      {
        T = (TElXMLDOMElement) Context.cloneNode(false);
        Context.appendChild(T);
      }
      else
        T = OwnerDocument.createElement("none");
      // The finally detaches the temporary element even when setInnerXML throws, so the source
      // document is left as it was.
      try
      {
        T.setInnerXML(dm);
      }
      finally
      {
        if (T.getParentNode() != null)
          T.getParentNode().removeChild(T);
      }
      // Plaintext that yields no nodes is treated as a failed decryption.
      if (!T.hasChildNodes())
      {
        Object[] os = new Object[]{T};
        SBUtils.freeAndNil(os);
        T = (TElXMLDOMElement) os[0];
        result = 34050;
        return result;
      }
      // A single top-level node is deep-cloned so it survives freeing the temporary container.
      if (T.getFirstChild().getNextSibling() == null)
      {
        FDecryptedNode = T.getFirstChild().cloneNode(true);

        Object[] os = new Object[]{T};
        SBUtils.freeAndNil(os);
        T = (TElXMLDOMElement) os[0];

      }
      else
      {
        // Element-type data must parse to exactly one node; several nodes are accepted only for
        // Content.
        if (FEncryptedDataType == SBXMLSec.xedtElement)
        {
          Object[] os = new Object[]{T};
          SBUtils.freeAndNil(os);
          T = (TElXMLDOMElement) os[0];
          result = 34050;
          return result;
        }

        // The node list is built over the temporary container, which is not freed in this branch.
        FDecryptedNodeList = new TElXMLDOMNodeList(T, true);
      }
    }
    finally
    {  
      // Wipes the working buffer and decoded text on every exit path.
      byte[][] ar = new byte [][]{EK};
      SBUtils.releaseArray(ar);
      EK = ar[0];
      String[] sar = new String[]{dm};
      SBUtils.releaseString(sar);
      dm = sar[0];
    }

    return result;

  }

  /**
   * Reads the loaded EncryptedData into the inherited fields that internalDecrypt relies on; it
   * throws on structural errors instead of returning codes.
   */
  protected final void internalLoad()
  {
    int i = 0;
    String s = "";
    String id = "";
    TElXMLDOMElement El = null;
    FMIMEType = SBXMLDefs.EmptyXMLString;
    FKeyName = SBXMLDefs.EmptyXMLString;
    FEncryptKey = false;
    if (FEncryptedData == null)
      throw new EElXMLDecryptionError(726025, "EncryptedData not loaded");
    if (getEncryptedData().getEncryptionMethod().isEmpty())
      throw new EElXMLEncryptedDataStructureError(725010, 
         "XML element '%s' not found.", "EncryptionMethod");
    // Any Type other than the Element or Content identifiers, including an empty one, is handled
    // as external data whose MIME type is recorded.
    if ("http://www.w3.org/2001/04/xmlenc#Element".equals(getEncryptedData().getDataType()))
      FEncryptedDataType = SBXMLSec.xedtElement;
    else if ("http://www.w3.org/2001/04/xmlenc#Content".equals(getEncryptedData().getDataType()))
      FEncryptedDataType = SBXMLSec.xedtContent;
    else
    {
      FMIMEType = getEncryptedData().getMimeType();
      FEncryptedDataType = SBXMLSec.xedtExternal;
    }

    try
    {

      // Maps the content algorithm URI to a cipher family; key length is not taken from the URI
      // but checked later against the key.
      s = getEncryptedData().getEncryptionMethod().getAlgorithm();


      if ("http://www.w3.org/2001/04/xmlenc#tripledes-cbc".equals(s))
      {
        FEncryptionMethod = SBXMLSec.xem3DES;
      }
      else if ("http://www.w3.org/2001/04/xmlenc#aes128-cbc".equals(s) || "http://www.w3.org/2001/04/xmlenc#aes192-cbc".equals(s) || "http://www.w3.org/2001/04/xmlenc#aes256-cbc".equals(s))
      {
        FEncryptionMethod = SBXMLSec.xemAES;
      }
      else if ("http://www.w3.org/2009/xmlenc11#aes128-gcm".equals(s) || "http://www.w3.org/2009/xmlenc11#aes192-gcm".equals(s) || "http://www.w3.org/2009/xmlenc11#aes256-gcm".equals(s))
      {
        FEncryptionMethod = SBXMLSec.xemAES_GCM;
      }
      else if ("http://www.w3.org/2001/04/xmlenc#des-cbc".equals(s))
      {
        FEncryptionMethod = SBXMLSec.xemDES;
      }
      else if ("http://www.w3.org/2001/04/xmldsig-more#camellia128-cbc".equals(s) || "http://www.w3.org/2001/04/xmldsig-more#camellia192-cbc".equals(s) || "http://www.w3.org/2001/04/xmldsig-more#camellia256-cbc".equals(s))
      {
        FEncryptionMethod = SBXMLSec.xemCamellia;
      }
      else if ("http://www.w3.org/2001/04/xmldsig-more#arcfour".equals(s))
      {
        FEncryptionMethod = SBXMLSec.xemRC4;
      }
      else if ("http://www.w3.org/2007/05/xmldsig-more#seed128-cbc".equals(s))
      {
        FEncryptionMethod = SBXMLSec.xemSEED;
      }
      else
        throw new EElXMLDecryptionError(726029, "Unsupported algorithm");

      // With no inline EncryptedKey, the first RetrievalMethod in KeyInfo may point at one
      // elsewhere in the same document.
      if (getEncryptedData().FEncryptedKey == null || getEncryptedData().getEncryptedKey().isEmpty())
      {


        s = "";

        for (int i0 = 0, stop0 = getEncryptedData().getKeyInfo().getCount() - 1; i0 <= stop0; i0++)
        {
          i = i0;
          if (getEncryptedData().getKeyInfo().getItem(i) instanceof TElXMLKeyInfoRetrievalMethod)
          {
            s = ((TElXMLKeyInfoRetrievalMethod )(getEncryptedData().getKeyInfo().getItem(i))).getURI();
            break;
          }
        }

        String[] idHolder = new String[]{id};
        // Only same-document references with a non-empty id are followed; the search starts at the
        // document element of the EncryptedData's owner document.
        boolean isLocal = SBXMLUtils.extractIdFromLocalURI(s, idHolder);
        id = idHolder[0];
        if (isLocal && (id != null && id.length() > 0))
        {
          El = SBXMLUtils.findElementById(((TElXMLCustomElement )getEncryptedData()).getXMLElement().getOwnerDocument().getDocumentElement(), id);
          if (El != null)
            getEncryptedData().getEncryptedKey().loadFromXML(El);
        }

      }

      // The first DerivedKey item in KeyInfo, if any, becomes the content key data.
      for (int i0 = 0, stop0 = getEncryptedData().getKeyInfo().getCount() - 1; i0 <= stop0; i0++)
      {
        i = i0;
        if (getEncryptedData().getKeyInfo().getItem(i) instanceof TElXMLKeyInfoDerivedKeyData)
        {
          FKeyData = ((TElXMLKeyInfoDerivedKeyData )(getEncryptedData().getKeyInfo().getItem(i)));
          break;
        }
      }

      // The key name comes from the EncryptedData's own KeyInfo when there is no EncryptedKey,
      // else from the EncryptedKey's KeyInfo.
      if (getEncryptedData().FEncryptedKey == null || getEncryptedData().getEncryptedKey().isEmpty())
      {
        FKeyName = getEncryptedData().getKeyInfo().getKeyName();
      }
      else
      {
        // An EncryptedKey Type attribute must be empty or name EncryptedKey itself.
        if (!"http://www.w3.org/2001/04/xmlenc#EncryptedKey".equals(getEncryptedData().getEncryptedKey().getDataType()))
          if (getEncryptedData().getEncryptedKey().getDataType() != null && getEncryptedData().getEncryptedKey().getDataType().length() > 0)
            throw new EElXMLDecryptionError(725009, "Invalid XML element.");
        FEncryptKey = true;
        if (getEncryptedData().getEncryptedKey().getEncryptionMethod().isEmpty())
          throw new EElXMLEncryptedDataStructureError(725010, 
             "XML element '%s' not found.", "EncryptedKey\\EncryptionMethod");

        s = getEncryptedData().getEncryptedKey().getEncryptionMethod().getAlgorithm();

        // Key wrap is the default; only the two RSA identifiers switch the type to key transport.
        FKeyEncryptionType = SBXMLSec.xetKeyWrap;
        if ("http://www.w3.org/2001/04/xmlenc#rsa-1_5".equals(s))
        {
          FKeyEncryptionType = SBXMLSec.xetKeyTransport;
          FKeyTransportMethod = SBXMLSec.xktRSA15;
        }
        else if ("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p".equals(s))
        {
          FKeyEncryptionType = SBXMLSec.xetKeyTransport;
          FKeyTransportMethod = SBXMLSec.xktRSAOAEP;
        }
        else if ("http://www.w3.org/2001/04/xmlenc#kw-tripledes".equals(s))
          FKeyWrapMethod = SBXMLSec.xwm3DES;
        else if ("http://www.w3.org/2001/04/xmlenc#kw-aes128".equals(s))
          FKeyWrapMethod = SBXMLSec.xwmAES128;
        else if ("http://www.w3.org/2001/04/xmlenc#kw-aes192".equals(s))
          FKeyWrapMethod = SBXMLSec.xwmAES192;
        else if ("http://www.w3.org/2001/04/xmlenc#kw-aes256".equals(s))
          FKeyWrapMethod = SBXMLSec.xwmAES256;
        else if ("http://www.w3.org/2001/04/xmldsig-more#kw-camellia128".equals(s))
          FKeyWrapMethod = SBXMLSec.xwmCamellia128;
        else if ("http://www.w3.org/2001/04/xmldsig-more#kw-camellia192".equals(s))
          FKeyWrapMethod = SBXMLSec.xwmCamellia192;
        else if ("http://www.w3.org/2001/04/xmldsig-more#kw-camellia256".equals(s))
          FKeyWrapMethod = SBXMLSec.xwmCamellia256;
        else if ("http://www.w3.org/2007/05/xmldsig-more#kw-seed128".equals(s))
          FKeyWrapMethod = SBXMLSec.xwmSEED;
        else
          throw new EElXMLDecryptionError(726031, "Unsupported Key Encryption Key (KEK) algorithm");

        FKeyName = getEncryptedData().getEncryptedKey().getKeyInfo().getKeyName();
      }

    }
    finally
    {  
      // Wipes the scratch string that held algorithm URIs.
      String[] sar = new String[]{s};
      SBUtils.releaseString(sar);
      s = sar[0];
    }

  }

  /**
   * Buf carries the prefix the mode needs: a 12-byte nonce for GCM, one block of IV for block
   * ciphers, nothing for stream ciphers. The returned array is trimmed to the length the cipher
   * reports.
   */
  protected final byte[] decryptData(byte[] Buf, TElSymmetricKeyMaterial KeyMaterial, short AMethod)
  {
    byte[] result = new byte[0];
    byte[] IV = new byte[0];
    TElSymmetricCrypto Crypto = null;
    int OutSize = 0;
     int i = 0;
    result = new byte[0];
    byte[] key = KeyMaterial.getKey();
    // The cipher is chosen by method and key length in bytes.
    Crypto = getSymmetricCrypto(AMethod, key != null ? key.length : 0);
    try
    {

      if (AMethod == SBXMLSec.xemAES_GCM)
      {
        // Buf must hold more than the 12-byte nonce; a 12-byte buffer has no ciphertext or tag at
        // all.
        if ((Buf != null ? (int) Buf.length : 0) <= 12)
          throw new EElXMLDecryptionError(726038, "The encrypted data is corrupted or Key is incorrect.");
        Crypto.setKeyMaterial(KeyMaterial);
        IV = (byte[])system.fpc_setlength_dynarr_generic(IV, new byte[12], false, true);
        SBUtils.sbMove(Buf, 0, IV, 0, IV != null ? (int) IV.length : 0);
        Crypto.setNonce(IV);
        i = IV != null ? (int) IV.length : 0;
        OutSize = (Buf != null ? (int) Buf.length : 0) - i;
       
        result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[OutSize], false, true);
        {
          byte[][] ar = new byte [][]{result};
          // No associated data is passed (length 0); everything after the nonce goes to the AEAD
          // decrypt, which returns the plaintext length.
          OutSize = Crypto.decryptAEAD(Buf, 0, 0, Buf, IV != null ? (int) IV.length : 0, 
                    (Buf != null ? (int) Buf.length : 0) - (IV != null ? (int) IV.length : 0), ar, 0, OutSize);
          result = ar[0];
        }
      }
      else if (!Crypto.getIsStreamCipher())
      {
        // Block data must be a whole number of blocks and longer than one block; with a 16-byte
        // block, 48 bytes give a 16-byte IV and 32 bytes of ciphertext, while 16 or 40 bytes are
        // rejected.
        if (((Buf != null ? (int) Buf.length : 0) % Crypto.getBlockSize() != 0) || (Crypto.getBlockSize() >= (Buf != null ? (int) Buf.length : 0)))
            throw new EElXMLDecryptionError(726038, "The encrypted data is corrupted or Key is incorrect.");
      
        // the first block of the data is the IV
        IV = (byte[])system.fpc_setlength_dynarr_generic(IV, new byte[Crypto.getBlockSize()], false, true);
        SBUtils.sbMove(Buf, 0, IV, 0, Crypto.getBlockSize());
        KeyMaterial.setIV(IV);
        // The IV must be set on the key material before it is handed to the cipher.
        Crypto.setKeyMaterial(KeyMaterial);
        i = IV != null ? (int) IV.length : 0;
        OutSize = (Buf != null ? (int) Buf.length : 0) - i;
        result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[OutSize], false, true);
        {
          byte[][] ar = new byte [][]{result};
          OutSize = Crypto.decrypt(Buf, IV != null ? (int) IV.length : 0, 
                    (Buf != null ? (int) Buf.length : 0) - (IV != null ? (int) IV.length : 0), ar, 0, OutSize);
          result = ar[0];
        }
      }
      else
      {
        Crypto.setKeyMaterial(KeyMaterial);
        // The first decrypt call, made with an output size of zero, obtains the needed size; the
        // buffer is then sized and decrypt runs again to fill it.
        OutSize = 0;
        {
          byte[][] ar = new byte [][]{result};
          OutSize = Crypto.decrypt(Buf, 0, Buf != null ? (int) Buf.length : 0, ar, 0, OutSize);
          result = ar[0];
        }
        result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[OutSize], false, true);
        {
          byte[][] ar = new byte [][]{result};
          OutSize = Crypto.decrypt(Buf, 0, Buf != null ? (int) Buf.length : 0, ar, 0, OutSize);
          result = ar[0];
        }
      }
      // A negative count from the cipher is reported as corrupt data or a wrong key.
      if (OutSize < 0)
        throw new EElXMLDecryptionError(726038, "The encrypted data is corrupted or Key is incorrect.");
      // Trims the buffer to the actual output length.
      result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[OutSize], false, true);
    }
    finally
    {
      Object[] os = new Object[]{Crypto};
      SBUtils.freeAndNil(os);
      Crypto = (TElSymmetricCrypto) os[0];
      byte[][] ar = new byte [][]{IV};
      SBUtils.releaseArray(ar);
      IV = ar[0];
    }

    return result;
  }

  /**
   * Unwraps a key that was wrapped as a chain of 64-bit blocks with an 8-byte integrity register,
   * using the block cipher chosen by Algorithm in ECB mode without padding. The register must end
   * equal to KeyWrap_AES_IV, else the data or key is rejected.
   */
  protected final byte[] aesKeyWrapDecrypt(int Algorithm, byte[] EncryptedWrappedKey, byte[] KeyEncryptionKey)
  {
    byte[] result = new byte[0];
    byte[] IV = new byte[0];
    byte[] Buf = new byte[0];
    byte[] AESBuf = new byte[0];
    byte[] AESOutBuf = new byte[0];
    TElSymmetricKeyMaterial KeyMaterial = null;
    TElAESSymmetricCrypto Crypto = null;
    int i = 0;
    int j = 0;
    int k = 0;
    int n = 0;
    int t = 0;
    int OutSize = 0;
    // n is the number of 8-byte key blocks after the leading register; 24 bytes give n = 2, while
    // 8 bytes (n = 0) or 20 bytes (not a multiple of 8) are rejected.
    n = ((EncryptedWrappedKey != null ? EncryptedWrappedKey.length : 0) >>> 3) - 1;
    if (((EncryptedWrappedKey != null ? EncryptedWrappedKey.length : 0) & 7) != 0 || n <= 0)
      throw new EElXMLDecryptionError(726036, "The length of the encrypted data in Key Wrap must be 16, 24, 32 and etc. bytes.");
    Crypto = new TElAESSymmetricCrypto(Algorithm, TSBSymmetricCryptoMode.cmECB, FCryptoProviderManager, null);
    Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
    KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
    try
    {

      KeyMaterial.setKey(KeyEncryptionKey);
      Crypto.setKeyMaterial(KeyMaterial);
      OutSize = Crypto.getBlockSize();
      AESOutBuf = (byte[])system.fpc_setlength_dynarr_generic(AESOutBuf, new byte[OutSize], false, true);
      // A single key block (16 bytes of input) is unwrapped with one block decryption: the first 8
      // bytes are checked against the register value and the last 8 are the key.
      if (n == 1)
      {
        {
          byte[][] ar = new byte [][]{AESOutBuf};
          OutSize = Crypto.decrypt(EncryptedWrappedKey, 0, OutSize, ar, 0, OutSize);
          AESOutBuf = ar[0];
        }
        for (int i0 = 0, stop0 = 7; i0 <= stop0; i0++)
        {
          i = i0;
          if (SBXMLEnc.KeyWrap_AES_IV[i] != AESOutBuf[i])
            throw new EElXMLDecryptionError(726037, "The encrypted data in Key Wrap is corrupted or Key Encryption Key (KEK) is incorrect.");
        }
        result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[8], false, true);
        SBUtils.sbMove(AESOutBuf, 8, result, 0, 8);
      }
      else
      {
        AESBuf = (byte[])system.fpc_setlength_dynarr_generic(AESBuf, new byte[OutSize], false, true);
        IV = (byte[])system.fpc_setlength_dynarr_generic(IV, new byte[8], false, true);
        // Buf holds the n key blocks and is unwrapped in place; IV holds the running 8-byte
        // register.
        Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[(EncryptedWrappedKey != null ? EncryptedWrappedKey.length : 0) - 8], false, true);
        SBUtils.sbMove(EncryptedWrappedKey, 0, IV, 0, 8);
        SBUtils.sbMove(EncryptedWrappedKey, 8, Buf, 0, Buf != null ? (int) Buf.length : 0);
        Crypto.initializeDecryption();
        // Runs 6 rounds backwards over the blocks, 6*n decryption steps in all, undoing the wrap
        // order.
        for (int i0 = 5; i0 >= 0; i0--)
        {
          i = i0;
          for (int i1 = n; i1 >= 1; i1--)
          {
            j = i1;
            for (int i2 = 0, stop0 = 3; i2 <= stop0; i2++)
            {
              k = i2;
              AESBuf[k] = IV[k];
            }
            // Step counter for this step; with n = 2 the first step has i = 5, j = 2 and t = 12,
            // and the last has t = 1.
            t = j + i * n;
            // the low four bytes of the register are xored with the big-endian step counter
            for (int i3 = 4, stop1 = 7; i3 <= stop1; i3++)
            {
              k = i3;
              // Byte 7 gets the lowest byte of t and byte 4 the highest; t = 12 changes only byte
              // 7.
              AESBuf[k] = (byte) ((IV[k] & 0xff) ^ ((t >>> ((7 - k) << 3)) & 0xff));
            }
            SBUtils.sbMove(Buf, (j - 1) << 3, AESBuf, 8, 8);
            {
              byte[][] ar = new byte [][]{AESOutBuf};
              // Decrypts register plus block j; the upper 8 bytes of the output become the new
              // register and the lower 8 replace block j.
              OutSize = Crypto.decryptUpdate(AESBuf, 0, OutSize, ar, 0, OutSize);
              AESOutBuf = ar[0];
            }
            SBUtils.sbMove(AESOutBuf, 0, IV, 0, 8);
            SBUtils.sbMove(AESOutBuf, 8, Buf, (j - 1) << 3, 8);
          }
        }
   
        for (int i0 = 0, stop0 = 7; i0 <= stop0; i0++)
        {
          i = i0;
          if (SBXMLEnc.KeyWrap_AES_IV[i] != IV[i])
            throw new EElXMLDecryptionError(726037, "The encrypted data in Key Wrap is corrupted or Key Encryption Key (KEK) is incorrect.");
        }
    
        // The unwrapped key is the n blocks, 8*n bytes.
        result = Buf;
      }

    }
    finally
    {  
      Object[] os = new Object[]{Crypto};
      SBUtils.freeAndNil(os);
      Crypto = (TElAESSymmetricCrypto) os[0];
      Object[] os1 = new Object[]{KeyMaterial};
      SBUtils.freeAndNil(os1);
      KeyMaterial = (TElSymmetricKeyMaterial) os1[0];
      byte[][] ar = new byte [][]{IV};
      SBUtils.releaseArray(ar);
      IV = ar[0];
      byte[][] ar1 = new byte [][]{Buf};
      SBUtils.releaseArray(ar1);
      Buf = ar1[0];
      byte[][] ar2 = new byte [][]{AESBuf};
      SBUtils.releaseArray(ar2);
      AESBuf = ar2[0];
      byte[][] ar3 = new byte [][]{AESOutBuf};
      SBUtils.releaseArray(ar3);
      AESOutBuf = ar3[0];
    }
    return result;
  }

  /**
   * Unwraps a Triple DES-wrapped key in two CBC passes: first with the fixed KeyWrap_TripleDES_IV,
   * then, after reversing the bytes, with the first 8 bytes as IV. The tail must match the first 8
   * bytes of the SHA-1 of the recovered key.
   */
  protected final byte[] tripleDESKeyWrapDecrypt(byte[] EncryptedWrappedKey, byte[] KeyEncryptionKey)
  {
    byte[] result = new byte[0];
    byte[] WKCKS = new byte[0];
    byte[] IV = new byte[0];
    byte[] Buf = new byte[0];
    TEl3DESSymmetricCrypto Crypto = null;
    TElSymmetricKeyMaterial KeyMaterial = null;
    int Size = 0;
    int i = 0;
    int k = 0;
    short b = 0;
    int wrappedLen = EncryptedWrappedKey != null ? EncryptedWrappedKey.length : 0;
    // 32, 40 or 48 bytes are accepted, giving keys of 16, 24 or 32 bytes after the 8-byte IV and
    // 8-byte checksum are removed; for example 40 bytes yield a 24-byte key.
    if (wrappedLen != 32 && wrappedLen != 40 && wrappedLen != 48)
      throw new EElXMLDecryptionError(726039, "The length of the data in Encrypted Wrapped Key is either 16, 24 or 32 bytes.");
    try
    {
      Crypto = new TEl3DESSymmetricCrypto(28675, TSBSymmetricCryptoMode.cmCBC, FCryptoProviderManager, null);
      Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
      KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
      try
      {

        KeyMaterial.setKey(KeyEncryptionKey);

        IV = (byte[])system.fpc_setlength_dynarr_generic(IV, new byte[Crypto.getBlockSize()], false, true);
        SBUtils.sbMove(SBXMLEnc.KeyWrap_TripleDES_IV, 0, IV, 0, 8);
        KeyMaterial.setIV(IV);

        Crypto.setKeyMaterial(KeyMaterial);

        Size = (EncryptedWrappedKey != null) ? ((int)EncryptedWrappedKey.length) : (0);
        Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
        {
          byte[][] ar = new byte [][]{Buf};
          Size = Crypto.decrypt(EncryptedWrappedKey, 0, Size, ar, 0, Size);
          Buf = ar[0];
        }

        // reverse the byte order of the decrypted data
        k = Buf != null ? Buf.length : 0;
        // Swaps byte i with byte k from the end, for the first half of the buffer, so the whole
        // buffer ends reversed.
        for (int i0 = 0, stop0 = ((k >>> 1) - 1); i0 <= stop0; i0++)
        {
          i = i0;
          k = k - 1;
          b = (short) (Buf[i] & 0xff);
          Buf[i] = Buf[k];
          Buf[k] = (byte)b;
        }

        // Everything after the first block is decrypted again; with 40 input bytes that is 32
        // bytes.
        Size = (Buf != null ? (int) Buf.length : 0) - Crypto.getBlockSize();
        WKCKS = (byte[])system.fpc_setlength_dynarr_generic(WKCKS, new byte[Size], false, true);

        // The first block of the reversed buffer serves as IV for the second pass.
        KeyMaterial.setIV(SBStrUtils.sbCopy(Buf, 0, Crypto.getBlockSize()));
        {
          byte[][] ar = new byte [][]{WKCKS};
          Size = Crypto.decrypt(Buf, Crypto.getBlockSize(), Size, ar, 0, Size);
          WKCKS = ar[0];
        }
      }
      finally
      {
        Object[] os = new Object[]{Crypto};
        SBUtils.freeAndNil(os);
        Crypto = (TEl3DESSymmetricCrypto) os[0];

        Object[] os1 = new Object[]{KeyMaterial};
        SBUtils.freeAndNil(os1);
        KeyMaterial = (TElSymmetricKeyMaterial) os1[0];

      }

      // The recovered key is all but the last 8 bytes of the second pass; those 8 bytes are the
      // checksum.
      result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[(WKCKS != null ? (int) WKCKS.length : 0) - 8], false, true);
 
      SBUtils.sbMove(WKCKS, 0, result, 0, result != null ? (int) result.length : 0);

      // IV is reused to hold the 20-byte SHA-1 digest of the key; only its first 8 bytes are
      // compared.
      IV = SBUtils.digestToByteArray160(SBSHA.hashSHA1(result));
      i = 0;
      for (int i0 = 0, stop0 = 7; i0 <= stop0; i0++)
      {
        i = i0;
        if (WKCKS[i + (result != null ? (int) result.length : 0)] != IV[i])
          throw new EElXMLDecryptionError(726037, "The encrypted data in Key Wrap is corrupted or Key Encryption Key (KEK) is incorrect.");
      }

    }
    finally
    {
      byte[][] ar = new byte [][]{WKCKS};
      SBUtils.releaseArray(ar);
      WKCKS = ar[0];
      byte[][] ar1 = new byte [][]{IV};
      SBUtils.releaseArray(ar1);
      IV = ar1[0];
      byte[][] ar2 = new byte [][]{Buf};
      SBUtils.releaseArray(ar2);
      Buf = ar2[0];
    }

    return result;
  }

  /**
   * Routes Triple DES to its own unwrap and every other wrap method to the block key-wrap routine,
   * after checking that the KEK length fits the method.
   */
  protected final byte[] keyWrapDecrypt(byte[] EncryptedWrappedKey, byte[] KeyEncryptionKey, short AMethod)
  {
    byte[] result = new byte[0];
    int Algorithm = 0;
    result = new byte[0];
    if (AMethod != SBXMLSec.xwm3DES)
    {
      switch(AMethod)
      {
        case SBXMLSec.xwmAES128:
        case SBXMLSec.xwmAES192:
        case SBXMLSec.xwmAES256:
        case SBXMLSec.xwmCamellia128:
        case SBXMLSec.xwmCamellia192:
        case SBXMLSec.xwmCamellia256:
        case SBXMLSec.xwmSEED:
          break;
        default:
          throw new EElXMLDecryptionError(726033, "The Key Wrap method is incorrect.");
      }

      int kekLen = KeyEncryptionKey != null ? KeyEncryptionKey.length : 0;
      // Each 128-bit method needs a 16-byte KEK, each 192-bit one 24 bytes and each 256-bit one 32
      // bytes; a 24-byte KEK with xwmAES128, for example, is rejected.
      if ((kekLen != 16 || AMethod != SBXMLSec.xwmAES128) && (kekLen != 24 || AMethod != SBXMLSec.xwmAES192) && (kekLen != 32 || AMethod != SBXMLSec.xwmAES256) && (kekLen != 16 || AMethod != SBXMLSec.xwmCamellia128) && (kekLen != 24 || AMethod != SBXMLSec.xwmCamellia192) && (kekLen != 32 || AMethod != SBXMLSec.xwmCamellia256) && (kekLen != 16 || AMethod != SBXMLSec.xwmSEED))
        throw new EElXMLDecryptionError(726028, "The Key Wrap method is incorrect for the current Key Encryption Key (KEK).");

      // The matching branch picks the cipher algorithm constant for the unwrap; the check above
      // ensures one always matches.
      if (kekLen == 16 && (AMethod == SBXMLSec.xwmAES128))
        Algorithm = 28677;
      else if (kekLen == 24 && (AMethod == SBXMLSec.xwmAES192))
        Algorithm = 28678;
      else if (kekLen == 32 && (AMethod == SBXMLSec.xwmAES256))
        Algorithm = 28679;
      else if (kekLen == 16 && (AMethod == SBXMLSec.xwmCamellia128))
        Algorithm = 28697;
      else if (kekLen == 24 && (AMethod == SBXMLSec.xwmCamellia192))
        Algorithm = 28698;
      else if (kekLen == 32 && (AMethod == SBXMLSec.xwmCamellia256))
        Algorithm = 28699;
      else if (kekLen == 16 && (AMethod == SBXMLSec.xwmSEED))
        Algorithm = 28704;

      result = aesKeyWrapDecrypt(Algorithm, EncryptedWrappedKey, KeyEncryptionKey);
    }
    else
      result = tripleDESKeyWrapDecrypt(EncryptedWrappedKey, KeyEncryptionKey);
    return result;
  }

  /**
   * Recovers a transported key with RSA, using PKCS#1 for xktRSA15 and OAEP for any other method;
   * OAEP hash and label must already be set on RSAKey by the caller.
   */
  protected final byte[] keyTransportDecrypt(byte[] EncryptedTransportedKey, TElRSAKeyMaterial RSAKey, short AMethod)
  {
    byte[] result = new byte[0];
    TElRSAPublicKeyCrypto PublicKeyCrypto = null;
    int Sz = 0;
    PublicKeyCrypto = new TElRSAPublicKeyCrypto(FCryptoProviderManager, null);
    try
    {

      PublicKeyCrypto.setKeyMaterial(RSAKey);
      PublicKeyCrypto.setInputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
      PublicKeyCrypto.setOutputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
      if (AMethod != SBXMLSec.xktRSA15)
        PublicKeyCrypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktOAEP);
      else
        PublicKeyCrypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);

      Sz = 0;
      // The first decrypt, made with an empty output and size zero, gets the needed size; the
      // second call fills the sized buffer and the final resize trims to the real key length.
      Sz = PublicKeyCrypto.decrypt(EncryptedTransportedKey, 0, (EncryptedTransportedKey != null ? (int) EncryptedTransportedKey.length : 0), result, 0, Sz);
      result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[Sz], false, true);
      Sz = PublicKeyCrypto.decrypt(EncryptedTransportedKey, 0, (EncryptedTransportedKey != null ? (int) EncryptedTransportedKey.length : 0), result, 0, Sz);
      result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[Sz], false, true);

    }
    finally
    {
      Object[] os = new Object[]{PublicKeyCrypto};
      SBUtils.freeAndNil(os);
      PublicKeyCrypto = (TElRSAPublicKeyCrypto) os[0];

    }
    return result;
  }

  public TElXMLDecryptor(TObject AOwner)
  {
    super(AOwner);

 
    // Starts with no decrypted data and with key data treated as caller-owned.
    FDecryptedData = new byte[0];
 
    FOwnKeyData = false;
  }

  public TElXMLDecryptor()
  {
    this(null);
  }

  @Override 
  public void Destroy()
  {
    // Frees results, then key data only if owned, then wipes the plaintext before the base class
    // tears down.
    clearData();
    if (!FOwnKeyData)
      FKeyData = null;
    else
    {
      Object[] os = new Object[]{FKeyData};
      SBUtils.freeAndNil(os);
      FKeyData = (TElXMLKeyInfoData) os[0];
    }
    byte[][] ar = new byte [][]{FDecryptedData};
    SBUtils.releaseArray(ar);
    FDecryptedData = ar[0];

    super.Destroy();
  }

  /**
   * Returns the status code from internalDecrypt; before that it throws if the license key does
   * not enable this package.
   */
  public final int decrypt(TElXMLDOMDocument OwnerDocument)
  {
    int result = 0;
    SBUtils.checkLicenseKey();
    if (!SBUtils.swSPackageIncluded(4))
      throw new EElLicenseError("Your ObnoRix license key doesn\'t enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    if (1L - (SBUtils.getTimeLen() & 0xffffffffL) != 0L)
      SBXMLSec.tickCounter();
    result = internalDecrypt(OwnerDocument);
    return result;
  }

  /**
   * Any previously loaded EncryptedData is released first, so a failed load leaves none behind.
   */
  public final void load(TElXMLDOMElement Element)
  {
    TElXMLDOMElement El = null;
    Object[] os = new Object[]{FEncryptedData};
    SBUtils.freeAndNil(os);
    FEncryptedData = (TElXMLEncryptedData) os[0];
    if (Element == null)
      throw new EElXMLDecryptionError(725003, "No XML element available.");
    // Looks up an EncryptedData element in the XML Encryption namespace, starting from Element.
    El = SBXMLUtils.findElementByName(Element, "EncryptedData", "http://www.w3.org/2001/04/xmlenc#");
    if (El == null)
      throw new EElXMLDecryptionError(725009, "Invalid XML element.");
    getEncryptedData().loadFromXML(El);
    // Must run after loadFromXML, because internalLoad reads the parsed structure.
    internalLoad();
  }

  /**
   * Loads from the document element itself; unlike the element overload, no search by name is made
   * here.
   */
  public final void load(TElXMLDOMDocument Document)
  {
    TElXMLDOMElement Root = null;
    Object[] os = new Object[]{FEncryptedData};
    SBUtils.freeAndNil(os);
    FEncryptedData = (TElXMLEncryptedData) os[0];
    if (Document == null)
      throw new EElXMLDecryptionError(725002, "No XML document available.");
    Root = Document.getDocumentElement();
    if (Root == null)
      throw new EElXMLDecryptionError(725009, "Invalid XML element.");
    getEncryptedData().loadFromXML(Root);
    internalLoad();
  }

  public TElXMLDOMNode getDecryptedNode()
  {
    TElXMLDOMNode result = null;
    result = FDecryptedNode;
    return result;
  }

  /**
   * Replaces the stored node without freeing the old one; whatever is stored is freed by the next
   * decrypt or by Destroy.
   */
  public void setDecryptedNode(TElXMLDOMNode value)
  {
    FDecryptedNode = value;
  }

  public TElXMLDOMNodeList getDecryptedNodeList()
  {
    TElXMLDOMNodeList result = null;
    result = FDecryptedNodeList;
    return result;
  }

  /**
   * Same ownership rule as setDecryptedNode.
   */
  public void setDecryptedNodeList(TElXMLDOMNodeList value)
  {
    FDecryptedNodeList = value;
  }

  public byte[] getDecryptedData()
  {
    byte[] result = new byte[0];
    result = FDecryptedData;
    return result;
  }

  public void setDecryptedData(byte[] value)
  {
    FDecryptedData = value;
  }

  public short getEncryptedDataType()
  {
    short result = 0;
    result = FEncryptedDataType;
    return result;
  }

  public short getEncryptionMethod()
  {
    short result = 0;
    result = FEncryptionMethod;
    return result;
  }

  public boolean getEncryptKey()
  {
    boolean result = false;
    result = FEncryptKey;
    return result;
  }

  public String getKeyName()
  {
    String result = "";
    result = FKeyName;
    return result;
  }

  public short getKeyEncryptionType()
  {
    short result = 0;
    result = FKeyEncryptionType;
    return result;
  }

  public short getKeyTransportMethod()
  {
    short result = 0;
    result = FKeyTransportMethod;
    return result;
  }

  public short getKeyWrapMethod()
  {
    short result = 0;
    result = FKeyWrapMethod;
    return result;
  }

  public String getMimeType()
  {
    String result = "";
    result = FMIMEType;
    return result;
  }

  public TElXMLKeyInfoData getKeyData()
  {
    TElXMLKeyInfoData result = null;
    result = FKeyData;
    return result;
  }

  /**
   * Caller-supplied key data is never owned: an owned previous value is freed, then the flag is
   * cleared so Destroy leaves Value alone.
   */
  public final void setKeyData(TElXMLKeyInfoData Value)
  {
    if (FOwnKeyData)
    {
      Object[] os = new Object[]{FKeyData};
      SBUtils.freeAndNil(os);
      FKeyData = (TElXMLKeyInfoData) os[0];
    }
    FOwnKeyData = false;
    FKeyData = Value;
  }

}
