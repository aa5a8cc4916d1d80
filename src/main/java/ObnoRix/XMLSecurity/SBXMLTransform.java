/*
 * Keeps a process-wide registry of transform classes and provides the helpers that transforms use
 * to move between bytes, DOM nodes, XPath selections and canonical UTF-8 output. The static
 * initializer fills the registry once. registerTransformClass, unregisterTransformClass and
 * findTransformClass read or change it while holding the shared resource for reading or writing.
 * Lookup returns the first class, in registration order, that accepts an algorithm URI.
 * selectNodes turns an XPath expression into a node set, convertNodesToList copies the selected
 * subtrees under an element named by one space and records a reference node per subtree, and
 * transformNodesToData serialises such a list canonically using those reference nodes.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;
import ObnoRix.XML.TElXPath;
import ObnoRix.XML.TSBXPathCustomFunctionEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.system;

public final class SBXMLTransform {
    /** Indicates that the transform works with binary data. */
    public static final short tdtBinary = (short)(Integer.MIN_VALUE >>> (32-1));
    /** Indicates that the transform works with an XML node. */
    public static final short tdtNode = (short)(Integer.MIN_VALUE >>> (32-2));
    /** Indicates that the transform works with XML nodes. */
    public static final short tdtNodes = (short)(Integer.MIN_VALUE >>> (32-3));
    /**
     * These are also single bits, 1, 2 and 4.
     */
    public static final short xfIntersect = (short)0x0001;
    public static final short xfSubtract = (short)0x0002;
    public static final short xfUnion = (short)0x0004;
    public static final String SFXMLCantApplyTransformToBinary =
        "Cann't apply {0} transform to binary data. ({1})";
    final static String SXMLFailedBase64Transform = "Transform from Base64 failed.";
    final static String SXMLUnsupportedTransform = "Unsupported transform.";
    final static String SXMLBadTransformAlgorithm = "Bad transform algorithm.";
    final static String SXMLBadCanonicalizationMethod = "Bad canonicalization method.";
    final static String SXMLTransformAlreadyRegistered = "Transform already registered.";
    /**
     * Both constants hold the space character, the same name given to the list roots that
     * nodeToNodeList and convertNodesToList create.
     */
    final static byte SXMLPrefixListSeparator = (byte)' ';
    final static byte DefaultNodeListRootName = (byte)' ';
    static boolean DefaultEnvelopedSignatureTransformStrictMode = false;
    /**
     * Registered classes are kept in registration order, and findTransformClass returns the first
     * match, so an earlier class wins when two accept the same URI. Access goes through
     * KnownTransformClassesSynchronizer.
     */
    static ArrayList KnownTransformClasses;
    static TElSharedResource KnownTransformClassesSynchronizer;
    /**
     * Set before the built-in classes are registered, so the registerTransformClass calls made
     * inside initialize do not start initialize again.
     */
    static boolean Initialized = false;

    /** Holds the node set shared by the recursive calls of addNodes. */
    static final class NodesContext {
        TElXMLNodeSet Nodes;
    }
    
    /**
     * Runs its body once: it creates the list and its lock, then registers the eight built-in
     * transform classes. Calling it again does nothing, so those classes are not registered twice,
     * which would throw.
     */
    public static final void initialize()
    {
    	if (!Initialized)
    	{
    		Initialized = true;
            KnownTransformClasses = new ArrayList();
            KnownTransformClassesSynchronizer = new TElSharedResource();
            registerTransformClass(TElXMLNullTransform.class);
            registerTransformClass(TElXMLBase64Transform.class);
            registerTransformClass(TElXMLC14NTransform.class);
            registerTransformClass(TElXMLEnvelopedSignatureTransform.class);
            registerTransformClass(TElXMLXPathTransform.class);
            registerTransformClass(TElXMLXPathFilter2Transform.class);
            registerTransformClass(TElXMLDecryptionTransform.class);
            registerTransformClass(TElXMLBinaryDecryptionTransform.class);
    	}
    }

    static
	{
		initialize();
	}
    
    /**
     * Parses Data as an XML document. Null or empty Data yields a new, empty document without
     * parsing. The bytes are copied into a memory stream that is rewound to position 0 before
     * loading, and the stream is freed on every path. If loading throws, the half-built document
     * is freed and the exception rethrown, so the caller owns a result only on success.
     */
    public static final TElXMLDOMDocument loadDocumentFromData(byte[] Data) {
        TElXMLDOMDocument result;
        TElMemoryStream Mem;
        result = null;
        Mem = null;
        result = new TElXMLDOMDocument();
        if ((Data != null ? Data.length : 0) != 0) {
            try {
                Mem = new TElMemoryStream();
                try {
                    Mem.write(Data, 0, (Data != null ? Data.length : 0));
                    Mem.setPosition(0);
                    result.loadFromStream(Mem);
                } finally {
                    Object[] os = new Object[] { Mem };
                    SBUtils.freeAndNil(os);
                    Mem = (TElMemoryStream)(os[0]);
                }
            } catch (Throwable __Exception) {
                Object[] os = new Object[] { result };
                SBUtils.freeAndNil(os);
                result = (TElXMLDOMDocument)(os[0]);
                throw __Exception;
            }
        }
        return result;
    }
    
    /**
     * Wraps Node in a node list whose root is a new element, named by a single space, created in
     * Node's owner document. Node is then appended to that element, so Node must already belong to
     * a document.
     */
    public static final TElXMLDOMNodeList nodeToNodeList(TElXMLDOMNode Node)
    {
    	TElXMLDOMNodeList result;
        TElXMLDOMNode TmpNode;
        result = null;
        TmpNode = Node.getOwnerDocument();
        TmpNode = ((TElXMLDOMDocument)(TmpNode)).createElement(" ");
        result = new TElXMLDOMNodeList(TmpNode, true);
        TmpNode.appendChild(Node);
        return result;
    }
    
    
    /**
     * Calls initialize first so the list and lock exist. It throws EElXMLTransformError when an
     * already registered class accepts this class's default algorithm URI. Otherwise it appends
     * the class under the write lock.
     */
    public static final void registerTransformClass(Class<? extends TElXMLTransform> TransformClass)
    {
    	if (!Initialized)
    	{
    		initialize();
    	}    	
    	// The duplicate check runs through findTransformClass, which takes and releases the read
    	// lock itself, before the write lock is taken here.
    	if (findTransformClass(TElXMLTransform.getDefaultTransformAlgorithmURI(TransformClass)) == null)
        {
            KnownTransformClassesSynchronizer.waitToWrite();
            try {
                KnownTransformClasses.add((Class)(TransformClass));
            } finally {
                KnownTransformClassesSynchronizer.done();
            }
        }
        else
        {
            throw new EElXMLTransformError(725509, SXMLTransformAlreadyRegistered);
        }
    }
    
    
    /**
     * Removes only the first registered class whose default algorithm URI equals that of
     * TransformClass, then returns; the finally block still releases the write lock. Nothing
     * happens when the list or lock is null or no class matches.
     */
    public static final void unregisterTransformClass(Class<? extends TElXMLTransform> TransformClass)
    {
    	
        int i;
        String Algorithm;
        if (KnownTransformClasses != null && KnownTransformClassesSynchronizer != null)
        {
            KnownTransformClassesSynchronizer.waitToWrite();
            Algorithm = "";
            try
            {
            	Algorithm = TElXMLTransform.getDefaultTransformAlgorithmURI(TransformClass);
                i = 0;
                for (int stop1 = KnownTransformClasses.getCount() - 1; i <= stop1; i++) {
                    if (system.fpc_unicodestr_compare_equal(TElXMLTransform.getDefaultTransformAlgorithmURI((Class)(KnownTransformClasses.getItem(i))), Algorithm) == 0) {
                        KnownTransformClasses.removeAt(i);
                        return;
                    }
                }
            } finally {
            	Algorithm = "";
                KnownTransformClassesSynchronizer.done();
            }
        }

    }
    
    /**
     * Returns the first registered class for which isTransformAlgorithmSupported accepts
     * Algorithm, or null when none does. The read lock is held for the whole scan.
     */
    public static final Class findTransformClass(String Algorithm)
    {
    	Class<? extends TElXMLTransform> result;
        int i;
        result = null;
        KnownTransformClassesSynchronizer.waitToRead();
        try {
            i = 0;
            for (int stop1 = KnownTransformClasses.getCount() - 1; i <= stop1; i++) {
                if (TElXMLTransform.isTransformAlgorithmSupported((Class)(KnownTransformClasses.getItem(i)), Algorithm)) {
                    result = (Class)(KnownTransformClasses.getItem(i));
                    break;
                }
            }
        } finally {
			KnownTransformClassesSynchronizer.done();
        }
        return result;
    }

    
    /**
     * Serialises one node canonically to UTF-8 bytes, and a null node yields an empty array.
     * Methods 3 and 4 take a namespace prefix list, passed here as empty, and ignore
     * ReferenceNode. For other methods an element is serialised against ReferenceNode, while other
     * node kinds use the one-argument form.
     */
    final static byte[] transformNodeToData(TElXMLDOMNode Node, TElXMLDOMNode ReferenceNode, 
            short CanonicalizationMethod)
    {
    	byte[] result;
        String xml;
        result = new byte[0];
        xml = "";
        try {
            if (Node == null) {
                result = new byte[0];
                return result;
            }
            if (CanonicalizationMethod == 3 || CanonicalizationMethod == 4) {
                xml = Node.getOuterXMLCanonical(CanonicalizationMethod,"");
            } else {
                if (!(Node instanceof TElXMLDOMElement)) {
                    xml = Node.getOuterXMLCanonical(CanonicalizationMethod);
                } else {
                    xml = ((TElXMLDOMElement)(Node)).getOuterXMLCanonical(CanonicalizationMethod,
                        ReferenceNode);
                }
            }
            result = SBStrUtils.strToUTF8(xml);
        } finally {
            xml = "";
        }
        return result;
    }

    /**
     * Evaluates XPath from Node and returns the matches in a new node set. The custom function
     * handler is deep-copied from event and attached to a fresh TElXPath, which is freed
     * afterwards whether or not the query throws.
     */
    final static TElXMLNodeSet selectNodes(TElXMLDOMNode Node, String XPath, 
            TElXMLNamespaceMap NSMap, TSBXPathCustomFunctionEvent event)
    {
        TSBXPathCustomFunctionEvent CustomFunction = new TSBXPathCustomFunctionEvent();
        ((FpcBaseProcVarType)(event)).fpcDeepCopy(CustomFunction);
    	TElXMLNodeSet result;
        TElXPath XPathNavigator;
        result = null;
        XPathNavigator = null;
        try {
            result = new TElXMLNodeSet(false);
            // If the map gives the empty prefix a non-empty URI, addNamespace is called on the
            // caller's own map with the empty prefix and an empty URI before the query runs.
            if ((((NSMap.findNamespace(""))!= null ? (NSMap.findNamespace("")).length() : 0) > 0)) 
                NSMap.addNamespace("","");
            XPathNavigator = new TElXPath();
            XPathNavigator.setOnCustomFunction(CustomFunction);
            XPathNavigator.processQuery(XPath, result, Node, NSMap, null);
        } finally {
            Object[] os = new Object[] { XPathNavigator };
            SBUtils.freeAndNil(os);
            XPathNavigator = (TElXPath)(os[0]);
        }
        return result;
    }

    
    /**
     * Copies the top-level selected subtrees of Nodes under one root element and records one
     * reference node per copy. NodeList and ReferenceNodeList are one-element arrays used as
     * in/out slots, and a null or empty set leaves both untouched. If NodeList[0] already exists,
     * new copies go under the parent of its first item, so that list must not be empty. A
     * non-empty ReferenceNodes is indexed by position in the set and must be at least as long as
     * the set. When it is empty, each subtree's own parent is recorded instead.
     */
    final static void convertNodesToList(TElXMLNodeSet Nodes, TElXMLDOMNode[] ReferenceNodes, 
            TElXMLDOMNodeList[] NodeList, TElXMLDOMNode[][] ReferenceNodeList)
    {
        NodesContext context = new NodesContext();
        TElXMLDOMNode Root;
        TElXMLDOMNode Node;
        int i;
        int j;
        Root = null;
        context.Nodes = Nodes;
        
        if (context.Nodes != null && context.Nodes.getCount() > 0) {
            // new reference nodes are appended after the existing ones
            j = (ReferenceNodeList[0] != null ? ReferenceNodeList[0].length : 0);
            // The array is grown to the worst case, one entry per selected node, and trimmed at
            // the end. Example: two existing entries and a set {A, B, C} with B inside A give
            // length 5 here. A and C each add an entry while B is copied inside A, so j ends at 4
            // and the array is cut to 4.
            ReferenceNodeList[0] = (TElXMLDOMNode[])(system.fpc_setlength_dynarr_generic(ReferenceNodeList[0], new TElXMLDOMNode[(j+context.Nodes.getCount())], false, true));
            if (NodeList[0] == null) {
                Root = context.Nodes.getNode(0).getOwnerDocument().createElement(" ");
                NodeList[0] = new TElXMLDOMNodeList(Root, true);
            } else {
                Root = NodeList[0].getItem(0).getParentNode();
            }
            i = 0;
            for (int stop1 = context.Nodes.getCount() - 1; i <= stop1; i++) {
                Node = context.Nodes.getNode(i);
                // Only nodes with no ancestor in the set start a new subtree. Attributes never
                // do.
                if (!((Object)(Node) instanceof TElXMLDOMAttr) && !hasSelectedAncestor(context, Node)) {
                    if ((ReferenceNodes != null ? ReferenceNodes.length : 0)==0) {
                        ReferenceNodeList[0][j] = Node.getParentNode();
                    } else {
                        ReferenceNodeList[0][j] = ReferenceNodes[i];
                    }
                    j++;
                    Root.appendChild(addNodes(context,Node));
                }
            }
            ReferenceNodeList[0] = (TElXMLDOMNode[])(system.fpc_setlength_dynarr_generic(ReferenceNodeList[0], new TElXMLDOMNode[(j)], false, true));
        }
    }
    
    /**
     * Makes a shallow clone, then copies only the descendants that are in the set. A child
     * outside the set is left out, but the nodes of the set below it are still copied, in
     * document order.
     */
    public static final TElXMLDOMNode addNodes(NodesContext context,TElXMLDOMNode Node)
    {
    	TElXMLDOMNode result;
        result = Node.cloneNode(false);
        // addNodes and addSelectedChildren call each other, so the recursion depth follows the
        // depth of the document.
        addSelectedChildren(context, Node, result);
        return result;
    }

    /**
     * Walks Node's children. A child in the set is copied with its own selected descendants
     * through addNodes and appended to Copy. A child outside the set is not copied, but its
     * subtree is still searched, so selected nodes inside it attach directly to Copy. Example:
     * with A and C selected and C under an unselected B under A, A's copy gets C as a direct
     * child.
     */
    static final void addSelectedChildren(NodesContext context, TElXMLDOMNode Node, TElXMLDOMNode Copy)
    {
        for (TElXMLDOMNode TmpNode = Node.getFirstChild(); TmpNode != null; TmpNode = TmpNode.getNextSibling()) {
            if (context.Nodes.hasNode(TmpNode)) {
                Copy.appendChild(addNodes(context, TmpNode), true);
            } else {
                addSelectedChildren(context, TmpNode, Copy);
            }
        }
    }

    /**
     * Returns true if any parent up to the root is in the set. Each step is one hasNode lookup, so
     * a node at depth d costs up to d lookups.
     */
    static final boolean hasSelectedAncestor(NodesContext context, TElXMLDOMNode Node)
    {
        for (TElXMLDOMNode Parent = Node.getParentNode(); Parent != null; Parent = Parent.getParentNode()) {
            if (context.Nodes.hasNode(Parent)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Concatenates the canonical form of each list item and returns it as UTF-8, and a null list
     * gives an empty array. A non-empty ReferenceNodes is read at the same index as the list, so
     * it must be at least as long. Method 0 turns off the document-reference handling below.
     * Methods 3 and 4 serialise elements with InclNSPrefixList instead of a reference node.
     */
    final static byte[] transformNodesToData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] ReferenceNodes, 
            short aMethod,String InclNSPrefixList)
    {
    	byte[] result;
        String s;
        String t;
        TElXMLDOMNode Node;
        int i;
        boolean ElementProcessed;
        result = new byte[0];
        s = "";
        t = "";
        try {
            if (Nodes != null) {
                ElementProcessed = false;
                i = 0;
                for (int stop1 = Nodes.getLength() - 1; i <= stop1; i++) {
                    Node = Nodes.getItem(i);
                    if (!(Node instanceof TElXMLDOMElement)) {
                        // A node of type 3 is dropped entirely when the method is non-zero and the
                        // item's reference node is a document. In every other case the node is
                        // serialised.
                        if ((aMethod == 0) || (ReferenceNodes==null) || (ReferenceNodes.length==0) ||
                            !(ReferenceNodes[i] instanceof TElXMLDOMDocument) ||
                            Node.getNodeType() != 3) {
                            t = Node.getOuterXMLCanonical(aMethod);
                            // Under the same document-reference condition, non-empty output for
                            // node types 8 and 7 gets a newline after it while no element has been
                            // written yet, and before it afterwards. Example: a type 8 item, an
                            // element, then a type 7 item give the type 8 text, newline, the
                            // element, newline, the type 7 text.
                            if ((((t)!= null ? (t).length() : 0) > 0) && (aMethod!= 0) && (ReferenceNodes!=null) &&
                                (ReferenceNodes.length!=0) && (ReferenceNodes[i] instanceof TElXMLDOMDocument) &&
                                ((Node.getNodeType() == 8) || (Node.getNodeType() == 7))) {
                                if (!ElementProcessed) {
                                    t = t + "\n";
                                } else {
                                    t = "\n" + t;
                                }
                            }
                            s = s +t;
                        }
                    } else {
                        if(aMethod == 3 || aMethod == 4)   
                        {
                            s = s +Node.getOuterXMLCanonical(aMethod,InclNSPrefixList);
                        }
                        else
                        {
                            // Without reference nodes the one-argument form is used. With a
                            // document as reference and more than one item, a null reference is
                            // passed. Otherwise the item's own reference node is used, so a single
                            // item keeps the document.
                            if( (ReferenceNodes==null) ||(ReferenceNodes.length == 0))
                            {
                                s = s +Node.getOuterXMLCanonical(aMethod);
                            }
                            else if( (ReferenceNodes[i] instanceof TElXMLDOMDocument) && Nodes.getLength() > 1)
                            {
                                s = s +((TElXMLDOMElement)(Node)).getOuterXMLCanonical(aMethod,(TElXMLDOMNode)null);
                            }
                            else
                            {
                                s = s +((TElXMLDOMElement)(Node)).getOuterXMLCanonical(aMethod,ReferenceNodes[i]);
                            }
                        }
                            
                        // Once an element has been written, later type 8 and 7 newlines go in
                        // front of their text.
                        ElementProcessed = true;
                    }
                }
            }
            result = SBStrUtils.strToUTF8(s);
        } finally {
            s = "";
            t = "";
        }
        return result;
    }
    private static final void finalizeResources()
    {
        Object[] os = new Object[] { KnownTransformClassesSynchronizer };
        SBUtils.freeAndNil(os);
        KnownTransformClassesSynchronizer = (TElSharedResource)(os[0]);
        Object[] os1 = new Object[] { KnownTransformClasses };
        SBUtils.freeAndNil(os1);
        KnownTransformClasses = (ArrayList)(os1[0]);
    }

    
}
