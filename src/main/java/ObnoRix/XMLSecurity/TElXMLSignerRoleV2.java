/*
 * Models a signer-role element that holds three owned lists: claimed roles, certified roles and
 * signed assertions. loadFromXML clears the lists and checks the element's name and namespace. It
 * then walks the optional ClaimedRoles, CertifiedRolesV2 and SignedAssertions containers and
 * builds one child object per matching element. saveToXML does the reverse, writing only the
 * containers whose lists are non-empty, either directly into the DOM or through an optional
 * formatter. assign copies another instance's lists, Destroy frees them, and the static create
 * builds an instance reflectively through a procedure-variable wrapper.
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

public class TElXMLSignerRoleV2 extends TElXMLAdESElement {
    static
    {
        fpc_init_typed_consts_helper();
    }

    /**
     * The three lists are created by each constructor that takes a version and are released in
     * Destroy; clear, isEmpty, loadFromXML and saveToXML all read them without a null check.
     */
    protected TElXMLClaimedRolesList FClaimedRoles;
    protected TElXMLCertifiedRolesListV2 FCertifiedRolesV2;
    protected TElXMLSignedAssertionsList FSignedAssertions;

    /**
     * Uses the default element name "SignerRoleV2" and passes false for V1.4.1 support.
     */
    public TElXMLSignerRoleV2(short AVersion) {
        super(AVersion,"SignerRoleV2", false);
        FClaimedRoles = new TElXMLClaimedRolesList();
        FCertifiedRolesV2 = new TElXMLCertifiedRolesListV2();
        FSignedAssertions = new TElXMLSignedAssertionsList();
    }

    public TElXMLSignerRoleV2(short AVersion, String AName) {
        super(AVersion,AName, false);
        FClaimedRoles = new TElXMLClaimedRolesList();
        FCertifiedRolesV2 = new TElXMLCertifiedRolesListV2();
        FSignedAssertions = new TElXMLSignedAssertionsList();
    }

    public TElXMLSignerRoleV2(short AVersion, String AName, boolean SupportedV141) {
        super(AVersion,AName, SupportedV141);
        FClaimedRoles = new TElXMLClaimedRolesList();
        FCertifiedRolesV2 = new TElXMLCertifiedRolesListV2();
        FSignedAssertions = new TElXMLSignedAssertionsList();
    }

    /**
     * Each list goes through freeAndNil via a one-element array, and the slot is read back so the
     * field holds whatever freeAndNil left there; the lists are released before the base class
     * tears down.
     */
    public void Destroy() {
        Object[] tempVar = new Object[1];
        tempVar[0] = FClaimedRoles;
        SBUtils.freeAndNil(tempVar);
        FClaimedRoles = (TElXMLClaimedRolesList)tempVar[0];
        Object[] tempVar1 = new Object[1];
        tempVar1[0] = FCertifiedRolesV2;
        SBUtils.freeAndNil(tempVar1);
        FCertifiedRolesV2 = (TElXMLCertifiedRolesListV2)tempVar1[0];
        Object[] tempVar2 = new Object[1];
        tempVar2[0] = FSignedAssertions;
        SBUtils.freeAndNil(tempVar2);
        FSignedAssertions = (TElXMLSignedAssertionsList)tempVar2[0];
        super.Destroy();
    }

    /**
     * The type check runs before super.assign, so a source of the wrong class raises an error
     * without changing this object. Each list is then copied using this element's version, not the
     * source's.
     */
    public void assign(TElXMLAdESElement Source) {
        TElXMLSignerRoleV2 Role = null;
        if (!(Source instanceof TElXMLSignerRoleV2))
            throw new EElXMLAdESError(726275,"Invalid type cast");
        super.assign(Source);
        Role = (TElXMLSignerRoleV2)Source;
        FClaimedRoles.assign(Role.FClaimedRoles, this.FVersion);
        FCertifiedRolesV2.assign(Role.FCertifiedRolesV2, this.FVersion);
        FSignedAssertions.assign(Role.FSignedAssertions, this.FVersion);
    }

    public void clear() {
        super.clear();
        FClaimedRoles.clear();
        FCertifiedRolesV2.clear();
        FSignedAssertions.clear();
    }

    /**
     * Only the three lists count; base-class state is ignored. For example, one claimed role and
     * no other items gives false, and all three counts at zero gives true.
     */
    public boolean isEmpty() {
        boolean result = false;
        if ((FClaimedRoles.getCount() != 0) || (FCertifiedRolesV2.getCount() != 0) || (FSignedAssertions.getCount() != 0))
            result = false;
        else
            result = true;
        return result;
    }

    public void loadFromXML(TElXMLDOMElement Element) {
        TElXMLDOMNode child = null;
        TElXMLClaimedRole ClaimedRole = null;
        TElXMLCertifiedRoleV2 CertifiedRole = null;
        TElXMLSignedAssertion SignedAssertion = null;
        // The lists are cleared before validation, so an element rejected below leaves this object
        // empty rather than holding its previous content.
        clear();
        if (Element == null)
            throw new EElXMLAdESError(725003,"No XML element available.");
        // The local name is matched case-insensitively by lowercasing both sides, so
        // "signerrolev2" matches "SignerRoleV2". The namespace URI must match exactly.
        if ((Element instanceof TElXMLDOMElement) && (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(this.FName)) == 0) && (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), this.FNamespaceURI) == 0))
            FXMLElement = Element;
        else
            throw new EElXMLAdESError(725009,"Invalid XML element.");
        // A missing container is not an error; the matching list simply stays empty.
        child = SBXMLSec.findChildElementXAdES(Element,"ClaimedRoles",this.FNamespaceURI);
        if (child != null) {
            child = child.getFirstChild();
            while (child != null) {
                // Node type 1 is a DOM element node, so text and comment nodes are skipped.
                // Element children with any other local name (compared case-sensitively) are also
                // ignored.
                if ((child.getNodeType() == 1) && (system.fpc_unicodestr_compare_equal(child.getLocalName(), "ClaimedRole") == 0)) {
                    ClaimedRole = new TElXMLClaimedRole(this.FVersion);
                    // If loading or adding the new role throws, that role is freed and the
                    // exception is rethrown. Roles added before it stay in the list, so a failed
                    // load can leave a partial list.
                    try {
                        ClaimedRole.loadFromXML((TElXMLDOMElement)child);
                        FClaimedRoles.add(ClaimedRole);
                    }
                    catch(Throwable e) {
                        Object [] tempVar = new Object[1];
                        tempVar[0] = ClaimedRole;
                        SBUtils.freeAndNil(tempVar);
                        ClaimedRole = (TElXMLClaimedRole)tempVar[0];
                        throw e;
                    }
                }
                child = child.getNextSibling();
            }
        }
        // Same walk as for claimed roles, building TElXMLCertifiedRoleV2 objects from
        // CertifiedRole children.
        child = SBXMLSec.findChildElementXAdES(Element,"CertifiedRolesV2",this.FNamespaceURI);
        if (child != null) {
            child = child.getFirstChild();
            while (child != null) {
                if ((child.getNodeType() == 1) && (system.fpc_unicodestr_compare_equal(child.getLocalName(), "CertifiedRole") == 0)) {
                    CertifiedRole = new TElXMLCertifiedRoleV2(this.FVersion);
                    try {
                        CertifiedRole.loadFromXML((TElXMLDOMElement)child);
                        FCertifiedRolesV2.add(CertifiedRole);
                    }
                    catch(Throwable e) {
                        Object [] tempVar = new Object[1];
                        tempVar[0] = CertifiedRole;
                        SBUtils.freeAndNil(tempVar);
                        CertifiedRole = (TElXMLCertifiedRoleV2)tempVar[0];
                        throw e;
                    }
                }
                child = child.getNextSibling();
            }
        }
        // Same walk again, building TElXMLSignedAssertion objects from SignedAssertion children.
        TElXMLDOMElement tempVar1 = (TElXMLDOMElement)SBXMLSec.findChildElementXAdES(Element,"SignedAssertions",this.FNamespaceURI);
        child = (tempVar1 != null) ? ((TElXMLDOMNode)tempVar1) : null;
        if (child != null) {
            child = child.getFirstChild();
            while (child != null) {
                if ((child.getNodeType() == 1) && (system.fpc_unicodestr_compare_equal(child.getLocalName(), "SignedAssertion") == 0)) {
                    SignedAssertion = new TElXMLSignedAssertion(this.FVersion);
                    try {
                        SignedAssertion.loadFromXML((TElXMLDOMElement)child);
                        FSignedAssertions.add(SignedAssertion);
                    }
                    catch(Throwable e) {
                        Object [] tempVar = new Object[1];
                        tempVar[0] = SignedAssertion;
                        SBUtils.freeAndNil(tempVar);
                        SignedAssertion = (TElXMLSignedAssertion)tempVar[0];
                        throw e;
                    }
                }
                child = child.getNextSibling();
            }
        }
    }

    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
        TElXMLDOMElement result = null;
        TElXMLDOMElement SubElement = null;
        TElXMLDOMElement SubSubElement = null;
        int I = 0;
        if (Document == null)
            throw new EElXMLAdESError(725002,"No XML document available.");
        // The new element is created with this element's name and namespace, and FXMLElement is
        // pointed at it so the object refers to the element it last produced.
        result = (TElXMLDOMElement)Document.createElementNS(this.FNamespaceURI,this.FName);
        FXMLElement = result;
        // An empty list writes no container, so an element with all three lists empty is saved as
        // a bare element with no children.
        if (FClaimedRoles.getCount() > 0) {
            SubElement = (TElXMLDOMElement)Document.createElementNS(this.FNamespaceURI,"ClaimedRoles");
            // With a formatter, result is pushed before the items are written. It is popped again
            // before the finished container is appended to result, so the formatter sees the
            // nesting in order.
            if (Formatter != null)
                Formatter.push(result);
            for (I = 0; I <= (FClaimedRoles.getCount() - 1); I++) {
                ((TElXMLAdESElement)FClaimedRoles.getItem(I)).FName = "ClaimedRole";
                // Without a formatter, the item serialises itself and is appended directly. With
                // one, the formatter appends the item to the container.
                if (Formatter == null) {
                    SubSubElement = (TElXMLDOMElement)((TElXMLCustomElement)FClaimedRoles.getItem(I)).saveToXML(Document);
                    SubElement.appendChild(SubSubElement);
                }
                else
                    Formatter.appendElement(SubElement,((TElXMLCustomElement)FClaimedRoles.getItem(I)),Document);
            }
            if (Formatter == null)
                result.appendChild(SubElement);
            else {
                Formatter.pop();
                Formatter.appendElement(result,SubElement);
            }
        }
        // Same pattern as the claimed roles, but items are fetched with getCertifiedRole and
        // renamed to CertifiedRole.
        if (FCertifiedRolesV2.getCount() > 0) {
            SubElement = (TElXMLDOMElement)Document.createElementNS(this.FNamespaceURI,"CertifiedRolesV2");
            if (Formatter != null)
                Formatter.push(result);
            for (I = 0; I <= (FCertifiedRolesV2.getCount() - 1); I++) {
                ((TElXMLAdESElement)FCertifiedRolesV2.getCertifiedRole(I)).FName = "CertifiedRole";
                if (Formatter == null) {
                    SubSubElement = (TElXMLDOMElement)((TElXMLCustomElement)FCertifiedRolesV2.getCertifiedRole(I)).saveToXML(Document);
                    SubElement.appendChild(SubSubElement);
                }
                else
                    Formatter.appendElement(SubElement,((TElXMLCustomElement)FCertifiedRolesV2.getCertifiedRole(I)),Document);
            }
            if (Formatter == null)
                result.appendChild(SubElement);
            else {
                Formatter.pop();
                Formatter.appendElement(result,SubElement);
            }
        }
        // Same pattern for signed assertions, each renamed to SignedAssertion.
        if (FSignedAssertions.getCount() > 0) {
            SubElement = (TElXMLDOMElement)Document.createElementNS(this.FNamespaceURI,"SignedAssertions");
            if (Formatter != null)
                Formatter.push(result);
            for (I = 0; I <= (FSignedAssertions.getCount() - 1); I++) {
                ((TElXMLAdESElement)FSignedAssertions.getItem(I)).FName = "SignedAssertion";
                if (Formatter == null) {
                    SubSubElement = (TElXMLDOMElement)((TElXMLCustomElement)FSignedAssertions.getItem(I)).saveToXML(Document);
                    SubElement.appendChild(SubSubElement);
                }
                else
                    Formatter.appendElement(SubElement,((TElXMLCustomElement)FSignedAssertions.getItem(I)),Document);
            }
            if (Formatter == null)
                result.appendChild(SubElement);
            else {
                Formatter.pop();
                Formatter.appendElement(result,SubElement);
            }
        }
        return result;
    }

    /**
     * Returns the live list held in the field, so changes made by the caller affect this element's
     * later saveToXML output.
     */
    public TElXMLClaimedRolesList getClaimedRoles() {
        TElXMLClaimedRolesList result = null;
        result = FClaimedRoles;
        return result;
    }

    public TElXMLCertifiedRolesListV2 getCertifiedRolesV2() {
        TElXMLCertifiedRolesListV2 result = null;
        result = FCertifiedRolesV2;
        return result;
    }

    public TElXMLSignedAssertionsList getSignedAssertions() {
        TElXMLSignedAssertionsList result = null;
        result = FSignedAssertions;
        return result;
    }

    /**
     * This constructor creates none of the three lists, so the fields stay null until something
     * assigns them.
     */
    public TElXMLSignerRoleV2()
    {}

    /**
     * Builds an instance directly with the three-argument constructor; the class argument c is not
     * used here.
     */
    public static TElXMLSignerRoleV2 create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> c,short AVersion, String AName, boolean SupportedV141) 
    {
        TElXMLSignerRoleV2 tmpResult = new TElXMLSignerRoleV2(AVersion, AName, SupportedV141);

        return tmpResult;
    }

    /**
     * Binds a procedure variable to the method named "create__fpcvirtualclassmethod__" on c with
     * the given parameter types, deep-copies it into procVar, then calls it with the version, name
     * and flag and returns the result.
     */
    public static TElXMLSignerRoleV2 create(Class<? extends TElXMLAdESElement> c,short AVersion, String AName, boolean SupportedV141) 
    {
        VirtualClassMethodProcVar procVar = new VirtualClassMethodProcVar();

        new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class,short.class,String.class,boolean.class}).fpcDeepCopy(procVar);

        return procVar.invoke(AVersion, AName, SupportedV141);
    }

    private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
    {
        public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public VirtualClassMethodProcVar(TMethod meth) {
            super(meth);
        }

        public VirtualClassMethodProcVar()
        {}    

        /**
         * Boxes the three arguments into an Object array, calls the bound function, and casts
         * whatever it returns to TElXMLSignerRoleV2.
         */
        public final TElXMLSignerRoleV2 invoke(short AVersion,String AName,boolean SupportedV141)
        {
            Object resultValue = null;
            resultValue = invokeObjectFunc(new Object[] {AVersion,AName,SupportedV141});
            return (TElXMLSignerRoleV2)resultValue;
        }

    }

    /**
     * Called from the static initializer; its body is empty, so class loading does no extra setup.
     */
    public static void fpc_init_typed_consts_helper()
    {
    }
}
