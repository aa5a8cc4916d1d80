/*
 * Keeps a list of header-block wrappers that mirrors the element children of a SOAP header
 * element. Loading goes through loadFromXML, which runs the base load and then reloadBlocks.
 * reloadBlocks walks the children of FXMLElement and passes each element to loadBlockFromXML,
 * which wraps it and appends it to FBlocks. clear and Destroy free every wrapper, and getBlock and
 * getBlockCount give indexed read access to the list. The static create overloads bind
 * create__fpcvirtualclassmethod__ on the given class by name and argument types, then invoke it
 * through a typed proc wrapper.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLSOAPHeader extends TElXMLSOAPElement
{
/**
 * Frees each block and nulls its slot, then empties the list, so getBlockCount returns 0
 * afterwards; on an empty list stop_ is -1 and the loop body never runs.
 */
final void clearBlocks()
{
  for (int i = 0, stop_ = FBlocks.getCount() - 1; i <= stop_; i++)
  {
    ((TElXMLSOAPHeaderBlock)FBlocks.getItem(i)).Free();
    FBlocks.setItem(i, null);
  }
  
  FBlocks.clear();
}

public final TElXMLSOAPHeaderBlock getBlock(int Index)
{
  TElXMLSOAPHeaderBlock result = null;
  // Valid indexes run from 0 to count-1; with 3 blocks, index 3 or -1 throws.
  if ((Index < 0) || (FBlocks.getCount() <= Index))
  {
    throw new EElXMLSOAPError(724995, "Index out of bounds (%d).", Index);
  }
  
  result = (TElXMLSOAPHeaderBlock)FBlocks.getItem(Index);
  return result;
}

public final int getBlockCount()
{
  int result = 0;
  result = FBlocks.getCount();
  return result;
}

  /**
   * Owns the TElXMLSOAPHeaderBlock objects, kept in the document order of the header's element
   * children.
   */
  ArrayList FBlocks;

/**
 * Requires FXMLElement to be non-null and throws otherwise.
 */
public final void reloadBlocks()
{
  TElXMLDOMNode Node = null;
  
  // Existing blocks are freed first, so repeated reloads rebuild the list instead of adding
  // duplicates.
  clearBlocks();
  if (FXMLElement != null)
  {
    Node = FXMLElement.getFirstChild();
    while (Node != null)
    {
      // only element nodes become header blocks
      if (Node.getNodeType() == (short)1)
      {
        loadBlockFromXML((TElXMLDOMElement)Node);
      }
      
      // Non-element children are skipped by moving straight on to the next sibling.
      Node = Node.getNextSibling();
    }
  }
  else
  {
    throw new EElXMLSOAPError(729103, "Header element is not loaded");
  }
}

public TElXMLSOAPHeader(short AVersion, String ANamespaceURI)
{
  super(AVersion, ANamespaceURI, "Header");
  FBlocks = new ArrayList();
}

public TElXMLSOAPHeader(short AVersion, String ANamespaceURI, String AName)
{
  super(AVersion, ANamespaceURI, AName);
  FBlocks = new ArrayList();
}

/**
 * Passes null as BeforeChild to the base constructor.
 */
public TElXMLSOAPHeader(TElXMLDOMElement ParentElement, short AVersion, String ANamespaceURI)
{
  super(ParentElement, null, AVersion, ANamespaceURI, "Header");
  FBlocks = new ArrayList();
}

public TElXMLSOAPHeader(TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
{
  super(ParentElement, BeforeChild, AVersion, ANamespaceURI, AName);
  FBlocks = new ArrayList();
}

@Override
public void Destroy()
{
  // clear runs while FBlocks still exists, so every block is freed before the list itself is
  // released.
  clear();
  Object[] os = new Object[]{FBlocks};
  SBUtils.freeAndNil(os);
  // The one-element array lets the helper replace the reference, and the result is copied back
  // into FBlocks.
  FBlocks = (ArrayList)os[0];
  super.Destroy();
}

@Override
public void clear()
{
  super.clear();
  clearBlocks();
}

@Override
public void loadFromXML(TElXMLDOMElement Element)
{
  // The base load runs first because reloadBlocks reads FXMLElement and throws if it is null.
  super.loadFromXML(Element);
  reloadBlocks();
}

/**
 * Returns the new block and also appends it to FBlocks; it does not check that Element is a child
 * of this header.
 */
public final TElXMLSOAPHeaderBlock loadBlockFromXML(TElXMLDOMElement Element)
{
  TElXMLSOAPHeaderBlock result = null;
  TElXMLSOAPHeaderBlock Block = null;
  // The header's namespace URI becomes the namespace in which the block looks up its SOAP
  // attributes.
  Block = new TElXMLSOAPHeaderBlock(super.FNamespaceURI);
  try
  {
    Block.loadFromXML(Element);
    FBlocks.add(Block);
    result = Block;
  }
  catch (java.lang.Throwable __exception)
  {
      // If loading fails, the block is freed and the error rethrown, so no half-loaded block
      // reaches FBlocks.
      SBUtils.freeAndNil(new Object[]{Block});
      throw __exception;
  }

  return result;
}

public static TElXMLSOAPHeader create__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPElement> c, short AVersion, String ANamespaceURI, String AName)
{
  // Always builds a TElXMLSOAPHeader, whatever class c names.
  TElXMLSOAPHeader result = new TElXMLSOAPHeader(AVersion, ANamespaceURI, AName);
  return result;
}

public static TElXMLSOAPHeader create(Class<? extends TElXMLSOAPElement> c, short AVersion, String ANamespaceURI, String AName)
{
  // dispatch to the virtual class method of the given class
  CreateInstanceProc1 createInstance = new CreateInstanceProc1();
  // These types must match the create__fpcvirtualclassmethod__ signature, including the leading
  // Class parameter.
  Class[] argTypes = new Class[] {Class.class, short.class, String.class, String.class};
  // Builds a proc bound to c and the method name, then deep-copies it into createInstance.
  new CreateInstanceProc1(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(createInstance);
  return createInstance.invoke(AVersion, ANamespaceURI, AName);
}

public static TElXMLSOAPHeader create__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPElement> c, TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
{
  TElXMLSOAPHeader result = new TElXMLSOAPHeader(ParentElement, BeforeChild, AVersion, ANamespaceURI, AName);
  return result;
}

public static TElXMLSOAPHeader create(Class<? extends TElXMLSOAPElement> c, TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
{
  // dispatch to the virtual class method of the given class
  CreateInstanceProc2 createInstance = new CreateInstanceProc2();
  Class[] argTypes = new Class[] {Class.class, TElXMLDOMElement.class, TElXMLDOMElement.class, short.class, String.class, String.class};
  new CreateInstanceProc2(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(createInstance);
  return createInstance.invoke(ParentElement, BeforeChild, AVersion, ANamespaceURI, AName);
}

/**
 * Typed wrapper whose invoke passes three arguments and casts the returned object to
 * TElXMLSOAPHeader.
 */
private static final class CreateInstanceProc1 extends FpcBaseProcVarType
{
  public CreateInstanceProc1(Object inst, String methodName, Class[] argTypes)
  {
    super(inst, methodName, argTypes);
  }

  public CreateInstanceProc1(TMethod meth)
  {
    super(meth);
  }

  public CreateInstanceProc1()
  {
    super();
  }

  public final TElXMLSOAPHeader invoke(short AVersion, String ANamespaceURI, String AName)
  {
    TElXMLSOAPHeader result = null;
    result = (TElXMLSOAPHeader)invokeObjectFunc(new Object[] {AVersion, ANamespaceURI, AName});
    return result;
  }

}

/**
 * Same wrapper for the six-parameter form with parent and before-child elements.
 */
private static final class CreateInstanceProc2 extends FpcBaseProcVarType
{
  public CreateInstanceProc2(Object inst, String methodName, Class[] argTypes)
  {
    super(inst, methodName, argTypes);
  }

  public CreateInstanceProc2(TMethod meth)
  {
    super(meth);
  }

  public CreateInstanceProc2()
  {
    super();
  }

  public final TElXMLSOAPHeader invoke(TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
  {
    TElXMLSOAPHeader result = null;
    result = (TElXMLSOAPHeader)invokeObjectFunc(new Object[] {ParentElement, BeforeChild, AVersion, ANamespaceURI, AName});
    return result;
  }

}

  /**
   * Does not create FBlocks.
   */
  public TElXMLSOAPHeader()
  {
  }


  static
  {
    // Runs once when the class loads; the helper's body is empty.
    fpc_init_typed_consts_helper();
  }
	public static void fpc_init_typed_consts_helper()
	{
	}
}
