/*
 * Holds an AdES Include element's URI and referencedData flag, and feeds the included content into
 * a hash. loadFromXML and saveToXML move only the URI and the flag between this object and XML.
 * The raw bytes, DOM node and reference object that supply the content are set through the setters
 * and read by processIncludeData. saveToXML also reads the node and the reference to decide
 * whether to write referencedData="false". clear and the constructors reset all five fields to
 * empty or false.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLInclude extends TElXMLAdESElement
{
    public TElXMLInclude() { }
    
    /**
     * When true, the included content is the data a reference points to rather than the reference
     * element itself; it selects the branch in processIncludeData and the attribute value in
     * saveToXML.
     */
    protected boolean FReferencedData;
    protected String FURI;
    /**
     * When non-empty, these bytes take precedence over the node and the reference in
     * processIncludeData.
     */
    protected byte[] FURIData;
    protected TElXMLDOMNode FURINode;
    protected TElXMLReference FURIReference;
    
    /**
     * Uses the element name "Include" with SupportedV141 false.
     */
    public TElXMLInclude(short AVersion)
    {
        super(AVersion, "Include", false);
        FURI = SBXMLDefs.EmptyXMLString;
        FURIData = new byte[0];
        FURINode = null;
        FURIReference = null;
        FReferencedData = false;
    }

    public TElXMLInclude(short AVersion, String AName)
    {
        super(AVersion, AName, false);
        FURI = SBXMLDefs.EmptyXMLString;
        FURIData = new byte[0];
        FURINode = null;
        FURIReference = null;
        FReferencedData = false;
    }

    public TElXMLInclude(short AVersion, String AName, boolean SupportedV141)
    {
        super(AVersion, AName, SupportedV141);
        FURI = SBXMLDefs.EmptyXMLString;
        FURIData = new byte[0];
        FURINode = null;
        FURIReference = null;
        FReferencedData = false;
    }

    @Override
    public void Destroy() {
        String[] tmp_FURI = new String[] { FURI };
        SBUtils.releaseString(tmp_FURI); FURI = tmp_FURI[0];
        byte[][] tmp_FURIData = new byte[][] { FURIData };
        SBUtils.releaseArray(tmp_FURIData); FURIData = tmp_FURIData[0];
        FURINode = null;
        FURIReference = null;
        super.Destroy();
    }

    @Override
    public void clear()
    {
        super.clear();
        FURI = SBXMLDefs.EmptyXMLString;
        FURIData = new byte[0];
        FURINode = null;
        FURIReference = null;
        FReferencedData = false;
    }

    @Override
    public boolean isEmpty()
    {
        boolean result = false;
        // Only the URI counts, and a null URI counts as length 0, so an Include with data, a node
        // or a reference but no URI still reports empty.
        result = ((((FURI == null) ? 0 : FURI.length()) == 0));
        return result;
    }

    @Override
    public void loadFromXML(TElXMLDOMElement Element)
    {
        String s = "";

        // clear runs before the element is validated, so a rejected element still leaves this
        // object reset.
        clear();
        if (Element != null)
        {
            // The local name is compared case-insensitively against FName and the namespace
            // exactly, so "INCLUDE" in the right namespace is accepted.
            if (!(Element instanceof TElXMLDOMElement) || (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(super.FName)) != 0) || (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), super.FNamespaceURI) != 0))
                throw new EElXMLAdESError(725009, "Invalid XML element.");

            super.FXMLElement = Element;
            // Trimming and lowercasing make " TRUE " and "1" both give true; an absent attribute
            // or any other value gives false.
            s = SBStrUtils.lowerCase(SBStrUtils.stringTrim(Element.getAttribStrings("referencedData")));
            if ((system.fpc_unicodestr_compare_equal(s, "true") == 0) || (system.fpc_unicodestr_compare_equal(s, "1") == 0))
                FReferencedData = true;
            else
                FReferencedData = false;

            // The upper-case "URI" attribute is read first; lowercase "uri" is read only when the
            // first is missing or empty.
            FURI = Element.getAttribStrings("URI");
            if (((FURI == null) ? 0 : FURI.length()) == 0)
                FURI = Element.getAttribStrings("uri");

            String[] tmp_s = new String[] { s };
            SBUtils.releaseString(tmp_s); s = tmp_s[0];
        }
        else
            throw new EElXMLAdESError(725003, "No XML element available.");
    }

    @Override
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result = null;
        if (Document != null)
        {
            result = Document.createElementNS(super.FNamespaceURI, super.FName);
            super.FXMLElement = result;
            // The URI attribute is always written, even when empty.
            result.setAttribStrings("URI", FURI);
            // With the flag false, "false" is emitted only when the context is a reference object
            // or a ds:Reference element (DOM node type 1 is an element); otherwise the attribute
            // is omitted, which loadFromXML also reads as false.
            if (!FReferencedData)
            {
                if ((FURIReference != null) || ((FURINode != null) && (FURINode.getNodeType() == 1) && (system.fpc_unicodestr_compare_equal(((TElXMLDOMElement)FURINode).getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0) && (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(((TElXMLDOMElement)FURINode).getLocalName()), "reference") == 0)))
                    result.setAttribStrings("referencedData", "false");
            }
            else
                result.setAttribStrings("referencedData", "true");
        }
        else
            throw new EElXMLAdESError(725002, "No XML document available.");
        return result;
    }

    /**
     * Sources are tried in a fixed order: URIData, then URINode, then URIReference, and only the
     * first present is used. For example, with 3 bytes of URIData and a node set, only those 3
     * bytes are hashed. Error 726281 is thrown when none is set.
     */
    public final void processIncludeData(short CanonicalizationMethod, TElHashFunction HashFunc)
    {
        byte[] Buf = new byte[0];
        String s = "";
        TElXMLReference Ref = null;
        TElXMLDOMNode Node = null;

        Buf = SBUtils.emptyArray();
        try
        {
            if (((FURIData != null) ? FURIData.length : 0) > 0)
                Buf = FURIData;
            else if (FURINode != null)
            {
                if (!FReferencedData)
                {
                    // With the flag false, the node itself is hashed as its canonical XML encoded
                    // in UTF-8.
                    s = FURINode.getOuterXMLCanonical(CanonicalizationMethod);
                    Buf = SBStrUtils.strToUTF8(s);
                }
                else if (FURINode.getNodeType() == 1)
                {
                    // The node is a ds:Reference; hash the data it points to after its transforms
                    Ref = new TElXMLReference();
                    try
                    {
                        Ref.loadFromXML((TElXMLDOMElement)FURINode);
                        Node = null;
                        // A non-empty reference URI is resolved as a local id, searched from the
                        // owner document's root; an empty URI selects the whole document element.
                        // If id extraction fails or no element carries the id, Node stays null.
                        if (((Ref.getURI() == null) ? 0 : Ref.getURI().length()) != 0)
                        {
                            String[] tmp_s = new String[] { "" };
                            boolean target = SBXMLUtils.extractIdFromLocalURI(Ref.getURI(), tmp_s);
                            s = tmp_s[0];
                            if (target && (((s == null) ? 0 : s.length()) > 0))
                                Node = SBXMLUtils.findElementById(FURINode.getOwnerDocument().getDocumentElement(), s);
                        }
                        else
                            Node = FURINode.getOwnerDocument().getDocumentElement();

                        // This covers both an unresolved id and a URI that is not local.
                        if (Node == null)
                            throw new EElXMLAdESError(725505, "Reference requires a context");

                        // The reference's transform chain, applied to the resolved node, produces
                        // the bytes hashed below.
                        Buf = Ref.getTransformChain().transformData(Node, CanonicalizationMethod);
                    }
                    finally
                    {
                     // Ref is freed here even when loading or transforming throws.
                     Object[] tmp_Ref = new Object[] { Ref };
                     SBUtils.freeAndNil(tmp_Ref); Ref = (TElXMLReference)tmp_Ref[0];
                    }
                }
                else
                    throw new EElXMLAdESError(726282, "Include has a wrong context.");
            }
            else if (FURIReference != null)
            {
                // The reference object feeds its data into HashFunc itself, so Buf stays empty and
                // the update below is skipped. A reference without the referencedData flag is
                // rejected with 726282, the same code used for a non-element node.
                if (FReferencedData)
                    FURIReference.processData(HashFunc, CanonicalizationMethod);
                else
                    throw new EElXMLAdESError(726282, "Include has a wrong context.");
            }
            else
                throw new EElXMLAdESError(726281, "Include require context.");

            // An empty buffer, such as empty canonical text, adds nothing to the hash.
            if (((Buf != null) ? Buf.length : 0) > 0)
                HashFunc.update(Buf, 0, (Buf != null) ? Buf.length : 0);
        }
        finally
        {
            byte[][] tmp_Buf = new byte[][] { Buf };
            SBUtils.releaseArray(tmp_Buf); Buf = tmp_Buf[0];
            String[] tmp_s = new String[] { s };
            SBUtils.releaseString(tmp_s); s = tmp_s[0];
        }
    }

    public boolean getReferencedData()
    {
        boolean result = false;
        result = FReferencedData;
        return result;
    }

    public void setReferencedData(boolean value)
    {
        FReferencedData = value;
    }

    public String getURI()
    {
        String result = "";
        result = FURI;
        return result;
    }

    public void setURI(String value)
    {
        FURI = value;
    }

    public byte[] getURIData()
    {
        byte[] result = new byte[0];
        result = FURIData;
        return result;
    }

    public void setURIData(byte[] value)
    {
        FURIData = value;
    }

    public TElXMLDOMNode getURINode()
    {
        TElXMLDOMNode result = null;
        result = FURINode;
        return result;
    }

    public void setURINode(TElXMLDOMNode value)
    {
        FURINode = value;
    }

    public TElXMLReference getURIReference()
    {
        TElXMLReference result = null;
        result = FURIReference;
        return result;
    }

    public void setURIReference(TElXMLReference value)
    {
        FURIReference = value;
    }

    /**
     * Wraps a method found by name and casts the value it returns to TElXMLInclude.
     */
    private final static class CreateProcVar extends FpcBaseProcVarType 
    {
        
        public CreateProcVar(Object inst, String methodName, Class[] argTypes)
        { super(inst, methodName, argTypes); }
        
        public CreateProcVar(TMethod meth)
        { super(meth); }
        
        public CreateProcVar() {}
        
        public final TElXMLInclude invoke(short AVersion, String AName, boolean SupportedV141)
        {
            TElXMLInclude result = null;
            result = (TElXMLInclude)invokeObjectFunc(new Object[] { AVersion, AName, SupportedV141 });
            return result;
        }
        
    }
    
    /**
     * The cls argument is not used; this always builds a TElXMLInclude from the other three
     * arguments.
     */
    public static TElXMLInclude create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> cls, short AVersion, String AName, boolean SupportedV141)
    {
        TElXMLInclude result = null;
        result = new TElXMLInclude(AVersion, AName, SupportedV141);
        return result;
    }

    // Dispatches the virtual class constructor of the given class through reflection
    public static TElXMLInclude create(Class<? extends TElXMLAdESElement> cls, short AVersion, String AName, boolean SupportedV141)
    {
        CreateProcVar procVar = new CreateProcVar();
        TElXMLInclude result = null;
        new CreateProcVar(cls, "create__fpcvirtualclassmethod__", 
          new Class[] { Class.class, Short.TYPE, String.class, Boolean.TYPE } ).fpcDeepCopy(procVar);
        result = procVar.invoke(AVersion, AName, SupportedV141);
        return result;
    }

    static
    {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() { }

}
