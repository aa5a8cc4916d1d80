/*
 * Holds the state shared by SOAP signature handlers: the message and XML element a handler is
 * bound to, whether the signature has been calculated, and the crypto provider manager to use.
 * Subclasses implement loadFromXML, which takes an element and its message. Three class-level
 * operations, isSignatureSupported, getName and create, take a class object and find the matching
 * __fpcvirtualclassmethod__ by reflection, so a subclass can override them without an instance;
 * the defaults here answer false, an empty string and null. reset drops the binding but keeps the
 * crypto provider manager.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public abstract class TElXMLSOAPCustomSignatureHandler extends TSBBaseObject
{
    protected TElXMLSOAPMessage FSOAPMessage = null;
    protected TElXMLDOMElement FXMLElement = null;
    /**
     * Reported by getIsCalculated; false after construction and after reset.
     */
    protected boolean FCalculated = false;
    /**
     * Not cleared by reset; set through setCryptoProviderManager.
     */
    protected TElCustomCryptoProviderManager FCryptoProviderManager;

    /**
     * Default for isSignatureSupported, rejecting every element; a subclass answers true by
     * declaring its own static method of this name.
     */
    protected static boolean isSignatureSupported__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPCustomSignatureHandler> c, TElXMLDOMElement SignatureElement)
    {
        boolean result = false;
        result = false;
        return result;
    }
    
    public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
    {
        FCryptoProviderManager = Value;
    }
    
    public abstract void loadFromXML(TElXMLDOMElement Element, TElXMLSOAPMessage Message);
    
    /**
     * Clears the binding and the calculated flag; FCryptoProviderManager is left as it is.
     */
    public void reset()
    {
        FSOAPMessage = null;
        FXMLElement = null;
        FCalculated = false;
    }
    
    public static String getName__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPCustomSignatureHandler> c)
    {
        String result = "";
        // getName returns this value for any class that lacks its own static method of this name.
        result = SBStrUtils.EmptyString;
        return result;
    }
    
    public TElXMLSOAPCustomSignatureHandler(TSBBaseObject Owner)
    {
        super();
    }
    
    public void Destroy()
    {
        // Only drops the references; the message and element are not freed here.
        FSOAPMessage = null;
        FXMLElement = null;
        super.Destroy();
    }
    
    public void completeAsyncSign(TElDCAsyncState State)
    {
        throw new EElXMLSOAPSecurityError(729090, "Not implemented");
    }
    
    public TElXMLSOAPMessage getSOAPMessage()
    {
        TElXMLSOAPMessage result = null;
        result = FSOAPMessage;
        return result;
    }
    
    public TElXMLDOMElement getXMLElement()
    {
        TElXMLDOMElement result = null;
        result = FXMLElement;
        return result;
    }
    
    public TElCustomCryptoProviderManager getCryptoProviderManager()
    {
        TElCustomCryptoProviderManager result = null;
        result = FCryptoProviderManager;
        return result;
    }
    
    public boolean getIsCalculated()
    {
        boolean result = false;
        result = FCalculated;
        return result;
    }
    
    private static final class IsSupportedProc extends FpcBaseProcVarType
    {
        public IsSupportedProc(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }
        
        public IsSupportedProc(TMethod meth)
        {
            super(meth);
        }
        
        public IsSupportedProc()
        {
            super();
        }
        
        public final boolean invoke(TElXMLDOMElement SignatureElement)
        {
            boolean result = false;
            Object[] args = new Object[1];
            args[0] = SignatureElement;
            
            // The result is unboxed from Boolean, so the resolved method must return a non-null
            // value.
            result = (Boolean) invokeObjectFunc(args);
            return result;
        }
    }

    // Virtual class method: resolves isSignatureSupported__fpcvirtualclassmethod__ on the given class by reflection
    protected static boolean isSignatureSupported(Class<? extends TElXMLSOAPCustomSignatureHandler> c, TElXMLDOMElement SignatureElement)
    {
        IsSupportedProc proc = new IsSupportedProc();
        boolean result = false;
        Class[] argTypes = new Class[2];
        argTypes[0] = Class.class;
        argTypes[1] = TElXMLDOMElement.class;
        
        // argTypes lists the Class parameter plus the element, while invoke passes only the
        // element; the resolved proc is copied into proc before it is called.
        new IsSupportedProc(c, "isSignatureSupported__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(proc);
        result = proc.invoke(SignatureElement);
        return result;
    }
    
    private static final class GetNameProc extends FpcBaseProcVarType
    {
        public GetNameProc(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }
        
        public GetNameProc(TMethod meth)
        {
            super(meth);
        }
        
        public GetNameProc()
        {
            super();
        }
        
        public final String invoke()
        {
            String result = "";
            Object[] args = new Object[0];
            
            result = (String) invokeObjectFunc(args);
            return result;
        }
    }

    // Virtual class method: resolves getName__fpcvirtualclassmethod__ on the given class by reflection
    public static String getName(Class<? extends TElXMLSOAPCustomSignatureHandler> c)
    {
        GetNameProc proc = new GetNameProc();
        String result = "";
        Class[] argTypes = new Class[1];
        argTypes[0] = Class.class;
        
        // Only the Class parameter is declared and nothing is passed to invoke, since the name
        // depends on the class alone.
        new GetNameProc(c, "getName__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(proc);
        result = proc.invoke();
        return result;
    }

    /**
     * Default for create, yielding null, so create on a class without its own static method of
     * this name returns null.
     */
    public static TElXMLSOAPCustomSignatureHandler create__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPCustomSignatureHandler> c)
    {
        TElXMLSOAPCustomSignatureHandler result = null;
        return result;
    }
    
    private static final class CreateProc extends FpcBaseProcVarType
    {
        public CreateProc(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }
        
        public CreateProc(TMethod meth)
        {
            super(meth);
        }
        
        public CreateProc()
        {
            super();
        }
        
        public final TElXMLSOAPCustomSignatureHandler invoke()
        {
            TElXMLSOAPCustomSignatureHandler result = null;
            Object[] args = new Object[0];
            
            result = (TElXMLSOAPCustomSignatureHandler) invokeObjectFunc(args);
            return result;
        }
    }

    // Virtual class method: resolves create__fpcvirtualclassmethod__ on the given class by reflection
    public static TElXMLSOAPCustomSignatureHandler create(Class<? extends TElXMLSOAPCustomSignatureHandler> c)
    {
        CreateProc proc = new CreateProc();
        TElXMLSOAPCustomSignatureHandler result = null;
        Class[] argTypes = new Class[1];
        argTypes[0] = Class.class;
        
        // Looks the method up on c with the Class parameter as its only declared type; invoke
        // passes no values.
        new CreateProc(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(proc);
        result = proc.invoke();
        return result;
    }
    
    public TElXMLSOAPCustomSignatureHandler()
    {
        super();
    }

    public static void fpc_init_typed_consts_helper()
    {
    }
    
    static
    {
        fpc_init_typed_consts_helper();
    }
}
