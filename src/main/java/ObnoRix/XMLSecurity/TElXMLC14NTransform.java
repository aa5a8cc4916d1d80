/*
 * Configures and runs XML canonicalization as one transform step, keyed by a numeric method code
 * from 1 to 7 that setCanonicalizationMethod maps to an algorithm URI. loadFromXML turns a
 * transform element's Algorithm attribute into that code, plus an InclusiveNamespaces PrefixList
 * for the exclusive codes 3 and 4, and saveToXML writes the same shape back. The transformData
 * overloads serialize a node, node list or parsed byte buffer in canonical form into
 * FTransformedData as UTF-8. concatTransforms folds a following canonicalization step into this
 * one. The method code must be set before the prefix list, because the list setter rejects every
 * code other than 3 and 4.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import java.util.EnumSet;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

/**
 * The inherited FTransformAlgorithmURI is kept in step with FCanonicalizationMethod only when the
 * code goes through setCanonicalizationMethod.
 */
public class TElXMLC14NTransform extends TElXMLTransform {

	/**
	 * Method code; the setter rejects 0 and accepts only 1 to 7.
	 */
	protected short FCanonicalizationMethod;
	/**
	 * Space-separated prefix list; it keeps a value only while the code is 3 or 4.
	 */
	protected String FInclNSPrefixList;
	/**
	 * Prefix handed to SBXMLUtils.addPrefixes for the InclusiveNamespaces element in saveToXML;
	 * "ec" unless changed.
	 */
	protected String FExclCanonPrefix;

	@Override
	protected TElXMLTransform clone_2() {
		// The constructor sets code 1, then the fields are overwritten directly without the
		// setter, so the copied URI is the one that stays.
		TElXMLTransform result = new TElXMLC14NTransform();
		result.FTransformAlgorithmURI = FTransformAlgorithmURI;
		((TElXMLC14NTransform)result).FCanonicalizationMethod = FCanonicalizationMethod;
		((TElXMLC14NTransform)result).FInclNSPrefixList = FInclNSPrefixList;
		((TElXMLC14NTransform)result).FExclCanonPrefix = FExclCanonPrefix;
		return result;
	}
	
	@Override
	protected boolean concatTransforms(TElXMLTransform Transform) {
		boolean result = false;
		result = false;
		if (Transform instanceof TElXMLC14NTransform) {
			// Another code-1 step wins against every code here, including 5 and the exclusive
			// ones, and the list is dropped.
			if (((TElXMLC14NTransform)Transform).FCanonicalizationMethod == 1) {
				FCanonicalizationMethod = 1;
				FInclNSPrefixList = "";
				result = true;
			} else {
				switch (FCanonicalizationMethod) {
					case 0: {
						FCanonicalizationMethod = ((TElXMLC14NTransform)Transform).FCanonicalizationMethod;
						FInclNSPrefixList = ((TElXMLC14NTransform)Transform).FInclNSPrefixList;
						result = true;
						break;
					}
					case 2: {
						if (((TElXMLC14NTransform)Transform).FCanonicalizationMethod == 2) {
							FInclNSPrefixList = "";
							result = true;
						}
						break;
					}
					case 1: {
						if (((TElXMLC14NTransform)Transform).FCanonicalizationMethod == 2) {
							FCanonicalizationMethod = 2;
							FInclNSPrefixList = "";
							result = true;
						}
						break;
					}
					// Code 5 accepts any follower and takes over its code and list, unless that
					// code is 0.
					case 5: {
						result = true;
						if (((TElXMLC14NTransform)Transform).FCanonicalizationMethod != 0) {
							FCanonicalizationMethod = ((TElXMLC14NTransform)Transform).FCanonicalizationMethod;
							FInclNSPrefixList = ((TElXMLC14NTransform)Transform).FInclNSPrefixList;
						}
						break;
					}
					// Two exclusive steps merge by joining lists with a space, e.g. "a" and "b"
					// become "a b". An empty follower list leaves this list unchanged.
					case 3: {
						if (((TElXMLC14NTransform)Transform).FCanonicalizationMethod == 3) {
							result = true;
							String[] arrayOfString1;
							String[] arrayOfString2;
							if (((((TElXMLC14NTransform)Transform).FInclNSPrefixList == null) ? 0
									: ((TElXMLC14NTransform)Transform).FInclNSPrefixList
											.length()) > 0) {
								arrayOfString1 = new String[] { FInclNSPrefixList };
								arrayOfString2 = new String[3];
								arrayOfString2[0] = FInclNSPrefixList;
								arrayOfString2[1] = " ";
								arrayOfString2[2] = ((TElXMLC14NTransform) Transform).FInclNSPrefixList;
								// The joined string is written into the single slot of
								// arrayOfString1 and read back on the next line.
								system.fpc_unicodestr_concat_multi(
										arrayOfString1, arrayOfString2);
								FInclNSPrefixList = arrayOfString1[0];
							}
						}
						break;
					}
					case 7: {
						if (((TElXMLC14NTransform)Transform).FCanonicalizationMethod == 7) {
							FInclNSPrefixList = "";
							result = true;
						}
						break;
					}
					case 6: {
						// Code 6 can only absorb a code-7 step, and upgrades to 7.
						if (((TElXMLC14NTransform)Transform).FCanonicalizationMethod == 7) {
							FCanonicalizationMethod = 7;
							FInclNSPrefixList = "";
							result = true;
						}
						break;
					}
					case 4: {
						if (((TElXMLC14NTransform)Transform).FCanonicalizationMethod == 4) {
							result = true;
							String[] arrayOfString1;
							String[] arrayOfString2;
							if (((((TElXMLC14NTransform)Transform).FInclNSPrefixList == null) ? 0
									: ((TElXMLC14NTransform)Transform).FInclNSPrefixList
											.length()) > 0) {
								arrayOfString1 = new String[] { FInclNSPrefixList };
								arrayOfString2 = new String[3];
								arrayOfString2[0] = FInclNSPrefixList;
								arrayOfString2[1] = " ";
								arrayOfString2[2] = ((TElXMLC14NTransform) Transform).FInclNSPrefixList;
								system.fpc_unicodestr_concat_multi(
										arrayOfString1, arrayOfString2);
								FInclNSPrefixList = arrayOfString1[0];
							}
						}
						break;
					}
				}
			}
		}
		return result;
	}
	
	public final void setCanonicalizationMethod(short Value) {
		// 0 is refused before any state changes.
		if (Value == 0) {
			throw new EElXMLTransformError(725057, "Bad canonicalization method.");
		}
		FCanonicalizationMethod = Value;
		// The list is cleared only after the field is assigned. An unknown code such as 9
		// therefore leaves field 9 and an empty list in place when the default branch throws.
		if ((getCanonicalizationMethod() != 3) && (getCanonicalizationMethod() != 4)) {
			FInclNSPrefixList = "";
		}
		switch (getCanonicalizationMethod()) {
			case 1:
				FTransformAlgorithmURI = SBXMLDefs.xmlCanonicalization.getDefaultVersion();
				break;
			case 3:
				FTransformAlgorithmURI = SBXMLDefs.xmlCanonicalizationExcl.getDefaultVersion();
				break;
			case 4:
				FTransformAlgorithmURI = SBXMLDefs.xmlCanonicalizationExclWithComments.getDefaultVersion();
				break;
			case 2:
				FTransformAlgorithmURI = SBXMLDefs.xmlCanonicalizationWithComments.getDefaultVersion();
				break;
			case 6:
				FTransformAlgorithmURI = SBXMLDefs.xmlCanonicalization_v1_1.getDefaultVersion();
				break;
			case 7:
				FTransformAlgorithmURI = SBXMLDefs.xmlCanonicalizationWithComments_v1_1.getDefaultVersion();
				break;
			case 5:
				// Code 5 uses this literal URI rather than an SBXMLDefs family.
				FTransformAlgorithmURI = "http://www.w3.org/2000/09/xmldsig#minimal";
				break;
			default:
				throw new EElXMLTransformError(725057, "Bad canonicalization method.");
		}
	}
	
	public final void setInclusiveNamespacesPrefixList(String Value) {
		// Callers must choose code 3 or 4 first; loadFromXML keeps that order.
		if ((getCanonicalizationMethod() != 3) && (getCanonicalizationMethod() != 4)) {
			throw new EElXMLTransformError(724996, "Canonicalization method doesn't support InclusiveNamespaces PrefixList.");
		}
		FInclNSPrefixList = Value;
	}

	public TElXMLC14NTransform() {
		// The same property range as the other constructor, then code 1 through the setter, which
		// also sets the URI.
		system.fpc_enumset_copy(EnumSet.range(TSBXMLTransformProperty.tpConcatenate,
				TSBXMLTransformProperty.tpC14NCommutative), FTransformProperties);
		setCanonicalizationMethod((short) 1);
		FInclNSPrefixList = SBXMLDefs.EmptyXMLString;
		FExclCanonPrefix = "ec";
	}
	
	public TElXMLC14NTransform(short AMethod) {
		system.fpc_enumset_copy(EnumSet.range(TSBXMLTransformProperty.tpConcatenate,
				TSBXMLTransformProperty.tpC14NCommutative), FTransformProperties);
		// A zero or unknown AMethod makes construction throw from the setter.
		setCanonicalizationMethod(AMethod);
		FInclNSPrefixList = SBXMLDefs.EmptyXMLString;
		FExclCanonPrefix = "ec";
	}
	
	@Override
	public void Destroy() {
		// Each string is released through a one-slot holder and written back before the base class
		// tears down.
		String[] holder_FInclNSPrefixList = new String[] { FInclNSPrefixList };
		SBUtils.releaseString(holder_FInclNSPrefixList);
		FInclNSPrefixList = holder_FInclNSPrefixList[0];
		
		String[] holder_FExclCanonPrefix = new String[] { FExclCanonPrefix };
		SBUtils.releaseString(holder_FExclCanonPrefix);
		FExclCanonPrefix = holder_FExclCanonPrefix[0];
		
		super.Destroy();
	}

	public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(
			Class<? extends TElXMLTransform> C) {
		String result = "";
		result = SBXMLDefs.xmlCanonicalization.getDefaultVersion();
		return result;
	}

	public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(
			Class<? extends TElXMLTransform> C, String Algorithm) {
		boolean result = false;
		// Six SBXMLDefs families are matched with isEqual. The minimal URI is matched by exact
		// comparison, where 0 means equal.
		if (!(SBXMLDefs.xmlCanonicalization.isEqual(Algorithm))
				&& !(SBXMLDefs.xmlCanonicalizationWithComments
						.isEqual(Algorithm))
				&& !(SBXMLDefs.xmlCanonicalization_v1_1.isEqual(Algorithm))
				&& !(SBXMLDefs.xmlCanonicalizationWithComments_v1_1
						.isEqual(Algorithm))
				&& !(SBXMLDefs.xmlCanonicalizationExcl.isEqual(Algorithm))
				&& !(SBXMLDefs.xmlCanonicalizationExclWithComments
						.isEqual(Algorithm))
				&& (system.fpc_unicodestr_compare_equal(
						"http://www.w3.org/2000/09/xmldsig#minimal", Algorithm) != 0)) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public void clear() {
		super.clear();
		// Resets the field directly, so the URI is whatever super.clear leaves.
		FCanonicalizationMethod = 1;
		FInclNSPrefixList = SBXMLDefs.EmptyXMLString;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element) {
		TElXMLDOMNode Child = null;

		clear();
		// clear runs first, so a null element still resets this step before throwing.
		if (Element == null) {
			throw new EElXMLTransformError(725003, "No XML element available.");
		}

		FTransformAlgorithmURI = Element.getAttribStrings("Algorithm");
		// only the exclusive methods carry child elements to parse
		if (SBXMLDefs.xmlCanonicalization.isEqual(FTransformAlgorithmURI)) {
			setCanonicalizationMethod((short) 1);
			return;
		} else if (SBXMLDefs.xmlCanonicalizationWithComments
				.isEqual(FTransformAlgorithmURI)) {
			setCanonicalizationMethod((short) 2);
			return;
		} else if (SBXMLDefs.xmlCanonicalization_v1_1
				.isEqual(FTransformAlgorithmURI)) {
			setCanonicalizationMethod((short) 6);
			return;
		} else if (SBXMLDefs.xmlCanonicalizationWithComments_v1_1
				.isEqual(FTransformAlgorithmURI)) {
			setCanonicalizationMethod((short) 7);
			return;
		} else if (system.fpc_unicodestr_compare_equal(
				"http://www.w3.org/2000/09/xmldsig#minimal",
				FTransformAlgorithmURI) == 0) {
			setCanonicalizationMethod((short) 5);
			return;
		} else if (SBXMLDefs.xmlCanonicalizationExcl
				.isEqual(FTransformAlgorithmURI)) {
			setCanonicalizationMethod((short) 3);
		} else if (SBXMLDefs.xmlCanonicalizationExclWithComments
				.isEqual(FTransformAlgorithmURI)) {
			setCanonicalizationMethod((short) 4);
		} else {
			throw new EElXMLTransformError(725508, "Bad transform algorithm.");
		}
		// FXMLElement is recorded only on the exclusive path; the earlier returns leave it as
		// clear left it.
		FXMLElement = Element;
		Child = ((TElXMLDOMNode) Element).getFirstChild();
		while (Child != null) {
			// Element children must be InclusiveNamespaces in the exc-c14n namespace. Text (3) and
			// comment (8) nodes are skipped and any other node type throws. With several matching
			// children, the last PrefixList wins.
			if (Child.getNodeType() == 1) {
				if ((system
						.fpc_unicodestr_compare_equal(Child.getLocalName(),
								"InclusiveNamespaces") == 0)
						&& (system
								.fpc_unicodestr_compare_equal(
										Child.getNamespaceURI(),
										"http://www.w3.org/2001/10/xml-exc-c14n#") == 0)) {
					setInclusiveNamespacesPrefixList(((TElXMLDOMElement) Child)
							.getAttribStrings("PrefixList"));
				} else {
					throw new EElXMLTransformError(725009,
							"Invalid XML element.");
				}

			} else if ((Child.getNodeType() != 3)
					&& (Child.getNodeType() != 8)) {
				throw new EElXMLTransformError(725009, "Invalid XML element.");
			}

			Child = Child.getNextSibling();
		}
	}
	
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document,
			TElXMLCustomFormatter Formatter) {
		// The base class builds the transform element; the code below can only add one child to
		// it.
		TElXMLDOMElement result = super.saveToXML(Document, Formatter);
		TElXMLDOMElement T = null;
		
		if ((getCanonicalizationMethod() == 3)
				|| (getCanonicalizationMethod() == 4)) {
			// A null or empty list adds no child, so loadFromXML on the output yields an empty
			// list again.
			if (((getInclusiveNamespacesPrefixList() == null) ? 0
					: getInclusiveNamespacesPrefixList().length()) > 0) {

				T = Document.createElementNS(
						"http://www.w3.org/2001/10/xml-exc-c14n#",
						"InclusiveNamespaces");
				SBXMLUtils.addPrefixes(T, FExclCanonPrefix,
						"http://www.w3.org/2001/10/xml-exc-c14n#");
				T.setAttribStrings("PrefixList",
						getInclusiveNamespacesPrefixList());

				// A Formatter, when given, places the child instead of a plain appendChild.
				if (Formatter == null) {
					result.appendChild(T);
				} else {
					Formatter.appendElement(result, T);
				}
			}
		}
		return result;
	}
	
	@Override
	public short transformData(byte[] Data) {
		short result = 0;
		TElXMLDOMDocument Doc = null;
		clearData();
		try {
			result = 1;

			Doc = SBXMLTransform.loadDocumentFromData(Data);
			try {
				result = transformData(
						Doc.getDocumentElement(), null);
			} finally {
				Object[] holder_Doc = new Object[] { Doc };
				SBUtils.freeAndNil(holder_Doc);
				Doc = (TElXMLDOMDocument)holder_Doc[0];
			}
		} catch (Exception e) {
			// defaultExceptionHandler decides whether the original exception propagates; otherwise
			// it is wrapped with its message.
			if (SBUtils.defaultExceptionHandler(e)) throw e;

			throw new EElXMLTransformError(725514,
					"Cann't apply {0} transform to binary data. ({1})",
					"C14N", e.getMessage());
		}
		return result;
	}
	
	@Override
	public short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference) {
		String xml = "";
		short result = 0;
		clearData();
		result = 1;
		if (Node == null) {
			return result;
		}
		// Exclusive codes pass the prefix list and ignore Reference. Elements under other codes
		// pass Reference, and other nodes get neither.
		if ((getCanonicalizationMethod() == 3)
				|| (getCanonicalizationMethod() == 4)) {
			xml = Node.getOuterXMLCanonical(getCanonicalizationMethod(),
					getInclusiveNamespacesPrefixList());
		} else {
			if (!(Node instanceof TElXMLDOMElement))
			{
				xml = Node.getOuterXMLCanonical(getCanonicalizationMethod());
			} else {
				xml = ((TElXMLDOMElement) Node).getOuterXMLCanonical(
						getCanonicalizationMethod(), Reference);
			}
		}
		try {
			byte[] _strToUTF8 = SBStrUtils.strToUTF8(xml);
			super.FTransformedData = _strToUTF8;

		} finally {
			// The canonical string is released even if UTF-8 conversion throws.
			String[] holder_xml = new String[] { xml };
			SBUtils.releaseString(holder_xml);
			xml = holder_xml[0];
		}
		return result;
	}
	
	@Override
	public short transformData(TElXMLDOMNodeList Nodes,
			TElXMLDOMNode[] Reference) {
		short result = 0;
		clearData();
		result = 1;
		if (Nodes == null) {
			return result;
		}
		super.FTransformedData = SBXMLTransform.transformNodesToData(Nodes, Reference,
				getCanonicalizationMethod(), getInclusiveNamespacesPrefixList());
		return result;
	}
	
	public short getCanonicalizationMethod(){
		short result = 0;
		result = FCanonicalizationMethod;
		return result;
	}
	
	public String getExclusiveCanonicalizationPrefix(){
		String result = "";
		result = FExclCanonPrefix;
		return result;
	}
	
	public void setExclusiveCanonicalizationPrefix(String Value){
		FExclCanonPrefix = Value;
	}
	
	public String getInclusiveNamespacesPrefixList(){
		String result = "";
		result = FInclNSPrefixList;
		return result;
	}

	public static TElXMLC14NTransform create__fpcvirtualclassmethod__(
			Class<? extends TElXMLTransform> C) {
		Object o = null;
		TElXMLC14NTransform result;
		result = new TElXMLC14NTransform();
		return result;
	}

	public static TElXMLC14NTransform create(
			Class<? extends TElXMLTransform> ClassRef) {
		TElXMLC14NTransform result = null;
		VirtualClassMethodProc pv = new VirtualClassMethodProc();
		new VirtualClassMethodProc(ClassRef, "create__fpcvirtualclassmethod__",
				new Class[] { Class.class }).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}

	
	/**
	 * Proc-var wrapper whose invoke passes no arguments and casts the returned object to this
	 * class.
	 */
	private static final class VirtualClassMethodProc extends
			FpcBaseProcVarType {
		public VirtualClassMethodProc() {
		}

		public VirtualClassMethodProc(TMethod __method) {
			super(__method);
		}

		public VirtualClassMethodProc(Object Instance, String MethodName,
				Class[] ParamTypes) {
			super(Instance, MethodName, ParamTypes);
		}

		public final TElXMLC14NTransform invoke() {
			TElXMLC14NTransform result = null;
			Object[] args = new Object[] {};
			Object[] holder_args = args;
			result = (TElXMLC14NTransform) invokeObjectFunc(holder_args);
			args = holder_args;
			return result;
		}
	}

	public static String getDefaultTransformAlgorithmURI(
			Class<? extends TElXMLTransform> ClassRef) {
		String result = "";
		result = TElXMLTransform.getDefaultTransformAlgorithmURI(ClassRef);
		return result;
	}

	public static boolean isTransformAlgorithmSupported(
			Class<? extends TElXMLTransform> ClassRef, String Algorithm) {
		boolean result = false;
		// Delegates to the base class's static support check for ClassRef and Algorithm.
		result = TElXMLTransform.isTransformAlgorithmSupported(ClassRef,
				Algorithm);
		return result;
	}

	static {
		// Runs the helper when the class loads; the helper body is empty.
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper() {
	}

}
