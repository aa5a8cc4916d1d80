/*
 * Base class for WS-Security tokens. It keeps no Id of its own; getID and setID read and write the
 * wsu Id attribute of the loaded element through SBXMLWSSCore. Both accessors throw EElXMLWSSError
 * 729346 while FXMLElement is null. Two create overloads pick the constructor by class: one takes
 * only a name, the other a parent element and a name. Each has its own proc-var type because the
 * call signatures differ.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLWSSEBaseToken extends TElXMLWSSEElement
{
    /**
     * The Id is read from the element on each call, so edits made directly to the element show up
     * here.
     */
    public final String getID()
    {
        String result = "";
        if (FXMLElement != null)
        {
            result = SBXMLWSSCore.wsuGetElementId(FXMLElement);
        }
        else
        {
            throw new EElXMLWSSError(729346, "Token is not loaded");
        }
        
        return result;
    }
    
    /**
     * The value is written straight onto the element, so it is not kept if FXMLElement is later
     * replaced.
     */
    public final void setID(String Value)
    {
        if (FXMLElement != null)
        {
            SBXMLWSSCore.wsuSetElementId(FXMLElement, Value);
        }
        else
        {
            throw new EElXMLWSSError(729346, "Token is not loaded");
        }
    }
    
    public TElXMLWSSEBaseToken()
    {
    }
    
    public TElXMLWSSEBaseToken(String AName)
    {
        super(AName);
    }
    
    public TElXMLWSSEBaseToken(TElXMLDOMElement ParentElement)
    {
        super(ParentElement);
    }
    
    public TElXMLWSSEBaseToken(TElXMLDOMElement ParentElement, String AName)
    {
        super(ParentElement, AName);
    }
    
    /**
     * cls is not used; the result is always built through the name-only constructor.
     */
    public static TElXMLWSSEBaseToken create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSEBaseToken> cls,String AName)
    {
        TElXMLWSSEBaseToken result = new TElXMLWSSEBaseToken(AName);
        return result;
    }
    
    // dispatches to the virtual constructor of the given class
    public static TElXMLWSSEBaseToken create(Class<? extends TElXMLWSSEBaseToken> cls,String AName)
    {
        // Binds cls to the name-only create__fpcvirtualclassmethod__ by its parameter types and
        // calls it with AName alone.
        CreateProcVar ptm = new CreateProcVar();
        Class[] paramTypes = {
            Class.class,String.class
        };
        new CreateProcVar(cls, "create__fpcvirtualclassmethod__",
            paramTypes).fpcDeepCopy(ptm);
        TElXMLWSSEBaseToken result = ptm.invoke(AName);
        return result;
    }
    
    /**
     * cls is not used; the result is always built through the parent-and-name constructor.
     */
    public static TElXMLWSSEBaseToken create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSEBaseToken> cls,TElXMLDOMElement ParentElement,String AName)
    {
        TElXMLWSSEBaseToken result = new TElXMLWSSEBaseToken(ParentElement,
            AName);
        return result;
    }
    
    // dispatches to the virtual constructor of the given class
    public static TElXMLWSSEBaseToken create(Class<? extends TElXMLWSSEBaseToken> cls,TElXMLDOMElement ParentElement,String AName)
    {
        // Uses a separate proc-var type because its invoke takes the parent element as well as the
        // name.
        CreateWithParentProcVar ptm = new CreateWithParentProcVar();
        Class[] paramTypes = {
            Class.class,TElXMLDOMElement.class,String.class
        };
        new CreateWithParentProcVar(cls,
            "create__fpcvirtualclassmethod__", paramTypes).fpcDeepCopy(ptm);
        TElXMLWSSEBaseToken result = ptm.invoke(ParentElement,
            AName);
        return result;
    }
    
    public static void fpc_init_typed_consts_helper()
    {
    }
    
    private static final class CreateProcVar extends FpcBaseProcVarType
    {
        public CreateProcVar(Object pInst, String methodName,
            Class[] argTypes)
        {
            super(pInst, methodName, argTypes);
        }
        
        public CreateProcVar(TMethod tm)
        {
            super(tm);
        }
        
        public CreateProcVar()
        {
        }
        
        public final TElXMLWSSEBaseToken invoke(String AName)
        {
            TElXMLWSSEBaseToken result = null;
            Object[] callArgs = {
                AName
            };
            // The untyped result of the bound method is cast back to the token type.
            result = (TElXMLWSSEBaseToken) invokeObjectFunc(callArgs);
            return result;
        }
    };
    private static final class CreateWithParentProcVar extends FpcBaseProcVarType
    {
        public CreateWithParentProcVar(Object pInst, String methodName,
            Class[] argTypes)
        {
            super(pInst, methodName, argTypes);
        }
        
        public CreateWithParentProcVar(TMethod tm)
        {
            super(tm);
        }
        
        public CreateWithParentProcVar()
        {
        }
        
        public final TElXMLWSSEBaseToken invoke(TElXMLDOMElement ParentElement,String AName)
        {
            TElXMLWSSEBaseToken result = null;
            Object[] callArgs = {
                ParentElement,AName
            };
            // The arguments are passed in the same order as the bound method's parameters after
            // the class.
            result = (TElXMLWSSEBaseToken) invokeObjectFunc(callArgs);
            return result;
        }
    };
    
    static
    {
        fpc_init_typed_consts_helper();
    }
}
