/*
 * Represents a signature policy's identifier, its digest, an optional transform chain and a list
 * of policy qualifiers, and converts it between this object form and a DOM tree. Each
 * parameterised constructor builds all four parts up front, and later methods work on those same
 * objects in place, except assign, which swaps in a cloned transform chain. loadFromXML clears the
 * parts, checks the element, then fills each part from the child element with the matching name.
 * saveToXML writes the parts back out, either directly or through a formatter, and Destroy
 * releases all four before the base class.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLSignaturePolicyId extends TElXMLAdESElement
{
	/**
	 * The four part fields are created by every parameterised constructor and refilled by
	 * loadFromXML from the child elements SigPolicyId, SigPolicyHash, SigPolicyQualifiers and
	 * Transforms.
	 */
	protected TElXMLObjectIdentifier FSigPolicyId;

	protected TElXMLDigestAlgAndValue FSigPolicyHash;

	protected TElXMLAnyTypeList FSigPolicyQualifiers;

	/**
	 * assign frees this chain and stores a clone of the source's, so a reference taken earlier
	 * through getTransformChain no longer refers to this object's chain.
	 */
	protected TElXMLTransformChain FTransformChain;

	static
	{
		fpc_init_typed_consts_helper();
	}

	/**
	 * Uses the fixed element name SignaturePolicyId; the other constructors take the name from the
	 * caller.
	 */
	public TElXMLSignaturePolicyId(short AVersion)
	{
		super(AVersion, "SignaturePolicyId", false);
		FSigPolicyId = new TElXMLObjectIdentifier(AVersion, "SigPolicyId");
		FSigPolicyHash = new TElXMLDigestAlgAndValue(AVersion, "SigPolicyHash");
		FSigPolicyQualifiers = new TElXMLAnyTypeList();
		// Reads FNamespaceURI only after the base constructor has run, so the chain gets whatever
		// namespace URI the base left there.
		FTransformChain = new TElXMLTransformChain(this.FNamespaceURI);
	}

	public TElXMLSignaturePolicyId(short AVersion, String AName)
	{
		super(AVersion, AName, false);
		FSigPolicyId = new TElXMLObjectIdentifier(AVersion, "SigPolicyId");
		FSigPolicyHash = new TElXMLDigestAlgAndValue(AVersion, "SigPolicyHash");
		FSigPolicyQualifiers = new TElXMLAnyTypeList();
		FTransformChain = new TElXMLTransformChain(this.FNamespaceURI);
	}

	public TElXMLSignaturePolicyId(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		FSigPolicyId = new TElXMLObjectIdentifier(AVersion, "SigPolicyId");
		FSigPolicyHash = new TElXMLDigestAlgAndValue(AVersion, "SigPolicyHash");
		FSigPolicyQualifiers = new TElXMLAnyTypeList();
		FTransformChain = new TElXMLTransformChain(this.FNamespaceURI);
	}

	@Override
	public void Destroy()
	{
		{
			// Each part is boxed in a one-element array so freeAndNil can write into the slot, and
			// the field is then read back from it; parts are released in reverse of construction
			// order, before the base class.
			Object[] os = new Object[] { FTransformChain };
			SBUtils.freeAndNil(os);
			FTransformChain = (TElXMLTransformChain) os[0];
		}
		{
			Object[] os = new Object[] { FSigPolicyQualifiers };
			SBUtils.freeAndNil(os);
			FSigPolicyQualifiers = (TElXMLAnyTypeList) os[0];
		}
		{
			Object[] os = new Object[] { FSigPolicyHash };
			SBUtils.freeAndNil(os);
			FSigPolicyHash = (TElXMLDigestAlgAndValue) os[0];
		}
		{
			Object[] os = new Object[] { FSigPolicyId };
			SBUtils.freeAndNil(os);
			FSigPolicyId = (TElXMLObjectIdentifier) os[0];
		}
		super.Destroy();
	}

	@Override
	public void assign(TElXMLAdESElement Source)
	{
		// Only another TElXMLSignaturePolicyId is accepted; anything else, null included, throws
		// the invalid type cast error before any state changes.
		if (!(Source instanceof TElXMLSignaturePolicyId))
		{
			throw new EElXMLAdESError(726275, "Invalid type cast");
		}
		super.assign(Source);
		FSigPolicyId.assign(((TElXMLSignaturePolicyId) (Source)).FSigPolicyId);
		FSigPolicyHash.assign(((TElXMLSignaturePolicyId) (Source)).FSigPolicyHash);
		// Qualifiers are copied using this element's version, not the source's.
		FSigPolicyQualifiers.assign(((TElXMLSignaturePolicyId) (Source)).FSigPolicyQualifiers, this.FVersion);

		{
			// The chain is not assigned into: the old one is released and a clone of the source
			// chain, built with this element's namespace, takes its place.
			Object[] os = new Object[] { FTransformChain };
			SBUtils.freeAndNil(os);
			FTransformChain = (TElXMLTransformChain) os[0];
		}
		FTransformChain = ((TElXMLSignaturePolicyId) (Source)).FTransformChain.cloneTransforms(this.FNamespaceURI);

	}

	@Override
	public void clear()
	{
		super.clear();
		FSigPolicyId.clear();
		FSigPolicyHash.clear();
		FSigPolicyQualifiers.clear();
		FTransformChain.clear();
	}

	@Override
	public boolean isEmpty()
	{
		boolean result = false;
		// The result is true only when all four parts are empty; for example, an empty id and hash
		// with no qualifiers but two transforms gives false.
		if (!FSigPolicyId.isEmpty() || !FSigPolicyHash.isEmpty() || FSigPolicyQualifiers.getCount() != 0 || FTransformChain.getCount() != 0)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;
		TElXMLDOMNode Node = null;
		TElXMLSigPolicyQualifier SigPolicyQualifier = null;
		// Clearing first means a child missing from the element leaves its part empty rather than
		// holding earlier values.
		clear();
		if (Element != null)
		{
			// Local names are compared after lowercasing, so signaturepolicyid matches the name
			// SignaturePolicyId, but the namespace URI must match exactly; any nonzero comparison
			// result throws.
			if (!(Element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase((Element).getLocalName()), SBStrUtils.lowerCase(this.FName)) != 0 || system.fpc_unicodestr_compare_equal((Element).getNamespaceURI(), this.FNamespaceURI) != 0)
			{
				throw new EElXMLAdESError(725009, "Invalid XML element.");
			}
			FXMLElement = Element;
			// Each child is looked up by name in this element's namespace; an absent child leaves
			// that part as cleared.
			T = SBXMLSec.findChildElementXAdES(Element, "SigPolicyId", this.FNamespaceURI);
			if (T != null)
			{
				FSigPolicyId.loadFromXML(T);
			}
			T = SBXMLSec.findChildElementXAdES(Element, "SigPolicyHash", this.FNamespaceURI);
			if (T != null)
			{
				FSigPolicyHash.loadFromXML(T);
			}
			T = SBXMLSec.findChildElementXAdES(Element, "Transforms", this.FNamespaceURI);
			if (T != null)
			{
				FTransformChain.loadFromXML(T);
			}
			T = SBXMLSec.findChildElementXAdES(Element, "SigPolicyQualifiers", this.FNamespaceURI);
			if (T != null)
			{
				Node = (T).getFirstChild();
				while (Node != null)
				{
					// Only element nodes (DOM node type 1) named SigPolicyQualifier in any letter
					// case are taken; text, comments and other elements are skipped.
					if (Node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "sigpolicyqualifier") == 0)
					{
						SigPolicyQualifier = new TElXMLSigPolicyQualifier(this.FVersion);
						try
						{
							((TElXMLAnyType) (SigPolicyQualifier)).loadFromXML((TElXMLDOMElement) (Node));
							// The qualifier is added only after a successful load, so the list
							// never holds a half-loaded one.
							FSigPolicyQualifiers.add(SigPolicyQualifier);
						}
						catch (java.lang.Throwable e)
						{
							{
								// On any failure the new qualifier is released and the error
								// rethrown; qualifiers loaded before it stay in the list.
								Object[] os = new Object[] { SigPolicyQualifier };
								SBUtils.freeAndNil(os);
								SigPolicyQualifier = (TElXMLSigPolicyQualifier) os[0];
							}
							throw e;
						}
					}
					Node = Node.getNextSibling();
				}
			}
		}
		else
		{
			throw new EElXMLAdESError(725003, "No XML element available.");
		}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement T = null;
		TElXMLDOMElement T2 = null;
		int i;
		if (Document != null)
		{
			// The new element is also stored in FXMLElement.
			result = Document.createElementNS(this.FNamespaceURI, this.FName);
			FXMLElement = result;
			// Without a formatter each part serialises itself and is appended directly; with one,
			// the formatter does the appending.
			if (Formatter == null)
			{
				T = FSigPolicyId.saveToXML(Document);
				(result).appendChild(T);
			}
			else
			{
				Formatter.appendElement((result), FSigPolicyId, Document);
			}
			// Children go out in the order SigPolicyId, Transforms, SigPolicyHash,
			// SigPolicyQualifiers; Transforms and the qualifier wrapper are left out when their
			// lists are empty, while the id and hash are always written, even when empty.
			if (FTransformChain.getCount() > 0)
			{
				if (Formatter == null)
				{
					T = FTransformChain.saveToXML(Document, Formatter);
					(result).appendChild(T);
				}
				else
				{
					Formatter.appendElement((result), FTransformChain, Document);
				}
			}
			if (Formatter == null)
			{
				T = FSigPolicyHash.saveToXML(Document);
				(result).appendChild(T);
			}
			else
			{
				Formatter.appendElement((result), FSigPolicyHash, Document);
			}
			if (FSigPolicyQualifiers.getCount() > 0)
			{
				T = Document.createElementNS(this.FNamespaceURI, "SigPolicyQualifiers");
				if (Formatter != null)
				{
					// With a formatter, result is pushed while qualifiers are appended under the
					// wrapper, and popped before the wrapper itself is appended to result.
					Formatter.push(result);
				}
				for (i = 0; i <= FSigPolicyQualifiers.getCount() - 1; i++)
				{
					((TElXMLAdESElement) (FSigPolicyQualifiers.getItem(i))).FName = "SigPolicyQualifier";
					if (Formatter == null)
					{
						T2 = ((TElXMLCustomElement) (FSigPolicyQualifiers.getItem(i))).saveToXML(Document);
						(T).appendChild(T2);
					}
					else
					{
						Formatter.appendElement(T, FSigPolicyQualifiers.getItem(i), Document);
					}
				}
				if (Formatter == null)
				{
					(result).appendChild(T);
				}
				else
				{
					Formatter.pop();
					Formatter.appendElement((result), T);
				}
			}
		}
		else
		{
			throw new EElXMLAdESError(725002, "No XML document available.");
		}
		return result;
	}

	/**
	 * The getters return the live parts, not copies, so changes made through them alter this
	 * element.
	 */
	public TElXMLObjectIdentifier getSigPolicyId()
	{
		TElXMLObjectIdentifier result = null;
		result = FSigPolicyId;
		return result;
	}

	public TElXMLDigestAlgAndValue getSigPolicyHash()
	{
		TElXMLDigestAlgAndValue result = null;
		result = FSigPolicyHash;
		return result;
	}

	public TElXMLAnyTypeList getSigPolicyQualifiers()
	{
		TElXMLAnyTypeList result = null;
		result = FSigPolicyQualifiers;
		return result;
	}

	public TElXMLTransformChain getTransformChain()
	{
		TElXMLTransformChain result = null;
		result = FTransformChain;
		return result;
	}

	/**
	 * Leaves all four parts null, unlike the other constructors.
	 */
	public TElXMLSignaturePolicyId()
	{

	}

	/**
	 * Builds a new instance through the three-argument constructor; create reaches this method by
	 * reflection.
	 */
	public static TElXMLSignaturePolicyId create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> cls, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLSignaturePolicyId result = null;
		result = new TElXMLSignaturePolicyId(AVersion, AName, SupportedV141);
		return result;
	}

	// Dispatches by reflection to the virtual class constructor of the given class
	public static TElXMLSignaturePolicyId create(Class<? extends TElXMLAdESElement> cls, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLSignaturePolicyId result = null;
		CreateProcVar procVar = new CreateProcVar(cls, "create__fpcvirtualclassmethod__", new Class[] { Class.class,  short.class,  String.class,  boolean.class });
		result = procVar.invoke(AVersion, AName, SupportedV141);
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	private static final class CreateProcVar extends FpcBaseProcVarType
	{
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

		/**
		 * Passes the three arguments to the bound method and casts its result to this class.
		 */
		public final TElXMLSignaturePolicyId invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLSignaturePolicyId result = null;
			result = (TElXMLSignaturePolicyId) invokeObjectFunc(new Object[] { AVersion, AName, SupportedV141 });
			return result;
		}
	}
}
