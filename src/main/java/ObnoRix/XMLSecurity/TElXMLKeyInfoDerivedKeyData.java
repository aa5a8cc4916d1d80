/*
 * Reads and writes an xmlenc11 DerivedKey element and derives symmetric key bytes from a shared
 * secret with the key derivation method it describes. loadFromXML fills the Id, Type and Recipient
 * attributes, the derivation method and the two key names from a parsed element; saveToXML
 * rebuilds the element from the same fields. derive hands the secret to the current derivation
 * method and stores the output in the owned key material, and generateIV fills that key material's
 * IV. The derivation method and key material are owned by this object and freed in Destroy, so
 * callers should not free objects they pass to the setters.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLKeyInfoDerivedKeyData extends TElXMLKeyInfoData
{
	/**
	 * Target of derive and generateIV; the constructors taking arguments create it, and Destroy
	 * frees whatever object it holds at that time.
	 */
	protected TElSymmetricKeyMaterial FKey;
	/**
	 * Constructors start it as ConcatKDF; loadFromXML picks ConcatKDF or PBKDF2 from the Algorithm
	 * attribute, and saveToXML writes it as the first child.
	 */
	protected TElXMLKeyInfoKeyDerivationMethod FKeyDerivationMethod;
	protected String FDerivedKeyName;
	protected String FMasterKeyName;
	protected String FRecipient;
	protected String FId;
	/**
	 * Written as the Type attribute; getAType and setAType access it.
	 */
	protected String FType;

	/**
	 * Frees the current method before storing KDMethod, so the object passed in becomes owned here
	 * and is freed by the next call or by Destroy.
	 */
	public final void setKeyDerivationMethod(TElXMLKeyInfoKeyDerivationMethod KDMethod)
	{
		if (FKeyDerivationMethod != null)
		{
			{
				// The one-element array stands in for a by-reference argument so freeAndNil can
				// clear the reference it frees.
				Object[] holder = new Object[1];
				holder[0] = FKeyDerivationMethod;
				SBUtils.freeAndNil(holder);
				FKeyDerivationMethod = (TElXMLKeyInfoKeyDerivationMethod) holder[0];
			}
		}
		FKeyDerivationMethod = KDMethod;
	}

	@Override
	protected void loadFromXML(TElXMLDOMNode Element)
	{
		String Algorithm;
		TElXMLDOMNode Node;
		Algorithm = "";
		Node = null ;
		if (Element != null)
		{
			// Accepts the element if its local name is DerivedKey and either its namespace URI or
			// its prefix matches xenc11; one match is enough, so a prefixed element with another
			// URI still passes.
			if ((!(Element instanceof TElXMLDOMElement)) || (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "DerivedKey") != 0) || ((system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2009/xmlenc11#") != 0) && (system.fpc_unicodestr_compare_equal(Element.getPrefix(), "xenc11") != 0)))
			{
				throw new EElXMLError(725009, "Invalid XML element.");
			}
			FId = ((TElXMLDOMElement) Element).getAttribStrings("Id");
			FType = ((TElXMLDOMElement) Element).getAttribStrings("Type");
			FRecipient = ((TElXMLDOMElement) Element).getAttribStrings("Recipient");
			Node = Element.getFirstChild();
			while (Node != null)
			{
				// node type 1: element node
				if ((Node.getNodeType() == 1) && ((system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2009/xmlenc11#") == 0) || (system.fpc_unicodestr_compare_equal(Node.getPrefix(), "xenc11") == 0)))
				{
					if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "KeyDerivationMethod") == 0)
					{
						Algorithm = ((TElXMLDOMElement) Node).getAttribStrings("Algorithm");
						if (SBStrUtils.stringEquals(Algorithm, "http://www.w3.org/2009/xmlenc11#ConcatKDF"))
						{
							FKeyDerivationMethod = new TElXMLKeyInfoConcatKDFDerivationMethod
								();
						}
						else if (SBStrUtils.stringEquals(Algorithm, "http://www.w3.org/2009/xmlenc11#pbkdf2"))
						{
							FKeyDerivationMethod = new TElXMLKeyInfoPBKDF2DerivationMethod();
						}
						else
						{
							throw new EElXMLError(725009, "Invalid XML element.");
						}
						// The new method object parses its own parameters from the
						// KeyDerivationMethod element.
						FKeyDerivationMethod.loadFromXML((TElXMLDOMElement) Node);
					}
					else if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "DerivedKeyName") == 0)
					{
						FDerivedKeyName = ((TElXMLDOMElement) Node).getTextContent();
					}
					else if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "MasterKeyName") == 0)
					{
						FMasterKeyName = ((TElXMLDOMElement) Node).getTextContent();
					}
					else
					{
						// Any other xenc11 child name makes the whole load fail rather than being
						// ignored.
						throw new EElXMLError(725009, "Invalid XML element.");
					}
				}
				Node = Node.getNextSibling();
			}
		}
		else
		{
			throw new EElXMLError(725003, "No XML element available.");
		}
	}

	@Override
	protected TElXMLDOMNode saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement Elem;
		TElXMLDOMNode result;
		Elem = null ;
		result = null ;
		if (Document != null)
		{
			result = Document.createElementNS("http://www.w3.org/2009/xmlenc11#", "DerivedKey");
			SBXMLUtils.addPrefixes((TElXMLDOMElement) result, "xenc11", "http://www.w3.org/2009/xmlenc11#");
			// Null and empty attribute values are both treated as absent, so the attribute is
			// omitted.
			if ((FId == null ? 0 : FId.length()) > 0)
			{
				((TElXMLDOMElement) result).setAttribute("Id", FId);
			}
			if ((FType == null ? 0 : FType.length()) > 0)
			{
				((TElXMLDOMElement) result).setAttribute("Type", FType);
			}
			if ((FRecipient == null ? 0 : FRecipient.length()) > 0)
			{
				((TElXMLDOMElement) result).setAttribute("Recipient", FRecipient);
			}
			// The derivation method must be non-null here, because its element is always appended,
			// before the optional name elements.
			Elem = FKeyDerivationMethod.saveToXML(Document, Formatter);
			result.appendChild(Elem);
			if (!SBStrUtils.stringIsEmpty(FDerivedKeyName))
			{
				Elem = Document.createElementNS("http://www.w3.org/2009/xmlenc11#", "DerivedKeyName");
				Elem.setTextContent(FDerivedKeyName);
				result.appendChild(Elem);
			}
			if (!SBStrUtils.stringIsEmpty(FMasterKeyName))
			{
				Elem = Document.createElementNS("http://www.w3.org/2009/xmlenc11#", "MasterKeyName");
				Elem.setTextContent(FMasterKeyName);
				result.appendChild(Elem);
			}
		}
		else
		{
			throw new EElXMLError(725002, "No XML document available.");
		}
		return result;
	}

	/**
	 * The key material gets no manager or provider; all names and attributes start empty, so
	 * saveToXML would emit only the derivation method.
	 */
	public TElXMLKeyInfoDerivedKeyData(boolean OwnResources)
	{
		super(OwnResources);
		FKey = new TElSymmetricKeyMaterial(null);
		FKeyDerivationMethod = new TElXMLKeyInfoConcatKDFDerivationMethod();
		FDerivedKeyName = SBXMLDefs.EmptyXMLString;
		FMasterKeyName = SBXMLDefs.EmptyXMLString;
		FRecipient = SBXMLDefs.EmptyXMLString;
		FId = SBXMLDefs.EmptyXMLString;
		FType = SBXMLDefs.EmptyXMLString;
	}

	public TElXMLKeyInfoDerivedKeyData(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		super(AOwnResources, Manager, Prov);
		// Key material is built with the same manager and provider passed to the base constructor.
		FKey = new TElSymmetricKeyMaterial(Manager, Prov);
		FKeyDerivationMethod = new TElXMLKeyInfoConcatKDFDerivationMethod();
		FDerivedKeyName = SBXMLDefs.EmptyXMLString;
		FMasterKeyName = SBXMLDefs.EmptyXMLString;
		FRecipient = SBXMLDefs.EmptyXMLString;
		FId = SBXMLDefs.EmptyXMLString;
		FType = SBXMLDefs.EmptyXMLString;
	}

	/**
	 * Frees the key material and derivation method and releases each string before the base
	 * teardown, regardless of the ownership flag.
	 */
	@Override
	public void Destroy()
	{
		{
			Object[] holder = new Object[1];
			holder[0] = FKey;
			SBUtils.freeAndNil(holder);
			FKey = (TElSymmetricKeyMaterial) holder[0];
		}
		{
			Object[] holder = new Object[1];
			holder[0] = FKeyDerivationMethod;
			SBUtils.freeAndNil(holder);
			FKeyDerivationMethod = (TElXMLKeyInfoKeyDerivationMethod) holder[0];
		}
		{
			String[] holder = new String[1];
			system.fpc_initialize_array_unicodestring(holder, 0);
			holder[0] = FDerivedKeyName;
			SBUtils.releaseString(holder);
			FDerivedKeyName = holder[0];
		}
		{
			String[] holder = new String[1];
			system.fpc_initialize_array_unicodestring(holder, 0);
			holder[0] = FMasterKeyName;
			SBUtils.releaseString(holder);
			FMasterKeyName = holder[0];
		}
		{
			String[] holder = new String[1];
			system.fpc_initialize_array_unicodestring(holder, 0);
			holder[0] = FRecipient;
			SBUtils.releaseString(holder);
			FRecipient = holder[0];
		}
		{
			String[] holder = new String[1];
			system.fpc_initialize_array_unicodestring(holder, 0);
			holder[0] = FId;
			SBUtils.releaseString(holder);
			FId = holder[0];
		}
		{
			String[] holder = new String[1];
			system.fpc_initialize_array_unicodestring(holder, 0);
			holder[0] = FType;
			SBUtils.releaseString(holder);
			FType = holder[0];
		}
		super.Destroy();
	}

	public final void derive(byte[] SharedSecret, int KeyDataLen)
	{
		// A null method also fails this check, so derive on an instance without a method raises
		// error 726042 instead of dereferencing null.
		if ((!(FKeyDerivationMethod instanceof TElXMLKeyInfoConcatKDFDerivationMethod)) && (!(FKeyDerivationMethod instanceof TElXMLKeyInfoPBKDF2DerivationMethod)))
		{
			throw new EElXMLError(726042, "Specified key derivation method is not supported");
		}
		// The secret and requested length are passed unchanged to the method, and its output
		// replaces the key bytes in FKey.
		FKey.setKey(FKeyDerivationMethod.derive(SharedSecret, KeyDataLen));
	}

	public final void generateIV(int IVLen)
	{
		// Needs FKey to be set; the no-argument constructor leaves it null until setKey is called.
		FKey.generateIV(IVLen);
	}

	public TElSymmetricKeyMaterial getKey()
	{
		TElSymmetricKeyMaterial result = null;
		result = FKey;
		return result;
	}

	/**
	 * Replaces the reference without freeing the previous key material; the new object will be
	 * freed by Destroy.
	 */
	public void setKey(TElSymmetricKeyMaterial Value)
	{
		FKey = Value;
	}

	public String getDerivedKeyName()
	{
		String result = "";
		result = FDerivedKeyName;
		return result;
	}

	public void setDerivedKeyName(String Value)
	{
		FDerivedKeyName = Value;
	}

	public String getMasterKeyName()
	{
		String result = "";
		result = FMasterKeyName;
		return result;
	}

	public void setMasterKeyName(String Value)
	{
		FMasterKeyName = Value;
	}

	public String getRecipient()
	{
		String result = "";
		result = FRecipient;
		return result;
	}

	public void setRecipient(String Value)
	{
		FRecipient = Value;
	}

	public String getId()
	{
		String result = "";
		result = FId;
		return result;
	}

	public void setId(String Value)
	{
		FId = Value;
	}

	public String getAType()
	{
		String result = "";
		result = FType;
		return result;
	}

	public void setAType(String Value)
	{
		FType = Value;
	}

	public TElXMLKeyInfoKeyDerivationMethod getKeyDerivationMethod()
	{
		TElXMLKeyInfoKeyDerivationMethod result = null;
		result = FKeyDerivationMethod;
		return result;
	}

	/**
	 * Leaves the key material and derivation method null and the strings null; setKey and
	 * setKeyDerivationMethod must supply them before derive, generateIV or saveToXML are used.
	 */
	public TElXMLKeyInfoDerivedKeyData()
	{
		super();
	}

	/**
	 * Shares the base class's name and (Class, boolean) signature, so a create call with c set to
	 * this class resolves here and returns a derived-key instance.
	 */
	public static TElXMLKeyInfoDerivedKeyData create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> c, boolean OwnResources)
	{
		Object o = null;
		TElXMLKeyInfoDerivedKeyData result = new TElXMLKeyInfoDerivedKeyData(OwnResources);
		return result;
	}

	/**
	 * Same class-based dispatch as the base create; the proc-var is bound to c's method,
	 * deep-copied into pv, then called with OwnResources.
	 */
	public static TElXMLKeyInfoDerivedKeyData create(Class<? extends TElXMLKeyInfoData> c, boolean OwnResources)
	{
		CreateDerivedPv1 pv = new CreateDerivedPv1();
		{
			Object o = null;
			Class<?>[] argTypes = new Class<?>[2];
			argTypes[0] = Class.class;
			argTypes[1] = boolean.class;
			new CreateDerivedPv1
				(
				c,
				"create__fpcvirtualclassmethod__",
				argTypes
				).fpcDeepCopy(pv)
				;
		}
		TElXMLKeyInfoDerivedKeyData result = pv.invoke(OwnResources);
		return result;
	}

	public static TElXMLKeyInfoDerivedKeyData create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> c, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		Object o = null;
		TElXMLKeyInfoDerivedKeyData result = new TElXMLKeyInfoDerivedKeyData(AOwnResources, Manager, Prov);
		return result;
	}

	/**
	 * Four-argument form of the same dispatch, forwarding the flag, manager and provider in that
	 * order.
	 */
	public static TElXMLKeyInfoDerivedKeyData create(Class<? extends TElXMLKeyInfoData> c, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		CreateDerivedPv2 pv = new CreateDerivedPv2();
		{
			Object o = null;
			Class<?>[] argTypes = new Class<?>[4];
			argTypes[0] = Class.class;
			argTypes[1] = boolean.class;
			argTypes[2] = TElCustomCryptoProviderManager.class;
			argTypes[3] = TElCustomCryptoProvider.class;
			new CreateDerivedPv2
				(
				c,
				"create__fpcvirtualclassmethod__",
				argTypes
				).fpcDeepCopy(pv)
				;
		}
		TElXMLKeyInfoDerivedKeyData result = pv.invoke(AOwnResources, Manager, Prov);
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	private static final class CreateDerivedPv1 extends FpcBaseProcVarType
	{
		public CreateDerivedPv1(Object inst, String methodName, Class<?>[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		public CreateDerivedPv1(TMethod meth)
		{
			super(meth);
		}
		public CreateDerivedPv1()
		{
		}
		/**
		 * Boxes the flag into a one-element argument array and casts the bound method's result to
		 * the derived type.
		 */
		public final TElXMLKeyInfoDerivedKeyData invoke(boolean OwnResources)
		{
			TElXMLKeyInfoDerivedKeyData result;
			result = null;
			{
				Object[] args = new Object[1];
				args[0] = OwnResources;
				result = (TElXMLKeyInfoDerivedKeyData) this.invokeObjectFunc(args);
			}
			return result;
		}
	}

	private static final class CreateDerivedPv2 extends FpcBaseProcVarType
	{
		public CreateDerivedPv2(Object inst, String methodName, Class<?>[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		public CreateDerivedPv2(TMethod meth)
		{
			super(meth);
		}
		public CreateDerivedPv2()
		{
		}
		/**
		 * Packs flag, manager and provider into a three-element array in the order the bound
		 * method's parameters expect.
		 */
		public final TElXMLKeyInfoDerivedKeyData invoke(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
		{
			TElXMLKeyInfoDerivedKeyData result;
			result = null;
			{
				Object[] args = new Object[3];
				args[0] = AOwnResources;
				args[1] = Manager;
				args[2] = Prov;
				result = (TElXMLKeyInfoDerivedKeyData) this.invokeObjectFunc(args);
			}
			return result;
		}
	}

} // class TElXMLKeyInfoDerivedKeyData
