/*
 * Reads and writes a GOST2001 public key as a ds:KeyValue element that wraps a cpxmlsec
 * GOSTKeyValue, and keeps it in step with a TElGOST2001KeyMaterial object. loadFromXML parses the
 * key bytes and the optional parameter-set URNs into the fields and then pushes them into the key
 * material. update goes the other way, filling the fields from the key material. saveToXML writes
 * only the fields, so update has to run after the key material changes and before saving. The
 * static create methods reach the constructors through a reflective call on a named class method.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElGOST2001KeyMaterial;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.system;

public class TElXMLKeyInfoGOST2001Data extends TElXMLKeyInfoAsymmetricData
{
	/**
	 * Key object that loadFromXML fills and update reads. Only the two constructors that take
	 * arguments create it, and Destroy frees it.
	 */
	protected TElGOST2001KeyMaterial FGOST2001KeyMaterial;
	/**
	 * Public key bytes taken from the base64 text of the PublicKey element or from the key
	 * material's Q; an empty array until either has run.
	 */
	protected byte[] FPublicKey;
	/**
	 * Each of the three parameter strings holds a URN such as "urn:oid:" followed by a dotted OID.
	 * An empty string means saveToXML omits its element and loadFromXML leaves the key material's
	 * value unchanged.
	 */
	protected String FPublicKeyParamSet;
	protected String FDigestParamSet;
	protected String FEncryptionParamSet;
	
	
	/**
	 * The element is accepted when its local name is KeyValue and either its namespace is xmldsig
	 * or its prefix is "ds". The four fields are cleared first, so nothing from an earlier load
	 * carries into this one.
	 */
	@Override
	protected void loadFromXML(TElXMLDOMNode Element)
	{
		TElXMLDOMElement GOSTKeyValue = null;
		TElXMLDOMNode LocalRoot1 = null;
		TElXMLDOMNode LocalRoot2 = null;
		FPublicKey = new byte [0];
		FPublicKeyParamSet = SBXMLDefs.EmptyXMLString;
		FDigestParamSet = SBXMLDefs.EmptyXMLString;
		FEncryptionParamSet = SBXMLDefs.EmptyXMLString;
		if (Element == null)
			throw new EElXMLError(725003, "No XML element available.");
		if (!(Element instanceof TElXMLDOMElement) || 
			!((system.fpc_unicodestr_compare_equal(Element.getLocalName(), "KeyValue") == 0) &&
			(system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0 || 
			system.fpc_unicodestr_compare_equal(Element.getPrefix(), "ds") == 0)))
			throw new EElXMLError(725009, "Invalid XML element.");
		// A KeyValue without a GOSTKeyValue child fails with error 725010.
		GOSTKeyValue = SBXMLUtils.findChildElement((TElXMLDOMElement)Element, "GOSTKeyValue", "urn:ietf:params:xml:ns:cpxmlsec", "cpxmlsec");
		if (GOSTKeyValue == null)
			throw new EElXMLError(725010, "XML element '%s' not found.", "GOSTKeyValue");
		LocalRoot1 = GOSTKeyValue.getFirstChild();
		// node types: 1 = element, 3 = text, 8 = comment
		while (LocalRoot1 != null)
		{
			// Text and comment nodes are skipped. Any other non-element node fails with 725008,
			// and so does an element from a foreign namespace, because it is still of type 1.
			if ((!(LocalRoot1.getNodeType() == 1)) || 
				system.fpc_unicodestr_compare_equal(LocalRoot1.getNamespaceURI(), "urn:ietf:params:xml:ns:cpxmlsec") != 0)
			{
				if (LocalRoot1.getNodeType() != 3 && LocalRoot1.getNodeType() != 8)
					throw new EElXMLError(725008, "Invalid XML node.");
			}
			else if (system.fpc_unicodestr_compare_equal(LocalRoot1.getLocalName(), "PublicKey") == 0)
			{
				// If PublicKey appears more than once, the last occurrence wins.
				FPublicKey = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement)LocalRoot1));
			}
			else if (system.fpc_unicodestr_compare_equal(LocalRoot1.getLocalName(), "PublicKeyParameters") == 0)
			{
				// The children of PublicKeyParameters follow the same node rules as above. An
				// unknown element name in the cpxmlsec namespace fails with 725009.
				LocalRoot2 = LocalRoot1.getFirstChild();
				while (LocalRoot2 != null)
				{
					if ((!(LocalRoot2.getNodeType() == 1)) || 
						system.fpc_unicodestr_compare_equal(LocalRoot2.getNamespaceURI(), "urn:ietf:params:xml:ns:cpxmlsec") != 0)
					{
						if (LocalRoot2.getNodeType() != 3 && LocalRoot2.getNodeType() != 8)
							throw new EElXMLError(725008, "Invalid XML node.");
					}
					else if (system.fpc_unicodestr_compare_equal(LocalRoot2.getLocalName(), "publicKeyParamSet") == 0)
					{
						FPublicKeyParamSet = SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement)LocalRoot2);
					}
					else if (system.fpc_unicodestr_compare_equal(LocalRoot2.getLocalName(), "digestParamSet") == 0)
					{
						FDigestParamSet = SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement)LocalRoot2);
					}
					else if (system.fpc_unicodestr_compare_equal(LocalRoot2.getLocalName(), "encryptionParamSet") == 0)
					{
						FEncryptionParamSet = SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement)LocalRoot2);
					}
					else
					{
						throw new EElXMLError(725009, "Invalid XML element.");
					}
					LocalRoot2 = LocalRoot2.getNextSibling();
				}
			}
			else
			{
				throw new EElXMLError(725009, "Invalid XML element.");
			}
			LocalRoot1 = LocalRoot1.getNextSibling();
		}
		// This check runs after the loop, so a GOSTKeyValue that holds only parameter elements, or
		// an empty PublicKey, is rejected.
		if (0 >= (FPublicKey != null? FPublicKey.length : 0))
			throw new EElXMLError(725009, "Invalid XML element.");
		// The whole decoded buffer goes to loadPublic. Each parameter URN is then converted to OID
		// bytes and applied only if it was present and non-empty.
		FGOST2001KeyMaterial.loadPublic(FPublicKey, 0, (FPublicKey != null? FPublicKey.length : 0));
		if ((FPublicKeyParamSet == null? 0 : FPublicKeyParamSet.length()) > 0)
		{
			FGOST2001KeyMaterial.setParamSet(SBXMLSec.urnStrToOID(FPublicKeyParamSet));
		}
		if ((FDigestParamSet == null? 0 : FDigestParamSet.length()) > 0)
		{
			FGOST2001KeyMaterial.setDigestParamSet(SBXMLSec.urnStrToOID(FDigestParamSet));
		}
		if ((FEncryptionParamSet == null? 0 : FEncryptionParamSet.length()) > 0)
		{
			FGOST2001KeyMaterial.setEncryptionParamSet(SBXMLSec.urnStrToOID(FEncryptionParamSet));
		}
	}
	
	/**
	 * Builds KeyValue/GOSTKeyValue/PublicKey plus an optional PublicKeyParameters. With a
	 * Formatter, each element is appended through it, and push/pop calls bracket each nesting
	 * level. Without one, plain appendChild is used.
	 */
	@Override
	protected TElXMLDOMNode saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMNode Result = null;
		TElXMLDOMElement GOSTKeyValue = null;
		TElXMLDOMElement LocalRoot = null;
		TElXMLDOMElement TempElement = null;
		if (Document == null)
			throw new EElXMLError(725002, "No XML document available.");
		// KeyValue is created with no prefix, while the cpxmlsec elements carry the "cpxmlsec:"
		// prefix in their qualified names.
		Result = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "KeyValue");
		GOSTKeyValue = Document.createElementNS("urn:ietf:params:xml:ns:cpxmlsec", "cpxmlsec:GOSTKeyValue");
		// This push is matched by the pop just before GOSTKeyValue is appended to Result at the
		// end.
		if (Formatter != null)
			Formatter.push((TElXMLDOMElement)Result);
		// PublicKey is always written from FPublicKey as it stands, with no length check.
		LocalRoot = Document.createElementNS("urn:ietf:params:xml:ns:cpxmlsec", "cpxmlsec:PublicKey");
		if (Formatter == null)
		{
			SBXMLUtils.addTextToXMLElement(SBXMLUtils.convertToBase64String(FPublicKey), LocalRoot);
			GOSTKeyValue.appendChild(LocalRoot);
		}
		else
		{
			Formatter.appendElementWithText(GOSTKeyValue, LocalRoot, SBXMLUtils.convertToBase64String(FPublicKey), (short) 1);
		}
		// PublicKeyParameters is written when at least one of the three strings is non-empty, and
		// each child element only when its own string is non-empty. For example, with only
		// FDigestParamSet set, the output holds a single digestParamSet child.
		if (((FPublicKeyParamSet == null? 0 : FPublicKeyParamSet.length()) > 0) || (((FDigestParamSet == null? 0 : FDigestParamSet.length()) > 0) || ((FEncryptionParamSet == null? 0 : FEncryptionParamSet.length()) > 0)))
		{
			LocalRoot = Document.createElementNS("urn:ietf:params:xml:ns:cpxmlsec", "cpxmlsec:PublicKeyParameters");
			if (Formatter != null)
				Formatter.push(LocalRoot);
			if ((FPublicKeyParamSet == null? 0 : FPublicKeyParamSet.length()) > 0)
			{
				TempElement = Document.createElementNS("urn:ietf:params:xml:ns:cpxmlsec", "cpxmlsec:publicKeyParamSet");
				if (Formatter == null)
				{
					SBXMLUtils.addTextToXMLElement(FPublicKeyParamSet, TempElement);
					LocalRoot.appendChild(TempElement);
				}
				else
				{
					Formatter.appendElementWithText(LocalRoot, TempElement, FPublicKeyParamSet, (short) 0);
				}
			}
			if ((FDigestParamSet == null? 0 : FDigestParamSet.length()) > 0)
			{
				TempElement = Document.createElementNS("urn:ietf:params:xml:ns:cpxmlsec", "cpxmlsec:digestParamSet");
				if (Formatter == null)
				{
					SBXMLUtils.addTextToXMLElement(FDigestParamSet, TempElement);
					LocalRoot.appendChild(TempElement);
				}
				else
				{
					Formatter.appendElementWithText(LocalRoot, TempElement, FDigestParamSet, (short) 0);
				}
			}
			if ((FEncryptionParamSet == null? 0 : FEncryptionParamSet.length()) > 0)
			{
				TempElement = Document.createElementNS("urn:ietf:params:xml:ns:cpxmlsec", "cpxmlsec:encryptionParamSet");
				if (Formatter == null)
				{
					SBXMLUtils.addTextToXMLElement(FEncryptionParamSet, TempElement);
					LocalRoot.appendChild(TempElement);
				}
				else
				{
					Formatter.appendElementWithText(LocalRoot, TempElement, FEncryptionParamSet, (short) 0);
				}
			}
			if (Formatter == null)
			{
				GOSTKeyValue.appendChild(LocalRoot);
			}
			else
			{
				// This pop closes the push made for PublicKeyParameters and has to come before
				// that element is appended to GOSTKeyValue.
				Formatter.pop();
				Formatter.appendElement(GOSTKeyValue, LocalRoot);
			}
		}
		if (Formatter == null)
		{
			Result.appendChild(GOSTKeyValue);
		}
		else
		{
			Formatter.pop();
			Formatter.appendElement((TElXMLDOMElement)Result, GOSTKeyValue);
		}
		return Result;
	}
	
	/**
	 * Starts with an empty key and empty parameter strings, so saveToXML before load or update
	 * writes an empty PublicKey and no parameters.
	 */
	public TElXMLKeyInfoGOST2001Data(boolean AOwnResources)
	{
		super(AOwnResources);
		FGOST2001KeyMaterial = new TElGOST2001KeyMaterial();
		FPublicKey = new byte [0];
		FPublicKeyParamSet = SBXMLDefs.EmptyXMLString;
		FDigestParamSet = SBXMLDefs.EmptyXMLString;
		FEncryptionParamSet = SBXMLDefs.EmptyXMLString;
	}
	
	public TElXMLKeyInfoGOST2001Data(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		super(AOwnResources, Manager, Prov);
		FGOST2001KeyMaterial = new TElGOST2001KeyMaterial(Manager, Prov);
		FPublicKey = new byte [0];
		FPublicKeyParamSet = SBXMLDefs.EmptyXMLString;
		FDigestParamSet = SBXMLDefs.EmptyXMLString;
		FEncryptionParamSet = SBXMLDefs.EmptyXMLString;
	}
	
	/**
	 * Sets none of the fields, so the key material and the strings stay null.
	 */
	public TElXMLKeyInfoGOST2001Data()
	{
	}
	
	/**
	 * Each helper gets its field in a one-element array, so it can hand back the new value, which
	 * is then stored into the field. The base class Destroy runs last.
	 */
	@Override
	public void Destroy() {
		Object[] tempValue = new Object[1];
		tempValue[0] = FGOST2001KeyMaterial;
		SBUtils.freeAndNil(tempValue);
		FGOST2001KeyMaterial = (TElGOST2001KeyMaterial)tempValue[0];
		byte[][] tempArray = new byte[1][];
		tempArray[0] = FPublicKey;
		SBUtils.releaseArray(tempArray);
		FPublicKey = tempArray[0];
		String[] tempString = new String[1];
		tempString[0] = FPublicKeyParamSet;
		SBUtils.releaseString(tempString);
		FPublicKeyParamSet = tempString[0];
		tempString = new String[1];
		tempString[0] = FDigestParamSet;
		SBUtils.releaseString(tempString);
		FDigestParamSet = tempString[0];
		tempString = new String[1];
		tempString[0] = FEncryptionParamSet;
		SBUtils.releaseString(tempString);
		FEncryptionParamSet = tempString[0];
		super.Destroy();
	}
	
	/**
	 * Fills the fields from the key material. If the key material's parameter set, digest
	 * parameter set and encryption parameter set all equal the CP_A, CP and CP_A constants, all
	 * three strings stay empty and saving omits PublicKeyParameters. Otherwise the public-key and
	 * digest URNs are always set, and the encryption URN only when that OID differs from its
	 * constant. For example, a non-default parameter set with default digest and encryption gives
	 * two URNs and an empty encryption string.
	 */
	public final void update()
	{
		try
		{
			FPublicKey = SBUtils.cloneArray(FGOST2001KeyMaterial.getQ());
			FPublicKeyParamSet = SBXMLDefs.EmptyXMLString;
			FDigestParamSet = SBXMLDefs.EmptyXMLString;
			FEncryptionParamSet = SBXMLDefs.EmptyXMLString;
			if (!SBUtils.compareContent(FGOST2001KeyMaterial.getParamSet(), TByteArrayConst.assign(SBConstants.SB_OID_EC_GOST_CP_A)) || 
				!SBUtils.compareContent(FGOST2001KeyMaterial.getDigestParamSet(), TByteArrayConst.assign(SBConstants.SB_OID_GOST_R3411_1994_PARAM_CP)) || 
				!SBUtils.compareContent(FGOST2001KeyMaterial.getEncryptionParamSet(), TByteArrayConst.assign(SBConstants.SB_OID_GOST_28147_1989_PARAM_CP_A)))
			{
				FPublicKeyParamSet = "urn:oid:" + SBStrUtils.oidToStr(FGOST2001KeyMaterial.getParamSet());
				FDigestParamSet = "urn:oid:" + SBStrUtils.oidToStr(FGOST2001KeyMaterial.getDigestParamSet());
				if (!SBUtils.compareContent(FGOST2001KeyMaterial.getEncryptionParamSet(), TByteArrayConst.assign(SBConstants.SB_OID_GOST_28147_1989_PARAM_CP_A)))
				{
					FEncryptionParamSet = "urn:oid:" + SBStrUtils.oidToStr(FGOST2001KeyMaterial.getEncryptionParamSet());
				}
			}
		}
		catch (Throwable e)
		{
			FPublicKey = new byte [0];
			FPublicKeyParamSet = SBXMLDefs.EmptyXMLString;
			FDigestParamSet = SBXMLDefs.EmptyXMLString;
			FEncryptionParamSet = SBXMLDefs.EmptyXMLString;
			throw e;
		}
	}
	
	public TElGOST2001KeyMaterial getGOST2001KeyMaterial()
	{
		TElGOST2001KeyMaterial Result = null;
		Result = FGOST2001KeyMaterial;
		return Result;
	}
	
	/**
	 * The stored array itself is returned, so changes made by a caller alter the key that
	 * saveToXML writes.
	 */
	public byte[] getPublicKey()
	{
		byte[] Result = new byte [0];
		Result = FPublicKey;
		return Result;
	}
	
	public String getPublicKeyParamSet()
	{
		String Result = "";
		Result = FPublicKeyParamSet;
		return Result;
	}
	
	public String getDigestParamSet()
	{
		String Result = "";
		Result = FDigestParamSet;
		return Result;
	}
	
	public String getEncryptionParamSet()
	{
		String Result = "";
		Result = FEncryptionParamSet;
		return Result;
	}
	
	/**
	 * Target of the reflective lookup in create. It ignores c and always builds this exact class.
	 */
	public static TElXMLKeyInfoGOST2001Data create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> c, boolean OwnResources)
	{
		TElXMLKeyInfoGOST2001Data Result = new TElXMLKeyInfoGOST2001Data(OwnResources);
		return Result;
	}
	
	// virtual class constructor, resolved by name on the given class
	public static TElXMLKeyInfoGOST2001Data create(Class<? extends TElXMLKeyInfoData> c, boolean OwnResources)
	{
		// The argument-type list (Class, boolean) has to match the signature of the static method
		// above. The cast in invoke means whatever method runs has to return a
		// TElXMLKeyInfoGOST2001Data.
		CreateProcVar ProcVar = new CreateProcVar();
		Class[] ArgTypes = new Class[2];
		ArgTypes[0] = Class.class;
		ArgTypes[1] = boolean.class;
		new CreateProcVar(c, "create__fpcvirtualclassmethod__", ArgTypes).fpcDeepCopy(ProcVar);
		TElXMLKeyInfoGOST2001Data Result = ProcVar.invoke(OwnResources);
		return Result;
	}
	
	public static TElXMLKeyInfoGOST2001Data create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> c, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		TElXMLKeyInfoGOST2001Data Result = new TElXMLKeyInfoGOST2001Data(AOwnResources, Manager, Prov);
		return Result;
	}
	
	// virtual class constructor, resolved by name on the given class
	public static TElXMLKeyInfoGOST2001Data create(Class<? extends TElXMLKeyInfoData> c, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		// The same lookup as the two-argument create, using the four-type signature (Class,
		// boolean, manager, provider).
		CreateWithProviderProcVar ProcVar = new CreateWithProviderProcVar();
		Class[] ArgTypes = new Class[4];
		ArgTypes[0] = Class.class;
		ArgTypes[1] = boolean.class;
		ArgTypes[2] = TElCustomCryptoProviderManager.class;
		ArgTypes[3] = TElCustomCryptoProvider.class;
		new CreateWithProviderProcVar(c, "create__fpcvirtualclassmethod__", ArgTypes).fpcDeepCopy(ProcVar);
		TElXMLKeyInfoGOST2001Data Result = ProcVar.invoke(AOwnResources, Manager, Prov);
		return Result;
	}
	
	static {
		// The helper it calls has an empty body, so class loading does no extra work here.
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	/**
	 * Holds the resolved method for the two-argument create. invoke boxes the flag into an
	 * argument array and casts the returned object.
	 */
	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public CreateProcVar()
		{
		}
		
		public final TElXMLKeyInfoGOST2001Data invoke(boolean OwnResources)
		{
			Object[] Args = new Object[1];
			Args[0] = OwnResources;
			TElXMLKeyInfoGOST2001Data Result = (TElXMLKeyInfoGOST2001Data)invokeObjectFunc(Args);
			return Result;
		}
	}
	
	/**
	 * The four-argument counterpart of CreateProcVar. invoke packs the flag, manager and provider
	 * in declaration order.
	 */
	private static final class CreateWithProviderProcVar extends FpcBaseProcVarType
	{
		public CreateWithProviderProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public CreateWithProviderProcVar()
		{
		}
		
		public final TElXMLKeyInfoGOST2001Data invoke(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
		{
			Object[] Args = new Object[3];
			Args[0] = AOwnResources;
			Args[1] = Manager;
			Args[2] = Prov;
			TElXMLKeyInfoGOST2001Data Result = (TElXMLKeyInfoGOST2001Data)invokeObjectFunc(Args);
			return Result;
		}
	}
	
}
