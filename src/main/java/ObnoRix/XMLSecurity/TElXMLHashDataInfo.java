/*
 * Models an element, named HashDataInfo by default, that carries a uri attribute and a Transforms
 * chain. loadFromXML checks the name and namespace, reads uri and loads the optional Transforms
 * child. saveToXML writes the element, the attribute and the chain. getHashData runs the chain
 * over caller-supplied input, either raw bytes or a DOM node, which are set only through setters.
 * Neither input is read from or written to XML, and clear leaves both as they are.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLHashDataInfo extends TElXMLAdESElement
{
  /**
   * The chain is owned by this object and freed in Destroy.
   */
  protected TElXMLTransformChain FTransformChain;
  protected String FURI;
  /**
   * These are the inputs to getHashData. Bytes win over the node whenever the byte array is
   * non-empty.
   */
  protected byte[] FURIData;
  protected TElXMLDOMNode FURINode;
  
  
  static
  {
    fpc_init_typed_consts_helper();
  }
  
  
  /**
   * The chain is built after super because it needs FNamespaceURI, which the base constructor
   * sets.
   */
  public TElXMLHashDataInfo(short AVersion) { super(AVersion, "HashDataInfo", false);
    
    FTransformChain = new TElXMLTransformChain(FNamespaceURI);
    FURI = SBXMLDefs.EmptyXMLString;
  }
  
  public TElXMLHashDataInfo(short AVersion, String AName) { super(AVersion, AName, false);
    
    FTransformChain = new TElXMLTransformChain(FNamespaceURI);
    FURI = SBXMLDefs.EmptyXMLString;
  }
  
  public TElXMLHashDataInfo(short AVersion, String AName, boolean SupportedV141) { super(AVersion, AName, SupportedV141);
    
    FTransformChain = new TElXMLTransformChain(FNamespaceURI);
    FURI = SBXMLDefs.EmptyXMLString;
  }
  
  
  /**
   * Destroy frees the chain, releases the uri and byte data through one-element arrays that the
   * helpers can write back into, and drops the node reference before running base destruction.
   */
  public void Destroy()
  {
    Object[] temp = new Object[1];
    temp[0] = FTransformChain;
    SBUtils.freeAndNil(temp);
    FTransformChain = (TElXMLTransformChain)temp[0];
    String[] stemp = new String[] { "" };
    system.fpc_initialize_array_unicodestring(stemp, 0);
    stemp[0] = FURI;
    SBUtils.releaseString(stemp);
    FURI = stemp[0];
    
    byte[][] stemp2 = new byte[1][];
    system.fpc_initialize_array_dynarr(stemp2, 0);
    stemp2[0] = FURIData;
    SBUtils.releaseArray(stemp2);
    FURIData = stemp2[0];
    
    FURINode = null;
    
    super.Destroy();
  }
  
  public void clear()
  {
    // FURIData and FURINode are not reset here, so hash input survives a clear or a reload.
    super.clear(); FURI = SBXMLDefs.EmptyXMLString;
    FTransformChain.clear();
  }
  
  public boolean isEmpty() {
    boolean result = false;
    // Only the uri and the transform count decide emptiness. For example, an empty uri with one
    // transform is not empty. Hash input is ignored.
    result = ((FURI == null ? 0 : FURI.length()) == 0) && (FTransformChain.getCount() == 0);return result;
  }
  
  public void loadFromXML(TElXMLDOMElement Element)
  {
    TElXMLDOMElement TRElement = null;
    
    clear();
    if (Element != null)
    {
      // Local names are lowercased on both sides, so hashdatainfo matches an FName of
      // HashDataInfo. The namespace must match exactly.
      if ((!(Element instanceof TElXMLDOMElement)) || (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(FName)) != 0) || (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0))
        throw new EElXMLAdESError(725009, "Invalid XML element.");
      FXMLElement = Element;
      FURI = Element.getAttribStrings("uri");
      
      // Transforms is optional. When it is absent, the chain stays empty from the earlier clear.
      TRElement = SBXMLSec.findChildElementXAdES(Element, "Transforms", FNamespaceURI);
      if (TRElement != null)
      {
        FTransformChain.loadFromXML(TRElement);
      }
    }
    else {
      throw new EElXMLAdESError(725003, "No XML element available.");
    }
  }
  
  public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
    TElXMLDOMElement result = null;
    result = null;
    if (Document != null)
    {
      // FName is used as given as the qualified name; no prefix is added here.
      result = Document.createElementNS(FNamespaceURI, FName);
      FXMLElement = result;
      // The uri attribute is set from FURI on every save, even when FURI is empty.
      result.setAttribStrings("uri", FURI);
      // The transform chain is saved as a child whether or not it has any transforms.
      if (Formatter == null)
      {
        TElXMLDOMElement child = null;
        child = FTransformChain.saveToXML(Document, Formatter);
        result.appendChild(child);
      }
      else
      {
        Formatter.appendElement(result, FTransformChain, Document);
      }
    }
    else {
      throw new EElXMLAdESError(725002, "No XML document available.");
    }
    return result;
  }
  
  public final byte[] getHashData() {
    byte[] result = (new byte[0]);
    byte[] uriData = getURIData();
    // Null or zero-length bytes fall back to the node, and with no node either, 725505 is thrown.
    // If both are set, only the bytes are transformed.
    if ((uriData != null ? uriData.length : 0) <= 0) {
      if (getURINode() == null)
        throw new EElXMLAdESError(725505, "Reference requires a context");
      result = getTransformChain().transformData((TElXMLDOMNode)getURINode(), (short)1);
    }
    else {
      result = getTransformChain().transformData(getURIData(), (short)1);
    }
    return result;
  }
  
  public TElXMLTransformChain getTransformChain() {
    TElXMLTransformChain result = null;
    result = FTransformChain;return result;
  }
  
  public void setTransformChain(TElXMLTransformChain Value) { FTransformChain = Value; }
  
  public String getURI() {
    String result = "";
    result = FURI;return result;
  }
  
  public void setURI(String Value) { FURI = Value; }
  
  public byte[] getURIData() {
    byte[] result = (new byte[0]);
    result = FURIData;return result;
  }
  
  public void setURIData(byte[] Value) { FURIData = Value; }
  
  public TElXMLDOMNode getURINode() {
    TElXMLDOMNode result = null;
    result = FURINode;return result;
  }
  
  public void setURINode(TElXMLDOMNode Value) { FURINode = Value; }
  
  public TElXMLHashDataInfo() {}
  
  /**
   * This is the target that create looks up by this exact name; it builds an instance with all
   * three arguments.
   */
  public static TElXMLHashDataInfo create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141) {
    TElXMLHashDataInfo result = null;
    result = new TElXMLHashDataInfo(AVersion, AName, SupportedV141);return result;
  }
  
  /**
   * create looks up the static method by name on class c with the listed parameter types and calls
   * it. The class passed in therefore decides which creation method runs, and the result must be a
   * TElXMLHashDataInfo.
   */
  public static TElXMLHashDataInfo create(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
  {
    CreateProcVar pv = new CreateProcVar();
    TElXMLHashDataInfo result = null;
    
    // The bound procedure variable is deep-copied into pv, and the copy is what gets invoked.
    new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class, Short.TYPE, String.class, Boolean.TYPE }).fpcDeepCopy(pv);
    result = pv.invoke(AVersion, AName, SupportedV141);return result;
  }
  
  public static void fpc_init_typed_consts_helper() {}
  
  /**
   * Wraps a reflectively bound method. invoke boxes the version and flag and casts the returned
   * object.
   */
  private static final class CreateProcVar extends FpcBaseProcVarType { public CreateProcVar(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
    
    public CreateProcVar(TMethod meth) {
      super(meth);
    }
    
    public CreateProcVar() {}
    
    public final TElXMLHashDataInfo invoke(short AVersion, String AName, boolean SupportedV141) { TElXMLHashDataInfo result = null;
      
      result = (TElXMLHashDataInfo)invokeObjectFunc(new Object[] { Short.valueOf(AVersion), AName, Boolean.valueOf(SupportedV141) });return result;
    }
  }
}
