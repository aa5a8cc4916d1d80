/*
 * Holds an ordered list of XML transforms that the chain owns. The list is read from and written
 * to a Transforms element and run over input bytes, a node or a node list. loadFromXML and add
 * fill FTransforms, while clear, delete and Destroy free the transforms it holds. transformData
 * first builds an optimized copy with optimizeTransformChain, then runs each transform of that
 * copy in turn, passing along whichever kind of output the previous one produced. Any node output
 * left at the end is serialized with the requested canonicalization method, and the optimized copy
 * is freed in a finally block.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import org.freepascal.rtl.system;

public class TElXMLTransformChain extends TElXMLCustomElement
{
	/**
	 * Namespace for the saved Transforms element; when it is null or empty, saveToXML uses the
	 * XML-DSig namespace instead.
	 */
	protected String FNamespaceURI;
	/**
	 * Transforms in chain order; clear, delete and Destroy call Free on them, so each entry must
	 * be owned by this chain alone.
	 */
	protected ArrayList FTransforms;
	
	// Builds a copy of the chain in which C14N transforms are merged across
	// C14N-commutative transforms and concatenable transforms are joined.
	protected final TElXMLTransformChain optimizeTransformChain()
    {
        TElXMLTransformChain result;
        int i = 0;
        int j = 0;
        TElXMLTransform transform = null;
        TElXMLC14NTransform c14nTransform = null;
        int destIdx = 0;
        boolean hasC14N = false;
        int k = 0;
        int l = 0;
        int m = 0;
        
		result = new TElXMLTransformChain("");
        c14nTransform = null;
        destIdx = 0;
        i = 0;
        k = (FTransforms.getCount() - 1);
        if (k >= i)
        {
        i--;
        do
        {
        	i++;
        	// A segment ends at each transform that is not C14N-commutative, or at the last
        	// transform. Example with four transforms where only T2 is not commutative: at i=2 the
        	// segment is T0..T1 and T2 is appended after it, destIdx becomes 3, and at i=3 (the
        	// last) the segment is T3 alone.
        	if (!((TElXMLTransform)FTransforms.getItem(i)).FTransformProperties.contains(TSBXMLTransformProperty.tpC14NCommutative) ||
        		(FTransforms.getCount() - 1) <= i)
            {
        		// Fresh accumulator for this segment. C14N transforms inside the segment are
        		// merged into it, and it is appended at the segment end, after the segment's other
        		// transforms, or freed if nothing was merged.
        		c14nTransform = new TElXMLC14NTransform();
        		hasC14N = false;
        		// m is the segment's last index: the current transform joins the segment only when
        		// it is commutative, which here means it is the last one. A non-commutative first
        		// transform gives m = -1, so its segment is empty.
        		if (((TElXMLTransform)FTransforms.getItem(i)).FTransformProperties.contains(TSBXMLTransformProperty.tpC14NCommutative))
        			m = i;
        		else
        			m = i - 1;
        		// Here destIdx still holds the source index where this segment starts, set at the
        		// end of the previous segment.
        		j = destIdx;
        		l = m;
        		if (l >= j)
        		{
        		j--;
        		do
        		{
        			j++;
        			transform = (TElXMLTransform)(FTransforms.getItem(j));
        			if (!(transform instanceof TElXMLC14NTransform))
                    {
        				// Inside the segment destIdx is reused as the current result length, so
        				// the last result entry can try to absorb this transform through
        				// concatTransforms; null transforms are dropped.
        				destIdx = result.getCount();
        				if (!(transform instanceof TElXMLNullTransform) &&
        					(!transform.FTransformProperties.contains(TSBXMLTransformProperty.tpConcatenate) ||
        					destIdx <= 0 ||
        					!((TElXMLTransform)(result.FTransforms.getItem(destIdx - 1))).concatTransforms(transform)))
        					result.add(transform.clone_2());
                    }
        			else
        			{
        			    // A C14N transform the accumulator cannot absorb stays in its original
        			    // position as a separate clone. C14N with comments after a merged C14N
        			    // finds no comments left, so it is absorbed and leaves the method as it is.
        			    if (!(hasC14N && (c14nTransform.getCanonicalizationMethod() == 1) && (((TElXMLC14NTransform)transform).getCanonicalizationMethod() == 2))
        			        && !c14nTransform.concatTransforms(transform))
        			    {
        			        result.add(transform.clone_2());
        			    }
        			    else
        			    {
        			        hasC14N = true;
        			    }
        			}
        		}
        		while(!(l == j));
        		}
        		// An accumulator that merged nothing is freed rather than added, so a segment
        		// without C14N transforms adds no canonicalization step.
        		if (!hasC14N)
        		{
        			Object[] os = new Object[1];
        			os[0] = c14nTransform;
        			SBUtils.freeAndNil(os);
        			c14nTransform = (TElXMLC14NTransform)os[0];
        		}
        		else
        			result.add(c14nTransform);
        		// The segment-ending transform is kept out of the C14N merge and appended after
        		// the accumulator, again joined to the previous result entry when it allows
        		// concatenation.
        		if (!((TElXMLTransform)FTransforms.getItem(i)).FTransformProperties.contains(TSBXMLTransformProperty.tpC14NCommutative))
        		{
        			destIdx = result.getCount();
        			transform = (TElXMLTransform)(FTransforms.getItem(i));
        			if (!(transform instanceof TElXMLNullTransform) &&
        				(!transform.FTransformProperties.contains(TSBXMLTransformProperty.tpConcatenate) ||
        				destIdx <= 0 ||
        				!((TElXMLTransform)(result.FTransforms.getItem(destIdx - 1))).concatTransforms(transform)))
        				result.add(transform.clone_2());
        		}
        		// The next segment starts right after the current source index.
        		destIdx = (i + 1);
            }
        }
        while(!(k == i));
        }
        // The result has an empty namespace and holds clone_2 results plus the accumulators;
        // transformData frees it after the run.
        return result;
    }
	
	/**
	 * The first non-null of nodes and node, or else non-empty data, is the input the next
	 * transform consumes; each transform's output then becomes the input of the one after it.
	 */
	protected final byte[] transformData(byte[] data, TElXMLDOMNode node,
                                         TElXMLDOMNodeList nodes,
                                         TElXMLDOMNode referenceNode,
                                         TElXMLDOMNode[] refs, short canonicalizationMethod)
    {
        byte[] result;
        TElXMLTransformChain optimizedChain = null;
        TElXMLTransform transform = null;
        short dataType = 0;
        int i = 0;
        int arg0I1 = 0;
        
        // Null data becomes an empty array so the length checks below need no null handling.
        if ((data!= null ? data.length : 0) <= 0)
        {
            result = new byte[0];
        }
        else
        {
            result = data;
        }
        // Starting as binary means a first transform with no node input reads the byte array.
        dataType = SBXMLTransform.tdtBinary;
        optimizedChain = optimizeTransformChain();
        
        try
        {
            i = 0;
            arg0I1 = (optimizedChain.getCount() - 1);
            if (arg0I1 >= i)
            {
            i--;
            do
            {
                i++;
                transform = optimizedChain.getTransform(i);
                // After optimization only position 0 may hold an XPath Filter2 transform; one at
                // any later position throws error 725510.
                if (transform instanceof TElXMLXPathFilter2Transform && i > 0)
                {
                    throw new EElXMLTransformError(725510, "XPath Filter2 transform should be a first transform (not supported)");
                }
                // apply processing
                if (nodes == null)
                {
                    // Inputs are tried in the order node list, then single node, then bytes.
                    if (node == null)
                    {
                        if ((result!= null ? result.length : 0) <= 0)
                        {
                            switch (dataType)
                            {
                                case SBXMLTransform.tdtNode:
                                	dataType = transform.transformData(node, referenceNode);
                                	break;
                                case SBXMLTransform.tdtNodes:
                                	dataType = transform.transformData(nodes, refs);
                                	break;
                                default:
                                    dataType = transform.transformData(result);
                            }
                        }
                        else
                        {
                            // apply to current data
                            dataType = transform.transformData(result);
                            // The bytes are consumed here. Clearing them means that if this
                            // transform returns a node or node list, no stale bytes remain, and
                            // the next step picks up the node output.
                            result = new byte[0];
                        }
                    }
                    else
                    {
                        dataType = transform.transformData(node, referenceNode);
                        // Clearing the consumed node means the next step uses only what this
                        // transform returned.
                        node = null;
                    }
                }
                else
                {
                    dataType = transform.transformData(nodes, refs);
                    // Cleared for the same reason: the next step must see only this transform's
                    // output.
                    nodes = null;
                }
                // fetch result
                switch (dataType)
                {
                    // Only the output kind the transform reports is taken. Example: data bytes
                    // with T0 returning tdtNode and T1 returning tdtBinary: T0 reads the bytes and
                    // result is cleared; node is set; T1 reads node and node is cleared; result
                    // receives T1's bytes, which are returned unchanged.
                    case SBXMLTransform.tdtBinary:
                        result = transform.getTransformedData();
                        break;
                    case SBXMLTransform.tdtNode:
                    	node = transform.getTransformedNode();
                    	referenceNode = transform.getReferenceNode();
                    	break;
                    case SBXMLTransform.tdtNodes:
                    	nodes = transform.getTransformedNodes();
                    	refs = transform.getReferenceNodes();
                }
            }
            while(!(arg0I1 == i));
            }
            // now canonicalize data
            if (nodes == null)
            {
                // Node output left by the last step is serialized with canonicalizationMethod,
                // while byte output is returned without it. With an empty chain the inputs reach
                // this point directly, so a node input is simply canonicalized.
                if (node != null)
                {
                    result = SBXMLTransform.transformNodeToData(node, referenceNode, canonicalizationMethod);
                }
            }
            else
            {
                result = SBXMLTransform.transformNodesToData(nodes, refs, canonicalizationMethod, "");
            }
        }
        finally
        {
            // Frees the optimized copy on normal return and on exception alike.
            Object[] os = new Object[1];
            os[0] = optimizedChain;
            SBUtils.freeAndNil(os);
            optimizedChain = (TElXMLTransformChain)os[0];
        }
        
        return result;
    }
	
	public final int getCount()
    {
        int result;
        result = FTransforms.getCount();
        return result;
    }
    
	public final TElXMLTransform getTransform(int Index)
    {
        TElXMLTransform result;
        result = null;
        // Throws error 724995 for any index outside 0..getCount()-1 instead of returning null.
        if (Index < 0 || getCount() <= Index)
        {
            throw new EElXMLTransformError(724995, "Index out of bounds (%d).", Index);
        }
        result = (TElXMLTransform)(FTransforms.getItem(Index));
        return result;
    }
	
	@Override
	public void Destroy()
    {
        // clear frees the transforms before the list itself is freed; after that the namespace
        // string is released and the base class is destroyed.
        clear();
		Object[] os = new Object[1];
		os[0] = FTransforms;
		SBUtils.freeAndNil(os);
		FTransforms = (ArrayList)os[0];
		String[] ss = new String[1];
		ss[0] = FNamespaceURI;
		SBUtils.releaseString(ss);
		FNamespaceURI = ss[0];
        super.Destroy();
    }
    
	public TElXMLTransformChain(String ANamespaceURI)
    {
        super();
        FNamespaceURI = ANamespaceURI;
        FTransforms = new ArrayList();
    }
	
	/**
	 * Builds a new chain with the given namespace holding clone_2 results of each transform,
	 * leaving this chain unchanged.
	 */
	public final TElXMLTransformChain cloneTransforms(String ANamespaceURI)
    {
		int i_free = 0;
		
		TElXMLTransformChain result;
		result = new TElXMLTransformChain("");
		result.FNamespaceURI = ANamespaceURI;
		
        i_free = 0;
        int stop = (FTransforms.getCount() - 1);
        if (stop >= i_free)
        {
        i_free--;
        do
        {
            i_free++;
            result.add(((TElXMLTransform)FTransforms.getItem(i_free)).clone_2());
        }
        while(!(stop == i_free));
        }
        return result;
    }
	
	/**
	 * The chain keeps a non-null transform and returns its list index; null is ignored and gives
	 * -1.
	 */
	public final int add(TElXMLTransform transform)
    {
        int result;
        result = 0;
		if (transform == null)
		{
			result = -1;
		}
		else
		{
	        result = FTransforms.add(transform);
		}
		return result;
    }
	
	public final int addCanonicalizationTransform(short aMethod)
    {
		int result = FTransforms.add(new TElXMLC14NTransform(aMethod));
        return result;		
	}
	
	public final int addEnvelopedSignatureTransform()
    {
		int result = FTransforms.add(new TElXMLEnvelopedSignatureTransform());
        return result;		
	}
	
	
	/**
	 * Null is ignored, and idx is handed to the list without a range check here.
	 */
	public final void insert(int idx, TElXMLTransform transform)
    {
		if (transform!= null)
		{  
			FTransforms.insert(idx, transform);
		}
    }
	
	/**
	 * Frees the transform before removing its slot, so any reference obtained earlier from
	 * getTransform must not be used afterwards.
	 */
	public final void delete(int Index)
    {
		if (Index < 0 || getCount() <= Index)
        {
			throw new EElXMLTransformError(724995, "Index out of bounds (%d).", Index);
        }
		
		((TElXMLTransform)FTransforms.getItem(Index)).Free();
		FTransforms.removeAt(Index);
    }
    
	@Override
	public void clear()
    {
		int i_free = 0;
		// The base class is cleared first; each transform is then freed and its slot nulled before
		// the list is emptied.
		super.clear();
		int stop = (FTransforms.getCount() - 1);
        if (stop >= i_free)
        {
        i_free--;
        do
        {
        	i_free = i_free + 1;
        	((TElXMLTransform)FTransforms.getItem(i_free)).Free();
        	FTransforms.setItem(i_free, null);
        }
        while(!(stop == i_free));
        }
        FTransforms.clear();  		
	}
	
	public final int indexOf(TElXMLTransform transform)
    {
        int result;
        result = 0;
        result = FTransforms.indexOf(transform);
        return result;
    }
    
	public final boolean isEmpty()
    {
        boolean result;
        result = false;
        if (FTransforms.getCount() != 0)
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
	 * Reads the Transform children of a Transforms element in document order and appends them
	 * after any transforms already held. A Transform whose Algorithm gets null from
	 * findTransformClass becomes a TElXMLUnsupportedTransform. Any other child that is not text or
	 * a comment throws 725009.
	 */
	@Override
	public void loadFromXML(TElXMLDOMElement Element)
    {
        TElXMLDOMNode node = null;
        TElXMLDOMElement childElem = null;
        Class<? extends TElXMLTransform> transformClass = null;
        TElXMLTransform transform = null;
        
		if (Element == null)
		{
			throw new EElXMLTransformError(725003, "No XML element available.");
		}
		else
		if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Transforms") != 0)
		{
			throw new EElXMLTransformError(725009, "Invalid XML element.");
		}
		else
		{
		    FXMLElement = Element;
		    
			node = Element.getFirstChild();
			while (node != null)
			{
			    // element nodes named "Transform" are loaded; text (3) and comment (8) nodes are skipped
			    if ((node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(node.getLocalName(), "Transform") == 0))
			    {
					childElem = (TElXMLDOMElement)(node);
					transformClass = SBXMLTransform.findTransformClass(childElem.getAttribStrings("Algorithm"));
					if (transformClass == null)
					{
					    transform = new TElXMLUnsupportedTransform();
					}
					else
					{
					    transform = TElXMLTransform.create(transformClass);
					}
					// Added before loading so that, if its loadFromXML throws, the chain still
					// holds the transform and clear or Destroy frees it.
					add(transform);
					transform.loadFromXML(childElem);
			    }
				else
				if (!(node.getNodeType() == 3 || node.getNodeType() == 8))
				{
					throw new EElXMLTransformError(725009, "Invalid XML element.");
				}
				
				node = node.getNextSibling();
			}
		}
    }
	
	/**
	 * Creates the Transforms element and records it as FXMLElement. Each transform's element is
	 * then appended in chain order, directly or through the Formatter when one is given.
	 */
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
		TElXMLDOMElement result;
		TElXMLTransform transform;
		result = null;
		transform = null;		
		if (Document == null)
		{
			throw new EElXMLTransformError(725002, "No XML document available.");
		}
		else
		{
			int i_free = 0;
			int FNamespaceURI_TMP;
			if (FNamespaceURI== null)
				FNamespaceURI_TMP = 0;
			else
				FNamespaceURI_TMP = FNamespaceURI.length();
			// A null or empty namespace falls back to the XML-DSig namespace.
			if (FNamespaceURI_TMP <= 0)
			{
			    result = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "Transforms");
			}
			else
			{
			    result = Document.createElementNS(FNamespaceURI, "Transforms");
			}
			
			FXMLElement = result;
			i_free = 0;
			int stop = (getCount() - 1);
            if (stop >= i_free)
            {
            i_free--;
            do
            {
            	i_free = i_free + 1;
            	transform = (TElXMLTransform)(FTransforms.getItem(i_free));
				if (Formatter == null)
				{
    				result.appendChild(transform.saveToXML(Document));
				}
				else
				{
				    Formatter.appendElement(result, transform, Document);
				}
            }
            while(!(stop == i_free));
            }
		}
		return result;
    }
	
	/**
	 * Byte entry point: node and nodes are null, so the bytes feed the first transform.
	 */
	public final byte[] transformData(byte[] data, short canonicalizationMethod)
    {
        byte[] result = new byte[0];
        result = transformData(data, null, null, null, null, canonicalizationMethod);
        return result;
    }
	
	public final byte[] transformData(TElXMLDOMNode node, short canonicalizationMethod)
    {
        byte[] result = new byte[0];
        // The node overloads pass an empty array so the node becomes the first input.
        result = transformData(SBUtils.emptyArray(), node, null, null, null, canonicalizationMethod);
        return result;
    }
	
	public final byte[] transformData(TElXMLDOMNode node, TElXMLDOMNode referenceNode, short canonicalizationMethod)
    {
        byte[] result = new byte[0];
        result = transformData(SBUtils.emptyArray(), node, null, referenceNode, null, canonicalizationMethod);
        return result;
    }
	
	public final byte[] transformData(TElXMLDOMNodeList nodes, short canonicalizationMethod)
    {
        byte[] result = new byte[0];
        // The node-list overloads likewise pass empty bytes, so the list becomes the first input.
        result = transformData(SBUtils.emptyArray(), null, nodes, null, null, canonicalizationMethod);
        return result;
    }
	
	public final byte[] transformData(TElXMLDOMNodeList nodes, TElXMLDOMNode[] refs, short canonicalizationMethod)
    {
        byte[] result = new byte[0];
        result = transformData(SBUtils.emptyArray(), null, nodes, null, refs, canonicalizationMethod);
        return result;
    }

	/**
	 * Leaves FTransforms null, so the members that use the list need a chain made with the String
	 * constructor.
	 */
	public TElXMLTransformChain()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
		// Runs once when the class is initialized, before any chain can be created.
		SBXMLTransform.initialize();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

}
