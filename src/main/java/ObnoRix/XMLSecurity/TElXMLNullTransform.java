/*
 * Implements the XML-DSig null transform, identified by the xmldsig#null algorithm URI. Each
 * transformData overload first calls clearData, fills the matching result fields inherited from
 * TElXMLTransform, and returns its own code: 1 for bytes, 2 for a single node and 4 for a node
 * list. Static class methods report the algorithm URI and match against it. create builds an
 * instance through a reflective virtual-constructor wrapper.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import java.util.EnumSet;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLNullTransform extends TElXMLTransform
{
	/**
	 * Only the algorithm URI is carried over, and all other state starts as the constructor sets
	 * it.
	 */
	protected TElXMLTransform clone_2()
	{
		TElXMLTransform result = null;
		result = new TElXMLNullTransform();
		result.FTransformAlgorithmURI = FTransformAlgorithmURI;
		return result;
	}
	
	protected boolean concatTransforms(TElXMLTransform Transform)
	{
		boolean result;
		// Two null transforms can be combined, but a null transform cannot be combined with any
		// other kind.
		result = Transform instanceof TElXMLNullTransform;
		return result;
	}
	
	public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> c)
	{
		String result = "";
		result = "http://www.w3.org/2000/09/xmldsig#null";
		return result;
	}
	
	public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> c, String Algorithm)
	{
		boolean result;
		// Only a string equal to the null transform URI is reported as supported.
		result = system.fpc_unicodestr_compare_equal(Algorithm, "http://www.w3.org/2000/09/xmldsig#null") == 0;
		return result;
	}
	
	public short transformData(byte[] Data)
	{
		short result = 0;
		clearData();
		result = 1;
		// The bytes are stored through SBStrUtils.copy as the transformed data.
		FTransformedData = SBStrUtils.copy(Data);
		return result;
	}
	
	public short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference)
	{
		short result = 0;
		clearData();
		// Code 2 is returned even when Node is null, and in that case nothing is stored after
		// clearData.
		result = 2;
		if (Node != null)
		{
			// cloneNode(true) clones the whole subtree below Node, not just the node itself.
			FTransformedNode = Node.cloneNode(true);
			if (Reference == null)
			{
				// Without an explicit reference, the node's parent serves as the reference node.
				FReferenceNode = Node.getParentNode();
			}
			else
			{
				FReferenceNode = Reference;
			}
		}
		return result;
	}
	
	public short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] Reference)
	{
		short result = 0;
		int Cnt = 0;
		int i = 0;
		clearData();
		result = 4;
		if ((Nodes != null) && (Nodes.getLength() > 0))
		{
			// The list is created from the first node's parent. A null or empty Nodes leaves every
			// result field as clearData left it.
			FTransformedNodes = new TElXMLDOMNodeList(Nodes.getItem(0).getParentNode(), false);
			if ((Reference != null ? Reference.length : 0) > 0)
			{
				// References are copied one by one into a freshly sized array. A null or empty
				// Reference leaves FReferenceNodes as clearData left it.
				FReferenceNodes = (TElXMLDOMNode[]) system.fpc_setlength_dynarr_generic(FReferenceNodes, new TElXMLDOMNode[Reference != null ? Reference.length : 0], false, true);
				Cnt = Reference != null ? Reference.length : 0;
				for (i = 0; i <= (Cnt - 1); i++)
				{
					FReferenceNodes[i] = Reference[i];
				}
			}
		}
		return result;
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	public static TElXMLNullTransform create__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> c)
	{
		TElXMLNullTransform result = null;
		result = null;
		result = new TElXMLNullTransform();
		return result;
	}
	
	public static TElXMLNullTransform create(Class<? extends TElXMLTransform> c)
	{
		// virtual class constructor: dispatched by name on the given class
		CreateProcVar pv = new CreateProcVar();
		new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class}).fpcDeepCopy(pv);
		TElXMLNullTransform result;
		result = pv.invoke();
		return result;
	}
	
	public TElXMLNullTransform()
	{
		// EnumSet.range includes both end constants and every constant declared between them.
		system.fpc_enumset_copy(EnumSet.range(TSBXMLTransformProperty.tpConcatenate, TSBXMLTransformProperty.tpC14NCommutative), FTransformProperties);
	}
	
	public static String getDefaultTransformAlgorithmURI(Class<? extends TElXMLTransform> c)
	{
		String result = "";
		result = TElXMLTransform.getDefaultTransformAlgorithmURI(c);
		return result;
	}
	
	public static boolean isTransformAlgorithmSupported(Class<? extends TElXMLTransform> c, String Algorithm)
	{
		boolean result = false;
		int i = 0;
		// Delegates to the base class method, passing the class c along with the algorithm.
		result = TElXMLTransform.isTransformAlgorithmSupported(c, Algorithm);
		return result;
	}
	
	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public final TElXMLNullTransform invoke()
		{
			TElXMLNullTransform result;
			result = (TElXMLNullTransform) invokeObjectFunc(new Object[] {});
			return result;
		}
		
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
			super();
		}
	}
	
	static
	{
		fpc_init_typed_consts_helper();
	}
}
