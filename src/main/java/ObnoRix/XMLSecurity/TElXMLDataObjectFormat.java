/*
 * Holds the five properties of a data object format (a description, an object identifier, a MIME
 * type, an encoding and an ObjectReference attribute) and moves them between fields and an XML
 * element. loadFromXML first calls clear. It then checks the element's local name and namespace
 * against FName and FNamespaceURI, and reads the attribute and up to four child elements.
 * saveToXML builds a new element, always writes the attribute, and adds each child only when its
 * value is non-empty, either directly or through an optional formatter. The identifier is made
 * lazily by getObjectIdentifier, so isEmpty and saveToXML treat a null identifier as empty.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLDataObjectFormat extends TElXMLAdESElement 
{
	/**
	 * Stays null until getObjectIdentifier or setObjectIdentifier assigns it; clear keeps the
	 * instance and clears its contents instead of dropping it.
	 */
	protected TElXMLObjectIdentifier FObjectIdentifier ;
	/**
	 * isEmpty and saveToXML treat a null string field and a zero-length one alike, as absent.
	 */
	protected String FMimeType        ;
	protected String FDescription     ;
	protected String FObjectReference ;
	protected String FEncoding        ;
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	/* **************************** Public interface ************************** */
	
	public final TElXMLObjectIdentifier getObjectIdentifier()
	{
		TElXMLObjectIdentifier result = null;
		// The first call builds an identifier with this element's FVersion, so the getter never
		// returns null; loadFromXML relies on this when it finds an ObjectIdentifier child.
		if (this.FObjectIdentifier == null) this.FObjectIdentifier = new TElXMLObjectIdentifier(this.FVersion);
		result = this.FObjectIdentifier;
		return result;
	}
	
	/* **************************** Public methods **************************** */
	
	public TElXMLDataObjectFormat(short AVersion)
	{
		// Uses the element name "DataObjectFormat" and passes false for SupportedV141.
		super(AVersion, "DataObjectFormat", false);
		this.FDescription     = SBXMLDefs.EmptyXMLString;
		this.FObjectReference = SBXMLDefs.EmptyXMLString;
		this.FMimeType        = SBXMLDefs.EmptyXMLString;
		this.FEncoding        = SBXMLDefs.EmptyXMLString;
		this.FObjectIdentifier =  null;
	}
	
	
	public TElXMLDataObjectFormat(short AVersion, String AName)
	{
		super(AVersion, AName, false);
		this.FDescription     = SBXMLDefs.EmptyXMLString;
		this.FObjectReference = SBXMLDefs.EmptyXMLString;
		this.FMimeType        = SBXMLDefs.EmptyXMLString;
		this.FEncoding        = SBXMLDefs.EmptyXMLString;
		this.FObjectIdentifier =  null;
	}
	
	
	public TElXMLDataObjectFormat(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		this.FDescription     = SBXMLDefs.EmptyXMLString;
		this.FObjectReference = SBXMLDefs.EmptyXMLString;
		this.FMimeType        = SBXMLDefs.EmptyXMLString;
		this.FEncoding        = SBXMLDefs.EmptyXMLString;
		this.FObjectIdentifier =  null;
	}
	
	/**
	 * Leaves every field at its Java default of null, which isEmpty treats as empty.
	 */
	public TElXMLDataObjectFormat()
	{
	}
	
	public void Destroy()
	{
		// Frees the owned identifier and releases the four strings, calling the parent's Destroy
		// last.
		Object[] objRef = new Object[] { this.FObjectIdentifier };
		SBUtils.freeAndNil(objRef);
		this.FObjectIdentifier = (TElXMLObjectIdentifier)objRef[0];
		String[] strRef = new String[] { this.FDescription };
		SBUtils.releaseString(strRef);
		this.FDescription = strRef[0];
		strRef = new String[] { this.FObjectReference };
		SBUtils.releaseString(strRef);
		this.FObjectReference = strRef[0];
		strRef = new String[] { this.FMimeType };
		SBUtils.releaseString(strRef);
		this.FMimeType = strRef[0];
		strRef = new String[] { this.FEncoding };
		SBUtils.releaseString(strRef);
		this.FEncoding = strRef[0];
		super.Destroy();
	}
	
	public void clear()
	{
		// The parent's state is reset first; the identifier is cleared in place, so a reference
		// already taken from getObjectIdentifier stays usable.
		super.clear();
		this.FDescription = SBXMLDefs.EmptyXMLString;
		if (this.FObjectIdentifier != null) this.FObjectIdentifier.clear();
		this.FObjectReference = SBXMLDefs.EmptyXMLString;
		this.FMimeType = SBXMLDefs.EmptyXMLString;
		this.FEncoding = SBXMLDefs.EmptyXMLString;
	}
	
	public boolean isEmpty()
	{
		 boolean result = false;
		 // True only when all four strings have zero length (null counts as zero) and the
		 // identifier is null or reports empty. For example, setting only MimeType to "text/xml"
		 // makes this false.
		 result = ((this.FDescription == null)?0:this.FDescription.length()) == 0 && ((this.FMimeType == null)?0:this.FMimeType.length()) == 0 && ((this.FEncoding == null)?0:this.FEncoding.length()) == 0 && ((this.FObjectReference == null)?0:this.FObjectReference.length()) == 0 && ((this.FObjectIdentifier == null) || this.FObjectIdentifier.isEmpty());
		return result;
	}
	
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement X = null;
		// Runs before the null check, so the previous contents are gone even when loading then
		// throws.
		this.clear();
		if (Element == null) throw new EElXMLAdESError(725003, "No XML element available.");
		// local name is compared case-insensitively, namespace exactly
		if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(this.FName)) != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), this.FNamespaceURI) != 0) 
		{
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		}
		this.FXMLElement = Element;
		// The attribute is read whether or not it is present on the element.
		this.FObjectReference = Element.getAttribStrings("ObjectReference");
		// Each child is looked up in FNamespaceURI; a missing child leaves its field at the value
		// that clear set.
		X = SBXMLSec.findChildElementXAdES(Element, "Description", this.FNamespaceURI);
		if (X != null) this.FDescription = SBXMLUtils.getStrictTextFromXMLElement(X);
		X = SBXMLSec.findChildElementXAdES(Element, "ObjectIdentifier", this.FNamespaceURI);
		// Goes through the getter so the identifier exists before it is loaded.
		if (X != null) this.getObjectIdentifier().loadFromXML(X);
		X = SBXMLSec.findChildElementXAdES(Element, "MimeType", this.FNamespaceURI);
		if (X != null) this.FMimeType = SBXMLUtils.getStrictTextFromXMLElement(X);
		X = SBXMLSec.findChildElementXAdES(Element, "Encoding", this.FNamespaceURI);
		if (X != null) this.FEncoding = SBXMLUtils.getStrictTextFromXMLElement(X);
	}
	
	
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement Result = null;
		TElXMLDOMElement T = null;
		if (Document == null) throw new EElXMLAdESError(725002, "No XML document available.");
		Result = Document.createElementNS(this.FNamespaceURI, this.FName);
		// The new element becomes FXMLElement before its children are built.
		this.FXMLElement = Result;
		// Written even when FObjectReference is empty, unlike the child elements below.
		Result.setAttribStrings("ObjectReference", this.FObjectReference);
		// Children follow in the fixed order Description, ObjectIdentifier, MimeType, Encoding.
		// With a formatter, the formatter appends each child (level 0); without one, the text is
		// added and the child appended directly.
		if (((this.FDescription == null)?0:this.FDescription.length()) > 0) 
		{
			T = Document.createElementNS(this.FNamespaceURI, "Description");
			if (Formatter == null) 
			{
				SBXMLUtils.addTextToXMLElement(this.FDescription, T);
				Result.appendChild(T);
			}
			else 
			{
				Formatter.appendElementWithText(Result, T, this.FDescription, (short)0);
			}
		}
		// Reads the field rather than the getter, so saving never creates an identifier; a null or
		// empty one is left out.
		if ((this.FObjectIdentifier != null) && (!this.FObjectIdentifier.isEmpty())) 
		{
			if (Formatter == null) 
			{
				T = this.FObjectIdentifier.saveToXML(Document);
				Result.appendChild(T);
			}
			else 
			{
				Formatter.appendElement(Result, this.FObjectIdentifier, Document);
			}
		}
		if (((this.FMimeType == null)?0:this.FMimeType.length()) > 0) 
		{
			T = Document.createElementNS(this.FNamespaceURI, "MimeType");
			if (Formatter == null) 
			{
				SBXMLUtils.addTextToXMLElement(this.FMimeType, T);
				Result.appendChild(T);
			}
			else 
			{
				Formatter.appendElementWithText(Result, T, this.FMimeType, (short)0);
			}
		}
		if (((this.FEncoding == null)?0:this.FEncoding.length()) > 0) 
		{
			T = Document.createElementNS(this.FNamespaceURI, "Encoding");
			if (Formatter == null) 
			{
				SBXMLUtils.addTextToXMLElement(this.FEncoding, T);
				Result.appendChild(T);
			}
			else 
			{
				Formatter.appendElementWithText(Result, T, this.FEncoding, (short)0);
			}
		}
		return Result;
	}
	
	public String getDescription()
	{
		String result = "";
		result = this.FDescription;
		return result;
	}
	
	public void setDescription(String value)
	{
		this.FDescription = value;
	}
	
	/**
	 * Replaces the held reference as given; Destroy later frees whichever instance is held here.
	 */
	public void setObjectIdentifier(TElXMLObjectIdentifier value)
	{
		this.FObjectIdentifier = value;
	}
	
	public String getMimeType()
	{
		String result = "";
		result = this.FMimeType;
		return result;
	}
	
	public void setMimeType(String value)
	{
		this.FMimeType = value;
	}
	
	public String getEncoding()
	{
		String result = "";
		result = this.FEncoding;
		return result;
	}
	
	public void setEncoding(String value)
	{
		this.FEncoding = value;
	}
	
	public String getObjectReference()
	{
		String result = "";
		result = this.FObjectReference;
		return result;
	}
	
	public void setObjectReference(String value)
	{
		this.FObjectReference = value;
	}
	
	/**
	 * The target of the reflective dispatch in create; it ignores cls_inst__ and always builds
	 * this class with the three arguments.
	 */
	public static TElXMLDataObjectFormat create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> cls_inst__, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLDataObjectFormat result = null;
		result = new TElXMLDataObjectFormat(AVersion, AName, SupportedV141);
		return result;
	}
	
	/**
	 * Binds a proc var to the method create__fpcvirtualclassmethod__ found on cls_inst__ by name
	 * and parameter types, copies it into procVar, and invokes it with the three arguments.
	 */
	public static TElXMLDataObjectFormat create(Class<? extends TElXMLAdESElement> cls_inst__, short AVersion, String AName, boolean SupportedV141)
	{
		VirtualClassMethodProcVar procVar;
		procVar = new VirtualClassMethodProcVar();
		((VirtualClassMethodProcVar) new VirtualClassMethodProcVar(cls_inst__, "create__fpcvirtualclassmethod__", new Class[] { Class.class, short.class, String.class, boolean.class })).fpcDeepCopy(procVar);
		TElXMLDataObjectFormat result = null;
		result = ((VirtualClassMethodProcVar) procVar).invoke(AVersion, AName, SupportedV141);
		return result;
	}
	
	private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
	{
		public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		
		public VirtualClassMethodProcVar(TMethod meth)
		{
			super(meth);
		}
		
		
		public VirtualClassMethodProcVar()
		{
		}
		
		/**
		 * Boxes the three arguments, passes them to the bound method, and casts the returned
		 * object to this class.
		 */
		public final TElXMLDataObjectFormat invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLDataObjectFormat result = null;
			result = (TElXMLDataObjectFormat)invokeObjectFunc(new Object[] { AVersion, AName, SupportedV141 });
			return result;
		}
		
	}
	
	/**
	 * Empty; runs from the static initializer.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}
	
}
