/*
 * Models a timestamp validation data element with optional Id and URI attributes and optional
 * certificate-values and revocation-values children. loadFromXML clears the object, checks the
 * element's local name (case-insensitively) and namespace against those held by the base class,
 * then reads the attributes and any matching children. saveToXML writes the same parts back and
 * skips the empty ones. The getters create the two children lazily, and clear and Destroy release
 * whatever child objects are stored, whether made here or passed to a setter.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLTimeStampValidationData extends TElXMLAdESElement
{	
	protected String FID;
	protected String FURI;
	protected TElXMLCertificateValues FCertificateValues;
	protected TElXMLRevocationValues FRevocationValues;

	/**
	 * Creates the child on first access with the base class's version, so after this call the
	 * child is non-null and a later clear or Destroy will release it.
	 */
	public final TElXMLCertificateValues getCertificateValues()
	{
		TElXMLCertificateValues result = null;

		if (FCertificateValues == null)
		{
			FCertificateValues = new TElXMLCertificateValues(
				super.FVersion);
		}
		result = FCertificateValues;
		return result;
	}

	public final TElXMLRevocationValues getRevocationValues()
	{
		TElXMLRevocationValues result = null;

		if (FRevocationValues == null)
		{
			FRevocationValues = new TElXMLRevocationValues(
				super.FVersion);
		}
		result = FRevocationValues;
		return result;
	}

	/**
	 * Uses the default element name and passes true for SupportedV141; ID and URI start empty and
	 * neither child exists until a getter or loadFromXML creates it.
	 */
	public TElXMLTimeStampValidationData(short AVersion)
	{
		super(AVersion, "TimeStampValidationData", true);
		FID = SBXMLDefs.EmptyXMLString;
		FURI = SBXMLDefs.EmptyXMLString;
		FCertificateValues = null;
		FRevocationValues = null;
	}
	
	public TElXMLTimeStampValidationData(short AVersion, String AName)
	{
		super(AVersion, AName, true);
		FID = SBXMLDefs.EmptyXMLString;
		FURI = SBXMLDefs.EmptyXMLString;
		FCertificateValues = null;
		FRevocationValues = null;
	}
	
	public TElXMLTimeStampValidationData(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		FID = SBXMLDefs.EmptyXMLString;
		FURI = SBXMLDefs.EmptyXMLString;
		FCertificateValues = null;
		FRevocationValues = null;
	}

	/**
	 * The SBUtils helpers take a one-slot array and may replace its content, so each field is
	 * reassigned from the slot afterwards; the base Destroy runs last, after this object's own
	 * fields are released.
	 */
	public void Destroy()
	{
		Object[] tempObj = new Object[1];
		tempObj[0] = FCertificateValues;
		SBUtils.freeAndNil(tempObj);
		FCertificateValues = (TElXMLCertificateValues)tempObj[0];
		tempObj[0] = FRevocationValues;
		SBUtils.freeAndNil(tempObj);
		FRevocationValues = (TElXMLRevocationValues)tempObj[0];
		String[] strTemp = new String[1];
		system.fpc_initialize_array_unicodestring(
			strTemp, 0);
		strTemp[0] = FID;
		SBUtils.releaseString(strTemp);
		FID = strTemp[0];
		system.fpc_initialize_array_unicodestring(
			strTemp, 0);
		strTemp[0] = FURI;
		SBUtils.releaseString(strTemp);
		FURI = strTemp[0];
		super.Destroy();
	}

	/**
	 * Resets the base state first, then the attributes, and releases both children so the getters
	 * build fresh ones on next use.
	 */
	public void clear()
	{
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		FURI = SBXMLDefs.EmptyXMLString;
		Object[] tempObj = new Object[1];
		tempObj[0] = FCertificateValues;
		SBUtils.freeAndNil(tempObj);
		FCertificateValues = (TElXMLCertificateValues)tempObj[0];
		tempObj[0] = FRevocationValues;
		SBUtils.freeAndNil(tempObj);
		FRevocationValues = (TElXMLRevocationValues)tempObj[0];
	}

	/**
	 * True only when ID and URI are each null or zero-length and each child is absent or reports
	 * itself empty; for example ID "" with URI "#ts" gives false.
	 */
	public boolean isEmpty()
	{
		boolean result = false;
		int tempOne = 0;
		int tempTwo = 0;

		if (FID == null)
			tempOne = 0;
		else
			tempOne = FID.length();
		
		if (tempOne == 0)
		{
			if (FURI == null)
				tempTwo = 0;
			else
				tempTwo = FURI.length();

			if (tempTwo == 0 &&
				(FCertificateValues == null || FCertificateValues.isEmpty()) &&
				(FRevocationValues == null || FRevocationValues.isEmpty()))
			{
				result = true;
				return result;
			}
		}
		result = false;
		return result;
	}

	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement tempClass;

		// Clearing happens before the null and name checks, so a call that throws still leaves the
		// object empty.
		clear();

		if (Element == null)
		{
			throw new EElXMLAdESError(725003, "No XML element available.");
		}

		// Both local names are lower-cased before comparing, so "timestampvalidationdata" matches
		// the default name, but the namespace URI must match exactly.
		if (!(Element instanceof TElXMLDOMElement) ||
			system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()),
			SBStrUtils.lowerCase(super.FName)) != 0 ||
			system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(),
			super.FNamespaceURI) != 0)
		{
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		}
		
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		FURI = Element.getAttribStrings("URI");
		// Children are looked up only in the XAdES 1.3.2 namespace; a child that is not found
		// leaves its field null after the earlier clear.
		tempClass = SBXMLSec.findChildElementXAdES(
			Element, "CertificateValues", "http://uri.etsi.org/01903/v1.3.2#");

		if (tempClass != null)
		{
			getCertificateValues().loadFromXML(tempClass);
		}
		tempClass = SBXMLSec.findChildElementXAdES(
			Element, "RevocationValues", "http://uri.etsi.org/01903/v1.3.2#");

		if (tempClass != null)
		{
			getRevocationValues().loadFromXML(tempClass);
		}
	}

	/**
	 * An object with no ID, no URI and no non-empty child still produces a bare element in the
	 * base class's namespace and name.
	 */
	public TElXMLDOMElement saveToXML(
		TElXMLDOMDocument Document,
		TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement child = null;
		int tempOne = 0;
		int tempTwo = 0;

		if (Document == null)
		{
			throw new EElXMLAdESError(725002, "No XML document available.");
		}
		result = Document.createElementNS(
			super.FNamespaceURI, super.FName);

		if (FID == null)
			tempOne = 0;
		else
			tempOne = FID.length();
		
		if (tempOne > 0)
		{
			result.setAttribStrings("Id", FID);
		}

		if (FURI == null)
			tempTwo = 0;
		else
			tempTwo = FURI.length();

		if (tempTwo > 0)
		{
			result.setAttribStrings("URI", FURI);
		}

		if (FCertificateValues != null && !FCertificateValues.isEmpty())
		{
			// Without a formatter the child serializes itself and is appended here; with one, the
			// formatter receives the parent, the child and the document and does the appending.
			if (Formatter == null)
			{
				child = FCertificateValues.saveToXML(Document);
				result.appendChild(child);
			}
			else
			{
				Formatter.appendElement(result, FCertificateValues, Document);
			}
		}

		if (FRevocationValues != null && !FRevocationValues.isEmpty())
		{
			if (Formatter == null)
			{
				child = FRevocationValues.saveToXML(Document);
				result.appendChild(child);
			}
			else
			{
				Formatter.appendElement(result, FRevocationValues, Document);
			}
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

	/**
	 * Stores the given object as the child; from then on clear and Destroy release it.
	 */
	public void setCertificateValues(TElXMLCertificateValues value)
	{
		FCertificateValues = value;
	}

	public void setRevocationValues(TElXMLRevocationValues value)
	{
		FRevocationValues = value;
	}

	/**
	 * Leaves every field at its Java default of null; isEmpty and saveToXML treat a null ID or URI
	 * as empty.
	 */
	public TElXMLTimeStampValidationData()
	{
	}

	/**
	 * Ignores cls and always builds this exact class from the three arguments.
	 */
	public static TElXMLTimeStampValidationData create__fpcvirtualclassmethod__(
		Class<? extends TElXMLAdESElement> cls,
		short AVersion,
		String AName,
		boolean SupportedV141)
	{
		Object classType = null;
		TElXMLTimeStampValidationData result = new TElXMLTimeStampValidationData(
			AVersion, AName, SupportedV141);
		return result;
	}

	public static TElXMLTimeStampValidationData create(
		Class<? extends TElXMLAdESElement> cls,
		short AVersion,
		String AName,
		boolean SupportedV141)
	{
		CreateProcVar procVar = new CreateProcVar();
		Object classType = null;
		// the virtual class method is resolved by name on the given class
		((CreateProcVar)new CreateProcVar(cls, "create__fpcvirtualclassmethod__",
			new Class[] { Class.class, short.class, String.class, boolean.class } )).
			fpcDeepCopy(procVar);
		// The bound method receives the version, name and flag boxed in an object array, and its
		// result is cast to this class.
		TElXMLTimeStampValidationData result = ((CreateProcVar)procVar).
			invoke(AVersion, AName, SupportedV141);
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	/**
	 * Wraps a method resolved by name, or taken from a TMethod, so create can call it with typed
	 * arguments through invokeObjectFunc.
	 */
	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, Class[] params)
		{
			super(inst, methodName, params);
		}

		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}

		public CreateProcVar()
		{
		}

		public final TElXMLTimeStampValidationData invoke(
			short AVersion,
			String AName,
			boolean SupportedV141)
		{
			TElXMLTimeStampValidationData result = null;
			result = (TElXMLTimeStampValidationData)invokeObjectFunc(
				new Object[] { AVersion, AName, SupportedV141 } );
			return result;
		}
	}

	/**
	 * The helper has an empty body, so loading the class does nothing further here.
	 */
	static 
	{
		fpc_init_typed_consts_helper();
	}
}
