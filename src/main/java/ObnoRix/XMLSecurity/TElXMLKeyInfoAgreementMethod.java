/*
 * Reads and writes an XML Encryption AgreementMethod element, made of an Algorithm attribute, an
 * optional base64 KA-Nonce child, an optional signature-namespace DigestMethod child and optional
 * OriginatorKeyInfo and RecipientKeyInfo children. loadFromXML clears the scalar fields, checks
 * the element and fills each field from the child it finds. saveToXML writes only the parts that
 * are non-empty. The two key infos are created lazily by their getters, which give them the crypto
 * provider manager held at that moment plus the element name, namespace and prefix they serialize
 * under. Destroy frees the key infos and releases the nonce and strings.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.XML.EElXMLEncryptedDataStructureError;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElXMLKeyInfoAgreementMethod extends TElXMLKeyInfoItem {
  protected String FAlgorithm;
  protected String FDigestMethod;
  protected byte[] FKANonce;
  protected TElXMLKeyInfo FOriginatorKeyInfo;
  protected TElXMLKeyInfo FRecipientKeyInfo;
  protected TElCustomCryptoProviderManager FCryptoProviderManager;

  protected void loadFromXML(TElXMLDOMNode Element) {
    TElXMLDOMElement Child = null;
    // The reset runs before any check, so a null or rejected element still leaves nonce, algorithm
    // and digest empty.
    FKANonce = new byte[0];
    FAlgorithm = SBXMLDefs.EmptyXMLString;
    FDigestMethod = SBXMLDefs.EmptyXMLString;
    if (Element != null) {
      // Accepts only a DOM element named AgreementMethod that has either the XML Encryption
      // namespace or the prefix xenc; for example, an element in another namespace but prefixed
      // xenc passes.
      if (!(Element instanceof TElXMLDOMElement) || (system.fpc_unicodestr_compare_equal(Element.getLocalName(),"AgreementMethod") != 0) || ((system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(),"http://www.w3.org/2001/04/xmlenc#") != 0) && (system.fpc_unicodestr_compare_equal(Element.getPrefix(),"xenc") != 0))) 
        throw new EElXMLEncryptedDataStructureError(725009, "Invalid XML element.");

      FAlgorithm = ((TElXMLDOMElement) Element).getAttribStrings("Algorithm");
      Child = SBXMLSec.findChildElementEnc(((TElXMLDOMElement) Element), "KA-Nonce");
      if (Child != null)
        FKANonce = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement(Child));

      Child = SBXMLSec.findChildElementSig(((TElXMLDOMElement) Element), "DigestMethod");
      if (Child != null)
        FDigestMethod = Child.getAttribStrings("Algorithm");

      Child = SBXMLSec.findChildElementEnc(((TElXMLDOMElement) Element), "OriginatorKeyInfo");
      if (Child != null)
        getOriginatorKeyInfo().loadFromXML(Child);

      Child = SBXMLSec.findChildElementEnc(((TElXMLDOMElement) Element), "RecipientKeyInfo");
      if (Child != null)
        getRecipientKeyInfo().loadFromXML(Child);

    } else
      throw new EElXMLEncryptedDataStructureError(725003, "No XML element available.");
  }

  protected TElXMLDOMNode saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
    TElXMLDOMElement Element = null;
    String Txt = "";
    TElXMLDOMElement Child = null;
    if (Document != null) {
      // The element is created in the XML Encryption namespace; children are added after the
      // attribute in the order nonce, digest method, originator, recipient.
      Element = (TElXMLDOMElement)(Document.createElementNS("http://www.w3.org/2001/04/xmlenc#","AgreementMethod"));
      if (((FAlgorithm == null) ? 0 : (int) FAlgorithm.length()) > 0)
        Element.setAttribStrings("Algorithm",FAlgorithm);

      // An empty or null nonce produces no KA-Nonce child at all.
      if (((FKANonce != null) ? (int)(FKANonce.length) : 0) > 0) {
        Child = (TElXMLDOMElement)(Document.createElementNS("http://www.w3.org/2001/04/xmlenc#","KA-Nonce"));
        Txt = SBXMLUtils.convertToBase64String(FKANonce);
        // Without a formatter the text and child are attached directly; otherwise the formatter
        // performs the append.
        if (Formatter == null)
        {
          SBXMLUtils.addTextToXMLElement(Txt,Child);
          Element.appendChild(Child);
        }
        else
          Formatter.appendElementWithText(Element,Child,Txt,(short) 1);
      }

      if (((FDigestMethod == null) ? 0 : (int) FDigestMethod.length()) > 0) {
        Child = (TElXMLDOMElement)(Document.createElementNS("http://www.w3.org/2000/09/xmldsig#","DigestMethod"));
        Child.setAttribStrings("Algorithm", FDigestMethod);
        if (Formatter == null)
          Element.appendChild(Child);
        else
          Formatter.appendElement(Element,Child);

      }

      // If anything below throws, the half-built element is freed and the exception rethrown, so
      // the caller never receives a partial element; in that case the formatter pop is skipped.
      try {
      if (Formatter != null)
        Formatter.push(Element);

      // A key info that is null or reports itself empty is left out.
      if ((FOriginatorKeyInfo != null) && !(FOriginatorKeyInfo.isEmpty())) {
        Child = FOriginatorKeyInfo.saveToXML(Document,Formatter);
        if (Formatter == null)
          Element.appendChild(Child);
        else
          Formatter.appendElement(Element,Child);

      }

      if ((FRecipientKeyInfo != null) && !(FRecipientKeyInfo.isEmpty())) {
        // The recipient key info is serialized through the base element method with the document
        // only, unlike the originator, which receives the formatter.
        Child = ((TElXMLCustomElement) FRecipientKeyInfo).saveToXML(Document);
        if (Formatter == null)
          Element.appendChild(Child);
        else
          Formatter.appendElement(Element,Child);

      }

      if (Formatter != null)
        Formatter.pop();

      } catch (Throwable e) {
        Object[] SBTmp0 = new Object[1];
        SBTmp0[0] = Element;
        SBUtils.freeAndNil(SBTmp0);
        Element = (TElXMLDOMElement) SBTmp0[0];
        throw e;
      }
      return Element;
    } else
      throw new EElXMLError(725002, "No XML document available.");
  }

  /**
   * Both key infos start null, so they are created by the getters on first use.
   */
  public TElXMLKeyInfoAgreementMethod() {
    super();
    FAlgorithm = SBXMLDefs.EmptyXMLString;
    FDigestMethod = SBXMLDefs.EmptyXMLString;
    FKANonce = new byte[0];
    FOriginatorKeyInfo = null;
    FRecipientKeyInfo = null;
    FCryptoProviderManager = null;
  }

  /**
   * The manager is copied once, when the key info is created; a later setCryptoProviderManager
   * does not reach an existing recipient key info.
   */
  public final TElXMLKeyInfo getRecipientKeyInfo() {
    TElXMLKeyInfo result = null;
    if (FRecipientKeyInfo == null) {
      FRecipientKeyInfo = new TElXMLKeyInfo();
      FRecipientKeyInfo.FCryptoProviderManager = FCryptoProviderManager;
      FRecipientKeyInfo.FName = "RecipientKeyInfo";
      FRecipientKeyInfo.FNamespaceURI = "http://www.w3.org/2001/04/xmlenc#";
      FRecipientKeyInfo.FPrefix = "xenc";
    }
    result = FRecipientKeyInfo;
    return result;
  }

  public final TElXMLKeyInfo getOriginatorKeyInfo() {
    TElXMLKeyInfo result = null;
    if (FOriginatorKeyInfo == null) {
      FOriginatorKeyInfo = new TElXMLKeyInfo();
      // Unlike the recipient getter, this one passes the manager through the key info's setter
      // rather than assigning its field.
      FOriginatorKeyInfo.setCryptoProviderManager(FCryptoProviderManager);
      FOriginatorKeyInfo.FName = "OriginatorKeyInfo";
      FOriginatorKeyInfo.FNamespaceURI = "http://www.w3.org/2001/04/xmlenc#";
      FOriginatorKeyInfo.FPrefix = "xenc";
    }
    result = FOriginatorKeyInfo;
    return result;
  }

  /**
   * Stores a copy of the array, whereas getKANonce returns the stored array itself.
   */
  public final void setKANonce(byte[] Value) {
    FKANonce = SBUtils.cloneArray(Value);
  }

  /**
   * Frees both key infos and releases the nonce and strings, then hands over to the base
   * destructor.
   */
  public void Destroy() {
    { Object[] SBTmp0 = new Object[1];
    SBTmp0[0] = FOriginatorKeyInfo;
    SBUtils.freeAndNil(SBTmp0);
    FOriginatorKeyInfo = (TElXMLKeyInfo) SBTmp0[0]; }
    { Object[] SBTmp0 = new Object[1];
    SBTmp0[0] = FRecipientKeyInfo;
    SBUtils.freeAndNil(SBTmp0);
    FRecipientKeyInfo = (TElXMLKeyInfo) SBTmp0[0]; }
    { byte[][] SBTmp0 = new byte[1][];
    system.fpc_initialize_array_dynarr(SBTmp0,0);
    SBTmp0[0] = FKANonce;
    SBUtils.releaseArray(SBTmp0);
    FKANonce = SBTmp0[0]; }
    { String[] SBTmp0 = new String[1];
    system.fpc_initialize_array_unicodestring(SBTmp0,0);
    SBTmp0[0] = FAlgorithm;
    SBUtils.releaseString(SBTmp0);
    FAlgorithm = SBTmp0[0]; }
    { String[] SBTmp0 = new String[1];
    system.fpc_initialize_array_unicodestring(SBTmp0,0);
    SBTmp0[0] = FDigestMethod;
    SBUtils.releaseString(SBTmp0);
    FDigestMethod = SBTmp0[0]; }
super.Destroy();
  }

  public String getAlgorithm(){
    String result = "";
    result = FAlgorithm;
    return result;
  }

  public void setAlgorithm(String Value){
      FAlgorithm = Value;
  }

  public String getDigestMethod(){
    String result = "";
    result = FDigestMethod;
    return result;
  }

  public void setDigestMethod(String Value){
      FDigestMethod = Value;
  }

  public byte[] getKANonce(){
    byte[] result = new byte[0];
    result = FKANonce;
    return result;
  }

  public TElCustomCryptoProviderManager getCryptoProviderManager(){
    TElCustomCryptoProviderManager result = null;
    result = FCryptoProviderManager;
    return result;
  }

  public void setCryptoProviderManager(TElCustomCryptoProviderManager Value){
      FCryptoProviderManager = Value;
  }

  /**
   * Stores the given object as it is; its name, namespace and manager are not adjusted as in
   * getOriginatorKeyInfo.
   */
  public void setOriginatorKeyInfo(TElXMLKeyInfo Value){
      FOriginatorKeyInfo = Value;
  }

  public void setRecipientKeyInfo(TElXMLKeyInfo Value){
      FRecipientKeyInfo = Value;
  }

/**
 * Empty hook, run once by the static initializer below.
 */
public static void fpc_init_typed_consts_helper()
  {
  }
static
  {
    fpc_init_typed_consts_helper();
  }
}
