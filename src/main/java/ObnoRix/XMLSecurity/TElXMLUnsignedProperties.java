/*
 * Represents an XAdES UnsignedProperties element, which holds an optional Id, an
 * UnsignedSignatureProperties child and a list of UnsignedDataObjectProperty items. loadFromXML
 * first clears the object, then checks the element's name and namespace against FName and
 * FNamespaceURI, and then reads the Id and both children. saveToXML rebuilds the element from the
 * same three fields. When a formatter is passed, saveToXML hands it each child and brackets the
 * data-object items with push and pop. clear, isEmpty and Destroy work on the same three fields,
 * so any new field must be added to all of them.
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

public class TElXMLUnsignedProperties extends TElXMLAdESElement
{
    /**
     * Either an empty string or null means no Id; isEmpty and saveToXML treat the two the same
     * way.
     */
    protected String FID;
    /**
     * Stays null until getUnsignedSignatureProperties is called or loadFromXML finds the child
     * element; clear sets it back to null.
     */
    protected TElXMLUnsignedSignatureProperties FUnsignedSignatureProperties;
    /**
     * Created in the versioned constructors and afterwards only emptied, never replaced, so the
     * methods below use it without a null check.
     */
    protected TElXMLAnyTypeList FUnsignedDataObjectProperties;
    /**
     * Creating the object on first access means a mere read makes the field non-null. saveToXML
     * then writes it even while it is empty, unless its XAdES form is 1, 2 or 3.
     */
    public final TElXMLUnsignedSignatureProperties getUnsignedSignatureProperties()
    {
        TElXMLUnsignedSignatureProperties result = null;
        if (FUnsignedSignatureProperties == null)
        {
            FUnsignedSignatureProperties = new TElXMLUnsignedSignatureProperties(super.FVersion);
        }
        result = FUnsignedSignatureProperties;
        return result;
    }
    
    public TElXMLUnsignedProperties(short AVersion)
    {
        // Uses the element name "UnsignedProperties" and passes SupportedV141 as false.
        this(AVersion, "UnsignedProperties", false);
    }
    
    public TElXMLUnsignedProperties(short AVersion, String AName)
    {
        // Matches the three-argument constructor with SupportedV141 fixed to false.
        super(AVersion, AName, false);
        FID = SBXMLDefs.EmptyXMLString;
        FUnsignedDataObjectProperties = new TElXMLAnyTypeList();
        FUnsignedSignatureProperties = null;
    }
    
    public TElXMLUnsignedProperties(short AVersion, String AName, boolean SupportedV141)
    {
        super(AVersion, AName, SupportedV141);
        FID = SBXMLDefs.EmptyXMLString;
        FUnsignedDataObjectProperties = new TElXMLAnyTypeList();
        FUnsignedSignatureProperties = null;
    }
    
    @Override
    public void Destroy()
    {
        // freeAndNil takes a one-element array so it can replace the reference, and the slot is
        // then copied back into the field.
        Object[] signatureProps = {
            FUnsignedSignatureProperties
        };
        SBUtils.freeAndNil(signatureProps);
        FUnsignedSignatureProperties = (TElXMLUnsignedSignatureProperties) signatureProps[0];
        Object[] dataObjectProps = {
            FUnsignedDataObjectProperties
        };
        SBUtils.freeAndNil(dataObjectProps);
        FUnsignedDataObjectProperties = (TElXMLAnyTypeList) dataObjectProps[0];
        // FID goes through the same holder pattern so releaseString can change it before the value
        // is stored back.
        String[] idHolder = {
            ""
        };
        system.fpc_initialize_array_unicodestring(idHolder, 0);
        idHolder[0] = FID;
        SBUtils.releaseString(idHolder);
        FID = idHolder[0];
        // The inherited teardown runs last, after this class has released its own fields.
        super.Destroy();
    }
    
    @Override
    public void clear()
    {
        // The data-object list is emptied rather than freed, so it stays usable for a later
        // loadFromXML or add.
        super.clear();
        FID = SBXMLDefs.EmptyXMLString;
        
        Object[] signatureProps = {
            FUnsignedSignatureProperties
        };
        SBUtils.freeAndNil(signatureProps);
        FUnsignedSignatureProperties = (TElXMLUnsignedSignatureProperties) signatureProps[0];
        FUnsignedDataObjectProperties.clear();
    }
    
    @Override
    public boolean isEmpty()
    {
        // The result is true only when the Id is null or empty, the signature properties are
        // absent or empty, and the list holds zero items. For example, Id "" with a lazily created
        // but empty signature object and no items gives true.
        boolean result = false;
        int idLength;
        if (FID == null)
        {
            idLength = 0;
        }
        else
        {
            idLength = FID.length();
        }
        if (idLength != 0 ||
            (FUnsignedSignatureProperties != null &&
            !FUnsignedSignatureProperties.isEmpty()) ||
            FUnsignedDataObjectProperties.getCount() != 0)
        {
            result = false;
        }
        else
        {
            result = true;
        }
        
        return result;
    }
    
    @Override
    public void loadFromXML(TElXMLDOMElement Element)
    {
        TElXMLDOMNode Node = null;
        TElXMLUnsignedDataObjectProperty UnsignedDataObjectProperty = null;
        // clear runs before the null check, so passing null still wipes the current content before
        // error 725003 is thrown.
        clear();
        
        if (Element == null)
        {
            throw new EElXMLAdESError(725003, "No XML element available.");
        }
        
        // The local name is compared in lower case, so "unsignedProperties" matches FName
        // "UnsignedProperties". The namespace must match exactly; fpc_unicodestr_compare_equal
        // gives 0 on equality.
        if (!(Element instanceof TElXMLDOMElement) ||
            system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(((TElXMLDOMNode)Element).getLocalName()), SBStrUtils.lowerCase(FName)) != 0 ||
            system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(), FNamespaceURI) != 0)
        {
            throw new EElXMLAdESError(725009, "Invalid XML element.");
        }
        FXMLElement = Element;
        FID = Element.getAttribStrings("Id");
        
        // If this child is missing, the signature properties stay null because clear ran first.
        TElXMLDOMElement SignaturePropertiesElement = SBXMLSec.findChildElementXAdES(Element, "UnsignedSignatureProperties", FNamespaceURI);
        if (SignaturePropertiesElement != null)
        {
            getUnsignedSignatureProperties().loadFromXML(SignaturePropertiesElement);
        }
        
        TElXMLDOMElement DataObjectPropertiesElement = SBXMLSec.findChildElementXAdES(Element, "UnsignedDataObjectProperties", FNamespaceURI);
        if (DataObjectPropertiesElement != null)
        {
            // Only element nodes (node type 1) whose lower-cased local name is
            // unsigneddataobjectproperty are loaded; text, comments and other elements are
            // skipped, and their namespace is not checked.
            Node = ((TElXMLDOMNode)DataObjectPropertiesElement).getFirstChild();
            while (true)
            {
                if (Node == null)
                {
                    break;
                }
                
                if (Node.getNodeType() == 1 &&
                    system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "unsigneddataobjectproperty") == 0)
                {
                    UnsignedDataObjectProperty = new TElXMLUnsignedDataObjectProperty(FVersion);
                    try
                    {
                        UnsignedDataObjectProperty.loadFromXML((TElXMLDOMElement)Node);
                        FUnsignedDataObjectProperties.add(UnsignedDataObjectProperty);
                    }
                    catch (Throwable e)
                    {
                        // If loading or adding fails, the new item is freed and the error is
                        // rethrown. Items added earlier stay in the list, so a failed load leaves
                        // a partial list.
                        Object[] propertyHolder = {
                            UnsignedDataObjectProperty
                        };
                        SBUtils.freeAndNil(propertyHolder);
                        UnsignedDataObjectProperty = (TElXMLUnsignedDataObjectProperty) propertyHolder[0];
                        throw e;
                    }
                }
                
                Node = ((TElXMLDOMNode)Node).getNextSibling();
            }
        }
    }
    
    @Override
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement Element = null, XMLProperties = null, ItemElement = null;
        int lastIndex = 0;
        int i = 0;
        
        if (Document == null)
        {
            throw new EElXMLAdESError(725002, "No XML document available.");
        }
        
        // The new element is kept as FXMLElement, replacing any element remembered from
        // loadFromXML.
        Element = Document.createElementNS(FNamespaceURI, FName);
        FXMLElement = Element;
        int idLength;
        if (FID == null)
        {
            idLength = 0;
        }
        else
        {
            idLength = FID.length();
        }
        // The Id attribute is written only when it is non-empty.
        if (idLength > 0)
        {
            Element.setAttribStrings("Id", FID);
        }
        
        // for XAdES forms 1, 2 and 3 empty signature properties are not written
        if (FUnsignedSignatureProperties != null &&
            ((FUnsignedSignatureProperties.getXAdESForm() != 1 &&
            FUnsignedSignatureProperties.getXAdESForm() != 2 &&
            FUnsignedSignatureProperties.getXAdESForm() != 3) ||
            !FUnsignedSignatureProperties.isEmpty()))
        {
            // Without a formatter, the child serialises itself and is appended directly; with one,
            // the formatter does the appending.
            if (Formatter == null)
            {
                XMLProperties = FUnsignedSignatureProperties.saveToXML(Document);
                Element.appendChild((TElXMLDOMNode)XMLProperties);
            }
            else
            {
                Formatter.appendElement(Element, FUnsignedSignatureProperties, Document);
            }
        }
        
        // The UnsignedDataObjectProperties wrapper is created only when there is at least one
        // item; an empty list writes nothing.
        if (FUnsignedDataObjectProperties.getCount() > 0)
        {
            XMLProperties = Document.createElementNS(FNamespaceURI, "UnsignedDataObjectProperties");
            if (Formatter != null)
            {
                // Pushing Element lets the formatter lay out the items relative to it; the
                // matching pop happens before the wrapper is attached.
                Formatter.push(Element);
            }
            
            // i starts at -1, so the first increment gives 0. With 3 items, lastIndex is 2, the
            // loop visits 0, 1 and 2, and it stops once i equals 2.
            lastIndex = FUnsignedDataObjectProperties.getCount() - 1;
            i = 0;
            if (lastIndex >= i)
            {
                i--;
                // Each item's FName is set to "UnsignedDataObjectProperty" before saving, so the
                // written element name does not depend on how the item was built.
                do
                {
                    i++;
                    ((TElXMLAdESElement)FUnsignedDataObjectProperties.getItem(i)).FName = "UnsignedDataObjectProperty";
                    if (Formatter == null)
                    {
                        ItemElement = ((TElXMLCustomElement)FUnsignedDataObjectProperties.getItem(i)).saveToXML(Document);
                        ((TElXMLDOMNode)XMLProperties).appendChild(ItemElement);
                    }
                    else
                    {
                        Formatter.appendElement(XMLProperties, FUnsignedDataObjectProperties.getItem(i), Document);
                    }
                }
                while (lastIndex != i);
            }
            
            if (Formatter == null)
            {
                Element.appendChild((TElXMLDOMNode)XMLProperties);
            }
            else
            {
                Formatter.pop();
                Formatter.appendElement(Element, XMLProperties);
            }
        }
        
        return Element;
    }
    
    public String getID()
    {
        String result = "";
        result = FID;
        return result;
    }
    
    public void setID(String Value)
    {
        FID = Value;
    }
    
    /**
     * Stores the given object as is; clear and Destroy later free whatever this field holds.
     */
    public void setUnsignedSignatureProperties(TElXMLUnsignedSignatureProperties Value)
    {
        FUnsignedSignatureProperties = Value;
    }
    
    /**
     * Returns the live list, so callers add and remove items directly.
     */
    public TElXMLAnyTypeList getUnsignedDataObjectProperties()
    {
        TElXMLAnyTypeList result = null;
        result = FUnsignedDataObjectProperties;
        return result;
    }
    
    /**
     * Sets no fields of its own, unlike the versioned constructors.
     */
    public TElXMLUnsignedProperties()
    {
    }
    
    /**
     * cls is not used; the result is always built through the three-argument constructor.
     */
    public static TElXMLUnsignedProperties create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> cls,short AVersion,String AName,boolean SupportedV141)
    {
        TElXMLUnsignedProperties result = new TElXMLUnsignedProperties(
            AVersion, AName, SupportedV141);
        return result;
    }
    
    // dispatches to the virtual constructor of the given class
    public static TElXMLUnsignedProperties create(Class<? extends TElXMLAdESElement> cls,short AVersion,String AName,boolean SupportedV141)
    {
        // Binds cls to the method named create__fpcvirtualclassmethod__ with these parameter
        // types, copies that binding into ptm, and calls it with the remaining three arguments.
        CreateProcVar ptm = new CreateProcVar();
        Class[] paramTypes = {
            Class.class,short.class,String.class,boolean.class
        };
        new CreateProcVar(cls, "create__fpcvirtualclassmethod__",
            paramTypes).fpcDeepCopy(ptm);
        TElXMLUnsignedProperties result = ptm.invoke(AVersion,
            AName, SupportedV141);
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
        
        public final TElXMLUnsignedProperties invoke(short AVersion,String AName,boolean SupportedV141)
        {
            TElXMLUnsignedProperties result = null;
            // short and boolean are boxed into the Object array, and the untyped result is cast
            // back to this class.
            Object[] callArgs = {
                AVersion,AName,SupportedV141
            };
            result = (TElXMLUnsignedProperties)
                invokeObjectFunc(callArgs);
            return result;
        }
    };
    
    static
    {
        fpc_init_typed_consts_helper();
    }
}
