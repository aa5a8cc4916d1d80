/*
 * Models a WS-Security utility Timestamp token whose optional Created and Expires children are
 * held as TElXMLWSUDateTime objects. A timestamp is either built fresh or read back. When built
 * fresh, the parent-taking constructor creates and appends the element, and the setters add each
 * child on first use. When read back, loadFromXML finds the children by local name in the utility
 * namespace. While a child is missing, the UTC getters return SBUtils.emptyDateTime(), and Destroy
 * and clear release both children. The static create overloads pick their factory method
 * reflectively from a class argument.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Represents a Timestamp WSU element.
 */
public class TElXMLWSUTimestamp extends TElXMLWSSEBaseToken {
    /**
     * Null until createCreated, setCreatedUTC or loadFromXML fills it; getCreated hands it out as
     * is, so callers of that getter may receive null.
     */
    protected TElXMLWSUDateTime FCreated;
    protected TElXMLWSUDateTime FExpires;

    /**
     * The UTC time the <see cref="TElXMLWSUTimestamp"/> element is created.
     */
    public final Date getCreatedUTC() {
        Date result = null;
        // A missing Created child yields SBUtils.emptyDateTime() instead of null, so absence is
        // detected by comparing with that value rather than by a null test.
        if (FCreated == null) result = SBUtils.emptyDateTime();
        else result = FCreated.getValueUTC();

        return result;
    }

    public final Date getExpiresUTC() {
        Date result = null;
        // Same fallback as getCreatedUTC: no Expires child gives SBUtils.emptyDateTime().
        if (FExpires == null) result = SBUtils.emptyDateTime();
        else result = FExpires.getValueUTC();

        return result;
    }

    public final void setCreatedUTC(Date Value) {
        // The Created child is added only on the first call; later calls reuse it, so repeated
        // sets never reach the duplicate check in createCreated.
        if (FCreated == null) createCreated();
        FCreated.setValueUTC(Value);
    }

    public final void setExpiresUTC(Date Value) {
        // Lazily adds the Expires child, mirroring setCreatedUTC.
        if (FExpires == null) createExpires();
        FExpires.setValueUTC(Value);
    }

    public final void createCreated() {
        if (FCreated == null) {
            // The child is built against the token's current element returned by getXMLElement().
            FCreated = new TElXMLWSUDateTime(getXMLElement(), "Created");
        } else {
            // A second call fails with code 729357 instead of replacing the existing child;
            // setCreatedUTC is the path that tolerates repeated calls.
            throw new EElXMLWSSError(729357,
                    "Timestamp element already contains a Created element");
        }
    }

    public final void createExpires() {
        if (FExpires == null) {
            FExpires = new TElXMLWSUDateTime(getXMLElement(), "Expires");
        } else {
            // Duplicate Expires children are refused with code 729358, as in createCreated.
            throw new EElXMLWSSError(729358,
                    "Timestamp element already contains a Expires element");
        }
    }

    public TElXMLWSUTimestamp() {
        super("Timestamp");
        FNamespaceURI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    }

    public TElXMLWSUTimestamp(String AName) {
        super(AName);
        FNamespaceURI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    }

    /**
     * Hands on to the parent-and-name constructor, so the element is created in the utility
     * namespace.
     */
    public TElXMLWSUTimestamp(TElXMLDOMElement ParentElement) {
        this(ParentElement, "Timestamp");
    }

    // Validates the parent before the superclass constructor runs.
    private static String requireParent(TElXMLDOMElement ParentElement, String AName) {
        if (ParentElement == null) {
            throw new EElXMLWSSError(725003, "No XML element available.");
        }
        return AName;
    }

    public TElXMLWSUTimestamp(TElXMLDOMElement ParentElement, String AName) {
        super(requireParent(ParentElement, AName));
        FNamespaceURI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
        // Creates the element in the parent's owner document under FNamespaceURI and FName, the
        // name stored by the superclass constructor, then appends it to the parent.
        FXMLElement = ParentElement.getOwnerDocument().createElementNS(FNamespaceURI, FName);
        ParentElement.appendChild(FXMLElement);
    }

    public void Destroy() {
        // freeAndNil takes a one-element array so it can write the released reference back, and
        // slot 0 is then copied into the field.
        Object[] os = new Object[]{FCreated};
        SBUtils.freeAndNil(os);
        FCreated = (TElXMLWSUDateTime) os[0];
        Object[] os1 = new Object[]{FExpires};
        SBUtils.freeAndNil(os1);
        FExpires = (TElXMLWSUDateTime) os1[0];
        super.Destroy();
    }

    public void clear() {
        // Base state is cleared first, then both children are released the same way as in Destroy.
        super.clear();

        Object[] os = new Object[]{FCreated};
        SBUtils.freeAndNil(os);
        FCreated = (TElXMLWSUDateTime) os[0];
        Object[] os1 = new Object[]{FExpires};
        SBUtils.freeAndNil(os1);
        FExpires = (TElXMLWSUDateTime) os1[0];
    }

    public void loadFromXML(TElXMLDOMElement Element) {
        super.loadFromXML(Element);

        TElXMLDOMElement elem = null;
        // When no matching child exists, the field is left as it was before the call.
        elem = SBXMLUtils.findChildElement(Element, "Created",
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "");
        if (elem != null) {
            // Unlike createCreated, this object is made from the name alone and then filled from
            // the found element, not attached under getXMLElement().
            FCreated = new TElXMLWSUDateTime("Created");
            FCreated.loadFromXML(elem);
        }

        elem = SBXMLUtils.findChildElement(Element, "Expires",
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "");
        if (elem != null) {
            FExpires = new TElXMLWSUDateTime("Expires");
            FExpires.loadFromXML(elem);
        }
    }

    public TElXMLWSUDateTime getCreated() {
        TElXMLWSUDateTime result = null;
        result = FCreated;
        return result;
    }

    public TElXMLWSUDateTime getExpires() {
        TElXMLWSUDateTime result = null;
        result = FExpires;
        return result;
    }

    public static TElXMLWSUTimestamp create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSEBaseToken> c, String AName) {
        TElXMLWSUTimestamp result = null;
        result = new TElXMLWSUTimestamp(AName);
        return result;
    }

    /**
     * Builds a proc var naming create__fpcvirtualclassmethod__ with a (Class, String) signature on
     * c and calls it with AName, so the factory that runs follows the class passed in.
     */
    public static TElXMLWSUTimestamp create(Class<? extends TElXMLWSSEBaseToken> c, String AName) {
        TElXMLWSUTimestamp result = null;
        CreateByNameProcVar m = new CreateByNameProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class, String.class});
        result = m.invoke(AName);
        return result;
    }

    public static TElXMLWSUTimestamp create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSEBaseToken> c, TElXMLDOMElement ParentElement, String AName) {
        TElXMLWSUTimestamp result = null;
        result = new TElXMLWSUTimestamp(ParentElement, AName);
        return result;
    }

    /**
     * Same reflective dispatch as create(c, AName), using the (Class, TElXMLDOMElement, String)
     * factory signature.
     */
    public static TElXMLWSUTimestamp create(Class<? extends TElXMLWSSEBaseToken> c, TElXMLDOMElement ParentElement, String AName) {
        TElXMLWSUTimestamp result = null;
        CreateByParentProcVar m = new CreateByParentProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class, TElXMLDOMElement.class, String.class});
        result = m.invoke(ParentElement, AName);
        return result;
    }

    public static void fpc_init_typed_consts_helper() {
    }

    static {
        fpc_init_typed_consts_helper();
    }

    /**
     * Typed wrapper whose invoke casts the reflective result to TElXMLWSUTimestamp; used by
     * create(c, AName).
     */
    private static final class CreateByNameProcVar extends FpcBaseProcVarType {
        public CreateByNameProcVar(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public CreateByNameProcVar(TMethod meth) {
            super(meth);
        }

        public CreateByNameProcVar() {
        }

        public final TElXMLWSUTimestamp invoke(String AName) {
            TElXMLWSUTimestamp result = null;
            result = (TElXMLWSUTimestamp) invokeObjectFunc(new Object[]{AName});
            return result;
        }
    } // class: TElXMLWSUTimestamp.CreateByNameProcVar

    /**
     * Typed wrapper for the parent-taking factory, used by create(c, ParentElement, AName).
     */
    private static final class CreateByParentProcVar extends FpcBaseProcVarType {
        public CreateByParentProcVar(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public CreateByParentProcVar(TMethod meth) {
            super(meth);
        }

        public CreateByParentProcVar() {
        }

        public final TElXMLWSUTimestamp invoke(TElXMLDOMElement ParentElement, String AName) {
            TElXMLWSUTimestamp result = null;
            result = (TElXMLWSUTimestamp) invokeObjectFunc(new Object[]{ParentElement, AName});
            return result;
        }
    } // class: TElXMLWSUTimestamp.CreateByParentProcVar


} // class: TElXMLWSUTimestamp
