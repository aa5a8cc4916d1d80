/*
 * Represents a transform that can be kept and cloned but not run. It accepts every algorithm URI
 * and copies its algorithm URI and XML element on clone. saveToXML and all three transformData
 * overloads throw EElXMLTransformError 725507 instead of producing output.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import java.util.EnumSet;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLUnsupportedTransform extends TElXMLTransform
{
    /**
     * The clone copies only the algorithm URI and the XML element; its transform properties come
     * from the constructor and are therefore empty.
     */
    @Override
    protected TElXMLTransform clone_2()
    {
        TElXMLTransform result = null;
        
        result = new TElXMLUnsupportedTransform();
        
        result.FTransformAlgorithmURI = FTransformAlgorithmURI;
        result.setXMLElement(FXMLElement);
        return result;
    }
    
    public TElXMLUnsupportedTransform()
    {
        // Copies an empty set into FTransformProperties, so this transform reports no properties.
        system.fpc_enumset_copy(EnumSet.noneOf(TSBXMLTransformProperty.class), FTransformProperties);
    }
    
    /**
     * There is no default algorithm, so an empty URI is returned.
     */
    public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> cls)
    {
        String result = "";
        result = SBXMLDefs.EmptyXMLString;
        return result;
    }
    
    /**
     * Returns true for any Algorithm, including an empty one, so a support check made through this
     * class never rejects a URI.
     */
    public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> cls,String Algorithm)
    {
        boolean result = false;
        result = true;
        return result;
    }
    
    /**
     * Serialising is refused with the same error code as running the transform.
     */
    @Override
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        throw new EElXMLTransformError(725507, "Unsupported transform.");
    }
    
    @Override
    public short transformData(byte[] Data)
    {
        throw new EElXMLTransformError(725507, "Unsupported transform.");
    }
    
    @Override
    public short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference)
    {
        throw new EElXMLTransformError(725507, "Unsupported transform.");
    }
    
    @Override
    public short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] Reference)
    {
        throw new EElXMLTransformError(725507, "Unsupported transform.");
    }
    
    /**
     * cls is not used; the result is always a new instance of this class.
     */
    public static TElXMLUnsupportedTransform create__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> cls)
    {
        TElXMLUnsupportedTransform result = new TElXMLUnsupportedTransform
            ();
        return result;
    }
    
    // dispatches to the virtual constructor of the given class
    public static TElXMLUnsupportedTransform create(Class<? extends TElXMLTransform> cls)
    {
        // Binds cls to create__fpcvirtualclassmethod__, whose only parameter type is Class, so the
        // call below passes no further arguments.
        CreateProcVar ptm = new CreateProcVar();
        Class[] paramTypes = {
            Class.class
        };
        new CreateProcVar(cls, "create__fpcvirtualclassmethod__",
            paramTypes).fpcDeepCopy(ptm);
        TElXMLUnsupportedTransform result = ptm.invoke();
        return result;
    }
    
    /**
     * Delegates to the TElXMLTransform dispatcher with the same cls instead of calling this
     * class's variant directly.
     */
    public static String getDefaultTransformAlgorithmURI(Class<? extends TElXMLTransform> cls)
    {
        String result = "";
        
        result = TElXMLTransform.getDefaultTransformAlgorithmURI(cls);
        return result;
    }
    
    public static boolean isTransformAlgorithmSupported(Class<? extends TElXMLTransform> cls,String Algorithm)
    {
        boolean result = false;
        
        result = TElXMLTransform.isTransformAlgorithmSupported(cls, Algorithm);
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
        
        public final TElXMLUnsupportedTransform invoke()
        {
            TElXMLUnsupportedTransform result = null;
            // The array is empty because the bound method takes no values beyond the class.
            Object[] callArgs = {
                
            };
            result = (TElXMLUnsupportedTransform)
                invokeObjectFunc(callArgs);
            return result;
        }
    };
    
    static
    {
        fpc_init_typed_consts_helper();
    }
}
