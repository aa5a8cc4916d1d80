/*
 * Models an element that groups revocation references into three child lists (CRL references, OCSP
 * references and other references) plus an optional Id attribute, and converts it to and from XML
 * DOM elements. loadFromXML first clears all state and checks the element's local name, ignoring
 * case, and its namespace against the configured name. It then fills each list from the matching
 * child container. saveToXML walks the same three lists in the same order to build a new element,
 * optionally routing output through a formatter. The lists are created by the parameterised
 * constructors and released in Destroy, and both load and save record the element they touched in
 * the inherited FXMLElement field.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLCompleteRevocationRefs extends TElXMLAdESElement
{
        /**
         * Value of the Id attribute; null and an empty string both count as absent in isEmpty and
         * saveToXML.
         */
        protected String FID;
        /**
         * The three reference lists are created by each constructor that takes a version and live
         * until Destroy; clear empties them in place rather than replacing them.
         */
        protected TElXMLCRLRefs FCRLRefs;
        protected TElXMLOCSPRefs FOCSPRefs;
        protected TElXMLAnyTypeList FOtherRefs;

/**
 * Uses the default element name with the 1.4.1 support flag off; the lists start empty and the Id
 * starts as SBXMLDefs.EmptyXMLString.
 */
public TElXMLCompleteRevocationRefs(short AVersion)
{
        super(AVersion, "CompleteRevocationRefs", false);
        FCRLRefs = new TElXMLCRLRefs();
        FOCSPRefs = new TElXMLOCSPRefs();
        FOtherRefs = new TElXMLAnyTypeList();
        FID = SBXMLDefs.EmptyXMLString;
}

public TElXMLCompleteRevocationRefs(short AVersion, String AName)
{
        super(AVersion, AName, false);
        FCRLRefs = new TElXMLCRLRefs();
        FOCSPRefs = new TElXMLOCSPRefs();
        FOtherRefs = new TElXMLAnyTypeList();
        FID = SBXMLDefs.EmptyXMLString;
}

public TElXMLCompleteRevocationRefs(short AVersion, String AName, boolean SupportedV141)
{
        super(AVersion, AName, SupportedV141);
        FCRLRefs = new TElXMLCRLRefs();
        FOCSPRefs = new TElXMLOCSPRefs();
        FOtherRefs = new TElXMLAnyTypeList();
        FID = SBXMLDefs.EmptyXMLString;
}

/**
 * Each owned field is passed to SBUtils.freeAndNil through a one-element holder array so the
 * helper can replace the reference, and the holder's value is copied back into the field. The Id
 * string goes through the same pattern with releaseString. The base Destroy runs last, after the
 * fields it does not know about are released.
 */
public void Destroy()
{
        Object[] crlRefsHolder = new Object[1];
        crlRefsHolder[0] = FCRLRefs;
        SBUtils.freeAndNil(crlRefsHolder);
        FCRLRefs = (TElXMLCRLRefs) crlRefsHolder[0];
        Object[] ocspRefsHolder = new Object[1];
        ocspRefsHolder[0] = FOCSPRefs;
        SBUtils.freeAndNil(ocspRefsHolder);
        FOCSPRefs = (TElXMLOCSPRefs) ocspRefsHolder[0];
        Object[] otherRefsHolder = new Object[1];
        otherRefsHolder[0] = FOtherRefs;
        SBUtils.freeAndNil(otherRefsHolder);
        FOtherRefs = (TElXMLAnyTypeList) otherRefsHolder[0];
        String[] idHolder = new String[1];
        system.fpc_initialize_array_unicodestring(idHolder, 0);
        String[] idHolderAlias = idHolder;
        idHolderAlias[0] = FID;
        SBUtils.releaseString(idHolderAlias);
        FID = idHolderAlias[0];
        super.Destroy();
}

/**
 * Resets inherited state first, then empties the three lists in place and restores the empty Id;
 * the list objects are kept, so lists previously returned by the getters are still the ones in
 * use.
 */
public void clear()
{
        super.clear();
        FCRLRefs.clear();
        FOCSPRefs.clear();
        FOtherRefs.clear();
        FID = SBXMLDefs.EmptyXMLString;
}

/**
 * Returns true only when the Id has zero length (null counts as zero) and all three lists have a
 * count of 0; for example an Id of "x" with empty lists gives false, as does an empty Id with one
 * CRL reference.
 */
public boolean isEmpty()
{
        boolean result = false;
        int length;
        if (FID == null)
        {
            length = 0;
        }
        else
        {
            length = FID.length();
        }
        if (length != 0 || FCRLRefs.getCount() != 0 || FOCSPRefs.getCount() != 0 || FOtherRefs.getCount() != 0)
        {
            result = false;
        }
        else
        {
            result = true;
        }
        return result;
}

/**
 * Replaces any previous content, because clear runs before anything else, so even a failed load
 * leaves the earlier data gone. A null element raises error 725003.
 */
public void loadFromXML(TElXMLDOMElement Element)
{
        Object unused = null;
        TElXMLDOMNode CurNode = null;
        TElXMLCRLRef CRLRef = null;
        TElXMLOCSPRef OCSPRef = null;
        TElXMLOtherRef OtherRef = null;
        TElXMLDOMElement CurEl;
        clear();
        if (Element != null)
        {
            // Local names are compared case-insensitively by lowercasing both sides, but namespace
            // URIs must match exactly; a non-zero comparison result is a mismatch and raises
            // 725009.
            if (!(Element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(((TElXMLDOMNode) Element).getLocalName()), SBStrUtils.lowerCase(super.FName)) != 0 || system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getNamespaceURI(), super.FNamespaceURI) != 0)
                throw new EElXMLAdESError(725009, "Invalid XML element.");
            // Recorded before the children are read, so it stays set even if a child later fails
            // to load.
            super.FXMLElement = Element;
            FID = Element.getAttribStrings("Id");
            // Each container is looked up by name within this element's namespace; a missing
            // container simply leaves its list empty.
            CurEl = SBXMLSec.findChildElementXAdES(Element, "CRLRefs", super.FNamespaceURI);
            if (CurEl != null)
            {
                CurNode = CurEl.getFirstChild();
                while (CurNode != null)
                {
                    // Only children of node type 1 whose local name is crlref in any case are
                    // parsed; all other nodes are skipped without error.
                    if (CurNode.getNodeType() == 1)
                    {
                        if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(CurNode.getLocalName()), "crlref") == 0)
                        {
                            CRLRef = new TElXMLCRLRef(super.FVersion);
                            // If parsing a child throws, the half-built reference is freed and the
                            // exception is rethrown; references already added from earlier
                            // siblings stay in the list, so a failed load can leave partial
                            // content.
                            try
                            {
                                CRLRef.loadFromXML((TElXMLDOMElement) CurNode);
                                FCRLRefs.add(CRLRef);
                            }
                            catch (Throwable e)
                            {
                                Object[] crlRefHolder = new Object[1];
                                crlRefHolder[0] = CRLRef;
                                SBUtils.freeAndNil(crlRefHolder);
                                CRLRef = (TElXMLCRLRef) crlRefHolder[0];
                                throw e;
                            }
                        }
                    }
                    CurNode = CurNode.getNextSibling();
                }
            }
            // OCSP references follow the same pattern: container OCSPRefs, children named ocspref
            // in any case, and a failed child is freed before the exception is rethrown.
            CurEl = SBXMLSec.findChildElementXAdES(Element, "OCSPRefs", super.FNamespaceURI);
            if (CurEl != null)
            {
                CurNode = CurEl.getFirstChild();
                while (CurNode != null)
                {
                    if (CurNode.getNodeType() == 1)
                    {
                        if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(CurNode.getLocalName()), "ocspref") == 0)
                        {
                            OCSPRef = new TElXMLOCSPRef(super.FVersion);
                            try
                            {
                                OCSPRef.loadFromXML((TElXMLDOMElement) CurNode);
                                FOCSPRefs.add(OCSPRef);
                            }
                            catch (Throwable e)
                            {
                                Object[] ocspRefHolder = new Object[1];
                                ocspRefHolder[0] = OCSPRef;
                                SBUtils.freeAndNil(ocspRefHolder);
                                OCSPRef = (TElXMLOCSPRef) ocspRefHolder[0];
                                throw e;
                            }
                        }
                    }
                    CurNode = CurNode.getNextSibling();
                }
            }
            // Other references are parsed through the TElXMLAnyType loadFromXML overload and
            // collected into the generic any-type list.
            CurEl = SBXMLSec.findChildElementXAdES(Element, "OtherRefs", super.FNamespaceURI);
            if (CurEl != null)
            {
                CurNode = CurEl.getFirstChild();
                while (CurNode != null)
                {
                    if (CurNode.getNodeType() == 1)
                    {
                        if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(CurNode.getLocalName()), "otherref") == 0)
                        {
                            OtherRef = new TElXMLOtherRef(super.FVersion);
                            try
                            {
                                ((TElXMLAnyType) OtherRef).loadFromXML((TElXMLDOMElement) CurNode);
                                FOtherRefs.add(OtherRef);
                            }
                            catch (Throwable e)
                            {
                                Object[] otherRefHolder = new Object[1];
                                otherRefHolder[0] = OtherRef;
                                SBUtils.freeAndNil(otherRefHolder);
                                OtherRef = (TElXMLOtherRef) otherRefHolder[0];
                                throw e;
                            }
                        }
                    }
                    CurNode = CurNode.getNextSibling();
                }
            }
        }
        else
        {
            throw new EElXMLAdESError(725003, "No XML element available.");
        }
}

/**
 * Builds a fresh element in Document with the configured name and namespace and records it as
 * FXMLElement. Container elements are appended only for non-empty lists, in the order CRLRefs,
 * OCSPRefs, OtherRefs. A null Document raises error 725002. Without a Formatter children are
 * appended directly; with one, each group is built between Formatter.push(result) and
 * Formatter.pop() and then placed under result by Formatter.appendElement.
 */
public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
{
        Object unused = null;
        TElXMLDOMElement crlr = null;
        TElXMLDOMElement ocspr = null;
        TElXMLDOMElement othr = null;
        TElXMLDOMElement refEl = null;
        int i = 0;
        TElXMLDOMElement result;
        if (Document != null)
        {
            result = Document.createElementNS(super.FNamespaceURI, super.FName);
            super.FXMLElement = result;
            {
                int length;
                if (FID == null)
                {
                    length = 0;
                }
                else
                {
                    length = FID.length();
                }
                // The Id attribute is written only when non-empty, so a null or empty Id produces
                // no attribute.
                if (length > 0)
                {
                    result.setAttribStrings("Id", FID);
                }
                if (FCRLRefs.getCount() > 0)
                {
                    crlr = Document.createElementNS(super.FNamespaceURI, "CRLRefs");
                    if (Formatter != null)
                    {
                        Formatter.push(result);
                    }
                    // Runs i from 0 to count - 1: i is pre-decremented so the first increment
                    // lands on 0; with 3 references length_1 is 2 and i takes 0, 1, 2.
                    int length_1 = FCRLRefs.getCount() - 1;
                    i = 0;
                    if (length_1 >= i)
                    {
                        i--;
                        do
                        {
                            i++;
                            // Without a formatter each reference serialises itself into Document;
                            // with one, the formatter receives the container and the reference
                            // object and performs the append.
                            if (Formatter == null)
                            {
                                refEl = ((TElXMLCustomElement) FCRLRefs.getCRLRef(i)).saveToXML(Document);
                                ((TElXMLDOMNode) crlr).appendChild(refEl);
                            }
                            else
                            {
                                Formatter.appendElement(crlr, FCRLRefs.getCRLRef(i), Document);
                            }
                        } while (length_1 > i);
                    }
                    // The container is attached to result only after all its children are added;
                    // in the formatter path pop comes first, undoing this group's push before the
                    // container itself is appended.
                    if (Formatter == null)
                    {
                        ((TElXMLDOMNode) result).appendChild(crlr);
                    }
                    else
                    {
                        Formatter.pop();
                        Formatter.appendElement(result, crlr);
                    }
                }
                if (FOCSPRefs.getCount() > 0)
                {
                    ocspr = Document.createElementNS(super.FNamespaceURI, "OCSPRefs");
                    if (Formatter != null)
                    {
                        Formatter.push(result);
                    }
                    int length_2 = FOCSPRefs.getCount() - 1;
                    i = 0;
                    if (length_2 >= i)
                    {
                        i--;
                        do
                        {
                            i++;
                            if (Formatter == null)
                            {
                                refEl = ((TElXMLCustomElement) FOCSPRefs.getOCSPRef(i)).saveToXML(Document);
                                ((TElXMLDOMNode) ocspr).appendChild(refEl);
                            }
                            else
                            {
                                Formatter.appendElement(ocspr, FOCSPRefs.getOCSPRef(i), Document);
                            }
                        } while (length_2 > i);
                    }
                    if (Formatter == null)
                    {
                        ((TElXMLDOMNode) result).appendChild(ocspr);
                    }
                    else
                    {
                        Formatter.pop();
                        Formatter.appendElement(result, ocspr);
                    }
                }
                if (FOtherRefs.getCount() > 0)
                {
                    othr = Document.createElementNS(super.FNamespaceURI, "OtherRefs");
                    if (Formatter != null)
                    {
                        Formatter.push(result);
                    }
                    int length_3 = FOtherRefs.getCount() - 1;
                    i = 0;
                    if (length_3 >= i)
                    {
                        i--;
                        do
                        {
                            i++;
                            ((TElXMLAdESElement) FOtherRefs.getItem(i)).FName = "OtherRef";
                            if (Formatter == null)
                            {
                                refEl = ((TElXMLCustomElement) FOtherRefs.getItem(i)).saveToXML(Document);
                                ((TElXMLDOMNode) othr).appendChild(refEl);
                            }
                            else
                            {
                                Formatter.appendElement(othr, FOtherRefs.getItem(i), Document);
                            }
                        } while (length_3 > i);
                    }
                    if (Formatter == null)
                    {
                        ((TElXMLDOMNode) result).appendChild(othr);
                    }
                    else
                    {
                        Formatter.pop();
                        Formatter.appendElement(result, othr);
                    }
                }
            }
        }
        else
        {
            throw new EElXMLAdESError(725002, "No XML document available.");
        }
        return result;
}

/**
 * The getters return the stored objects themselves, so changes made through them alter this
 * element directly.
 */
public String getID()
{
        String result = "";
        result = FID;
        return result;
}

/**
 * Stores the value as given; a null or empty value means saveToXML writes no Id attribute.
 */
public void setID(String Value)
{
        FID = Value;
}

public TElXMLCRLRefs getCRLRefs()
{
        TElXMLCRLRefs result = null;
        result = FCRLRefs;
        return result;
}

public TElXMLOCSPRefs getOCSPRefs()
{
        TElXMLOCSPRefs result = null;
        result = FOCSPRefs;
        return result;
}

public TElXMLAnyTypeList getOtherRefs()
{
        TElXMLAnyTypeList result = null;
        result = FOtherRefs;
        return result;
}

public TElXMLCompleteRevocationRefs()
{
}

/**
 * Builds an instance with the three-argument constructor; the class argument c is not used here.
 */
public static TElXMLCompleteRevocationRefs create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
{
        Object unused = null;
        TElXMLCompleteRevocationRefs result = new TElXMLCompleteRevocationRefs(AVersion, AName, SupportedV141);
        return result;
}

/**
 * Binds the method create__fpcvirtualclassmethod__ on class c with the parameter types class,
 * short, String and boolean, copies that binding into procVar, and invokes it with the version,
 * name and flag.
 */
public static TElXMLCompleteRevocationRefs create(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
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
        TElXMLCompleteRevocationRefs result = ((CreateProcVar) procVar).invoke(AVersion, AName, SupportedV141);
        return result;
}

/**
 * Typed callable wrapper used by create: invoke packs its three arguments into an Object array,
 * calls invokeObjectFunc and casts the result to this class.
 */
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

    public final TElXMLCompleteRevocationRefs invoke(short AVersion, String AName, boolean SupportedV141)
    {
        TElXMLCompleteRevocationRefs result = null;
        Object[] args = new Object[3];
        Object[] argsAlias = args;
        argsAlias[0] = AVersion;
        argsAlias[1] = AName;
        argsAlias[2] = SupportedV141;
        result = (TElXMLCompleteRevocationRefs) super.invokeObjectFunc(args);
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
