/*
 * Keeps the SOAP Body element of a message together with a list of entry wrappers, one per child
 * element. Loading passes the element to the base class and then rebuilds the list in
 * reloadEntries, which empties it first. clear and Destroy free every entry through clearEntries,
 * so the body owns its entries, and callers read them by index through getEntry and getEntryCount.
 * Two static create methods take a class object and find its create__fpcvirtualclassmethod__ by
 * reflection, so a subclass can supply its own construction.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLSOAPBody extends TElXMLSOAPElement
{
    /**
     * Holds the TElXMLSOAPBodyEntry objects built by reloadEntries in document order; a slot is
     * filled only after its entry loaded without error.
     */
    ArrayList FEntries;

    /**
     * Frees each entry and nulls its slot before emptying the list, so no freed entry stays
     * reachable; with an empty list the loop body never runs and only the clear takes place.
     */
    final void clearEntries()
    {
        for (int Index = (int) 0; Index <= (int)(FEntries.getCount() - 1); Index++)
        {
            ((TElXMLSOAPBodyEntry) FEntries.getItem(Index)).Free();
            FEntries.setItem(Index, null);
        }
        
        ((java.util.ArrayList) FEntries).clear();
    }

    public final TElXMLSOAPBodyEntry getEntry(int Index) 
    {
        TElXMLSOAPBodyEntry result = null;
        // Valid indexes run from 0 to getEntryCount() - 1; with two entries, index 2 or -1 raises
        // EElXMLSOAPError with code 724995.
        if ((Index < 0) || (FEntries.getCount() <= Index))
            throw new EElXMLSOAPError(724995, "Index out of bounds (%d).", Index);
        result = (TElXMLSOAPBodyEntry) FEntries.getItem(Index);
        return result;
    }
    
    public final int getEntryCount()
    {
        int result = 0;
        result = FEntries.getCount();
        return result;
    }
    
    /**
     * Uses "Body" as the element name; the three-argument form below takes any name.
     */
    public TElXMLSOAPBody(short AVersion, String ANamespaceURI)
    {
        super(AVersion, ANamespaceURI, "Body");
        FEntries = new ArrayList();
    }
    
    public TElXMLSOAPBody(short AVersion, String ANamespaceURI, String AName)
    {
        super(AVersion, ANamespaceURI, AName);
        FEntries = new ArrayList();
    }
    
    /**
     * Passes null as the child to insert before, unlike the five-argument constructor.
     */
    public TElXMLSOAPBody(TElXMLDOMElement ParentElement, short AVersion, String ANamespaceURI)
    {
        super(ParentElement, null, AVersion, ANamespaceURI, "Body");
        FEntries = new ArrayList();
    }
    
    public TElXMLSOAPBody(TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
    {
        super(ParentElement, BeforeChild, AVersion, ANamespaceURI, AName);
        FEntries = new ArrayList();
    }
    
    public void Destroy()
    {
        // clear runs while FEntries still exists, since clearEntries reads the list; reversing
        // these two steps would leave the entries unfreed and make clearEntries touch a null list.
        clear();
        
        {Object[] ref = new Object[1];ref[0] = FEntries;SBUtils.freeAndNil(ref);FEntries = (ArrayList) ref[0];}
        
        super.Destroy();
    }
    
    public void clear()
    {
        // Runs the base clear and then also frees every entry.
        super.clear();
        clearEntries();
    }
    
    public final void reloadEntries()
    {
        TElXMLSOAPBodyEntry Entry  = null;
        TElXMLDOMNode Node = null;
        // Emptying the list first keeps repeated reloads from piling up duplicate entries; the
        // list is emptied even when no element is set and the error below is raised.
        clearEntries();
        if (FXMLElement != null)
        {
            Node = FXMLElement.getFirstChild();
            while (Node != null)
            {
                // element nodes only
                if (Node.getNodeType() == 1)
                {
                    // Each entry gets the body's namespace URI, which it uses to read and write
                    // its encodingStyle attribute.
                    Entry = new TElXMLSOAPBodyEntry(FNamespaceURI);
                    try
                    {
                        // An entry is added only after it loaded; on failure it is freed and the
                        // error passed on, while entries loaded before it stay in the list.
                        Entry.loadFromXML((TElXMLDOMElement)Node);
                        FEntries.add(Entry);
                    }
                    catch (java.lang.Throwable __exception__)
                    {
                        {Object[] ref = new Object[1];ref[0] = Entry;SBUtils.freeAndNil(ref);Entry = (TElXMLSOAPBodyEntry) ref[0];}
                        throw __exception__;
                    }
                }
                
                // Children that are not elements, such as text and comments, are skipped by moving
                // straight to the next sibling.
                Node = Node.getNextSibling();
            }
        }
        else
        {
            throw new EElXMLSOAPError(729102, "Body element is not loaded");
        }
    }
    
    public void loadFromXML(TElXMLDOMElement Element)
    {
        // reloadEntries reads FXMLElement and throws when it is null, so the base load must run
        // first.
        super.loadFromXML(Element);
        reloadEntries();
    }

    private static final class CreateVersionedProc extends FpcBaseProcVarType
    {
        public CreateVersionedProc(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }
        
        public CreateVersionedProc(TMethod meth)
        {
            super(meth);
        }
        
        public CreateVersionedProc()
        {
            super();
        }
        
        /**
         * Packs the three values in declared order; the class argument of the target method is not
         * among them.
         */
        public final TElXMLSOAPBody invoke(short AVersion, String ANamespaceURI, String AName)
        {
            TElXMLSOAPBody result = null;
            Object[] args = new Object[3];
            args[0] = AVersion;
            args[1] = ANamespaceURI;
            args[2] = AName;
            
            result = (TElXMLSOAPBody) invokeObjectFunc(args);
            return result;
        }
    }

    /**
     * Default construction used by create; it ignores c and builds a TElXMLSOAPBody from the given
     * values.
     */
    public static TElXMLSOAPBody create__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPElement> c, short AVersion, String ANamespaceURI, String AName)
    {
        TElXMLSOAPBody result = null;
        result = new TElXMLSOAPBody(AVersion, ANamespaceURI, AName);
        return result;
    }
    
    // Virtual class method: resolves create__fpcvirtualclassmethod__ on the given class by reflection
    public static TElXMLSOAPBody create(Class<? extends TElXMLSOAPElement> c, short AVersion, String ANamespaceURI, String AName)
    {
        CreateVersionedProc proc = new CreateVersionedProc();
        TElXMLSOAPBody result = null;
        Class[] argTypes = new Class[4];
        argTypes[0] = Class.class;
        argTypes[1] = short.class;
        argTypes[2] = String.class;
        argTypes[3] = String.class;
        
        // argTypes mirrors the full parameter list of create__fpcvirtualclassmethod__, leading
        // Class included, while invoke hands over only the three remaining values; the resolved
        // proc is copied into proc before it is called.
        new CreateVersionedProc(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(proc);
        result = proc.invoke(AVersion, ANamespaceURI, AName);
        return result;
    }

    private static final class CreateParentProc extends FpcBaseProcVarType
    {
        public CreateParentProc(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }
        
        public CreateParentProc(TMethod meth)
        {
            super(meth);
        }
        
        public CreateParentProc()
        {
            super();
        }
        
        public final TElXMLSOAPBody invoke(TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
        {
            TElXMLSOAPBody result = null;
            Object[] args = new Object[5];
            args[0] = ParentElement;
            args[1] = BeforeChild;
            args[2] = AVersion;
            args[3] = ANamespaceURI;
            args[4] = AName;
            
            result = (TElXMLSOAPBody) invokeObjectFunc(args);
            return result;
        }
    }

    /**
     * Ignores c and builds a body under ParentElement, inserted before BeforeChild.
     */
    public static TElXMLSOAPBody create__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPElement> c, TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
    {
        TElXMLSOAPBody result = null;
        result = new TElXMLSOAPBody(ParentElement, BeforeChild, AVersion, ANamespaceURI, AName);
        return result;
    }
    
    // Virtual class method: resolves create__fpcvirtualclassmethod__ on the given class by reflection
    public static TElXMLSOAPBody create(Class<? extends TElXMLSOAPElement> c, TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
    {
        CreateParentProc proc = new CreateParentProc();
        TElXMLSOAPBody result = null;
        Class[] argTypes = new Class[6];
        argTypes[0] = Class.class;
        argTypes[1] = TElXMLDOMElement.class;
        argTypes[2] = TElXMLDOMElement.class;
        argTypes[3] = short.class;
        argTypes[4] = String.class;
        argTypes[5] = String.class;
        
        // Same pattern as the three-argument create: six declared parameter types for the class
        // plus the five passed values.
        new CreateParentProc(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(proc);
        result = proc.invoke(ParentElement, BeforeChild, AVersion, ANamespaceURI, AName);
        return result;
    }
    
    public TElXMLSOAPBody()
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
