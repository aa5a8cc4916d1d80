/*
 * Models an XAdES QualifyingProperties element: an Id and a Target attribute plus optional signed
 * and unsigned property children, which it reads from and writes to a DOM tree. loadFromXML clears
 * the object, checks the element's local name (ignoring case) and its namespace (exactly), reads
 * both attributes and passes each child it finds to a child object created by its getter.
 * saveToXML builds the element in the object's namespace, declares the prefixes, writes the
 * attributes and appends only non-empty children, either directly or through a formatter. Both
 * methods record the DOM element they read or built in FXMLElement.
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

public class TElXMLQualifyingProperties extends TElXMLAdESElement
{
	/**
	 * Holds the Id attribute; when it is null or empty, saveToXML leaves the attribute out.
	 */
	protected String FID;
	/**
	 * Holds the Target attribute, which saveToXML writes even when it is empty.
	 */
	protected String FTarget;
	/**
	 * Null means absent; the getter creates it on first use, and clear and Destroy free it.
	 */
	protected TElXMLSignedProperties FSignedProperties;
	protected TElXMLUnsignedProperties FUnsignedProperties;
	/**
	 * Prefix declared for this element's namespace when saving; the v1.4.1 prefix below is
	 * declared only when FVersion is 4.
	 */
	protected String FXAdESPrefix;
	protected String FXAdESv141Prefix;

	static
	{
		fpc_init_typed_consts_helper();
	}

	/**
	 * After the first call the result is never null, but a child that has only been created this
	 * way is still empty, so isEmpty and saveToXML treat it as absent.
	 */
	public final TElXMLSignedProperties getSignedProperties()
	{
		TElXMLSignedProperties result = null;
		if (FSignedProperties == null)
		{
			// The child takes this element's version, so both describe the same XAdES version.
			FSignedProperties = new TElXMLSignedProperties(super.FVersion);
		}
		result = FSignedProperties;
		return result;
	}
	
	public final TElXMLUnsignedProperties getUnsignedProperties()
	{
		TElXMLUnsignedProperties result = null;
		if (FUnsignedProperties == null)
		{
			FUnsignedProperties = new TElXMLUnsignedProperties(super.FVersion);
		}
		result = FUnsignedProperties;
		return result;
	}
	
	public TElXMLQualifyingProperties(short AVersion)
	{
		super(AVersion, "QualifyingProperties", false);
		FXAdESPrefix = "xades";
		FXAdESv141Prefix = "xadesv141";
		FID = ObnoRix.XML.SBXMLDefs.EmptyXMLString;
		FTarget = ObnoRix.XML.SBXMLDefs.EmptyXMLString;
		FSignedProperties = null;
		FUnsignedProperties = null;
	}

	public TElXMLQualifyingProperties(short AVersion, String AName)
	{
		super(AVersion, AName, false);
		FXAdESPrefix = "xades";
		FXAdESv141Prefix = "xadesv141";
		FID = ObnoRix.XML.SBXMLDefs.EmptyXMLString;
		FTarget = ObnoRix.XML.SBXMLDefs.EmptyXMLString;
		FSignedProperties = null;
		FUnsignedProperties = null;
	}

	public TElXMLQualifyingProperties(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		FXAdESPrefix = "xades";
		FXAdESv141Prefix = "xadesv141";
		FID = ObnoRix.XML.SBXMLDefs.EmptyXMLString;
		FTarget = ObnoRix.XML.SBXMLDefs.EmptyXMLString;
		FSignedProperties = null;
		FUnsignedProperties = null;
	}

	/**
	 * Each field is wrapped in a one-element array so the helper can replace the reference;
	 * copying element 0 back stores that value in the field. The children are freed before the
	 * strings, and the base class is torn down last.
	 */
	public  void Destroy()
	{
		{
			Object[] TempObj = new Object[] { FSignedProperties };
			SBUtils.freeAndNil(TempObj);
			FSignedProperties = (TElXMLSignedProperties)TempObj[0];
		}
		{
			Object[] TempObj = new Object[] { FUnsignedProperties };
			SBUtils.freeAndNil(TempObj);
			FUnsignedProperties = (TElXMLUnsignedProperties)TempObj[0];
		}
		{
			String[] TempStr = new String[] { FID };
			SBUtils.releaseString(TempStr);
			FID = TempStr[0];
		}
		{
			String[] TempStr = new String[] { FTarget };
			SBUtils.releaseString(TempStr);
			FTarget = TempStr[0];
		}
		{
			String[] TempStr = new String[] { FXAdESPrefix };
			SBUtils.releaseString(TempStr);
			FXAdESPrefix = TempStr[0];
		}
		{
			String[] TempStr = new String[] { FXAdESv141Prefix };
			SBUtils.releaseString(TempStr);
			FXAdESv141Prefix = TempStr[0];
		}
		super.Destroy();
	}

	public  void clear()
	{
		// The base state is reset first. The children are freed and set to null, so the next
		// getter call creates fresh, empty ones.
		super.clear();
		FID = ObnoRix.XML.SBXMLDefs.EmptyXMLString;
		FTarget = ObnoRix.XML.SBXMLDefs.EmptyXMLString;
		{
			Object[] TempObj = new Object[] { FSignedProperties };
			SBUtils.freeAndNil(TempObj);
			FSignedProperties = (TElXMLSignedProperties)TempObj[0];
		}
		{
			Object[] TempObj = new Object[] { FUnsignedProperties };
			SBUtils.freeAndNil(TempObj);
			FUnsignedProperties = (TElXMLUnsignedProperties)TempObj[0];
		}
	}

	public  boolean isEmpty()
	{
		boolean result = false;
		// Example: Id "" and Target null, with SignedProperties created by its getter but empty
		// and UnsignedProperties null, gives true.
		result = (((FID == null) ? 0 : FID.length()) == 0) && (((FTarget == null) ? 0 : FTarget.length()) == 0) && ((FSignedProperties == null) || FSignedProperties.isEmpty()) && ((FUnsignedProperties == null) || FUnsignedProperties.isEmpty());
		return result;
	}

	public  void loadFromXML(ObnoRix.XML.TElXMLDOMElement Element)
	{
		TElXMLDOMElement ChildElement = null;
		// Clearing comes before validation, so if the element is rejected the object is left empty
		// rather than holding its old values.
		clear();
		if (Element != null)
		{
			// Both local names are lowercased before comparing, so "qualifyingproperties" matches
			// FName "QualifyingProperties"; the namespace URI must match exactly.
			if (!(Element instanceof TElXMLDOMElement) || (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(FName)) != 0) || (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0))
			{
				throw new EElXMLAdESError(725009, "Invalid XML element.");
			}
			FXMLElement = (TElXMLDOMElement)Element;
			FID = Element.getAttribStrings("Id");
			FTarget = Element.getAttribStrings("Target");
			// Children are looked up by name in this element's namespace; if one is missing, its
			// field stays null after the earlier clear.
			ChildElement = ObnoRix.XMLSecurity.SBXMLSec.findChildElementXAdES(Element, "SignedProperties", FNamespaceURI);
			if (ChildElement != null)
			{
				getSignedProperties().loadFromXML(ChildElement);
			}
			ChildElement = ObnoRix.XMLSecurity.SBXMLSec.findChildElementXAdES(Element, "UnsignedProperties", FNamespaceURI);
			if (ChildElement != null)
			{
				getUnsignedProperties().loadFromXML(ChildElement);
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
			// Declares FXAdESPrefix for FNamespaceURI on the new element.
			ObnoRix.XML.SBXMLUtils.addPrefixes(result, FXAdESPrefix, FNamespaceURI);
			// Version 4 also declares the v1.4.1 namespace, under FXAdESv141Prefix.
			if (FVersion == 4)
			{
				ObnoRix.XML.SBXMLUtils.addPrefixes(result, FXAdESv141Prefix, "http://uri.etsi.org/01903/v1.4.1#");
			}
			result.setAttribStrings("Target", FTarget);
			if (((FID == null) ? 0 : FID.length()) > 0)
			{
				result.setAttribStrings("Id", FID);
			}
			// A child is written only if it exists and is not empty. Without a formatter it
			// serializes itself and is appended; with one, the formatter appends it.
			if ((FSignedProperties != null) && !FSignedProperties.isEmpty())
			{
				if (Formatter == null)
				{
					ChildElement = FSignedProperties.saveToXML(Document);
					result.appendChild(ChildElement);
				}
				else
				{
					Formatter.appendElement(result, (TElXMLCustomElement) FSignedProperties, Document);
				}
			}
			if ((FUnsignedProperties != null) && !FUnsignedProperties.isEmpty())
			{
				if (Formatter == null)
				{
					ChildElement = FUnsignedProperties.saveToXML(Document);
					result.appendChild(ChildElement);
				}
				else
				{
					Formatter.appendElement(result, (TElXMLCustomElement) FUnsignedProperties, Document);
				}
			}
		}
		else
		{
			throw new EElXMLAdESError(725002, "No XML document available.");
		}
		return result;
	}

	public String getXAdESPrefix()
	{
		String result = "";
		result = FXAdESPrefix;
		return result;
	}

	public void setXAdESPrefix(String value)
	{
		FXAdESPrefix = value;
	}

	public String getXAdESv141Prefix()
	{
		String result = "";
		result = FXAdESv141Prefix;
		return result;
	}

	public void setXAdESv141Prefix(String value)
	{
		FXAdESv141Prefix = value;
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

	public String getTarget()
	{
		String result = "";
		result = FTarget;
		return result;
	}

	public void setTarget(String value)
	{
		FTarget = value;
	}

	/**
	 * The object given replaces the current reference and is then freed by clear and Destroy.
	 */
	public void setSignedProperties(TElXMLSignedProperties value)
	{
		FSignedProperties = value;
	}

	public void setUnsignedProperties(TElXMLUnsignedProperties value)
	{
		FUnsignedProperties = value;
	}

	/**
	 * No field is initialized here, so both prefixes and strings stay null.
	 */
	public TElXMLQualifyingProperties()
	{
	}

	/**
	 * Ignores cls__ and always builds this class from the three remaining arguments.
	 */
	public static TElXMLQualifyingProperties create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> cls__, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLQualifyingProperties result = new TElXMLQualifyingProperties(AVersion, AName, SupportedV141);
		return result;
	}

	public static TElXMLQualifyingProperties create(Class<? extends TElXMLAdESElement> cls__, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLQualifyingProperties result;
		// resolves create__fpcvirtualclassmethod__ on the given class and calls it
		CreateProcVar pv = new CreateProcVar();
		Class[] argTypes = new Class[] { Class.class, short.class, String.class, boolean.class };
		// The method found on cls__ is copied into pv by fpcDeepCopy before pv is invoked.
		new CreateProcVar(cls__, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		result = pv.invoke(AVersion, AName, SupportedV141);
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	/**
	 * Wraps a method reference; invoke boxes the arguments into an array and casts the returned
	 * object to this class.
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

		public final TElXMLQualifyingProperties invoke(short AVersion, String AName, boolean SupportedV141)
		{
			Object[] args = new Object[] { AVersion, AName, SupportedV141 };
			return (TElXMLQualifyingProperties) invokeObjectFunc(args);
		}
	}

}
