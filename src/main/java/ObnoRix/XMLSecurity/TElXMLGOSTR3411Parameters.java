/*
 * Holds one digest parameter string, the text of a ParametersR3411 element in the
 * urn:ietf:params:xml:ns:cpxmlsec namespace. loadFromXML reads that text, and saveToXML writes it
 * back as a cpxmlsec:ParametersR3411 element. getCryptoProviderParameters turns the string into
 * OID bytes under the GOST R 34.10 digest-parameter-set key. An empty string produces no element
 * and no provider parameters.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBCryptoProv;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElXMLGOSTR3411Parameters extends TElXMLAlgorithmParameters
{
  /**
   * Empty or null means unset: saveToXML and getCryptoProviderParameters both return null in that
   * case.
   */
  protected String FDigestParameter;
  
  
  public TElXMLGOSTR3411Parameters()
  {
    super();
    FDigestParameter = SBXMLDefs.EmptyXMLString;
  }
  
  
  /**
   * The string goes through a one-element array so the release helper can write the reference
   * back, and the field takes whatever comes back.
   */
  public void Destroy()
  {
    String[] stemp = new String[] { "" };
    system.fpc_initialize_array_unicodestring(stemp, 0);
    stemp[0] = FDigestParameter;
    SBUtils.releaseString(stemp);
    FDigestParameter = stemp[0];
    
    super.Destroy();
  }
  
  public void clear()
  {
    // The base state is reset first, then the parameter. loadFromXML depends on this to start from
    // an empty object.
    super.clear(); FDigestParameter = SBXMLDefs.EmptyXMLString;
  }
  
  /**
   * This method copies only the digest parameter into the new instance and sets no base-class
   * state such as FXMLElement.
   */
  public TElXMLAlgorithmParameters clone_2() {
    TElXMLGOSTR3411Parameters temp = null;
    
    TElXMLAlgorithmParameters result = new TElXMLGOSTR3411Parameters();
    temp = (TElXMLGOSTR3411Parameters) result;
    temp.setDigestParameter(FDigestParameter);
    return result;
  }
  
  public void loadFromXML(TElXMLDOMElement Element) {
    // Clearing first means an invalid or missing element throws with the object already empty, not
    // partly loaded.
    clear();
    
    if (Element != null)
    {
      // Both the local name and the namespace must match exactly (case-sensitive), so the prefix
      // on the element is irrelevant. For example, a ParametersR3411 element in another namespace
      // throws 725009.
      if ((system.fpc_unicodestr_compare_equal(Element.getLocalName(), "ParametersR3411") == 0) && (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "urn:ietf:params:xml:ns:cpxmlsec") == 0))
      {
        FXMLElement = Element;
        FDigestParameter = SBXMLUtils.getStrictTextFromXMLElement(Element);
      }
      else {
        throw new EElXMLError(725009, "Invalid XML element.");
      }
    }
    else
      throw new EElXMLError(725003, "No XML element available.");
  }
  
  public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
  {
    TElXMLDOMElement result = null;
    result = null;
    // With an empty parameter the method returns null before looking at Document, so a null
    // Document is accepted in that case.
    if ((FDigestParameter == null ? 0 : FDigestParameter.length()) != 0)
    {
      if (Document == null)
        throw new EElXMLError(725002, "No XML document available.");
      result = Document.createElementNS("urn:ietf:params:xml:ns:cpxmlsec", "cpxmlsec:ParametersR3411");
      FXMLElement = result;
      // Without a formatter the text is added directly; otherwise the formatter appends it.
      if (Formatter == null) {
        SBXMLUtils.addTextToXMLElement(FDigestParameter, result);
      }
      else
        Formatter.appendText(result, FDigestParameter, (short)0);
    }
    else {
      result = null;
    }
    return result;
  }
  
  public TElCPParameters getCryptoProviderParameters()
  {
    TElCPParameters result = null;
    byte[] OID = (new byte[0]);
    
    result = null;
    if ((FDigestParameter == null ? 0 : FDigestParameter.length()) != 0)
    {
      // The URN string is converted to OID bytes, which become the value of the single property
      // added below.
      OID = SBXMLSec.urnStrToOID(FDigestParameter);
      
      result = new TElCPParameters();
      result.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_GOST_R3410_DIGEST_PARAMSET), OID, (byte)0);
      
      // The local OID is released only after add has been given it.
      byte[][] stemp = new byte[1][];
      system.fpc_initialize_array_dynarr(stemp, 0);
      stemp[0] = OID;
      SBUtils.releaseArray(stemp);
      OID = stemp[0];
    }
    else {
      result = null;
    }
    return result;
  }
  
  public String getDigestParameter() {
    String result = "";
    result = FDigestParameter;return result;
  }
  
  public void setDigestParameter(String Value) { FDigestParameter = Value; }
  
  static
  {
    fpc_init_typed_consts_helper();
  }
  
  public static void fpc_init_typed_consts_helper() {}
}
