/*
 * Models a QualifyingPropertiesReference element: an Id, a URI and a transform chain, plus a DOM
 * element for the referenced qualifying properties that is stored but never read or written here.
 * Each constructor with parameters creates the transform chain in the element's namespace. clear
 * empties that chain in place and does not replace it, so getTransformChain keeps returning the
 * same object while the reference is reused. loadFromXML validates the element's name and
 * namespace, then reads the attributes and the Transforms child. saveToXML declares the namespace
 * as the default, writes the URI and an optional Id, and always appends the chain.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLQualifyingPropertiesReference extends TElXMLAdESElement
{
	protected String FID;
	protected String FURI;
	/**
	 * Created only by the constructors with parameters. The no-argument constructor leaves it
	 * null, and clear, isEmpty, loadFromXML and saveToXML all dereference it.
	 */
	protected TElXMLTransformChain FTransformChain;
	/**
	 * Set only through its setter. clear and Destroy drop the reference without freeing the
	 * element, so the caller keeps ownership of it.
	 */
	protected TElXMLDOMElement FQualifyingProperties;

	static
	{
		fpc_init_typed_consts_helper();
	}

	public TElXMLQualifyingPropertiesReference(short AVersion)
	{
		super(AVersion, "QualifyingPropertiesReference", false);
		// FNamespaceURI is set by the super constructor, so the chain must be created after that
		// call to get the right namespace.
		FTransformChain = new TElXMLTransformChain(FNamespaceURI);
		FID = ObnoRix.XML.SBXMLDefs.EmptyXMLString;
		FURI = ObnoRix.XML.SBXMLDefs.EmptyXMLString;
		FQualifyingProperties = null;
	}

	public TElXMLQualifyingPropertiesReference(short AVersion, String AName)
	{
		super(AVersion, AName, false);
		FTransformChain = new TElXMLTransformChain(FNamespaceURI);
		FID = ObnoRix.XML.SBXMLDefs.EmptyXMLString;
		FURI = ObnoRix.XML.SBXMLDefs.EmptyXMLString;
		FQualifyingProperties = null;
	}

	public TElXMLQualifyingPropertiesReference(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		FTransformChain = new TElXMLTransformChain(FNamespaceURI);
		FID = ObnoRix.XML.SBXMLDefs.EmptyXMLString;
		FURI = ObnoRix.XML.SBXMLDefs.EmptyXMLString;
		FQualifyingProperties = null;
	}

	public  void Destroy()
	{
		{
			Object[] TempObj = new Object[] { FTransformChain };
			SBUtils.freeAndNil(TempObj);
			FTransformChain = (TElXMLTransformChain)TempObj[0];
		}
		{
			String[] TempStr = new String[] { FID };
			SBUtils.releaseString(TempStr);
			FID = TempStr[0];
		}
		{
			String[] TempStr = new String[] { FURI };
			SBUtils.releaseString(TempStr);
			FURI = TempStr[0];
		}
		FQualifyingProperties = null;
		super.Destroy();
	}

	public  void clear()
	{
		super.clear();
		FID = ObnoRix.XML.SBXMLDefs.EmptyXMLString;
		FURI = ObnoRix.XML.SBXMLDefs.EmptyXMLString;
		// The chain is emptied rather than recreated, so earlier references to it stay valid.
		FTransformChain.clear();
		FQualifyingProperties = null;
	}

	public  boolean isEmpty()
	{
		boolean result = false;
		// The stored qualifying-properties element is not checked: only a blank Id, a blank URI
		// and a chain with zero transforms make the result true.
		result = (((FID == null) ? 0 : FID.length()) == 0) && (((FURI == null) ? 0 : FURI.length()) == 0) && (FTransformChain.getCount() == 0);
		return result;
	}

	public  void loadFromXML(ObnoRix.XML.TElXMLDOMElement Element)
	{
		TElXMLDOMElement transforms = null;
		clear();
		if (Element != null)
		{
			// Local names are compared ignoring case, and namespace URIs exactly, the same way as
			// in QualifyingProperties.
			if (!(Element instanceof TElXMLDOMElement) || (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(FName)) != 0) || (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0))
			{
				throw new EElXMLAdESError(725009, "Invalid XML element.");
			}
			FXMLElement = (TElXMLDOMElement)Element;
			FID = Element.getAttribStrings("Id");
			FURI = Element.getAttribStrings("URI");
			// If there is no Transforms child, the chain stays empty after the earlier clear.
			transforms = ObnoRix.XMLSecurity.SBXMLSec.findChildElementXAdES(Element, "Transforms", FNamespaceURI);
			if (transforms != null)
			{
				FTransformChain.loadFromXML(transforms);
			}
		}
		else
		{
			throw new EElXMLAdESError(725003, "No XML element available.");
		}
	}

	public  TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, ObnoRix.XML.TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement ChildElement = null;
		if (Document != null)
		{
			result = Document.createElementNS(FNamespaceURI, FName);
			FXMLElement = result;
			// Declares FNamespaceURI as the default namespace, so the element carries no prefix.
			result.setAttributeNS("", "xmlns", FNamespaceURI);
			// URI is always written, even when empty; Id is written only when it is non-empty.
			result.setAttribStrings("URI", FURI);
			if (((FID == null) ? 0 : FID.length()) > 0)
			{
				result.setAttribStrings("Id", FID);
			}
			// The chain is appended even when it holds no transforms. Without a formatter it
			// serializes itself, and is passed that null formatter.
			if (Formatter == null)
			{
				ChildElement = FTransformChain.saveToXML(Document, Formatter);
				result.appendChild(ChildElement);
			}
			else
			{
				Formatter.appendElement(result, (TElXMLCustomElement) FTransformChain, Document);
			}
		}
		else
		{
			throw new EElXMLAdESError(725002, "No XML document available.");
		}
		return result;
	}

	public String getID()
	{
		String result = "";
		result = FID;
		return result;
	}

	public void setID(String value)
	{
		FID = value;
	}

	public String getURI()
	{
		String result = "";
		result = FURI;
		return result;
	}

	public void setURI(String value)
	{
		FURI = value;
	}

	public TElXMLTransformChain getTransformChain()
	{
		TElXMLTransformChain result = null;
		result = FTransformChain;
		return result;
	}

	public TElXMLDOMElement getQualifyingProperties()
	{
		TElXMLDOMElement result = null;
		result = FQualifyingProperties;
		return result;
	}

	public void setQualifyingProperties(TElXMLDOMElement value)
	{
		FQualifyingProperties = value;
	}

	public TElXMLQualifyingPropertiesReference()
	{
	}

	/**
	 * Ignores cls__ and always constructs this class.
	 */
	public static TElXMLQualifyingPropertiesReference create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> cls__, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLQualifyingPropertiesReference result = new TElXMLQualifyingPropertiesReference(AVersion, AName, SupportedV141);
		return result;
	}

	public static TElXMLQualifyingPropertiesReference create(Class<? extends TElXMLAdESElement> cls__, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLQualifyingPropertiesReference result;
		// resolves create__fpcvirtualclassmethod__ on the given class and calls it
		CreateProcVar pv = new CreateProcVar();
		Class[] argTypes = new Class[] { Class.class, short.class, String.class, boolean.class };
		new CreateProcVar(cls__, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		result = pv.invoke(AVersion, AName, SupportedV141);
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	/**
	 * invoke boxes its three arguments and casts the reflective call's result to this class.
	 */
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
		}

		public final TElXMLQualifyingPropertiesReference invoke(short AVersion, String AName, boolean SupportedV141)
		{
			Object[] args = new Object[] { AVersion, AName, SupportedV141 };
			return (TElXMLQualifyingPropertiesReference) invokeObjectFunc(args);
		}
	}

}
