/*
 * Represents a WS-Security Security header element and owns the token objects found under it.
 * loadFromXML walks the element's children, builds a Timestamp, UsernameToken or
 * BinarySecurityToken object for each one it recognises, and keeps them in FTokens in document
 * order. addToken instead creates a new child element for a token built in code. clearTokens frees
 * every listed token and is called by both clear and Destroy, so callers must not free tokens
 * taken from getToken. The static create overloads call a create__fpcvirtualclassmethod__ method
 * looked up by name and argument types on the given class.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLWSSESecurity extends TElXMLWSSEElement
{
  protected TElXMLSOAPHeaderBlock FHeaderBlock;
  protected ArrayList FTokens;

  static
  {
    fpc_init_typed_consts_helper();
  }

  /**
   * With an empty list, _stop is -1 and the loop is skipped. Otherwise i starts at -1 and is
   * raised before each use, so it visits 0 through _stop. Each token is freed and its slot set to
   * null, and the list is emptied afterwards.
   */
  protected final void clearTokens()
  {
    int i;
    i=0;
    int _stop=FTokens.getCount()-1;
    i=0;
    if (_stop>=i)
    {
      --i;
      do
      {
        ++i;
        ((TElXMLWSSEBaseToken)FTokens.getItem(i)).Free();
        FTokens.setItem(i,null);
      }
      while (_stop>i);
    }
    ((java.util.ArrayList)FTokens).clear();
  }

  /**
   * Valid indexes are 0 to count-1; with 2 tokens, index 2 or -1 throws error 724995.
   */
  public final TElXMLWSSEBaseToken getToken(int Index)
  {
    TElXMLWSSEBaseToken result=null;
    if ((Index<0)||(FTokens.getCount()<=Index))
      throw new EElXMLWSSError(724995,"Index out of bounds (%d).",Index);
    result=(TElXMLWSSEBaseToken)FTokens.getItem(Index);
    return result;
  }

  public final int getTokenCount()
  {
    int unused=0;
    int result=0;
    result=FTokens.getCount();
    return result;
  }

  public TElXMLWSSESecurity()
  {
    super("Security");
    FTokens=new ArrayList();
  }

  public TElXMLWSSESecurity(String AName)
  {
    super(AName);
    FTokens=new ArrayList();
  }

  /**
   * Constructors that take a parent element also register the wsse prefix for the secext namespace
   * on the new element.
   */
  public TElXMLWSSESecurity(TElXMLDOMElement ParentElement)
  {
    super(ParentElement, "Security");
    SBXMLUtils.addPrefixes(FXMLElement, "wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
    FTokens=new ArrayList();
  }

  public TElXMLWSSESecurity(TElXMLDOMElement ParentElement, String AName)
  {
    super(ParentElement, AName);
    SBXMLUtils.addPrefixes(FXMLElement, "wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
    FTokens=new ArrayList();
  }

  /**
   * Tokens are freed before the list that holds them. Only the reference to the header block is
   * dropped; the block itself is not freed here.
   */
  public void Destroy()
  {
    clearTokens();
    Object[] tokensHolder=new Object[1];
    tokensHolder[0]=FTokens;
    SBUtils.freeAndNil(tokensHolder);
    FTokens=(ArrayList)tokensHolder[0];
    FHeaderBlock=null;
    super.Destroy();
  }

  public void clear()
  {
    super.clear();
    clearTokens();
    FHeaderBlock=null;
  }

  /**
   * The base call loads the element itself and sets FXMLElement, and the walk then starts from its
   * first child. Node type 1 is the DOM element node type, so text and comment nodes are skipped,
   * as are elements that match no token type.
   */
  public void loadFromXML(TElXMLDOMElement Element)
  {
    Object unused=null;
    TElXMLDOMNode Node;
    TElXMLWSSEBaseToken Token=null;
    super.loadFromXML(Element);
    Node=((TElXMLDOMNode)FXMLElement).getFirstChild();
    while (Node!=null)
    {
      if (Node.getNodeType()==1)
      {
        Token=null;
        // Outside the secext namespace, only a Timestamp in the WSS utility namespace gives a
        // token. Inside it, UsernameToken and BinarySecurityToken are chosen by local name.
        if (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(),"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd")!=0)
        {
          if ((system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(),"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd")==0)&&(system.fpc_unicodestr_compare_equal(Node.getLocalName(),"Timestamp")==0))
            Token=new TElXMLWSUTimestamp();
        }
        else if (system.fpc_unicodestr_compare_equal(Node.getLocalName(),"UsernameToken")!=0)
        {
          if (system.fpc_unicodestr_compare_equal(Node.getLocalName(),"BinarySecurityToken")==0)
            Token=new TElXMLWSSEBinarySecurityToken();
        }
        else
          Token=new TElXMLWSSEUsernameToken();
        // A token is added only after its own load succeeds. On failure that token is freed and
        // the exception is rethrown, so loading stops while tokens from earlier siblings stay in
        // the list.
        if (Token!=null)
          try
          {
            ((TElXMLWSSEElement)Token).loadFromXML((TElXMLDOMElement)Node);
            FTokens.add(Token);
          }
          catch (Throwable __caughtExcept0)
          {
            Object[] tokenHolder=new Object[1];
            tokenHolder[0]=Token;
            SBUtils.freeAndNil(tokenHolder);
            Token=(TElXMLWSSEBaseToken)tokenHolder[0];
            throw __caughtExcept0;
          }
      }
      Node=Node.getNextSibling();
    }
  }

  /**
   * The header block is stored only after loadFromXML returns, so a failed load leaves the
   * previous block in place.
   */
  public final void loadFromHeaderBlock(TElXMLSOAPHeaderBlock AHeaderBlock)
  {
    if (AHeaderBlock==null)
      throw new EElXMLWSSError(729345,"No header block available.");
    loadFromXML(((TElXMLCustomElement)AHeaderBlock).getXMLElement());
    FHeaderBlock=AHeaderBlock;
  }

  /**
   * The token must not yet have an element. A new element is made in this element's owner document
   * using the token's namespace and name, then appended as the last child. The method returns the
   * result of FTokens.add, and the list then owns the token.
   */
  public final int addToken(TElXMLWSSEBaseToken AToken)
  {
    int result;
    if (((TElXMLCustomElement)AToken).getXMLElement()!=null)
      throw new EElXMLWSSError(729351,"Cannot add/move token element");
    ((TElXMLCustomElement)AToken).setXMLElement(((TElXMLDOMNode)FXMLElement).getOwnerDocument().createElementNS(((TElXMLWSSEElement)AToken).FNamespaceURI,((TElXMLWSSEElement)AToken).FName));
    ((TElXMLDOMNode)FXMLElement).appendChild(((TElXMLCustomElement)AToken).getXMLElement());
    result=FTokens.add(AToken);
    return result;
  }

  public TElXMLSOAPHeaderBlock getHeaderBlock()
  {
    TElXMLSOAPHeaderBlock result=null;
    result=FHeaderBlock;
    return result;
  }

  public void setHeaderBlock(TElXMLSOAPHeaderBlock Value)
  {
    FHeaderBlock=Value;
  }

  /**
   * Creates the instance directly with the name-only constructor, so no wsse prefix is registered.
   */
  public static TElXMLWSSESecurity create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSESecurity> c, String AName)
  {
    Object unused=null;
    TElXMLWSSESecurity result=new TElXMLWSSESecurity(AName);
    return result;
  }

  /**
   * The argument types (Class, String) select the two-argument create__fpcvirtualclassmethod__ by
   * name on class c. The call is deep-copied into procVar and then invoked with AName.
   */
  public static TElXMLWSSESecurity create(Class<? extends TElXMLWSSESecurity> c, String AName)
  {
    __fpc_virtualclassmethod_pv_t408 procVar=new __fpc_virtualclassmethod_pv_t408();
    Object unused=null;
    Class[] argTypes=new Class[2];
    Class[] argTypesAlias=argTypes;
    argTypesAlias[0]=Class.class;
    argTypesAlias[1]=String.class;
    ((__fpc_virtualclassmethod_pv_t408)new __fpc_virtualclassmethod_pv_t408(c,"create__fpcvirtualclassmethod__",argTypes)).fpcDeepCopy(procVar);
    TElXMLWSSESecurity result=procVar.invoke(AName);
    return result;
  }

  public static TElXMLWSSESecurity create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSESecurity> c, TElXMLDOMElement ParentElement, String AName)
  {
    Object unused=null;
    TElXMLWSSESecurity result=new TElXMLWSSESecurity(ParentElement,AName);
    return result;
  }

  /**
   * Works like the name-only create, but matches the three-argument form (Class, TElXMLDOMElement,
   * String).
   */
  public static TElXMLWSSESecurity create(Class<? extends TElXMLWSSESecurity> c, TElXMLDOMElement ParentElement, String AName)
  {
    __fpc_virtualclassmethod_pv_t418 procVar=new __fpc_virtualclassmethod_pv_t418();
    Object unused=null;
    Class[] argTypes=new Class[3];
    Class[] argTypesAlias=argTypes;
    argTypesAlias[0]=Class.class;
    argTypesAlias[1]=TElXMLDOMElement.class;
    argTypesAlias[2]=String.class;
    ((__fpc_virtualclassmethod_pv_t418)new __fpc_virtualclassmethod_pv_t418(c,"create__fpcvirtualclassmethod__",argTypes)).fpcDeepCopy(procVar);
    TElXMLWSSESecurity result=procVar.invoke(ParentElement,AName);
    return result;
  }

  public static void fpc_init_typed_consts_helper()
  {
  }

  private static final class __fpc_virtualclassmethod_pv_t408 extends FpcBaseProcVarType
  {
    public __fpc_virtualclassmethod_pv_t408(Object inst, String methodName, Class[] argTypes)
    {
      super(inst,methodName,argTypes);
    }

    public __fpc_virtualclassmethod_pv_t408(TMethod meth)
    {
      super(meth);
    }

    public __fpc_virtualclassmethod_pv_t408()
    {
    }

    /**
     * Packs AName into a one-element argument array and casts the call's result to
     * TElXMLWSSESecurity.
     */
    public final TElXMLWSSESecurity invoke(String AName)
    {
      TElXMLWSSESecurity result=null;
      Object[] args=new Object[1];
      args[0]=AName;
      result=(TElXMLWSSESecurity)invokeObjectFunc(args);
      return result;
    }
  }

  private static final class __fpc_virtualclassmethod_pv_t418 extends FpcBaseProcVarType
  {
    public __fpc_virtualclassmethod_pv_t418(Object inst, String methodName, Class[] argTypes)
    {
      super(inst,methodName,argTypes);
    }

    public __fpc_virtualclassmethod_pv_t418(TMethod meth)
    {
      super(meth);
    }

    public __fpc_virtualclassmethod_pv_t418()
    {
    }

    /**
     * Passes ParentElement and AName in that order, which matches the argument types given in
     * create.
     */
    public final TElXMLWSSESecurity invoke(TElXMLDOMElement ParentElement, String AName)
    {
      TElXMLWSSESecurity result=null;
      Object[] args=new Object[2];
      Object[] argsAlias=args;
      argsAlias[0]=ParentElement;
      argsAlias[1]=AName;
      result=(TElXMLWSSESecurity)invokeObjectFunc(args);
      return result;
    }
  }
}
