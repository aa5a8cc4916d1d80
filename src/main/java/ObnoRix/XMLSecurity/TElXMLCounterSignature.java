/*
 * Holds one counter-signature element, a wrapper that carries a single signature node, and
 * converts it to and from XML. The node is either borrowed from a loaded document or owned as a
 * private deep copy, and FOwnSignatureNode records which. Destroy, clear and setSignature free the
 * node only when it is owned and otherwise just drop the reference. loadFromXML borrows the
 * Signature child of the loaded element, while saveToXML writes a deep clone into the target
 * document.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLCounterSignature extends TElXMLAdESElement
{
        /**
         * The signature node, or null when absent; isEmpty is true exactly when this is null.
         */
        protected TElXMLDOMElement FSignature;
        /**
         * Set to true only by setSignature after storing a clone; loadFromXML sets it to false
         * because the node it keeps belongs to the source document.
         */
        protected boolean FOwnSignatureNode;

/**
 * The one- and two-argument constructors leave FSignature and FOwnSignatureNode at their Java
 * defaults, null and false, the same values the three-argument constructor sets explicitly.
 */
public TElXMLCounterSignature(short AVersion)
{
        super(AVersion, "CounterSignature", false);
}

public TElXMLCounterSignature(short AVersion, String AName)
{
        super(AVersion, AName, false);
}

public TElXMLCounterSignature(short AVersion, String AName, boolean SupportedV141)
{
        super(AVersion, AName, SupportedV141);
        FSignature = null;
        FOwnSignatureNode = false;
}

public void Destroy()
{
        if (!FOwnSignatureNode)
        {
            FSignature = null;
        }
        else
        {
            Object[] signatureHolder = new Object[1];
            signatureHolder[0] = FSignature;
            SBUtils.freeAndNil(signatureHolder);
            FSignature = (TElXMLDOMElement) signatureHolder[0];
        }
        super.Destroy();
}

/**
 * Runs at the start of every load, so an owned node is released and a borrowed one dropped before
 * a new one is taken.
 */
public void clear()
{
        super.clear();
        if (!FOwnSignatureNode)
        {
            FSignature = null;
        }
        else
        {
            Object[] signatureHolder = new Object[1];
            signatureHolder[0] = FSignature;
            SBUtils.freeAndNil(signatureHolder);
            FSignature = (TElXMLDOMElement) signatureHolder[0];
        }
}

public boolean isEmpty()
{
        boolean result = false;
        if (FSignature == null)
        {
            result = true;
        }
        else
        {
            result = false;
        }
        return result;
}

/**
 * Validates the element like the other AdES elements: null raises 725003, and a local-name
 * mismatch ignoring case or any namespace difference raises 725009. When no Signature child is
 * found the object stays empty without error.
 */
public void loadFromXML(TElXMLDOMElement Element)
{
        Object unused = null;
        TElXMLDOMElement CurEl = null;
        clear();
        if (Element != null)
        {
            if (!(Element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(((TElXMLDOMNode) Element).getLocalName()), SBStrUtils.lowerCase(super.FName)) != 0 || system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getNamespaceURI(), super.FNamespaceURI) != 0)
                throw new EElXMLAdESError(725009, "Invalid XML element.");
            super.FXMLElement = Element;
            CurEl = SBXMLSec.findChildElementSig(Element, "Signature");
            if (CurEl != null)
            {
                FOwnSignatureNode = false;
                FSignature = CurEl;
            }
        }
        else
        {
            throw new EElXMLAdESError(725003, "No XML element available.");
        }
}

public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
{
        Object unused = null;
        TElXMLDOMElement result = null;
        TElXMLDOMElement er = null;
        if (Document != null)
        {
            result = Document.createElementNS(super.FNamespaceURI, super.FName);
            super.FXMLElement = result;
            if (FSignature != null)
            {
                // Deep-clones into Document, so saving does not take the stored node out of its
                // own tree.
                er = (TElXMLDOMElement) FSignature.cloneNode(true, Document);
                if (Formatter == null)
                {
                    ((TElXMLDOMNode) result).appendChild(er);
                }
                else
                {
                    Formatter.appendElement(result, er);
                }
            }
        }
        else
        {
            throw new EElXMLAdESError(725002, "No XML document available.");
        }
        return result;
}

public TElXMLDOMElement getSignature()
{
        TElXMLDOMElement result = null;
        result = FSignature;
        return result;
}

/**
 * Does nothing when Value is already the stored node. Otherwise the old node is released according
 * to the ownership flag, and a non-null Value is deep-cloned with the one-argument cloneNode; the
 * clone becomes owned and the caller's node is left untouched.
 */
public final void setSignature(TElXMLDOMElement Value)
{
        Object[] signatureHolder;
        if (FSignature != Value)
        {
            if (!FOwnSignatureNode)
            {
                FSignature = null;
            }
            else
            {
                signatureHolder = new Object[1];
                signatureHolder[0] = FSignature;
                SBUtils.freeAndNil(signatureHolder);
                FSignature = (TElXMLDOMElement) signatureHolder[0];
            }
            if (Value != null)
            {
                FSignature = (TElXMLDOMElement) ((TElXMLDOMNode) Value).cloneNode(true);
                FOwnSignatureNode = true;
            }
        }
}

public TElXMLCounterSignature()
{
}

public static TElXMLCounterSignature create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
{
        Object unused = null;
        TElXMLCounterSignature result = new TElXMLCounterSignature(AVersion, AName, SupportedV141);
        return result;
}

/**
 * Same factory pattern as the revocation-refs element: create reaches
 * create__fpcvirtualclassmethod__ on class c through a CreateProcVar binding, and that method
 * ignores c.
 */
public static TElXMLCounterSignature create(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
{
        CreateProcVar procVar = new CreateProcVar();
        Object unused = null;
        Class[] paramTypes = new Class[4];
        Class[] paramTypesAlias = paramTypes;
        paramTypesAlias[0] = Class.class;
        paramTypesAlias[1] = short.class;
        paramTypesAlias[2] = String.class;
        paramTypesAlias[3] = boolean.class;
        ((CreateProcVar) new CreateProcVar(c, "create__fpcvirtualclassmethod__", paramTypes)).fpcDeepCopy(procVar);
        TElXMLCounterSignature result = ((CreateProcVar) procVar).invoke(AVersion, AName, SupportedV141);
        return result;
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

    public final TElXMLCounterSignature invoke(short AVersion, String AName, boolean SupportedV141)
    {
        TElXMLCounterSignature result = null;
        Object[] args = new Object[3];
        Object[] argsAlias = args;
        argsAlias[0] = AVersion;
        argsAlias[1] = AName;
        argsAlias[2] = SupportedV141;
        result = (TElXMLCounterSignature) super.invokeObjectFunc(args);
        return result;
    }

}



static
{
    fpc_init_typed_consts_helper();
}

public static void fpc_init_typed_consts_helper()
{
}

}
