/*
 * Implements the enveloped-signature transform, which produces copies of the input nodes with
 * ds:Signature elements left out. Byte input is parsed into a document and passed to the node
 * overload. That overload sends a node that sits directly under a document on to the node-list
 * overload. Every node goes through transformNode, which deep-clones subtrees containing no
 * removable signature and rebuilds the rest through cloneWithoutSignature. In strict mode only the
 * Signature enclosing this transform's own XML element is removed, found by walking parents in
 * isCurrentSignature; otherwise every ds:Signature is dropped.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import java.util.EnumSet;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

/**
 * The Enveloped Signature transform.
 */
public class TElXMLEnvelopedSignatureTransform extends TElXMLTransform
{
	/**
	 * Copied from the shared default in the constructor, then settable per instance and carried
	 * over by clone_2.
	 */
	protected boolean FStrictMode;
	protected TElXMLTransform clone_2() 
	{
		TElXMLEnvelopedSignatureTransform obj = null;
		TElXMLTransform result = null;
		
		obj = new TElXMLEnvelopedSignatureTransform();
		// The clone shares the same XML element reference, so isCurrentSignature in the clone
		// walks the same ancestor chain.
		obj.FTransformAlgorithmURI = FTransformAlgorithmURI;
		obj.setXMLElement(FXMLElement);
		obj.FStrictMode = FStrictMode;
		
		result = obj;
		return result;
	}
	
	protected boolean concatTransforms(TElXMLTransform Transform)
	{
		boolean result = false;
		
		// Only another enveloped-signature transform can be concatenated with this one.
		if (!(Transform instanceof TElXMLEnvelopedSignatureTransform))
			result = false;
		else
			result = true;
		
		return result;
	}
	
	public TElXMLEnvelopedSignatureTransform()
	{
		// Copies every property from tpConcatenate through tpC14NCommutative, in the enum's
		// declaration order, into the inherited property set.
		system.fpc_enumset_copy(EnumSet.range(TSBXMLTransformProperty.tpConcatenate, TSBXMLTransformProperty.tpC14NCommutative), super.FTransformProperties);
		FStrictMode = SBXMLTransform.DefaultEnvelopedSignatureTransformStrictMode;
	}
	
	public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> c)
	{
		String result = "";
		
		result = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
		
		return result;
	}
	
	public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> c, String Algorithm)
	{
		boolean result = false;
		
		if (system.fpc_unicodestr_compare_equal(Algorithm, "http://www.w3.org/2000/09/xmldsig#enveloped-signature") != 0)
			result = false;
		else
			result = true;
		
		return result;
	}
	
	public static boolean getDefaultStrictMode(Class<? extends TElXMLEnvelopedSignatureTransform> c)
	{
		boolean result = false;
		
		result = SBXMLTransform.DefaultEnvelopedSignatureTransformStrictMode;
		
		return result;
	}
	
	public static void setDefaultStrictMode(Class<? extends TElXMLEnvelopedSignatureTransform> c, boolean Value)
	{
		// Updates the shared default that the constructor reads. Existing instances keep their own
		// FStrictMode.
		SBXMLTransform.DefaultEnvelopedSignatureTransformStrictMode = Value;
	}
	
	public boolean getStrictMode()
	{
		boolean result = false;
		
		result = FStrictMode;
		
		return result;
	}
	
	public void setStrictMode(boolean Value)
	{
		FStrictMode = Value;
	}
	
	public short transformData(byte[] Data)
	{
		short result = 0;
		
		clearData();
		result = 1;
		try
		{
			Object[] objs = new Object[] { super.FLoadedDocument };
			// Any document left from an earlier call is freed before the new one is parsed into
			// the same field.
			SBUtils.freeAndNil(objs);
			super.FLoadedDocument = (TElXMLDOMDocument) objs[0];
			super.FLoadedDocument = SBXMLTransform.loadDocumentFromData(Data);
			// The returned code replaces the initial one. It comes from the node overload, or from
			// the list overload that the node overload forwards to.
			result = transformData(super.FLoadedDocument.getDocumentElement(), null);
			
		}
		catch(Exception e)
		{
			// When the default handler returns false, the exception is wrapped in a transform
			// error that carries the original message. Otherwise it is rethrown unchanged.
			if (!SBUtils.defaultExceptionHandler(e))
			{
				throw new EElXMLTransformError(725514, "Cann't apply {0} transform to binary data. ({1})", "Enveloped Signature", e.getMessage());
			}
			else 
				throw e;
		}

		
		return result;
	}
	
	public short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference)
	{
		short result = 0;
		
		clearData();
		result = 2;
		if (Node != null)
		{
			// a node directly under the document is processed together with its siblings
			if (Reference != null || Node.getParentNode() == null || Node.getParentNode().getNodeType() != 9)
			{
				// The node is transformed on its own when a Reference is given, when it has no
				// parent, or when its parent is not a document. Its reference node becomes
				// Reference or, when that is null, the node's parent, which may itself be null.
				super.FTransformedNode = transformNode(Node);
				if (Reference == null)
					super.FReferenceNode = Node.getParentNode();
				else
					super.FReferenceNode = Reference;
			}
			else
				result = transformData(Node.getParentNode().getChildNodes(), null);
		}
		return result;
	}
	
	public short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] Reference)
	{
		short result = 0;
		TElXMLDOMNode Node = null;
		TElXMLDOMNode Root = null;
		int i = 0;
		
		clearData();
		result = 4;
		if (Nodes != null && Nodes.getLength() > 0)
		{
			// The transformed copies are appended to a placeholder element named with a single
			// space. It is created in the first node's owner document and backs the transformed
			// node list.
			Root = Nodes.getItem(0);
			Root = Root.getOwnerDocument();
			Root = (TElXMLDOMElement)((TElXMLDOMDocument)Root).createElement(" ");
			super.FTransformedNodes = new TElXMLDOMNodeList(Root, true);
			// The reference array is sized to the input count. A slot whose node transforms to
			// null stays unassigned.
			super.FReferenceNodes = (TElXMLDOMNode[])system.fpc_setlength_dynarr_generic(super.FReferenceNodes, new TElXMLDOMNode[Nodes.getLength()], false, true);
			for (i = 0; i <= Nodes.getLength() - 1; i++)
			{
				Node = transformNode(Nodes.getItem(i));
				if (Node != null)
				{
					Root.appendChild(Node);
					// A non-empty Reference is indexed in step with Nodes, so it needs at least as
					// many entries as there are nodes.
					if (( (Reference != null) ? Reference.length : 0) <= 0)
						super.FReferenceNodes[i] = Nodes.getItem(i).getParentNode();
					else
						super.FReferenceNodes[i] = Reference[i];
					
				}
			}
		}
		return result;
	}
	
	static final class NestedVars
	{
		public TElXMLEnvelopedSignatureTransform owner;
	}
	
	public final TElXMLDOMNode transformNode(TElXMLDOMNode Node)
	{
		NestedVars v = new NestedVars();
		TElXMLDOMNode result = null;
		
		
		v.owner = this;
		if (Node != null)
		{
			// Non-element nodes, and elements with no removable signature inside, are copied
			// whole. The result is null when Node is itself a removed signature.
			if (!(Node instanceof TElXMLDOMElement) || !hasSignature(v, (TElXMLDOMElement)Node))
				result = Node.cloneNode(true);
			else
				result = cloneWithoutSignature(v, (TElXMLDOMElement)Node);
		}
		else
			result = null;
		return result;
	}
	
	public static final boolean isCurrentSignature(NestedVars vars, TElXMLDOMElement Element)
	{
		boolean result = false;
		TElXMLDOMNode T = null;
		
		result = false;
		// Climbs from this transform's own XML element through its parents. The check is therefore
		// true when Element is that element or one of its ancestors, such as the Signature that
		// contains the transform's element.
		T = vars.owner.FXMLElement;
		while (T != null)
		{
			if (T == Element)
			{
				result = true;
				break;
			}
			T = T.getParentNode();
		}
		return result;
	}
	
	public static final boolean hasSignature(NestedVars vars, TElXMLDOMElement Element)
	{
		boolean result = false;
		TElXMLDOMNode TmpNode = null;
		
		result = false;
		if (Element != null)
		{
			// A non-signature element is searched depth-first through its element children,
			// stopping at the first hit. A ds:Signature counts in non-strict mode, and in strict
			// mode only if it encloses this transform.
			if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(), "Signature") != 0 || system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0)
			{
				TmpNode = ((TElXMLDOMNode)Element).getFirstChild();
				while (TmpNode != null && !result)
				{
					if (TmpNode instanceof TElXMLDOMElement)
						result = hasSignature(vars, (TElXMLDOMElement)TmpNode);
					TmpNode = TmpNode.getNextSibling();
				}
			}
			else
			if (!vars.owner.FStrictMode)
				result = true;
			else
				result = isCurrentSignature(vars, Element);
		}
		return result;
	}
	
	public static final TElXMLDOMElement cloneWithoutSignature(NestedVars vars, TElXMLDOMElement Element)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMNode TmpNode = null;
		TElXMLDOMElement NewElement = null;
		
		result = null;
		// An element is kept unless it is a removable ds:Signature: any Signature in non-strict
		// mode, or only the enclosing one in strict mode. A removed element yields null, and so
		// does its whole subtree.
		if (Element != null && (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(), "Signature") != 0 || system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0 || vars.owner.FStrictMode && !isCurrentSignature(vars, Element)))
		{
			// The element is cloned shallowly first, and its children are then added one by one so
			// that removed signatures can be skipped.
			TmpNode = ((TElXMLDOMNode)Element).cloneNode(false);
			result = (TElXMLDOMElement)TmpNode;

			TmpNode = ((TElXMLDOMNode)Element).getFirstChild();
			while (TmpNode != null)
			{
				// Text and other non-element children are deep-cloned. Element children recurse
				// and are dropped when the call returns null.
				if (!(TmpNode instanceof TElXMLDOMElement))
					((TElXMLDOMNode)result).appendChild((TElXMLDOMNode)TmpNode.cloneNode(true));
				else
				{
					NewElement = cloneWithoutSignature(vars, (TElXMLDOMElement)TmpNode);
					if (NewElement != null)
						((TElXMLDOMNode)result).appendChild(NewElement, true);
				}
				TmpNode = TmpNode.getNextSibling();
			}
		}
		return result;
	}
	
	public static TElXMLEnvelopedSignatureTransform create__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> c)
	{
		TElXMLEnvelopedSignatureTransform obj = null;
		TElXMLEnvelopedSignatureTransform result = null;
		obj = new TElXMLEnvelopedSignatureTransform();
		
		result = obj;
		
		return result;
	}
	
	private static final class VirtualClassMethodPv extends FpcBaseProcVarType
	{
		public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes) 
		{
			super(inst, methodName, argTypes);
		}
		public VirtualClassMethodPv(TMethod meth) 
		{
			super(meth);
		}
		public VirtualClassMethodPv() 
		{
			super();
		}
		public final TElXMLEnvelopedSignatureTransform invoke()
		{
			TElXMLEnvelopedSignatureTransform result = null;
			Object[] args = new Object[0];
			result = (TElXMLEnvelopedSignatureTransform) invokeObjectFunc(args);
			return result;
		}
	}
	
	public static TElXMLEnvelopedSignatureTransform create(final Class<? extends TElXMLTransform> c)
	{
		final VirtualClassMethodPv pv = new VirtualClassMethodPv();
		// Looks up the static factory method by name on class c and invokes it, so a subclass
		// passed as c can supply its own factory.
		VirtualClassMethodPv prototype = new VirtualClassMethodPv(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class});
		prototype.fpcDeepCopy(pv);
		return pv.invoke();
	}
	
	public static String getDefaultTransformAlgorithmURI(Class<? extends  TElXMLTransform> c)
	{
		String result = "";
		// Forwards to the base class's static dispatcher with the class argument.
		result = TElXMLTransform.getDefaultTransformAlgorithmURI(c);
		return result;
	}
	
	public static boolean isTransformAlgorithmSupported(Class<? extends  TElXMLTransform> c, String Algorithm)
	{
		boolean result = TElXMLTransform.isTransformAlgorithmSupported(c, Algorithm);
		return result;
	}
	
	
	static 
	{
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper(){
	}
}
