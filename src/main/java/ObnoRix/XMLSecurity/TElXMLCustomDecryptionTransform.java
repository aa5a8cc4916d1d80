/*
 * Keeps an ordered, owned list of decryption excepts (Id/URI pairs) for a decryption transform,
 * reads and writes them as Except child elements, and uses them to filter EncryptedData selection.
 * getEncryptedDataElements runs an XPath query for xenc:EncryptedData at or below a node, then
 * removes each element whose Id, id or ID attribute equals the fragment of a '#'-prefixed except
 * URI. Excepts added to the list are freed by delete, clear and Destroy, so callers must not free
 * them afterwards. Key data and a key-data event are held as plain fields, and create picks a
 * class's factory method by name through reflection.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

import java.util.EnumSet;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public abstract class TElXMLCustomDecryptionTransform extends TElXMLTransform {
    /**
     * Holds TElXMLDecryptionExcept objects; every removal path frees the object before dropping
     * it.
     */
    protected ArrayList FExcepts;
    /**
     * The field is never reassigned: setOnKeyData copies into this instance and getOnKeyData
     * copies out into a new one.
     */
    protected TSBXMLDecryptKeyDataEvent FOnKeyData = new TSBXMLDecryptKeyDataEvent();
    protected TElXMLKeyInfoData FKeyData;

    static {
        fpc_init_typed_consts_helper();
    }
    
  protected final void clearDecryptionExcept() {
      int Index = 0;
      // With no excepts LastIndex is -1, the loop is skipped and the final clear still runs.
      int LastIndex = FExcepts.getCount() - 1;
      Index = 0;
      if(LastIndex >= Index){
            // Index is stepped back so the first increment lands on 0; with 3 items Index takes 0,
            // 1, 2 and stops when 2 > 2 fails.
            Index--;
          do{
              Index++;
              ((TElXMLDecryptionExcept) (FExcepts.getItem(Index))).Free();
              // The slot is nulled right after Free so the list never refers to a freed object
              // before it is cleared.
              FExcepts.setItem(Index, null);
          }
          while (LastIndex > Index);
      }
      FExcepts.clear();
  }

  // Selects all EncryptedData elements at or below Node, leaving out those whose Id
  // matches a local ("#id") URI of one of the excepts.
  protected final TElXMLNodeSet getEncryptedDataElements( TElXMLDOMNode Node) {
      TElXMLNodeSet S = null;
      TElXMLDOMElement E = null;
      int Index = 0;
      int LastIndex = 0;
      int I = 0;
      int J = 0;
      TElXMLNamespaceMap NSMap = new TElXMLNamespaceMap();
      String ID = "";
      try{
          // The xenc prefix must be bound before the query, since the XPath below uses it.
          NSMap.addNamespace("xenc", "http://www.w3.org/2001/04/xmlenc#");
          S = Node.selectNodes("descendant-or-self::xenc:EncryptedData", NSMap);
          // An early return still goes through the finally block, so the namespace map is freed.
          if(S == null){
              return null;
          }
          LastIndex = FExcepts.getCount() - 1;
          Index = 0;
          if(LastIndex >= Index){
              Index--;
              do{
                  Index++;
                  ID = ((TElXMLDecryptionExcept) FExcepts.getItem(Index)).getURI();
                  if(ID == null) {
                    I = 0;
                  }
                  else{
                    I = ID.length();
                  }
                  // Only local references are used: a null or empty URI gives I = 0 and
                  // short-circuits before charAt, and any URI not starting with '#' is skipped.
                  if((I == 0) || (ID.charAt(0) != 35)){
                      continue;
                  }
                  String[] idHolder = new String[1];
                  system.fpc_initialize_array_unicodestring(idHolder, 0);
                  String[] refID = idHolder;
                  // The extracted id comes back through the one-element holder; if extraction
                  // fails, this except is ignored.
                  boolean result = SBXMLUtils.extractIdFromLocalURI(ID, refID);
                  ID = refID[0];
                  if(!result){
                      continue;
                  }
                  if(ID == null) {
                    I = 0;
                  }
                  else{
                    I = ID.length();
                  }
                  // An empty fragment such as a bare "#" is skipped rather than compared against
                  // elements.
                  if(I <= 0){
                      continue;
                  }
                  // The node set is walked backwards so delete(J) only shifts nodes already
                  // checked; with 3 nodes J goes 2, 1, 0 and stops once J > 0 fails.
                  J = S.getCount() - 1;
                  if(J >= 0){
                      J++;
                      do{
                        J--;
                          
                          // Node type 1 is an element; other node kinds cannot carry the Id
                          // attribute and are left in the set.
                          if(S.getNode(J).getNodeType() != 1){
                              continue;
                          }
                          E = (TElXMLDOMElement) (S.getNode(J));
                          // Three spellings of the id attribute are tried, and a zero result from
                          // the compare counts as a match, so one except can remove several
                          // elements.
                          if((system.fpc_unicodestr_compare_equal(E.getAttribStrings("Id"), ID) == 0) || (system.fpc_unicodestr_compare_equal(E.getAttribStrings("id"), ID) == 0) || (system.fpc_unicodestr_compare_equal(E.getAttribStrings("ID"), ID) == 0)){
                              S.delete(J);
                          }

                      }
                      while (J > 0);
                  }

              }
              while (LastIndex > Index);
          }

      }
      finally{
          // Runs whether the selection returns, returns null or throws, releasing the namespace
          // map and the id string.
          Object[] namespaceMapHolder = new Object[1];
          namespaceMapHolder[0] = NSMap;
          SBUtils.freeAndNil(namespaceMapHolder);
          NSMap = (TElXMLNamespaceMap) namespaceMapHolder[0];
          String[] idHolder1 = new String[1];
          system.fpc_initialize_array_unicodestring(idHolder1, 0);
          idHolder1[0] = ID;
          SBUtils.releaseString(idHolder1);
          ID = idHolder1[0];
      }
      return S;
  }

  public final  TElXMLDecryptionExcept getExcept( int Index) {
      // Valid indexes are 0 to getCount() - 1; anything else raises EElXMLTransformError carrying
      // the index.
      if((Index < 0) || ( (FExcepts.getCount()) <= Index)){
          throw new EElXMLTransformError(724995, "Index out of bounds (%d).", Index);
      }
      
      return (TElXMLDecryptionExcept) FExcepts.getItem(Index);
  }

  public TElXMLCustomDecryptionTransform() {
      // The transform property set starts empty for this class.
      system.fpc_enumset_copy(EnumSet.noneOf(TSBXMLTransformProperty.class), super.FTransformProperties);
      FExcepts = new ArrayList();
  }

  public void Destroy() {
      // Excepts are freed before the list that holds them, then the base class tears down its own
      // state.
      clearDecryptionExcept();
      Object[] exceptsHolder = new Object[1];
      exceptsHolder[0] = FExcepts;
      SBUtils.freeAndNil(exceptsHolder);
      FExcepts = (ArrayList) exceptsHolder[0];
      super.Destroy();
  }
  public void loadFromXML( TElXMLDOMElement Element) {
      TElXMLDOMElement T = null;
      // Except elements are appended to any excepts already held; the list is not cleared first.
      super.loadFromXML(Element);
      TElXMLDOMNode tempNode = Element.getFirstChild();
      while(tempNode != null){
          // Matching is by local name only, so an Except element in any namespace is accepted.
          if((tempNode.getNodeType() == 1) && (system.fpc_unicodestr_compare_equal(tempNode.getLocalName(), "Except") == 0)){
              T = (TElXMLDOMElement) tempNode;
              add(T.getAttribStrings("Id"), T.getAttribStrings("URI"));
          }else if((tempNode.getNodeType() != 3) && (tempNode.getNodeType() != 8)){
              throw new EElXMLTransformError(725009, "Invalid XML element.");
          }
          tempNode = tempNode.getNextSibling();
      }
  }

  public TElXMLDOMElement saveToXML( TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
      TElXMLDOMElement T = null;
      TElXMLDecryptionExcept Ex = null;
      int i = 0;
      TElXMLDOMElement result = super.saveToXML(Document, Formatter);
      for ( i = 0; i < getCount(); i ++) {
          // One Except element in the decrypt namespace is written per except, in list order.
          T = Document.createElementNS("http://www.w3.org/2002/07/decrypt#", "Except");
          Ex = (TElXMLDecryptionExcept) FExcepts.getItem(i);
          // Id is written only when non-empty, while URI is always written.
          if(Ex.getID() != null && Ex.getID().length() > 0){
              T.setAttribStrings("Id", Ex.getID());
          }
          T.setAttribStrings("URI", Ex.getURI());
          // Without a formatter the element is appended directly; with one, the formatter places
          // it.
          if(Formatter == null){
              result.appendChild(T);
          }else{
              Formatter.appendElement(result, T);
          }
      }
      return result;
  }

  public final  int add( TElXMLDecryptionExcept AExcept) {
      int result = 0;
      // A null except is not stored and yields -1; otherwise the list index is returned and the
      // list takes ownership.
      if(AExcept == null){
          result = -1;
      }
      else{
          result = FExcepts.add(AExcept);
      }
      return result;
  }

  public final  int add( String ExceptID,  String ExceptURI) {
      int result = 0;
      // A new except is always built here, so this overload never returns -1.
      TElXMLDecryptionExcept Ex = new TElXMLDecryptionExcept();
      Ex.setID(ExceptID);
      Ex.setURI(ExceptURI);
      result = add(Ex);
      return result;
  }

  public final  void insert( int Index,  TElXMLDecryptionExcept AExcept) {
      // Neither the index nor a null except is checked here, unlike add.
      FExcepts.insert(Index, AExcept);
  }

  public final  void delete( int Index) {
      if((Index < 0) || (FExcepts.getCount() <= Index)){
          throw new EElXMLTransformError(724995, "Index out of bounds (%d).", Index);
      }
      ((TElXMLDecryptionExcept) FExcepts.getItem(Index)).Free();
      FExcepts.removeAt(Index);
  }

  public final  int getCount() {
      int result = 0;
      result = FExcepts.getCount();
      return result;
  }

  public void clear() {
      // Base transform state is reset first, then every except is freed.
      super.clear();
      clearDecryptionExcept();
  }

  public  TElXMLKeyInfoData getKeyData() {
      TElXMLKeyInfoData result = null;
      result = FKeyData;
      return result;
  }

  public void setKeyData( TElXMLKeyInfoData Value) {
      // Only the reference is stored; Destroy here does not free it.
      FKeyData = Value;
  }

  public  TSBXMLDecryptKeyDataEvent getOnKeyData() {
      TSBXMLDecryptKeyDataEvent result = new TSBXMLDecryptKeyDataEvent();
      ((FpcBaseProcVarType) FOnKeyData).fpcDeepCopy(result);
      return result;
  }

  public void setOnKeyData( TSBXMLDecryptKeyDataEvent Value) {
      ((FpcBaseProcVarType) Value).fpcDeepCopy(FOnKeyData);
  }

  public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(Class<? extends TElXMLTransform >  classref){
    String result = "";
    result = TElXMLTransform.getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(classref);
    return result;
  }


  public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(Class<? extends TElXMLTransform >  classref,  String Algorithm){
    boolean result = false;
    result = TElXMLTransform.isTransformAlgorithmSupported__fpcvirtualclassmethod__(classref, Algorithm);
    return result;
  }


  /**
   * This class's factory yields null, so create called with this class itself returns null.
   */
  public static TElXMLCustomDecryptionTransform create__fpcvirtualclassmethod__(Class<? extends TElXMLTransform >  classref){
    TElXMLCustomDecryptionTransform result = null;
    return result;
  }

  // Dispatches to the class's own create__fpcvirtualclassmethod__ by name.
  public static TElXMLCustomDecryptionTransform create( Class<? extends TElXMLTransform > classref) {
      TElXMLCustomDecryptionTransform result = null;
      VirtualClassMethodPv vcmpv = new VirtualClassMethodPv();
      Class[] argTypes = new Class[1];
      argTypes[0] = Class.class;
      // The lookup is by name and a single Class parameter, so a subclass's static
      // create__fpcvirtualclassmethod__ with that signature is the one invoked.
      new VirtualClassMethodPv(classref, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(vcmpv);
      result = ((VirtualClassMethodPv) vcmpv).invoke();
    return result;
  }

  static public String getDefaultTransformAlgorithmURI( Class<? extends TElXMLTransform > classref) {
      String result = "";
      result = TElXMLTransform.getDefaultTransformAlgorithmURI(classref);
      return result;
  }
  static public boolean isTransformAlgorithmSupported( Class<? extends TElXMLTransform > classref,  String Algorithm) {
      boolean result = false;
      result = TElXMLTransform.isTransformAlgorithmSupported(classref, Algorithm);
      return result;
  }

  public static void fpc_init_typed_consts_helper() {}

/**
 * Reflective call wrapper used only by create to reach a class's factory method.
 */
static private final class VirtualClassMethodPv extends FpcBaseProcVarType {

            public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes) {
              super(inst, methodName, argTypes);
        }

            public VirtualClassMethodPv(TMethod meth) {
              super(meth);
        }

            public VirtualClassMethodPv() {
              super();
        }


        public final TElXMLCustomDecryptionTransform invoke() {
          TElXMLCustomDecryptionTransform result = null;
          // No arguments are passed, and the returned object is cast to the transform type.
          Object[] args = new Object[] {  };
          result = ((TElXMLCustomDecryptionTransform) (this).invokeObjectFunc(args));
      return result;
      }
    }
}
