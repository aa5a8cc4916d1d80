/*
 * Applies XPath Filter 2.0 style set operations to DOM nodes, and reads and writes the filter list
 * as XML. transformData seeds a set of selected nodes from its input. internalTransformData then
 * evaluates each filter item's XPath over the owner document, in list order, and intersects,
 * unions or subtracts the result into that set. convertNodesToListInternal afterwards clones the
 * surviving fragments under a wrapper element and records a reference node for each one. Two node
 * sets travel between these helpers: a selected node that is not also marked expanded stands for
 * its whole subtree, while an expanded one is kept only as a shell whose children and attributes
 * are listed on their own. The current item is published in a field during XPath evaluation so the
 * here() callback can answer, and namespace declarations from the elements enclosing the loaded
 * transform are merged into every item's evaluation.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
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

/**
 * The static helpers take an explicit state object rather than fields, so expandNode,
 * deleteExpandedNodes, the check methods and getPreviousNodeIndex read and change only the two
 * node sets they are given.
 */
public class TElXMLXPathFilter2Transform extends TElXMLTransform {
    
    /**
     * Filter items in the order they are applied; this object frees them in delete, clear and
     * Destroy.
     */
    protected ArrayList FItems;
    /**
     * Set just before one item's XPath is evaluated and reset to null right after, so here()
     * resolves to that item's element and to nothing outside selection.
     */
    protected TElXMLXPathFilterItem FCurrentItem;
    /**
     * Namespace declarations gathered by loadFromXML from the transform element and its ancestors;
     * clear replaces it with an empty map, and clone_2 copies its pairs one by one.
     */
    protected TElXMLNamespaceMap FParentNamespaceMap;
    
    
    /**
     * XPath callback given to selectNodes. Only the function name "here" is answered, by writing a
     * new one-element list holding the current item's XML element into List[0]; other names leave
     * List[0] untouched. An item gets its element from loadFromXML or saveToXML, so a filter built
     * in code and never saved raises the error here.
     */
    protected final void handleCustomFunction(TObject Sender, String FunctionName, ArrayList[] List) {
        if (0 == system.fpc_unicodestr_compare_equal(FunctionName, "here")) {
            if ((FCurrentItem == null) || (FCurrentItem.getXMLElement() == null)) {
                throw new EElXMLTransformError(725513, "Context required for here() function (XPath Filter 2.0 transform is not saved).");
            }
            List[0] = new ArrayList();
            List[0].add(FCurrentItem.getXMLElement());

        }
    }
    
    /**
     * Applies every item to the caller's two sets in place. RootNode is the XPath context, and the
     * transformData methods pass the owner document, so expressions see the whole document
     * whatever the input was.
     */
    protected final void internalTransformData(TElXMLDOMNode RootNode, TElXMLNodeSet SelectedNodes, TElXMLNodeSet ExpandedNodes) {
        XPathFilter2SelectionVars state = new XPathFilter2SelectionVars();
        state.ExpandedNodes = ExpandedNodes;
        state.SelectedNodes = SelectedNodes;
        TElXMLXPathFilterItem Item = null;
        TElXMLNodeSet NodeSet;
        NodeSet = null;
        TElXMLNamespaceMap NSMap;
        NSMap = null;
        int itemIndex = 0;
        // Each item works on the sets left by the previous one, so reordering the items changes
        // the outcome.
        for (itemIndex = 0; itemIndex <= FItems.getCount() - 1; itemIndex += 1) {
            Item = (TElXMLXPathFilterItem) (FItems.getItem(itemIndex));
            FCurrentItem = Item;
            // A fresh map per item combines the item's own declarations with those from the
            // enclosing elements, and it is freed in finally even when selectNodes throws.
            NSMap = new TElXMLNamespaceMap();
            try {
                NSMap.add(Item.getNamespaceMap(), true);
                NSMap.add(FParentNamespaceMap, false);
                // The callback object routes here() calls back to handleCustomFunction by name and
                // parameter types, so renaming that method or changing its signature breaks
                // here().
                NodeSet = SBXMLTransform.selectNodes(RootNode, Item.getXPath(), NSMap, new TSBXPathCustomFunctionEvent(this, "handleCustomFunction", new Class[]{TObject.class, String.class, ArrayList[].class}));
            } finally {
                // The one-element holder lets freeAndNil act on the caller's variable, which is
                // then read back from the holder; every owned object in this class is freed
                // through the same pattern.
                Object[] holder = new Object[1];
                holder[0] = NSMap;
                SBUtils.freeAndNil(holder);
                NSMap = (TElXMLNamespaceMap) holder[0];
            }
            FCurrentItem = null;
            if (NodeSet != null) {
                try {
                    int nodeIndex = 0;
                    int foundIndex = 0;
                    if (Item.getFilter() == SBXMLTransform.xfIntersect)
                    {
                        nodeIndex = 0;
                        // The count is read on every pass and nodeIndex advances only when a node
                        // is kept, because deleting or expanding shifts later entries into the
                        // current slot.
                        while (state.SelectedNodes.getCount() > nodeIndex) {
                            // A selected node survives if it or any of its ancestors is in the
                            // XPath result. Otherwise an unexpanded node is replaced by its
                            // attributes and children, inserted right after it without being
                            // marked, so they are tested on later passes. An expanded node already
                            // has its parts listed and is just dropped from both sets. Example:
                            // selected [root], root has no attributes and children a and c, XPath
                            // picks only c; root is replaced by [a, c], a is dropped (it has no
                            // parts), and c is kept.
                            if (!NodeSet.hasNode(state.SelectedNodes.getNode(nodeIndex)) && !checkParentInSet(state, NodeSet, state.SelectedNodes.getNode(nodeIndex).getParentNode())) {
                                foundIndex = state.ExpandedNodes.indexOf(state.SelectedNodes.getNode(nodeIndex));
                                if (foundIndex < 0) {
                                    expandNode(state, state.SelectedNodes.getNode(nodeIndex), false);
                                } else {
                                    state.ExpandedNodes.delete(foundIndex);
                                }
                                state.SelectedNodes.delete(nodeIndex);
                                // continue keeps nodeIndex, so the next pass looks at the first
                                // inserted part or at the entry that moved up.
                                continue;
                            }
                            nodeIndex++;
                        }
                    } else if (Item.getFilter() == SBXMLTransform.xfUnion)
                    {
                        // Each result node is added unless it is already listed or an unexpanded
                        // selected ancestor already covers it.
                        for (nodeIndex = 0; nodeIndex <= NodeSet.getCount() - 1; nodeIndex += 1) {
                            if (!state.SelectedNodes.hasNode(NodeSet.getNode(nodeIndex)) && !checkParent(state, NodeSet.getNode(nodeIndex).getParentNode())) {
                                // Inserting right after the nearest listed preceding sibling, or
                                // such a sibling of an ancestor, keeps the set close to document
                                // order. With none found the index is -1 and the node goes first.
                                // Example: a listed sibling at index 3 puts the node at index 4.
                                state.SelectedNodes.insert(getPreviousNodeIndex(state, NodeSet.getNode(nodeIndex)) + 1, NodeSet.getNode(nodeIndex));
                            }
                        }
                    } else if (Item.getFilter() == SBXMLTransform.xfSubtract)
                    {
                        // Subtract removes each result node's own entry. When the node is covered
                        // only through an unexpanded ancestor, that ancestor chain is expanded
                        // first, so the node gets an entry that can be removed.
                        for (nodeIndex = 0; nodeIndex <= NodeSet.getCount() - 1; nodeIndex += 1) {
                            foundIndex = state.SelectedNodes.indexOf(NodeSet.getNode(nodeIndex));
                            // When checkAndExpandParent returns true the node has just been
                            // inserted, so its index is looked up again.
                            if ((foundIndex <= 0) && checkAndExpandParent(state, NodeSet.getNode(nodeIndex).getParentNode())) {
                                foundIndex = state.SelectedNodes.indexOf(NodeSet.getNode(nodeIndex));
                            }
                            if (foundIndex >= 0) {
                                // Removing an expanded node also removes its listed descendants
                                // through deleteExpandedNodes; an unexpanded one takes its implied
                                // subtree with it.
                                state.SelectedNodes.delete(foundIndex);
                                foundIndex = state.ExpandedNodes.indexOf(NodeSet.getNode(nodeIndex));
                                if (foundIndex >= 0) {
                                    state.ExpandedNodes.delete(foundIndex);
                                    deleteExpandedNodes(state, NodeSet.getNode(nodeIndex));
                                }
                            }
                        }
                    }
                } finally {
                    // NodeSet is freed in finally even if a set operation throws.
                    Object[] holder = new Object[1];
                    holder[0] = NodeSet;
                    SBUtils.freeAndNil(holder);
                    NodeSet = (TElXMLNodeSet) holder[0];
                }
            } else {
                // When selectNodes returns null, only intersect reacts, by emptying both sets;
                // union and subtract leave the selection unchanged.
                if (Item.getFilter() == SBXMLTransform.xfIntersect) {
                    state.SelectedNodes.clear();
                    state.ExpandedNodes.clear();
                }
            }
        }
    }
    
    /**
     * Lists node's attributes and then its children as separate entries right after node's own
     * position in SelectedNodes. With MarkExpanded, node is also added to ExpandedNodes, marking
     * it as a shell whose subtree is no longer implied. Intersect passes false because it deletes
     * node right after. Node type 1 is the DOM element type, the only type whose attributes are
     * taken.
     */
    public static final void expandNode(XPathFilter2SelectionVars state, TElXMLDOMNode node, boolean MarkExpanded) {
        int index = 0;
        int k = 0;;
        // k holds the index of the last inserted entry; -1 means node's own position has not been
        // looked up yet.
        k = -1;
        if ((node.getNodeType() == 1) && (node.getAttributes() != null) && (((ArrayList)node.getAttributes()).getCount() > 0)) {
            k = state.SelectedNodes.indexOf(node);
            if (MarkExpanded) {
                state.ExpandedNodes.add(node);
            }
            for (index = 0; index <= ((ArrayList) node.getAttributes()).getCount() - 1; index += 1) {
                k++;
                state.SelectedNodes.insert(k, node.getAttributes().getItem(index));
            }
        }
        // Node's position is looked up here only when the attribute branch did not run, so node is
        // not added to ExpandedNodes twice. A node with neither attributes nor children is never
        // marked.
        if ((node.getFirstChild() != null) && (k < 0)) {
            k = state.SelectedNodes.indexOf(node);
            if (MarkExpanded) {
                state.ExpandedNodes.add(node);
            }
        }
        // Children follow the attributes in sibling order, and k is incremented before each
        // insert. Example: node at 5 with two attributes puts them at 6 and 7 and its first child
        // at 8.
        node = node.getFirstChild();
        while (node != null) {
            k++;
            state.SelectedNodes.insert(k, node);
            node = node.getNextSibling();
        }
    }
    
    /**
     * Removes the listed attributes and children of an expanded node from SelectedNodes. It
     * recurses only into those that were themselves expanded, so every listed entry of the subtree
     * goes, and unexpanded entries take their implied subtrees with them. In subtract, the caller
     * removes node itself first.
     */
    public static final void deleteExpandedNodes(XPathFilter2SelectionVars state, TElXMLDOMNode node) {
        int index = 0;
        int k = 0;
        TElXMLDOMNode currentNode = null;
        if ((node.getNodeType() == 1) && (node.getAttributes() != null) && (((ArrayList) node.getAttributes()).getCount() > 0)) {
            for (index = 0; index <= ((ArrayList) node.getAttributes()).getCount() - 1; index += 1) {
                k = state.SelectedNodes.indexOf(node.getAttributes().getItem(index));
                if (k >= 0) {
                    state.SelectedNodes.delete(k);
                }
                k = state.ExpandedNodes.indexOf(node.getAttributes().getItem(index));
                if (k >= 0) {
                    state.ExpandedNodes.delete(k);
                    deleteExpandedNodes(state, node.getAttributes().getItem(index));
                }
            }
        }
        currentNode = node.getFirstChild();
        while (currentNode != null) {
            k = state.SelectedNodes.indexOf(currentNode);
            if (k >= 0) {
                state.SelectedNodes.delete(k);
            }
            k = state.ExpandedNodes.indexOf(currentNode);
            if (k >= 0) {
                state.ExpandedNodes.delete(k);
                deleteExpandedNodes(state, currentNode);
            }
            currentNode = currentNode.getNextSibling();
        }
    }
    
    /**
     * Returns true when node or one of its ancestors is selected but not expanded, meaning a
     * descendant is already covered by that entry. The walk stops at the first selected node, so
     * an expanded one gives false even if a higher ancestor is selected and unexpanded; a null
     * node gives false.
     */
    public static final boolean checkParent(XPathFilter2SelectionVars state, TElXMLDOMNode node) {
        boolean result = false;
        result = false;
        if (node != null) {
            if (!state.SelectedNodes.hasNode(node)) {
                result = checkParent(state, node.getParentNode());
            } else {
                if (!state.ExpandedNodes.hasNode(node)) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }
    
    /**
     * Returns true when node or any of its ancestors is in NodeSet, and false for a null node or
     * when the walk reaches the top without a match.
     */
    public static final boolean checkParentInSet(XPathFilter2SelectionVars state, TElXMLNodeSet NodeSet, TElXMLDOMNode node) {
        boolean result = false;
        result = false;
        if (node != null) {
            if (!NodeSet.hasNode(node)) {
                result = checkParentInSet(state, NodeSet, node.getParentNode());
            } else {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Makes the node's parent-or-ancestor chain explicit so a covered child becomes its own entry.
     * It returns true only if an expansion happened at node. A node that is not selected is still
     * expanded if some ancestor covers it. The ancestors down to node are expanded first, so node
     * has its own entry before it is expanded.
     */
    public static final boolean checkAndExpandParent(XPathFilter2SelectionVars state, TElXMLDOMNode node) {
        boolean result = false;
        result = false;
        if (node != null) {
            if (!state.SelectedNodes.hasNode(node)) {
                result = checkAndExpandParent(state, node.getParentNode());
                if (!result) {
                    return result;
                }
            }
            // An already expanded node returns false, so subtract has no new entry to look up.
            // Example: selected unexpanded body with child p; calling this on body expands it,
            // lists p, and returns true.
            if (!state.ExpandedNodes.hasNode(node)) {
                expandNode(state, node, true);
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Walks back through node's preceding siblings, then through its parent's preceding siblings
     * and so on upward, returning the index of the first one found in SelectedNodes, or -1 when
     * none is found up to the top. The parent itself is never tested, only siblings at each level.
     */
    public static final int getPreviousNodeIndex(XPathFilter2SelectionVars state, TElXMLDOMNode node) {
        int result = 0;
        result = -1;
        if (node != null) {
            while (node.getPreviousSibling() != null) {
                result = state.SelectedNodes.indexOf(node.getPreviousSibling());
                if (result >= 0) {
                    return result;
                }
                node = node.getPreviousSibling();
            }
            result = getPreviousNodeIndex(state, node.getParentNode());
        } else {
            return result;
        }
        return result;
    }
    
    /**
     * The result buffers come in one-element arrays so this method can create or extend them for
     * the caller. The list gets one clone per fragment root, and ReferenceNodeList gets a matching
     * reference node appended after any entries it already holds.
     */
    protected final void convertNodesToListInternal(TElXMLNodeSet Nodes, TElXMLNodeSet ExpandedNodes, TElXMLDOMNode[] ReferenceNodes, TElXMLDOMNodeList[] NodeList, TElXMLDOMNode[][] ReferenceNodeList) {
        XPathFilter2ConversionVars state = new XPathFilter2ConversionVars();
        
        state.Nodes = Nodes;
        state.ExpandedNodes = ExpandedNodes;
        if ((state.Nodes != null) && (state.Nodes.getCount() > 0)) {
            TElXMLDOMNode Root;
            Root = null;
            TElXMLDOMNode Node;
            Node = null;
            int index = 0;
            int k = 0;
            // k starts at the number of references already stored; the array is grown by the full
            // node count first and trimmed at the end to what was used. Example: 2 existing
            // references and 5 selected nodes, 3 of them fragment roots: the array grows to 7 and
            // is trimmed to 5.
            k = (ReferenceNodeList[0] == null) ? 0 : ReferenceNodeList[0].length + 0;
            ReferenceNodeList[0] = (TElXMLDOMNode[]) system.fpc_setlength_dynarr_generic(ReferenceNodeList[0], new TElXMLDOMNode[k + state.Nodes.getCount()], false, true);
            if (NodeList[0] == null) {
                // A new list gets a wrapper element, named with a single space and created in the
                // first node's document, as the parent of all clones; an existing list reuses its
                // first item's parent. The transformData methods drop elements with that name from
                // the selection.
                Root = state.Nodes.getNode(0).getOwnerDocument().createElement(" ");
                NodeList[0] = new TElXMLDOMNodeList(Root, true);
            } else {
                Root = NodeList[0].getItem(0).getParentNode();
            }
            for (index = 0; index <= state.Nodes.getCount() - 1; index += 1) {
                Node = state.Nodes.getNode(index);
                // Attributes and nodes with a selected ancestor are emitted inside that ancestor's
                // copy, so only roots of selected fragments start new entries.
                if (!((Object) Node instanceof TElXMLDOMAttr) && !hasSelectedAncestor(state, Node)) {
                    // With no reference array the original parent is the reference; otherwise the
                    // entry at the node's own index is used, so ReferenceNodes must be indexed
                    // like Nodes.
                    if (((ReferenceNodes == null) ? 0 : ReferenceNodes.length + 0) == 0) {
                        ReferenceNodeList[0][k] = Node.getParentNode();
                    } else {
                        ReferenceNodeList[0][k] = ReferenceNodes[index];
                    }
                    k++;
                    // Clones are appended in the same pass that stores references, so both keep
                    // the same order.
                    Root.appendChild(addNodes(state, Node));
                }
            }
            ReferenceNodeList[0] = (TElXMLDOMNode[]) system.fpc_setlength_dynarr_generic(ReferenceNodeList[0], new TElXMLDOMNode[k], false, true);
        }
    }
    
    /**
     * Clones an unexpanded node with its whole subtree. An expanded node is cloned shallowly and
     * only its selected descendants are added, recursively. Selected attributes are not added here.
     */
    public static final TElXMLDOMNode addNodes(XPathFilter2ConversionVars state, TElXMLDOMNode Node) {
        TElXMLDOMNode result = null;
        if (state.ExpandedNodes.hasNode(Node)) {
            result = Node.cloneNode(false);
            addSelectedChildren(state, Node, result);
        } else {
            result = Node.cloneNode(true);
        }
        return result;
    }

    /**
     * Appends to Copy the copies of Node's selected children. A child left out is passed through,
     * so selected nodes below it (a union inside a subtracted subtree) land in Copy in document
     * order.
     */
    public static final void addSelectedChildren(XPathFilter2ConversionVars state, TElXMLDOMNode Node, TElXMLDOMNode Copy) {
        for (TElXMLDOMNode TmpNode = Node.getFirstChild(); TmpNode != null; TmpNode = TmpNode.getNextSibling()) {
            if (state.Nodes.hasNode(TmpNode)) {
                Copy.appendChild(addNodes(state, TmpNode), true);
            } else {
                addSelectedChildren(state, TmpNode, Copy);
            }
        }
    }

    /**
     * Decides whether a node is emitted inside an ancestor's clone; the walk goes to the top, so
     * any selected ancestor counts, not only the parent.
     */
    public static final boolean hasSelectedAncestor(XPathFilter2ConversionVars state, TElXMLDOMNode Node) {
        for (TElXMLDOMNode Parent = Node.getParentNode(); Parent != null; Parent = Parent.getParentNode()) {
            if (state.Nodes.hasNode(Parent)) {
                return true;
            }
        }
        return false;
    }
    
    public final int getCount() {
        int result = 0;
        result = FItems.getCount();
        return result;
    }
    
    /**
     * Raises the error for an index below zero or not below getCount; the returned item is still
     * owned by this transform.
     */
    public final TElXMLXPathFilterItem getFilter(int Index) {
        TElXMLXPathFilterItem result = null;
        if ((Index < 0) || (getCount() <= Index)) {
            throw new EElXMLTransformError(724995, "Index out of bounds (%d).", Index);
        }
        result = (TElXMLXPathFilterItem) (FItems.getItem(Index));
        return result;
    }
    
    @Override
    protected TElXMLTransform clone_2() {
        TElXMLTransform result = null;
        result = new TElXMLXPathFilter2Transform();
        ((TElXMLCustomElement) result).setXMLElement(FXMLElement);
        ((TElXMLXPathFilter2Transform) result).FTransformAlgorithmURI = super.FTransformAlgorithmURI;
        for (int index = 0; index <= FItems.getCount() - 1; index += 1) {
            ((TElXMLXPathFilter2Transform) result).FItems.add(((TElXMLXPathFilterItem) (FItems.getItem(index))).clone_2());
        }
        for (int index = 0; index <= FParentNamespaceMap.getCount() - 1; index += 1) {
            ((TElXMLXPathFilter2Transform) result).FParentNamespaceMap.addNamespace(FParentNamespaceMap.getPrefix(index), FParentNamespaceMap.getURI(index));
        }
        return result;
    }
    
    public TElXMLXPathFilter2Transform() {
        // Sets the transform properties to the C14N-commutative property alone, then creates the
        // item list and namespace map that the other methods use without null checks.
        system.fpc_enumset_copy(EnumSet.of(TSBXMLTransformProperty.tpC14NCommutative), super.FTransformProperties);
        FItems = new ArrayList();
        FParentNamespaceMap = new TElXMLNamespaceMap();
    }
    
    @Override
    public void Destroy() {
        // clear runs first so every item is freed before the list itself.
        clear();
        Object[] holder = new Object[1];
        holder[0] = FItems;
        SBUtils.freeAndNil(holder);
        FItems = (ArrayList) holder[0];
        Object[] holder1 = new Object[1];
        holder1[0] = FParentNamespaceMap;
        SBUtils.freeAndNil(holder1);
        FParentNamespaceMap = (TElXMLNamespaceMap) holder1[0];
        super.Destroy();
    }
    
    public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(final Class<? extends TElXMLTransform> c) {
        String result = "";
        // Class-level implementation reporting the default version of the XPath Filter 2
        // identifier from SBXMLDefs.
        result = SBXMLDefs.xmlXPathFilter2.getDefaultVersion();
        return result;
    }
    
    public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(final Class<? extends TElXMLTransform> c, String Algorithm) {
        boolean result = false;
        // True when Algorithm matches the XPath Filter 2 identifier under that identifier's own
        // comparison.
        result = SBXMLDefs.xmlXPathFilter2.isEqual(Algorithm);
        return result;
    }

    public final int add(TElXMLXPathFilterItem AFilter) {
        int result = 0;
        // A null filter is not added and -1 is returned; otherwise the item is appended, this
        // transform takes ownership, and the value from the list's add is returned.
        if (AFilter == null) {
            result = -1;
        } else {
            result = FItems.add(AFilter);
        }
        return result;
    }

    public final void delete(int Index) {
        if ((Index < 0) || (getCount() <= Index)) {
            throw new EElXMLTransformError(724995, "Index out of bounds (%d).", Index);
        }
        ((TElXMLXPathFilterItem) (FItems.getItem(Index))).Free();
        FItems.removeAt(Index);
    }

    @Override
    public void clear() {
        int index = 0;
        // After the base clear, every item is freed, the list emptied and the parent namespace map
        // replaced with an empty one, so a later loadFromXML starts with no inherited
        // declarations.
        super.clear();
        for (index = 0; index <= FItems.getCount() - 1; index += 1) {
            ((TElXMLXPathFilterItem) (FItems.getItem(index))).Free();
            FItems.setItem(index, null);
        }
        ((java.util.ArrayList) FItems).clear();
        Object[] holder = new Object[1];
        holder[0] = FParentNamespaceMap;
        SBUtils.freeAndNil(holder);
        FParentNamespaceMap = (TElXMLNamespaceMap) holder[0];
        FParentNamespaceMap = new TElXMLNamespaceMap();
    }

    @Override
    public void loadFromXML(TElXMLDOMElement Element) {
        String s = "";
        String Prefix = "";
        String URI = "";
        TElXMLXPathFilterItem Item;
        Item = null;
        TElXMLDOMNode Node;
        Node = null;
        TElXMLDOMElement T;
        T = null;
        int index = 0;
        super.loadFromXML(Element);
        try {
            for (Node = ((TElXMLDOMNode) Element).getFirstChild(); Node != null; Node = Node.getNextSibling()) {
                // Only child elements with local name XPath in one of three accepted namespace
                // URIs become items; all other children are skipped.
                if ((Node.getNodeType() != 1) || (0 != system.fpc_unicodestr_compare_equal(Node.getLocalName(), "XPath")) || !((0 == system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2002/06/xmldsig-filter2")) || (0 == system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2002/04/xmldsig-filter2")) || (0 == system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#")))) {
                    continue;
                }
                T = (TElXMLDOMElement) Node;
                Item = new TElXMLXPathFilterItem();
                Item.setXMLElement(T);
                Item.setXPath(SBXMLUtils.getStrictTextFromXMLElement(T));
                s = T.getAttribStrings("Filter");
                // The Filter attribute is trimmed and lower-cased before matching: " Intersect "
                // gives intersect, "subtract" gives subtract, and any other value gives union.
                s = SBStrUtils.stringToLower(SBStrUtils.stringTrim(s));
                if (0 != system.fpc_unicodestr_compare_equal(s, "intersect")) {
                    if (0 != system.fpc_unicodestr_compare_equal(s, "subtract")) {
                        Item.setFilter(SBXMLTransform.xfUnion);
                    }else {
                        Item.setFilter(SBXMLTransform.xfSubtract);
                    }
                } else {
                    Item.setFilter(SBXMLTransform.xfIntersect);
                }
                // Only xmlns-prefixed attributes on the XPath element feed the item's map. When
                // such an attribute's local name is empty, the element's own prefix and namespace
                // URI are used instead, and an entry is added only for a non-empty prefix.
                for (index = 0; index <= ((ArrayList) ((TElXMLDOMNode) T).getAttributes()).getCount() - 1; index += 1) {
                    if (0 == system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) T).getAttributes().getItem(index).getPrefix(), "xmlns")) {
                        Prefix = ((TElXMLDOMNode) T).getAttributes().getItem(index).getLocalName();
                        URI = ((TElXMLDOMNode) T).getAttributes().getItem(index).getNodeValue();
                        if (((Prefix == null) ? 0 : Prefix.length() + 0) == 0) {
                            Prefix = ((TElXMLDOMNode) T).getPrefix();
                            URI = ((TElXMLDOMNode) T).getNamespaceURI();
                        }
                        if (((Prefix == null) ? 0 : Prefix.length() + 0) > 0) {
                            Item.getNamespaceMap().addNamespace(Prefix, URI);
                        }
                    }
                }
                FItems.add(Item);
            }
            // The walk starts at the transform element itself and climbs to the root, so the
            // nearest declaration of a prefix is added first, and later ones are skipped while the
            // stored URI is non-empty. Only element nodes are inspected.
            Node = Element;
            while (Node != null) {
                if (Node.getNodeType() == 1) {
                    T = (TElXMLDOMElement) Node;
                    for (index = 0; index <= ((ArrayList) ((TElXMLDOMNode) T).getAttributes()).getCount() - 1; index += 1) {
                        if (0 == system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) T).getAttributes().getItem(index).getPrefix(), "xmlns")) {
                            Prefix = ((TElXMLDOMNode) T).getAttributes().getItem(index).getLocalName();
                            URI = ((TElXMLDOMNode) T).getAttributes().getItem(index).getNodeValue();
                            if (((Prefix == null) ? 0 : Prefix.length() + 0) > 0) {
                                String knownURI = FParentNamespaceMap.findNamespace(Prefix);
                                if (((knownURI == null) ? 0 : knownURI.length() + 0) == 0) {
                                    FParentNamespaceMap.addNamespace(Prefix, URI);
                                }
                            }
                        }
                    }
                }
                Node = Node.getParentNode();
            }
        } finally {
            // The locals are released on every exit from the method, including when an exception
            // is thrown.
            String[] ss = new String[1];
            system.fpc_initialize_array_unicodestring(ss ,0);
            ss[0] = s;
            SBUtils.releaseString(ss);
            s = ss[0];
            String[] ss1 = new String[1];
            system.fpc_initialize_array_unicodestring(ss1, 0);
            ss1[0] = Prefix;
            SBUtils.releaseString(ss1);
            Prefix = ss1[0];
            String[] ss2 = new String[1];
            system.fpc_initialize_array_unicodestring(ss2, 0);
            ss2[0] = URI;
            SBUtils.releaseString(ss2);
            URI = ss2[0];
        }
    }

    @Override
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
        TElXMLDOMElement result;
        result = null;
        String Filter = "";
        String Prefix = "";
        TElXMLXPathFilterItem Item;
        Item = null;
        TElXMLDOMElement T;
        T = null;
        int index = 0;
        int k = 0;
        // The base element is written first. Then one XPath child is appended per item, in list
        // order, in the first namespace loadFromXML accepts, so loading reads the items back in
        // the same order.
        result = super.saveToXML(Document, Formatter);
        try {
            for (k = 0; k <= FItems.getCount() - 1; k += 1) {
                Item = (TElXMLXPathFilterItem) (FItems.getItem(k));
                T = Document.createElementNS("http://www.w3.org/2002/06/xmldsig-filter2", "XPath");
                // Each item now points at its freshly written element, which is what here()
                // returns during a later transform.
                Item.setXMLElement(T);
                // Any filter kind other than intersect and subtract is written as union, mirroring
                // loadFromXML.
                if (Item.getFilter() != SBXMLTransform.xfIntersect) {
                    if (Item.getFilter() != SBXMLTransform.xfSubtract) {
                        Filter = "union";
                    } else {
                        Filter = "subtract";
                    }
                } else {
                    Filter = "intersect";
                }
                T.setAttribStrings("Filter", Filter);
                for (index = 0; index <= Item.getNamespaceMap().getCount() - 1; index += 1) {
                    Prefix = Item.getNamespaceMap().getPrefix(index);
                    // Empty prefixes and the reserved xml prefix are not declared; every other
                    // entry becomes an xmlns:prefix attribute with its URI.
                    if ((((Prefix == null) ? 0 : Prefix.length() + 0) > 0) && !(0 == system.fpc_unicodestr_compare_equal(Prefix, "xml"))) {
                        String s = "";
                        String[] ss = new String[1];
                        system.fpc_initialize_array_unicodestring(ss, 0);
                        ss[0] = s;
                        system.fpc_unicodestr_concat(ss, "xmlns:", Prefix);
                        T.setAttributeNS("", ss[0], Item.getNamespaceMap().getURI(index));
                    }
                }
                // Without a formatter, the XPath text is added and the element appended directly;
                // with one, the formatter appends the element together with its text.
                if (Formatter == null) {
                    SBXMLUtils.addTextToXMLElement(Item.getXPath(), T);
                    ((TElXMLDOMNode) result).appendChild(T);
                } else {
                    Formatter.appendElementWithText(result, T, Item.getXPath(), (short) 0);
                }
            }
        } finally {
            String[] ss = new String[1];
            system.fpc_initialize_array_unicodestring(ss, 0);
            ss[0] = Filter;
            SBUtils.releaseString(ss);
            Filter = ss[0];
            String[] ss1 = new String[1];
            system.fpc_initialize_array_unicodestring(ss1, 0);
            ss1[0] = Prefix;
            SBUtils.releaseString(ss1);
            Prefix = ss1[0];
        }
        return result;
    }
    
    @Override
    public short transformData(byte[] Data) {
        short result = 0;
        // Parses Data into a new loaded document, freeing any earlier one first, and applies the
        // node form to its document element with no reference node; the parsed document is held in
        // FLoadedDocument.
        clearData();
        result = 1;
        try{
            Object[] holder = new Object[1];
            holder[0] = super.FLoadedDocument;
            SBUtils.freeAndNil(holder);
            super.FLoadedDocument = (TElXMLDOMDocument) holder[0];
            super.FLoadedDocument = SBXMLTransform.loadDocumentFromData(Data);
            result = transformData(super.FLoadedDocument.getDocumentElement(), null);
        }catch (Exception e) {
            // Exceptions are rethrown unchanged when the default handler accepts them; otherwise
            // they are wrapped in a transform error that carries the original message.
            if (!SBUtils.defaultExceptionHandler(e)) {
                throw new EElXMLTransformError(725514, "Cann't apply {0} transform to binary data. ({1})", "XPath Filter2", e.getMessage());
            } else {
                throw e;
            }
        }
        return result;
    }
    
    @Override
    public short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference) {
        TElXMLDOMNode[] Ref = new TElXMLDOMNode[0];
        short result = 0;
        TElXMLNodeSet SelectedNodes;
        SelectedNodes = null;
        TElXMLNodeSet ExpandedNodes = null;
        int index = 0;
        clearData();
        result = 4;
        // Starts from Node as the only selected entry and evaluates the filters against its owner
        // document; a null Node does nothing beyond clearData.
        if (Node != null) {
            SelectedNodes = new TElXMLNodeSet(false);
            ExpandedNodes = new TElXMLNodeSet(false);
            try {
                SelectedNodes.add(Node);
                internalTransformData(Node.getOwnerDocument(), SelectedNodes, ExpandedNodes);
                // The loop runs backwards so deletions do not shift entries that are still to be
                // checked; documents, doctypes and wrapper elements named with a single space are
                // dropped.
                for (index = SelectedNodes.getCount() - 1; index >= 0; index -= 1) {
                    if ((SelectedNodes.getNode(index) instanceof TElXMLDOMDocument) || ((Object) SelectedNodes.getNode(index) instanceof TElXMLDOMDocumentType) || ((SelectedNodes.getNode(index) instanceof TElXMLDOMElement) && (0 == system.fpc_unicodestr_compare_equal(SelectedNodes.getNode(index).getNodeName(), " ")))) {
                        SelectedNodes.delete(index);
                    }
                }
                Ref = (TElXMLDOMNode[]) system.fpc_setlength_dynarr_generic(Ref, new TElXMLDOMNode[SelectedNodes.getCount()], false, true);
                for (index = 0; index <= SelectedNodes.getCount() - 1; index += 1) {
                    // The caller's Reference replaces the parent only for the input node itself;
                    // every other fragment uses its parent in the source document.
                    if ((SelectedNodes.getNode(index) == Node) && (Reference != null)) {
                        Ref[index] = Reference;
                    } else {
                        Ref[index] = SelectedNodes.getNode(index).getParentNode();
                    }
                }
                // The base fields are passed through one-element arrays and written back, so
                // convertNodesToListInternal can create or extend them.
                TElXMLDOMNode[][] nodes = new TElXMLDOMNode[1][];
                system.fpc_initialize_array_dynarr(nodes ,0);
                TElXMLDOMNode[][] nodes1 = nodes;
                nodes1[0] = super.FReferenceNodes;
                TElXMLDOMNodeList[] lists = new TElXMLDOMNodeList[1];
                lists[0] = super.FTransformedNodes;
                convertNodesToListInternal(SelectedNodes, ExpandedNodes, Ref, lists, nodes1);
                super.FTransformedNodes = lists[0];
                super.FReferenceNodes = nodes1[0];
            } finally {
                // Both sets are freed even when a filter throws.
                Object[] holder = new Object[1];
                holder[0] = SelectedNodes;
                SBUtils.freeAndNil(holder);
                SelectedNodes = (TElXMLNodeSet) holder[0];
                Object[] holder1 = new Object[1];
                holder1[0] = ExpandedNodes;
                SBUtils.freeAndNil(holder1);
                ExpandedNodes = (TElXMLNodeSet) holder1[0];
                Ref = new TElXMLDOMNode[0];
            }
        }
        return result;
    }
    
    @Override
    public short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] Reference) {
        TElXMLDOMNode[] Ref = new TElXMLDOMNode[0];
        short result = 0;
        TElXMLNodeSet SelectedNodes;
        SelectedNodes = null;
        TElXMLNodeSet ExpandedNodes = null;
        TElXMLDOMNode Node;
        Node = null;
        int index = 0;
        int nodeIndex = 0;
        int k = 0;
        clearData();
        result = 4;
        // Like the single-node form, but every node of the list is selected at the start and the
        // first node's owner document is the XPath context; a null or empty list does nothing
        // beyond clearData.
        if ((Nodes != null) && (Nodes.getLength() != 0)) {
            SelectedNodes = new TElXMLNodeSet(false);
            ExpandedNodes = new TElXMLNodeSet(false);
            try {
                for (index = 0; index <= Nodes.getLength() - 1; index += 1) {
                    SelectedNodes.add(Nodes.getItem(index));
                }
                internalTransformData(Nodes.getItem(0).getOwnerDocument(), SelectedNodes, ExpandedNodes);
                for (index = SelectedNodes.getCount() - 1; index >= 0; index -= 1) {
                    if ((SelectedNodes.getNode(index) instanceof TElXMLDOMDocument) || ((Object) SelectedNodes.getNode(index) instanceof TElXMLDOMDocumentType) || ((SelectedNodes.getNode(index) instanceof TElXMLDOMElement) && (0 == system.fpc_unicodestr_compare_equal(SelectedNodes.getNode(index).getNodeName(), " ")))) {
                        SelectedNodes.delete(index);
                    }
                }
                Ref = (TElXMLDOMNode[]) system.fpc_setlength_dynarr_generic(Ref, new TElXMLDOMNode[SelectedNodes.getCount()], false, true);
                for (index = 0; index <= SelectedNodes.getCount() - 1; index += 1) {
                    Node = SelectedNodes.getNode(index);
                    k = -1;
                    // References follow the input position: a selected node found at position k in
                    // Nodes takes Reference[k], while nodes added by the filters, or any node when
                    // Reference is empty, take their parent. Example: input [a, b] with references
                    // [r0, r1]; if the filters keep b and add c, b gets r1 and c gets its parent.
                    for (nodeIndex = 0; nodeIndex <= Nodes.getLength() - 1; nodeIndex += 1) {
                        if (Nodes.getItem(nodeIndex) == Node) {
                            k = nodeIndex;
                            break;
                        }
                    }
                    if ((k < 0) || (((Reference == null) ? 0 : Reference.length + 0) == 0)) {
                        Ref[index] = Node.getParentNode();
                    } else {
                        Ref[index] = Reference[k];
                    }
                }
                TElXMLDOMNode[][] nodes = new TElXMLDOMNode[1][];
                system.fpc_initialize_array_dynarr(nodes, 0);
                TElXMLDOMNode[][] nodes1 = nodes;
                nodes1[0] = super.FReferenceNodes;
                TElXMLDOMNodeList[] lists = new TElXMLDOMNodeList[1];
                lists[0] = super.FTransformedNodes;
                convertNodesToListInternal(SelectedNodes, ExpandedNodes, Ref, lists, nodes1);
                super.FTransformedNodes = lists[0];
                super.FReferenceNodes = nodes1[0];
            } finally {
                Object[] holder = new Object[1];
                holder[0] = SelectedNodes;
                SBUtils.freeAndNil(holder);
                SelectedNodes = (TElXMLNodeSet) holder[0];
                Object[] holder1 = new Object[1];
                holder1[0] = ExpandedNodes;
                SBUtils.freeAndNil(holder1);
                ExpandedNodes = (TElXMLNodeSet) holder1[0];
                Ref = new TElXMLDOMNode[0];
            }
        }
        return result;
    }
    
    public static TElXMLXPathFilter2Transform create__fpcvirtualclassmethod__(final Class<? extends TElXMLTransform> c) {
        TElXMLXPathFilter2Transform result = null;
        // Class-level creator that the create method looks up and calls.
        result = new TElXMLXPathFilter2Transform();
        return result;
    }
    
    public static TElXMLXPathFilter2Transform create(final Class<? extends TElXMLTransform> c) {
        VirtualClassMethodProc pv = new VirtualClassMethodProc();
        TElXMLXPathFilter2Transform result;
        result = null;
        ((VirtualClassMethodProc) new VirtualClassMethodProc(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class})).fpcDeepCopy(pv);
        result = pv.invoke();
        return result;
    }
    
    public static String getDefaultTransformAlgorithmURI(final Class<? extends TElXMLTransform> c) {
        String result = "";
        // Delegates to the base class method, passing c.
        result = TElXMLTransform.getDefaultTransformAlgorithmURI(c);
        return result;
    }
    
    public static boolean isTransformAlgorithmSupported(final Class<? extends TElXMLTransform> c, String Algorithm) {
        boolean result = false;
        // Delegates to the base class method, passing c and Algorithm.
        result = TElXMLTransform.isTransformAlgorithmSupported(c, Algorithm);
        return result;
    }
    
    /**
     * Typed wrapper over the base procedure-variable type; invoke calls the bound method with an
     * empty argument array and casts the result to this transform type.
     */
    private static final class VirtualClassMethodProc extends FpcBaseProcVarType {
        
        public VirtualClassMethodProc() {
            super();
        }
        
        public VirtualClassMethodProc(TMethod meth) {
            super(meth);
        }
        
        public VirtualClassMethodProc(final Object inst, final String methodName, final Class[] argTypes) {
            super(inst, methodName, argTypes);
        }
        
        public final TElXMLXPathFilter2Transform invoke() {
            TElXMLXPathFilter2Transform result = null;
            Object[] args = new Object[]{};
            result = (TElXMLXPathFilter2Transform) invokeObjectFunc(args);
            return result;
        }
        
    }
    
    static {
        // Calls the static initializer helper, whose body is empty.
        fpc_init_typed_consts_helper();
    }
    
    public static void fpc_init_typed_consts_helper() {
    }
    
}
