/*
 * Base class for XML-signature transform steps, kept as an element that reads and writes a
 * Transform node with an Algorithm attribute and holds the results of transforming bytes, one node
 * or a node list. Concrete subclasses supply the three transformData overloads, and class-level
 * hooks (default URI, supported-algorithm test, factory) are resolved against the runtime class
 * through the by-name dispatchers near the end. Construction asks the runtime class for its
 * default URI, loadFromXML checks the read URI with the same class, and clearData and Destroy
 * release the owned result objects.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import java.util.EnumSet;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public abstract class TElXMLTransform extends TElXMLCustomElement
{
	/**
	 * Algorithm URI written to and read from the Algorithm attribute; the constructor seeds it
	 * from the runtime class's default.
	 */
	protected String FTransformAlgorithmURI;
	
	/**
	 * Property flags; starts empty and is emptied again by clearData.
	 */
	protected EnumSet<TSBXMLTransformProperty> FTransformProperties = EnumSet.noneOf(TSBXMLTransformProperty.class);
	
	protected byte[] FTransformedData;
	
	/**
	 * Result node of a node transform; clearData and Destroy free it, so treat it as owned by this
	 * transform.
	 */
	protected TElXMLDOMNode FTransformedNode;
	
	protected TElXMLDOMNodeList FTransformedNodes;
	
	/**
	 * Reference node is only dropped, never freed, on clearData, so it stays owned elsewhere.
	 */
	protected TElXMLDOMNode FReferenceNode;
	
	protected TElXMLDOMNode[] FReferenceNodes;
	
	/**
	 * Document freed only in Destroy, not in clearData, so it survives repeated clears.
	 */
	protected TElXMLDOMDocument FLoadedDocument;

  /**
   * Resets every result field; node and list results are freed through one-element holder arrays
   * because freeAndNil takes its target by reference and the nil it writes back must be copied
   * into the field.
   */
  protected void clearData()
  {
      FTransformedData = new byte[0];
      Object[] tempVar = new Object[1];
      tempVar[0] = FTransformedNode;
      SBUtils.freeAndNil(tempVar);
      FTransformedNode = (TElXMLDOMNode) tempVar[0];
      Object[] tempVar1 = new Object[1];
      tempVar1[0] = FTransformedNodes;
      SBUtils.freeAndNil(tempVar1);
      FTransformedNodes = (TElXMLDOMNodeList) tempVar1[0];
      FReferenceNode = null;
      FReferenceNodes = new TElXMLDOMNode[0];
      // The URI goes through the same holder pattern, and whatever releaseString leaves in slot 0
      // is stored back, so the field's value after the call depends on that routine.
      String[] tempVar2 = new String[1];
      system.fpc_initialize_array_unicodestring(tempVar2, 0);
      String[] LocalTransformAlgorithmURI = tempVar2;
      LocalTransformAlgorithmURI[0] = FTransformAlgorithmURI;
      SBUtils.releaseString(LocalTransformAlgorithmURI);

      FTransformAlgorithmURI = LocalTransformAlgorithmURI[0];
      // Copies an empty set into the property set, leaving no flags.
      system.fpc_enumset_copy(EnumSet.noneOf(TSBXMLTransformProperty.class), FTransformProperties);
  }

  /**
   * Base version always returns null.
   */
  protected TElXMLTransform clone_2()
  {
      TElXMLTransform result = null;
      result = null;
      return result;
  }

  /**
   * Base version always returns false, so no transform is merged unless a subclass returns
   * otherwise.
   */
  protected boolean concatTransforms(TElXMLTransform Transform)
  {
      boolean result = false;
      result = false;
      return result;
  }

  public TElXMLTransform()
  {
      // getClass() gives the runtime subclass, so each subclass gets its own default; the base
      // default is the empty XML string.
      FTransformAlgorithmURI = getDefaultTransformAlgorithmURI(getClass());
      system.fpc_enumset_copy(EnumSet.noneOf(TSBXMLTransformProperty.class), FTransformProperties);
      FTransformedData = new byte[0];
      FReferenceNodes = new TElXMLDOMNode[0];
      FTransformedNode = null;
      FTransformedNodes = null;
      FReferenceNode = null;
      FLoadedDocument = null;
  }

  @Override
  public void Destroy()
  {
      // Results are freed before the loaded document, then the parent is torn down last.
      clearData();
      Object[] tempVar = new Object[1];
      tempVar[0] = FLoadedDocument;
      SBUtils.freeAndNil(tempVar);
      FLoadedDocument = (TElXMLDOMDocument) tempVar[0];
      super.Destroy();
  }

  public String getTransformAlgorithmURI()
  {
      String result = "";
      result = FTransformAlgorithmURI;
      return result;
  }

  public void setTransformAlgorithmURI(String value)
  {
      FTransformAlgorithmURI = value;
  }

  /**
   * Base implementation reached by the by-name dispatcher when a class supplies none; returns the
   * empty XML string.
   */
  public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> c)
  {
      String result = "";
      result = SBXMLDefs.EmptyXMLString;
      return result;
  }

  /**
   * Base answer is false, so loadFromXML on a class that supplies no own test always throws
   * 725508.
   */
  public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> c, String Algorithm)
  {
      boolean result = false;
      result = false;
      return result;
  }

  /**
   * Only the URI is reset here; transformed data and nodes are left to clearData.
   */
  @Override
  public void clear() {
      super.clear();
      FTransformAlgorithmURI = SBXMLDefs.EmptyXMLString;
  }

  @Override
  public void loadFromXML(TElXMLDOMElement Element) {
      // Clearing first means a failed load leaves an empty URI rather than the previous one.
      clear();
      if (Element != null)
      {
          super.FXMLElement = Element;
          FTransformAlgorithmURI = Element.getAttribStrings("Algorithm");
          // The check uses the runtime class, so a node with an Algorithm unknown to that subclass
          // is rejected after the element is already stored.
          if (!isTransformAlgorithmSupported(getClass(), FTransformAlgorithmURI))
              throw new EElXMLTransformError(725508, "Bad transform algorithm.");
      }
      else
          throw new EElXMLTransformError(725003, "No XML element available.");
  }

  @Override
  public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
      TElXMLDOMElement result;
      if (Document != null)
      {
          // Each save builds a fresh Transform element in the xmldsig namespace and makes it the
          // current element.
          result = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "Transform");
          super.FXMLElement = result;
          result.setAttribStrings("Algorithm", FTransformAlgorithmURI);
      }
      else
          throw new EElXMLTransformError(725002, "No XML document available.");
      return result;
  }

  /**
   * The three overloads cover raw bytes, a single node with its element and a node list with its
   * references; each returns a short result.
   */
  public abstract short transformData(byte[] data);

  public abstract short transformData(TElXMLDOMNode node, TElXMLDOMNode Element);

  public abstract short transformData(TElXMLDOMNodeList nodeList, TElXMLDOMNode[] References);

  /**
   * Returns the stored array itself, so changes by the caller reach this transform.
   */
  public byte[] getTransformedData()
  {
      byte[] result = new byte[0];
      result = FTransformedData;
      return result;
  }

  public void setTransformedData(byte[] value)
  {
      FTransformedData = value;
  }

  public TElXMLDOMNode getTransformedNode()
  {
      TElXMLDOMNode result = null;
      result = FTransformedNode;
      return result;
  }

  public void setTransformedNode(TElXMLDOMNode value)
  {
      FTransformedNode = value;
  }

  public TElXMLDOMNodeList getTransformedNodes()
  {
      TElXMLDOMNodeList result = null;
      result = FTransformedNodes;
      return result;
  }

  public void setTransformedNodes(TElXMLDOMNodeList value)
  {
      FTransformedNodes = value;
  }

  public TElXMLDOMNode getReferenceNode()
  {
      TElXMLDOMNode result = null;
      result = FReferenceNode;
      return result;
  }

  public void setReferenceNode(TElXMLDOMNode value)
  {
      FReferenceNode = value;
  }

  /**
   * Returns the stored array itself, not a copy.
   */
  public TElXMLDOMNode[] getReferenceNodes()
  {
      TElXMLDOMNode[] result = new TElXMLDOMNode[0];
      result = FReferenceNodes;
      return result;
  }

  public void setReferenceNodes(TElXMLDOMNode[] value)
  {
      FReferenceNodes = value;
  }

  /**
   * Base factory always returns null.
   */
  public static TElXMLTransform create__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> c)
  {
      TElXMLTransform result = null;
      return result;
  }

  // Virtual class methods are dispatched by name to the implementation of the given class
  public static TElXMLTransform create(Class<? extends TElXMLTransform> c)
  {
      // The helper is built with the class as the target, the method name and parameter types,
      // then deep-copied into inst and invoked; Class.class comes first because every hook takes
      // the class as its first argument.
      CreateProc inst = new CreateProc();
      Object tmeth = null;
      Class[] tpars = new Class[1];
      tpars[0] = Class.class;
      ((CreateProc) new CreateProc(c, "create__fpcvirtualclassmethod__", tpars)).fpcDeepCopy(inst);
      TElXMLTransform result = ((CreateProc) inst).invoke();
      return result;
  }

  public static String getDefaultTransformAlgorithmURI(Class<? extends TElXMLTransform> c)
  {
      DefaultUriProc inst = new DefaultUriProc();
      String result = "";
      Class[] tpars = new Class[1];
      tpars[0] = Class.class;
      ((DefaultUriProc) new DefaultUriProc(c, "getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__", tpars)).fpcDeepCopy(inst);
      result = ((DefaultUriProc) inst).invoke();
      return result;
  }

  public static boolean isTransformAlgorithmSupported(Class<? extends TElXMLTransform> c, String Algorithm)
  {
      // Two parameter types are declared, the class and the algorithm string, while invoke
      // supplies only the algorithm, since the class is already bound as the target.
      SupportedProc inst = new SupportedProc();
      boolean result = false;
      Class[] tpars = new Class[2];
      tpars[0] = Class.class;
      tpars[1] = String.class;
      ((SupportedProc) new SupportedProc(c, "isTransformAlgorithmSupported__fpcvirtualclassmethod__", tpars)).fpcDeepCopy(inst);
      result = ((SupportedProc) inst).invoke(Algorithm);
      return result;
  }

  public static void fpc_init_typed_consts_helper()
  {
  }

  private static final class CreateProc extends FpcBaseProcVarType
  {
      protected CreateProc(Object __fpcself, String __fpcmethname, Class[] __fpcparams)
      {
          super(__fpcself, __fpcmethname, __fpcparams);
      }

      protected CreateProc(TMethod _method)
      {
          super(_method);
      }

      protected CreateProc()
      {
      }

      /**
       * No arguments are passed beyond the bound class; the returned object is cast to a
       * transform.
       */
      public TElXMLTransform invoke()
      {
          TElXMLTransform result = null;
          Object[] tpars = new Object[0];
          result = (TElXMLTransform) invokeObjectFunc(tpars);
          return result;
      }
  }

  private static final class DefaultUriProc extends FpcBaseProcVarType
  {
      protected DefaultUriProc(Object __fpcself, String __fpcmethname, Class[] __fpcparams)
      {
          super(__fpcself, __fpcmethname, __fpcparams);
      }

      protected DefaultUriProc(TMethod _method)
      {
          super(_method);
      }

      protected DefaultUriProc()
      {
      }

      public String invoke()
      {
          String result = "";
          Object[] tpars = new Object[0];
          result = (String) invokeObjectFunc(tpars);
          return result;
      }
  }

  private static final class SupportedProc extends FpcBaseProcVarType
  {
      protected SupportedProc(Object __fpcself, String __fpcmethname, Class[] __fpcparams)
      {
          super(__fpcself, __fpcmethname, __fpcparams);
      }

      protected SupportedProc(TMethod _method)
      {
          super(_method);
      }

      protected SupportedProc()
      {
      }

      /**
       * The result is unboxed from Boolean, so the hook must return a non-null value.
       */
      public boolean invoke(String Algorithm)
      {
          boolean result = false;
          Object[] tpars = new Object[1];
          tpars[0] = Algorithm;
          result = (Boolean) invokeObjectFunc(tpars);
          return result;
      }
  }

  static
  {
      // Runs the empty typed-constant helper once when the class loads.
      fpc_init_typed_consts_helper();
  }
}
