/*
 * Wraps an arbitrary DOM subtree as an XAdES element whose content sits in FValue, which the
 * object owns and frees when it is replaced, cleared or destroyed. loadFromXML checks that the
 * incoming element's local name matches FName ignoring case and that its namespace matches
 * exactly, then stores a deep clone of the whole element. saveToXML writes back in one of two
 * shapes: with no name it clones FValue itself into the target document, and with a name it builds
 * a new element in the XAdES namespace and copies only FValue's children into it. assign likewise
 * deep-clones the source value, so the copy does not refer to the source's node.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLAnyType extends TElXMLAdESElement 
{

    protected TElXMLDOMNode FValue;

    final public void setValue(TElXMLDOMNode Value)
    {
        {
            // The previous value is freed before the new node is stored, so setValue takes
            // ownership of the node it is given.
            Object[] tmpObj__ = new Object[]{FValue};
            SBUtils.freeAndNil(tmpObj__);
            FValue = (TElXMLDOMNode) tmpObj__[0];
        }
        FValue = Value;
    }

    @Override
    public void Destroy()
    {
        {
            Object[] tmpObj__ = new Object[]{FValue};
            SBUtils.freeAndNil(tmpObj__);
            FValue = (TElXMLDOMNode) tmpObj__[0];
        }
        super.Destroy();
    }

    @Override
    public void assign(TElXMLAdESElement Source)
    {
        // Only another TElXMLAnyType can be assigned; any other element type, or null, raises the
        // invalid type cast error before anything changes.
        if (!(Source instanceof TElXMLAnyType))
            throw new EElXMLAdESError(726275, "Invalid type cast");
        super.assign(Source);
        {
            // The current value is freed before copying, so assigning from an empty source leaves
            // this element empty too.
            Object[] tmpObj__ = new Object[]{FValue};
            SBUtils.freeAndNil(tmpObj__);
            FValue = (TElXMLDOMNode) tmpObj__[0];
        }
        // an empty source has no value to copy
        if (((TElXMLAnyType)Source).FValue != null)
            FValue = ((TElXMLAnyType)Source).FValue.cloneNode(true);
    }

    @Override
    public void clear()
    {
        super.clear();
        {
            Object[] tmpObj__ = new Object[]{FValue};
            SBUtils.freeAndNil(tmpObj__);
            FValue = (TElXMLDOMNode) tmpObj__[0];
        }
    }

    public boolean isEmpty()
    {
        boolean result = false;
        // Emptiness depends only on FValue; a set name or namespace does not make the element
        // non-empty.
        if (FValue != null)
            result = false;
        else
            result = true;
        return result;
    }

    @Override
    public void loadFromXML(TElXMLDOMElement Element)
    {
        // Any earlier value is cleared first, so a failed check below leaves the element empty
        // rather than holding stale content.
        clear();

        if (Element != null)
        {
            // Local names are compared after lowercasing both sides, so an FName of
            // SignedProperties accepts signedproperties, while the namespace URI must match
            // exactly.
            if ((!(Element instanceof TElXMLDOMElement)) ||
                    (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(((TElXMLDOMNode)Element).getLocalName()), (SBStrUtils.lowerCase(super.FName))) != 0) ||
                    (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(), super.FNamespaceURI) != 0))
                throw new EElXMLAdESError(725009, "Invalid XML element.");

            // FXMLElement keeps a reference to the source element itself, while FValue holds an
            // independent deep clone that this object owns.
            FXMLElement = Element;
            FValue = ((TElXMLDOMNode)Element).cloneNode(true);
        } else
            throw new EElXMLAdESError(725003, "No XML element available.");

    }

    @Override
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result = null;
        TElXMLDOMNode Node = null;
        // A missing document fails before anything is built or recorded.
        if (Document == null)
            throw new EElXMLAdESError(725002, "No XML document available.");
        int nameLength;
        // A null name counts as length 0 and takes the unnamed branch.
        nameLength = super.FName == null? 0 : super.FName.length();
        if (nameLength <= 0)
        {
            // With no name and no value the result is null, and FXMLElement is set to null as
            // well.
            if (FValue == null)
                result = null;
            else
                result = (TElXMLDOMElement)FValue.cloneNode(true, Document);
        } else
        {
            // With a name the wrapper element is created afresh; FValue's own element node is not
            // copied, only its child nodes, in order.
            result = Document.createElementNS(super.FNamespaceURI, super.FName);
            if (FValue != null)
            {
                for (Node = FValue.getFirstChild(); Node != null; Node = Node.getNextSibling())
                    result.appendChild(Node.cloneNode(true, Document));
            }
        }

        // The element just written is remembered as FXMLElement, replacing any element recorded by
        // loadFromXML.
        FXMLElement = result;
        return result;
    }

    public TElXMLDOMNode getValue()
    {
        // Returns the stored node itself, not a copy; it stays owned by this element and is freed
        // with it.
        TElXMLDOMNode result = null;
        result = FValue;
        return result;
    }

    public TElXMLAnyType(short AVersion)
    {
        super(AVersion);
    }

    public TElXMLAnyType(short AVersion, String AName)
    {
        super(AVersion, AName);
    }

    public TElXMLAnyType(short AVersion, String AName, boolean SupportedV141)
    {
        super(AVersion, AName, SupportedV141);
    }

    public TElXMLAnyType()
    {
    }

    static
    {
        fpc_init_typed_consts_helper();
    }

    public static TElXMLAnyType create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
    {
        // This factory ignores the class argument and constructs a TElXMLAnyType with the three
        // given values.
        TElXMLAnyType result = new TElXMLAnyType(AVersion, AName, SupportedV141);
        return result;
    }

    public static TElXMLAnyType create(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
    {
        TElXMLAnyType result = null;
        final TElXMLAnyType.CreateProcVar instanceCreatorFunc = new TElXMLAnyType.CreateProcVar();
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

        public final TElXMLAnyType invoke(short AVersion, String AName, boolean SupportedV141)
        {
            TElXMLAnyType result = null;
            Object args[] = new Object[3];
            args[0] = AVersion;
            args[1] = AName;
            args[2] = SupportedV141;

            result = (TElXMLAnyType)invokeObjectFunc(args);
            return result;
        }
    }

}
