/*
 * Serves as the abstract base for XAdES XML elements, holding an element name, the XAdES version
 * and the namespace URI that SBXMLAdES.getXAdESNamespaceURI derives from that version. The three
 * value-taking constructors store the version first and then compute the namespace from it.
 * Subclasses supply isEmpty and, as TElXMLAnyType shows, their own static
 * create__fpcvirtualclassmethod__, which the static create reaches by name through CreateProcVar.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public abstract class TElXMLAdESElement extends TElXMLCustomElement 
{

    protected String FName;
    protected String FNamespaceURI;
    protected short FVersion;

    abstract public boolean isEmpty();

    public TElXMLAdESElement(short AVersion)
    {
        super();
        FVersion = AVersion;
        // Without a name argument the element starts with the empty XML name, and the namespace
        // lookup is asked with SupportedV141 false.
        FName = SBXMLDefs.EmptyXMLString;
        FNamespaceURI = SBXMLAdES.getXAdESNamespaceURI(FVersion, false);
    }

    public TElXMLAdESElement(short AVersion, String AName)
    {
        super();
        FVersion = AVersion;
        FName = AName;
        FNamespaceURI = SBXMLAdES.getXAdESNamespaceURI(FVersion, false);
    }

    public TElXMLAdESElement(short AVersion, String AName, boolean SupportedV141)
    {
        super();
        FVersion = AVersion;
        FName = AName;
        // Only this constructor forwards SupportedV141 to the namespace lookup; the other two pass
        // false.
        FNamespaceURI = SBXMLAdES.getXAdESNamespaceURI(FVersion, SupportedV141);
    }

    @Override
    public void Destroy()
    {
        // Each string field is passed in a one-element array so releaseString can replace it, and
        // the returned value is written back before the base Destroy runs.
        String[] tmpStr;
        tmpStr = new String[]{FName};
        SBUtils.releaseString(tmpStr);
        FName = tmpStr[0];
        tmpStr = new String[]{FNamespaceURI};
        SBUtils.releaseString(tmpStr);
        FNamespaceURI = tmpStr[0];
        super.Destroy();
    }

    public void assign(TElXMLAdESElement Source)
    {
        // Only the name is copied; version and namespace URI keep the values this element was
        // built with.
        FName = Source.FName;
    }

    public short getXAdESVersion()
    {
        short result = 0;
        result = FVersion;
        return result;
    }

    public TElXMLAdESElement()
    {
    }

    static
    {
        fpc_init_typed_consts_helper();
    }

    public static TElXMLAdESElement create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
    {
        // This base implementation returns null rather than an instance.
        TElXMLAdESElement result = null;
        
        return result;
    }

    public static TElXMLAdESElement create(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
    {
        TElXMLAdESElement result = null;
        final TElXMLAdESElement.CreateProcVar instanceCreatorFunc = new TElXMLAdESElement.CreateProcVar();
        // The parameter type list selects which create__fpcvirtualclassmethod__ overload is bound,
        // so it has to match that factory's signature.
        new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class, short.class, String.class, boolean.class}).fpcDeepCopy(instanceCreatorFunc);
        result = instanceCreatorFunc.invoke(AVersion, AName, SupportedV141);
        return result;
    }

    public static void fpc_init_typed_consts_helper() {
    }

    private static final class CreateProcVar extends FpcBaseProcVarType
    {
        public CreateProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public CreateProcVar(TMethod meth)
        {
            super(meth);
        }

        public CreateProcVar()
        {
        }

        public final TElXMLAdESElement invoke(short AVersion, String AName, boolean SupportedV141)
        {
            TElXMLAdESElement result = null;
            // The three constructor arguments are boxed into an Object array in declaration order
            // for the reflective call.
            Object args[] = new Object[3];
            args[0] = AVersion;
            args[1] = AName;
            args[2] = SupportedV141;
            result = (TElXMLAdESElement)invokeObjectFunc(args);
            return result;
        }
    }

}
