/*
 * Implements an XML-signature XPath filtering transform. It reads its expression and namespace
 * declarations from an XPath child element, writes them back out, and applies them to a document,
 * a node or a node list. Evaluation wraps the expression as a predicate over every node, attribute
 * and namespace node. It then drops document, doctype and some element nodes, and records a
 * reference node for each survivor, by default its parent. Evaluation uses FFullNamespaceMap,
 * which is FNamespaceMap plus inherited ancestor declarations. here() resolves to
 * FXPathXMLElement, so an expression using it needs a prior loadFromXML or saveToXML.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMDocumentType;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;
import ObnoRix.XML.TSBXPathCustomFunctionEvent;

import java.util.EnumSet;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElXMLXPathTransform extends TElXMLTransform 
{
	
	
	/**
	 * Prefixes declared directly on the XPath element. This is the only map that saveToXML writes
	 * out, and it is merged into the full map before each evaluation.
	 */
	protected  TElXMLNamespaceMap FNamespaceMap;
	/**
	 * Map handed to node selection: the element's own declarations plus ancestor ones. An entry is
	 * added only when findNamespace returns empty for its prefix, so the first binding seen for a
	 * prefix wins.
	 */
	protected  TElXMLNamespaceMap FFullNamespaceMap;
	/**
	 * Element returned by here(). It is set by loadFromXML (null when there is no XPath child) and
	 * by saveToXML, and cleared by clear and Destroy.
	 */
	protected  TElXMLDOMElement FXPathXMLElement;
	/**
	 * Expression text; an empty or null value means every node is selected with no filtering.
	 */
	protected  String FXPath;
	// Resolves the here() XPath function to the XPath element of this transform
	protected final void handleCustomFunction(TObject Sender, String FunctionName, ArrayList[] List){
		
		// Any other function name leaves List[0] untouched.
		if (system.fpc_unicodestr_compare_equal(FunctionName, "here")==0)
		{
			if (FXPathXMLElement == null)
			{
				throw new EElXMLTransformError(725512, "Context required for here() function (XPath transform is not saved).");
			}
			// The result is a one-element list holding the XPath element itself.
			List[0] = new ArrayList();
			List[0].add(FXPathXMLElement);
		}
		
	}
	
	@Override
	protected TElXMLTransform clone_2()
	{
		Object o = null;
		int i = 0;
		// The clone shares FXPathXMLElement by reference. Both namespace maps are rebuilt entry by
		// entry, so the clone's maps are separate objects.
		TElXMLTransform result = new TElXMLXPathTransform();
		result.FTransformAlgorithmURI = super.FTransformAlgorithmURI;
		((TElXMLXPathTransform)result).setXPath(getXPath());
		((TElXMLXPathTransform)result).FXPathXMLElement = FXPathXMLElement;
		int lastNs = getNamespaceMap().getCount() - 1;
		i = 0;
		if (lastNs >= i)
		{
			// Index starts at -1 and is incremented first, so the body sees 0..lastNs; with a
			// count of 0 the guard skips the loop entirely.
			i--;
			do {
				i++;
				((TElXMLXPathTransform)result).getNamespaceMap().addNamespace(getNamespaceMap().getPrefix(i), getNamespaceMap().getURI(i));
			} while (lastNs > i);
		}
		int lastFullNs = FFullNamespaceMap.getCount() - 1;
		i = 0;
		if (lastFullNs >= i)
		{
			i--;
			do {
				i++;
				((TElXMLXPathTransform)result).FFullNamespaceMap.addNamespace(FFullNamespaceMap.getPrefix(i), FFullNamespaceMap.getURI(i));
			} while (lastFullNs > i);
		}
		return result;
	}
	
	public TElXMLXPathTransform()
	{
		
		
		
		// Marks the transform as commutative with canonicalization in the inherited property set.
		system.fpc_enumset_copy(EnumSet.of(TSBXMLTransformProperty.tpC14NCommutative), super.FTransformProperties);
		FNamespaceMap = new TElXMLNamespaceMap();
		FFullNamespaceMap = new TElXMLNamespaceMap();
		FXPath = SBXMLDefs.EmptyXMLString;
		FXPathXMLElement = null;
	}
	
	@Override
	public void Destroy()
	{
		// Each field goes through a one-element holder so the helper can replace the reference;
		// the field is then read back from the holder.
		Object[] fullHolder = new Object[1];
		fullHolder[0] = FFullNamespaceMap;
		SBUtils.freeAndNil(fullHolder);
		FFullNamespaceMap = (TElXMLNamespaceMap)fullHolder[0];
		Object[] nsHolder = new Object[1];
		nsHolder[0] = FNamespaceMap;
		SBUtils.freeAndNil(nsHolder);
		FNamespaceMap = (TElXMLNamespaceMap)nsHolder[0];
		String[] xpathInit = new String[1];
		system.fpc_initialize_array_unicodestring(xpathInit, 0);
		String[] xpathHolder = xpathInit;
		xpathHolder[0] = FXPath;
		SBUtils.releaseString(xpathHolder);
		FXPath = xpathHolder[0];
		FXPathXMLElement = null;
		super.Destroy();
	}
	
	public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> cls)
	{
		String result = "";
		// The default URI comes from the xmlXPath algorithm descriptor; cls is not consulted.
		result = SBXMLDefs.xmlXPath.getDefaultVersion();
		return result;
	}
	
	public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> cls, String Algorithm)
	{
		int i = 0;
		// Support is decided solely by xmlXPath.isEqual on the given URI.
		boolean result = SBXMLDefs.xmlXPath.isEqual(Algorithm);
		return result;
	}
	
	@Override
	public void clear()
	{
		// Returns the transform to its constructed state. The old maps are released before new
		// ones are made, so a map obtained earlier from getNamespaceMap no longer belongs to this
		// transform.
		super.clear();
		FXPath = SBXMLDefs.EmptyXMLString;
		FXPathXMLElement = null;
		Object[] fullHolder = new Object[1];
		fullHolder[0] = FFullNamespaceMap;
		SBUtils.freeAndNil(fullHolder);
		FFullNamespaceMap = (TElXMLNamespaceMap)fullHolder[0];
		Object[] nsHolder = new Object[1];
		nsHolder[0] = FNamespaceMap;
		SBUtils.freeAndNil(nsHolder);
		FNamespaceMap = (TElXMLNamespaceMap)nsHolder[0];
		FNamespaceMap = new TElXMLNamespaceMap();
		FFullNamespaceMap = new TElXMLNamespaceMap();
	}
	
	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		String Prefix = "";
		String URI = "";
		TElXMLDOMElement T = null;
		TElXMLDOMNode Node = null;
		int i = 0;
		super.loadFromXML(Element);
		try 
		{
			// With no XPath child, only FXPathXMLElement changes (to null); the expression and
			// maps keep their previous contents.
			T = SBXMLSec.findChildElementSig(Element, "XPath");
			FXPathXMLElement = T;
			if (T != null)
			{
				setXPath(SBXMLUtils.getStrictTextFromXMLElement(T));
				int lastAttr = ((ArrayList)(((TElXMLDOMNode)T).getAttributes())).getCount() - 1;
				i = 0;
				if (lastAttr >= i)
				{
					i--;
					do {
						i++;
						// Only attributes with the xmlns prefix, i.e. xmlns:p declarations, are
						// taken.
						if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)T).getAttributes().getItem(i).getPrefix(), "xmlns")==0)
						{
							Prefix = ((TElXMLDOMNode)T).getAttributes().getItem(i).getLocalName();
							URI = ((TElXMLDOMNode)T).getAttributes().getItem(i).getNodeValue();
							// An empty local name falls back to the element's own prefix and
							// namespace URI. Example: on a ds:XPath element this yields (ds, its
							// namespace URI). If the element has no prefix either, the next check
							// skips the entry.
							if (((Prefix == null) ? 0 : Prefix.length())==0)
							{
								Prefix = ((TElXMLDOMNode)T).getPrefix();
								URI = ((TElXMLDOMNode)T).getNamespaceURI();
							}
							if (((Prefix == null) ? 0 : Prefix.length())>0)
							{
								FNamespaceMap.addNamespace(Prefix, URI);
								FFullNamespaceMap.addNamespace(Prefix, URI);
							}
						}
					} while (lastAttr > i);
				}
				// Collect namespace declarations inherited from the ancestors
				Node = (TElXMLDOMNode)Element;
				// The walk starts at Element itself and follows getParentNode up to the root. Node
				// type 1 (element) is the only one whose attributes are scanned. The XPath
				// element's own declarations were added first, so they beat ancestors for the same
				// prefix.
				while(Node != null)
				{
					if (Node.getNodeType() == 1)
					{
						T = (TElXMLDOMElement)(Node);
						int lastParentAttr = ((ArrayList)(((TElXMLDOMNode)T).getAttributes())).getCount() - 1;
						i = 0;
						if (lastParentAttr >= i)
						{
							i--;
							do {
								i++;
								if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)T).getAttributes().getItem(i).getPrefix(), "xmlns")==0)
								{
									Prefix = ((TElXMLDOMNode)T).getAttributes().getItem(i).getLocalName();
									URI = ((TElXMLDOMNode)T).getAttributes().getItem(i).getNodeValue();
									// Ancestor declarations go only into the full map, and only
									// when the prefix is not yet bound. Because the walk starts at
									// the Transform element itself, a closer declaration shadows
									// one from further up.
									if (((Prefix == null) ? 0 : Prefix.length())>0)
									{
										String s = FFullNamespaceMap.findNamespace(Prefix);
										if (((s == null) ? 0 : s.length())==0)
											FFullNamespaceMap.addNamespace(Prefix, URI);
									}
								}
							} while (lastParentAttr > i);
						}
					}
					Node = Node.getParentNode();
				}
			}
		}
		 finally { 
			// Releases the local strings whether or not loading threw.
			String[] prefixInit = new String[1];
			system.fpc_initialize_array_unicodestring(prefixInit, 0);
			String[] prefixHolder = prefixInit;
			prefixHolder[0] = Prefix;
			SBUtils.releaseString(prefixHolder);
			Prefix = prefixHolder[0];
			String[] uriInit = new String[1];
			system.fpc_initialize_array_unicodestring(uriInit, 0);
			String[] uriHolder = uriInit;
			uriHolder[0] = URI;
			SBUtils.releaseString(uriHolder);
			URI = uriHolder[0];
		}
		
	}
	
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		String Prefix = "";
		TElXMLDOMElement T = null;
		Object o = null;
		int i = 0;
		// The base class builds the Transform element. An XPath element in the xmldsig namespace
		// is added under it, and here() will now refer to this new element.
		TElXMLDOMElement result = super.saveToXML(Document, Formatter);
		T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "XPath");
		FXPathXMLElement = T;
		int lastNs = getNamespaceMap().getCount() - 1;
		i = 0;
		if (lastNs >= i)
		{
			i--;
			do {
				i++;
				Prefix = getNamespaceMap().getPrefix(i);
				// Empty prefixes and the reserved xml prefix are skipped. Example: entry (ex, U)
				// becomes attribute xmlns:ex="U". Entries present only in the full map are not
				// written.
				if (((Prefix == null) ? 0 : Prefix.length())>0&&system.fpc_unicodestr_compare_equal(Prefix, "xml")!=0)
				{
					String s = "";
					String[] concatInit = new String[1];
					system.fpc_initialize_array_unicodestring(concatInit, 0);
					String[] concatHolder = concatInit;
					concatHolder[0] = s;
					system.fpc_unicodestr_concat(concatHolder, "xmlns:", Prefix);
					T.setAttributeNS("", concatHolder[0], getNamespaceMap().getURI(i));
				}
				String[] prefixInit = new String[1];
				system.fpc_initialize_array_unicodestring(prefixInit, 0);
				String[] prefixHolder = prefixInit;
				prefixHolder[0] = Prefix;
				SBUtils.releaseString(prefixHolder);
				Prefix = prefixHolder[0];
			} while (lastNs > i);
		}
		// Without a formatter, the text is added and the element appended directly; otherwise the
		// formatter does both.
		if (Formatter == null)
		{
			SBXMLUtils.addTextToXMLElement(getXPath(), T);
			((TElXMLDOMNode)(result)).appendChild(T);
		}
		else
		{
			Formatter.appendElementWithText(result, T, getXPath(), (short)0);
		}
		return result;
	}
	
	@Override
	public short transformData(byte[] Data)
	{
		short result = 0;
		// Any earlier output is cleared, then the previous FLoadedDocument is released and
		// replaced by the parsed Data. Evaluation runs from its document element with no reference
		// override; the 1 is overwritten by the node overload's return value.
		clearData();
		result = 1;
		try 
		{
			Object[] docHolder = new Object[1];
			docHolder[0] = super.FLoadedDocument;
			SBUtils.freeAndNil(docHolder);
			super.FLoadedDocument = (TElXMLDOMDocument)docHolder[0];
			super.FLoadedDocument = SBXMLTransform.loadDocumentFromData(Data);
			result = transformData(super.FLoadedDocument.getDocumentElement(), null);
		}
		catch (Exception e)
		{
			// When defaultExceptionHandler returns false, the error is wrapped as 725514 with the
			// original message; otherwise the original exception is rethrown.
			if (!SBUtils.defaultExceptionHandler(e))
			{
				throw new EElXMLTransformError(725514, "Cann't apply {0} transform to binary data. ({1})", "XPath", e.getMessage());
			}
			else
				throw e;
		}
		return result;
	}
	
	@Override
	public short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference)
	{
		try
		{
			String XPathExpr = "";
			TElXMLDOMNode[] Ref = new TElXMLDOMNode[0];
			short result = 0;
			Object o = null;
			int i = 0;
			clearData();
			result = 4;
			if (Node != null)
			{
				// Own prefixes missing from the full map are merged in before evaluating. This
				// picks up entries added through getNamespaceMap after loading.
				int lastNs = FNamespaceMap.getCount() - 1;
				i = 0;
				if (lastNs >= i)
				{
					i--;
					do {
						i++;
						String prefix = FNamespaceMap.getPrefix(i);
						if (((prefix == null) ? 0 : prefix.length())>0)
						{
							String s1 = FFullNamespaceMap.findNamespace(FNamespaceMap.getPrefix(i));
							if (((s1 == null) ? 0 : s1.length())==0)
								FFullNamespaceMap.addNamespace(FNamespaceMap.getPrefix(i), FNamespaceMap.getURI(i));
						}
					} while (lastNs > i);
				}
				// Select all nodes, filtered by the XPath expression if one is set
				String xPath = getXPath();
				if (((xPath == null) ? 0 : xPath.length())<=0)
				{
					XPathExpr = "(//. | //@* | //namespace::*)";
				}
				else
				{
					String[] exprInit = new String[1];
					system.fpc_initialize_array_unicodestring(exprInit, 0);
					String[] exprHolder = exprInit;
					exprHolder[0] = XPathExpr;
					String[] partsInit = new String[3];
					system.fpc_initialize_array_unicodestring(partsInit, 0);
					String[] partsHolder = partsInit;
					String[] parts = partsHolder;
					// Example: XPath "self::ex:A" becomes "(//. | //@* |
					// //namespace::*)[self::ex:A]", so the expression acts as a per-node filter
					// over the whole document.
					parts[0] = "(//. | //@* | //namespace::*)[";
					parts[1] = getXPath();
					parts[2] = "]";
					system.fpc_unicodestr_concat_multi(exprHolder, partsHolder);
					XPathExpr = exprHolder[0];
				}
				TElXMLNamespaceMap map = FFullNamespaceMap;
				Class[] cs = new Class[3];
				cs[0] = TObject.class;
				cs[1] = String.class;
				// These types match handleCustomFunction's parameters (TObject, String,
				// ArrayList[]), so the event can bind to it by name.
				cs[2] = Class.forName("[LObnoRix.Base.ArrayList;");
				TElXMLNodeSet NodeSet = SBXMLTransform.selectNodes(Node, XPathExpr, map, new TSBXPathCustomFunctionEvent(this, "handleCustomFunction", cs));
				// Iterates from the last index down to 0, so deleting entry i does not shift
				// entries not yet visited.
				i = NodeSet.getCount() - 1;
				if (i >= 0)
				{
					i++;
					do {
						i--;
						if ((NodeSet.getNode(i) instanceof TElXMLDOMDocument) || ((Object)NodeSet.getNode(i) instanceof TElXMLDOMDocumentType) || (NodeSet.getNode(i) instanceof TElXMLDOMElement) && system.fpc_unicodestr_compare_equal(NodeSet.getNode(i).getNodeName(), " ")==0)
							NodeSet.delete(i);
					} while (i > 0);
				}
				// One reference slot per node left after filtering.
				Ref = (TElXMLDOMNode[])system.fpc_setlength_dynarr_generic(Ref, new TElXMLDOMNode[NodeSet.getCount()], false, true);
				int lastNode = NodeSet.getCount() - 1;
				i = 0;
				if (lastNode >= i)
				{
					i--;
					do {
						i++;
						// The context node receives the caller's Reference when one is given;
						// every other node, and the context node when Reference is null, gets
						// getParentNode().
						if (NodeSet.getNode(i) == Node && Reference != null)
							Ref[i] = Reference;
						else
							Ref[i] = NodeSet.getNode(i).getParentNode();
					} while (lastNode > i);
				}
				// The holders let convertNodesToList replace the inherited output fields, which
				// are then read back.
				TElXMLDOMNodeList[] lists = new TElXMLDOMNodeList[1];
				lists[0] = super.FTransformedNodes;
				TElXMLDOMNode[][] nodes = new TElXMLDOMNode[1][];
				system.fpc_initialize_array_dynarr(nodes, 0);
				TElXMLDOMNode[][] nodes1 = nodes;
				nodes1[0] = super.FReferenceNodes;
				SBXMLTransform.convertNodesToList(NodeSet, Ref, lists, nodes1);
				super.FTransformedNodes = lists[0];
				super.FReferenceNodes = nodes1[0];
				// Only the set is released after conversion; the nodes stay owned by their
				// document.
				Object[] setHolder = new Object[1];
				setHolder[0] = NodeSet;
				SBUtils.freeAndNil(setHolder);
				NodeSet = (TElXMLNodeSet)setHolder[0];
			}
			// Returns 4 whenever no exception escapes, including for a null Node, which leaves the
			// output cleared.
			return result;
		}
		catch (Throwable thrown)
		{
			// Lets checked exceptions, such as those from Class.forName, propagate without being
			// wrapped or declared.
			throw rethrow(thrown);
		}
	}
	
	@Override
	public short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] Reference)
	{
		try
		{
			TElXMLDOMNode[] Refs = new TElXMLDOMNode[0];
			String XPathExpr = "";
			short result = 0;
			TElXMLNodeSet NodeSet = null;
			Object o = null;
			TElXMLDOMNode Node = null;
			int i = 0;
			int j = 0;
			int k = 0;
			int n = 0;
			int t = 0;
			boolean Found = false;
			clearData();
			result = 4;
			if (Nodes != null)
			{
				int lastNs = FNamespaceMap.getCount() - 1;
				i = 0;
				if (lastNs >= i)
				{
					i--;
					do {
						i++;
						String prefix = FNamespaceMap.getPrefix(i);
						if (((prefix == null) ? 0 : prefix.length())>0)
						{
							String s1 = FFullNamespaceMap.findNamespace(FNamespaceMap.getPrefix(i));
							if (((s1 == null) ? 0 : s1.length())==0)
								FFullNamespaceMap.addNamespace(FNamespaceMap.getPrefix(i), FNamespaceMap.getURI(i));
						}
					} while (lastNs > i);
				}
				// Select all nodes, filtered by the XPath expression if one is set
				String xPath = getXPath();
				if (((xPath == null) ? 0 : xPath.length())<=0)
				{
					XPathExpr = "(//. | //@* | //namespace::*)";
				}
				else
				{
					String[] exprInit = new String[1];
					system.fpc_initialize_array_unicodestring(exprInit, 0);
					String[] exprHolder = exprInit;
					exprHolder[0] = XPathExpr;
					String[] partsInit = new String[3];
					system.fpc_initialize_array_unicodestring(partsInit, 0);
					String[] partsHolder = partsInit;
					String[] parts = partsHolder;
					parts[0] = "(//. | //@* | //namespace::*)[";
					parts[1] = getXPath();
					parts[2] = "]";
					system.fpc_unicodestr_concat_multi(exprHolder, partsHolder);
					XPathExpr = exprHolder[0];
				}
				// SelectedNodes collects the union of selections over all input items. Refs grows
				// in step with it, and n marks where the current item's entries begin.
				TElXMLNodeSet SelectedNodes = new TElXMLNodeSet(false);
				Refs = new TElXMLDOMNode[0];
				try 
				{
					int lastInput = Nodes.getLength() - 1;
					i = 0;
					if (lastInput >= i)
					{
						i--;
						do {
							i++;
							TElXMLDOMNode item = Nodes.getItem(i);
							TElXMLNamespaceMap map = FFullNamespaceMap;
							Class[] cs = new Class[3];
							cs[0] = TObject.class;
							cs[1] = String.class;
							cs[2] = Class.forName("[LObnoRix.Base.ArrayList;");
							NodeSet = SBXMLTransform.selectNodes(item, XPathExpr, map, new TSBXPathCustomFunctionEvent(this, "handleCustomFunction", cs));
							if (NodeSet != null)
							{
								j = NodeSet.getCount() - 1;
								if (j >= 0)
								{
									j++;
									do {
										j--;
										// Also removes nodes already selected for an earlier item,
										// so the union has no duplicates and each node keeps its
										// first reference.
										if (SelectedNodes.hasNode(NodeSet.getNode(j)) || (NodeSet.getNode(j) instanceof TElXMLDOMDocument) || ((Object)NodeSet.getNode(j) instanceof TElXMLDOMDocumentType) || (NodeSet.getNode(j) instanceof TElXMLDOMElement) && system.fpc_unicodestr_compare_equal(NodeSet.getNode(j).getNodeName(), " ")==0)
											NodeSet.delete(j);
									} while (j > 0);
								}
								// Example: if item 0 added 5 nodes and item 1 adds 3 new ones,
								// Refs grows from 5 to 8 and indexes 5..7 get the new references.
								n = Refs != null ? Refs.length : 0;
								Refs = (TElXMLDOMNode[])system.fpc_setlength_dynarr_generic(Refs, new TElXMLDOMNode[n + NodeSet.getCount()], false, true);
								int lastSelected = NodeSet.getCount() - 1;
								j = 0;
								if (lastSelected >= j)
								{
									j--;
									do {
										j++;
										Found = false;
										Node = NodeSet.getNode(j);
										SelectedNodes.add(Node);
										t = -1;
										int lastItem = Nodes.getLength() - 1;
										k = 0;
										if (lastItem >= k)
										{
											k--;
											do {
												k++;
												// Searches the input list by identity. If the node
												// is input item t, it takes Reference[t], so a
												// non-empty Reference must be at least as long as
												// Nodes.
												if (Nodes.getItem(k) == Node)
												{
													t = k;
													Found = true;
													break;
												}
											} while (lastItem > k);
										}
										// The parent is used when the node is not an input item or
										// Reference is null or empty.
										if (!Found || (Reference != null ? Reference.length : 0)==0)
											Refs[n + j] = Node.getParentNode();
										else
											Refs[n + j] = Reference[t];
									} while (lastSelected > j);
								}
								Object[] setHolder = new Object[1];
								setHolder[0] = NodeSet;
								SBUtils.freeAndNil(setHolder);
								NodeSet = (TElXMLNodeSet)setHolder[0];
							}
						} while (lastInput > i);
					}
					// The accumulated union and its references become the transform's output; the
					// working set is then released.
					TElXMLDOMNodeList[] lists = new TElXMLDOMNodeList[1];
					lists[0] = super.FTransformedNodes;
					TElXMLDOMNode[][] nodes = new TElXMLDOMNode[1][];
					system.fpc_initialize_array_dynarr(nodes, 0);
					TElXMLDOMNode[][] nodes1 = nodes;
					nodes1[0] = super.FReferenceNodes;
					SBXMLTransform.convertNodesToList(SelectedNodes, Refs, lists, nodes1);
					super.FTransformedNodes = lists[0];
					super.FReferenceNodes = nodes1[0];
					Object[] selectedHolder = new Object[1];
					selectedHolder[0] = SelectedNodes;
					SBUtils.freeAndNil(selectedHolder);
					SelectedNodes = (TElXMLNodeSet)selectedHolder[0];
				}
				 finally { 
					// Runs on success and failure: releases the expression string and empties
					// Refs.
					String[] exprInit = new String[1];
					system.fpc_initialize_array_unicodestring(exprInit, 0);
					String[] exprHolder = exprInit;
					exprHolder[0] = XPathExpr;
					SBUtils.releaseString(exprHolder);
					XPathExpr = exprHolder[0];
					Refs = new TElXMLDOMNode[0];
					Refs = new TElXMLDOMNode[0];
				}
				
			}
			return result;
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Returns the live map, not a copy. Additions made through it reach evaluation via the merge
	 * at the start of transformData.
	 */
	public TElXMLNamespaceMap getNamespaceMap()
	{
		TElXMLNamespaceMap result = null;
		result = FNamespaceMap;
		return result;
	}
	
	public String getXPath()
	{
		String result = "";
		result = FXPath;
		return result;
	}
	
	public void setXPath(String Value){
		// Not validated; null is treated the same as empty by transformData.
		FXPath = Value;
		
	}
	
	public static TElXMLXPathTransform create__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> cls)
	{
		Object o = null;
		// Plain constructor call; cls is not used here.
		TElXMLXPathTransform result = new TElXMLXPathTransform();
		return result;
	}
	
	public static TElXMLXPathTransform create(Class<? extends TElXMLTransform> cls)
	{
		// pv starts unbound. fpcDeepCopy copies into it the method looked up by name on cls,
		// taking a Class argument.
		VirtualClassMethodPV pv = new VirtualClassMethodPV();
		Object o = null;
		Class[] cs = new Class[1];
		cs[0] = Class.class;
		(new VirtualClassMethodPV(cls, "create__fpcvirtualclassmethod__", cs)).fpcDeepCopy(pv);
		TElXMLXPathTransform result = pv.invoke();
		return result;
	}
	
	public static String getDefaultTransformAlgorithmURI(Class<? extends TElXMLTransform> cls)
	{
		String result = "";
		// Delegates to the base-class dispatcher with the caller's class.
		result = TElXMLTransform.getDefaultTransformAlgorithmURI(cls);
		return result;
	}
	
	public static boolean isTransformAlgorithmSupported(Class<? extends TElXMLTransform> cls, String Algorithm)
	{
		int i = 0;
		// Delegates to the base-class dispatcher with the caller's class and algorithm.
		boolean result = TElXMLTransform.isTransformAlgorithmSupported(cls, Algorithm);
		return result;
	}
	
	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// T is chosen at the call site, so a checked throwable escapes without being declared. The
		// RuntimeException return type lets callers write throw rethrow(...).
		throw (T) thrown;
	}
	
	/**
	 * Procedure-variable wrapper for a parameterless class method that returns a transform.
	 */
	private static final class VirtualClassMethodPV extends FpcBaseProcVarType 
	{
		public VirtualClassMethodPV(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public VirtualClassMethodPV(TMethod meth)
		{
			super(meth);
		}
		
		public VirtualClassMethodPV()
		{
			super();
		}
		
		public final TElXMLXPathTransform invoke()
		{
			TElXMLXPathTransform result = null;
			Object[] args = new Object[0];
			Object[] argsCopy = args;
			// Invokes the bound method with no arguments and casts the result to the transform
			// type.
			result = (TElXMLXPathTransform)invokeObjectFunc(args);
			return result;
		}
		
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	static
	{
		// Runs the empty helper once when the class is loaded.
		fpc_init_typed_consts_helper();
	}
	
}
