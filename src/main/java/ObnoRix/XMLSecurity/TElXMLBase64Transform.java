/*
 * Converts between Base64 text and raw bytes as an XML transform, switching direction with
 * FOldMode. When FOldMode is off, the Node and NodeList overloads gather the text of elements,
 * text nodes and CDATA nodes, and the byte overload Base64-decodes it into FTransformedData. When
 * FOldMode is on, the nodes are serialised through SBXMLTransform and the bytes are
 * Base64-encoded. Each codec is called twice: once to learn the buffer size and once to fill the
 * buffer. The static create and algorithm-URI methods route through a per-class dispatch so that a
 * class reference picks the matching implementation.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMCharacterData;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import java.util.EnumSet;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLBase64Transform extends TElXMLTransform {
	/**
	 * Selects the direction: false decodes collected text, true serialises nodes and
	 * Base64-encodes them; clone_2 copies it to the clone.
	 */
	protected boolean FOldMode;
	static {
		fpc_init_typed_consts_helper();
	}
	/**
	 * The copy carries only the algorithm URI and FOldMode; FTransformedData is not copied, so the
	 * clone starts with no output.
	 */
	@Override
	protected TElXMLTransform clone_2() {
		Object clone = null;
		TElXMLTransform result = new TElXMLBase64Transform();
		result.FTransformAlgorithmURI = FTransformAlgorithmURI;
		((TElXMLBase64Transform)result).FOldMode = FOldMode;
		return result;
	}
	public boolean getOldMode() {
		boolean result = false;
		result = FOldMode;
		return result;
	}
	public void setOldMode(boolean value) {
		FOldMode = value;
	}

	/**
	 * Copies an empty set into FTransformProperties, so this transform declares none of the
	 * TSBXMLTransformProperty flags, and starts in decode mode.
	 */
	public TElXMLBase64Transform() {
		system.fpc_enumset_copy(EnumSet.noneOf(TSBXMLTransformProperty.class), FTransformProperties);
		FOldMode = false;
	}
	/**
	 * Class-level implementation that create and the static getDefaultTransformAlgorithmURI can
	 * dispatch to; it always returns the xmldsig base64 URI.
	 */
	public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(java.lang.Class<? extends TElXMLTransform> Self) {
		String result = "";
		result = "http://www.w3.org/2000/09/xmldsig#base64";
		return result;
	}
	/**
	 * True only for an exact match of the base64 URI; any other string, including an empty one,
	 * gives false.
	 */
	public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(java.lang.Class<? extends TElXMLTransform> Self, String Algorithm) {
		boolean result = false;
		if (system.fpc_unicodestr_compare_equal(Algorithm, "http://www.w3.org/2000/09/xmldsig#base64") != 0) {
			result = false;
		}
		else {
			result = true;
		}
		return result;
	}
	/**
	 * Replaces any earlier output, returns 1, and throws EElXMLTransformError if the second codec
	 * call fails; null or empty Data yields an empty array without calling a codec.
	 */
	@Override
	public short transformData(byte[] Data) {
		short result = 0;
		int outSize = 0;
		boolean b64t = false;
		clearData();
		result = 1;
		if (((Data != null ? Data.length : 0) > 0)) {
			if (!FOldMode) {
				outSize = 0;
				// first call only determines the output size
				{
					byte[][] refTmp0 = new byte[1][];
					system.fpc_initialize_array_dynarr(refTmp0,0);
					refTmp0[0] = FTransformedData;
					int[] refTmp1 = new int[1];
					refTmp1[0] = outSize;
					SBEncoding.base64Decode(Data, refTmp0, refTmp1);
					FTransformedData = refTmp0[0];
					outSize = refTmp1[0];
					// Sizes the buffer to the length the probe reported, e.g. a probe answer of 6
					// allocates 6 bytes for the filling call.
					FTransformedData = (byte[])system.fpc_setlength_dynarr_generic(FTransformedData, new byte[outSize], false, true);
				}
				{
					byte[][] refTmp2 = new byte[1][];
					system.fpc_initialize_array_dynarr(refTmp2,0);
					refTmp2[0] = FTransformedData;
					int[] refTmp3 = new int[1];
					refTmp3[0] = outSize;
					// The decoder reports success with a return of 0, and outSize is updated to
					// the number of bytes actually written.
					b64t = SBEncoding.base64Decode(Data, refTmp2, refTmp3) == 0;
					FTransformedData = refTmp2[0];
					outSize = refTmp3[0];
				}
				if (!b64t) throw new EElXMLTransformError(725511, "Transform from Base64 failed.");
				// Trims the buffer to the written count, so FTransformedData never carries
				// trailing unused bytes.
				FTransformedData = (byte[])system.fpc_setlength_dynarr_generic(FTransformedData, new byte[outSize], false, true);
			}
			else {
				outSize = 0;
				// first call only determines the output size
				{
					byte[][] refTmp4 = new byte[1][];
					system.fpc_initialize_array_dynarr(refTmp4,0);
					refTmp4[0] = FTransformedData;
					int[] refTmp5 = new int[1];
					refTmp5[0] = outSize;
					// Same two-step sizing as the decode branch, but encoding; the false argument
					// is passed unchanged to base64Encode.
					SBEncoding.base64Encode(Data, refTmp4, refTmp5, false);
					FTransformedData = refTmp4[0];
					outSize = refTmp5[0];
					FTransformedData = (byte[])system.fpc_setlength_dynarr_generic(FTransformedData, new byte[outSize], false, true);
				}
				{
					byte[][] refTmp6 = new byte[1][];
					system.fpc_initialize_array_dynarr(refTmp6,0);
					refTmp6[0] = FTransformedData;
					int[] refTmp7 = new int[1];
					refTmp7[0] = outSize;
					// Unlike the decoder, base64Encode signals success with a boolean true.
					b64t = SBEncoding.base64Encode(Data, refTmp6, refTmp7, false);
					FTransformedData = refTmp6[0];
					outSize = refTmp7[0];
				}
				if (!b64t) throw new EElXMLTransformError(725511, "Transform from Base64 failed.");
				// Trims to the written length, matching the decode branch.
				FTransformedData = (byte[])system.fpc_setlength_dynarr_generic(FTransformedData, new byte[outSize], false, true);
			}
		}
		else {
			FTransformedData = new byte[0];
		}
		return result;
	}
	/**
	 * In decode mode an element contributes its text, a node of type 3 or 4 contributes its
	 * character data, and any other node gives an empty result through the null branch.
	 */
	@Override
	public short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference) {
		short result = 0;
		if (!FOldMode) {
			if (!(Node instanceof TElXMLDOMElement)) {
				if ((Node.getNodeType() == 3) || (Node.getNodeType() == 4)) result = transformData(SBUtils.bytesOfString(((TElXMLDOMCharacterData)(Node)).getData()));
				else result = transformData((byte[])null);
			}
			else result = transformData(SBUtils.bytesOfString(SBXMLUtils.getTextFromXMLElement((TElXMLDOMElement)(Node))));
		}
		else {
			// In old mode the node is serialised with the Reference node before encoding.
			result = transformData(SBXMLTransform.transformNodeToData(Node, Reference, (short)1));
		}
		return result;
	}
	/**
	 * In decode mode the text of the list's elements and type 3 or 4 nodes is joined in list order
	 * and decoded as one Base64 string, so a value split across several text nodes decodes as a
	 * whole; other node kinds are skipped.
	 */
	@Override
	public short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] Reference) {
		String Text = "";
		short result = 0;
		if (!FOldMode) {
			Text = "";
			try {
				for (int stop = Nodes.getLength(), i = 0; i < stop; i++) {
					if (Nodes.getItem(i) instanceof TElXMLDOMElement) {
						Text = Text + SBXMLUtils.getTextFromXMLElement((TElXMLDOMElement)(Nodes.getItem(i)));
					}
					else if ((Nodes.getItem(i).getNodeType() == 3) || (Nodes.getItem(i).getNodeType() == 4)) {
						Text = Text + ((TElXMLDOMCharacterData)(Nodes.getItem(i))).getData();
					}
				}
				result = transformData(SBUtils.bytesOfString(Text));
			}
			finally {
				{
					// The finally block hands the accumulated text to SBUtils.releaseString even
					// when decoding throws.
					String[] refTmp0 = new String[1];
					system.fpc_initialize_array_unicodestring(refTmp0,0);
					refTmp0[0] = Text;
					SBUtils.releaseString(refTmp0);
					Text = refTmp0[0];
				}
			}
		}
		else {
			// Old mode serialises the whole list with an empty string as the last argument, then
			// encodes the resulting bytes.
			result = transformData(SBXMLTransform.transformNodesToData(Nodes, Reference, (short)1, ""));
		}
		return result;
	}
	/**
	 * Dispatch target of create; returns a fresh instance in decode mode.
	 */
	public static TElXMLBase64Transform create__fpcvirtualclassmethod__(java.lang.Class<? extends TElXMLTransform> Self) {
		TElXMLBase64Transform result = null;
		Object clone = null;
		result = new TElXMLBase64Transform();
		return result;
	}
	private static final class CreateProcVar extends FpcBaseProcVarType {
		public CreateProcVar(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
		public CreateProcVar(TMethod meth) { super(meth); }
		public CreateProcVar() { super(); }
		public final TElXMLBase64Transform invoke() {
			TElXMLBase64Transform result = null;
			Object[] params_ = new Object[0];
			result = (TElXMLBase64Transform)invokeObjectFunc(params_);
			return result;
		}
	}
	/**
	 * Builds a procedure variable bound to create__fpcvirtualclassmethod__ on the class in Self
	 * and invokes it, so the instance type follows Self.
	 */
	public static TElXMLBase64Transform create(java.lang.Class<? extends TElXMLTransform> Self) {
		CreateProcVar pv = new CreateProcVar();
		new CreateProcVar(Self, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(pv);
		TElXMLBase64Transform tmp = pv.invoke();
		return tmp;
	}
	/**
	 * Delegates to the base class's static dispatcher with the same Self class.
	 */
	public static String getDefaultTransformAlgorithmURI(java.lang.Class<? extends TElXMLTransform> Self) {
		String result = "";
		result = TElXMLTransform.getDefaultTransformAlgorithmURI(Self);
		return result;
	}
	public static boolean isTransformAlgorithmSupported(java.lang.Class<? extends TElXMLTransform> Self, String Algorithm) {
		int Algorithm_len = 0;
		Algorithm_len = 0;
		boolean result = TElXMLTransform.isTransformAlgorithmSupported(Self, Algorithm);
		return result;
	}
	public static void fpc_init_typed_consts_helper() {
	}
}
