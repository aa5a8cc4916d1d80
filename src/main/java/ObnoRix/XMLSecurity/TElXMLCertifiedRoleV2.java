/*
 * Models a certified role that may carry an X.509 attribute certificate, held as encapsulated PKI
 * data, and another attribute certificate, held as any-type content. Both children are created
 * lazily by their getters, so a null field means that part was never touched or was cleared.
 * isEmpty, saveToXML and assign read the fields directly, so absent parts are not created.
 * loadFromXML clears the object, checks the element's name and namespace, and fills the children
 * it finds. saveToXML writes back only the non-empty children, either directly or through a
 * formatter.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

/* *
 * The XML-friendly representation of a certified role.
 *  */
public class TElXMLCertifiedRoleV2 extends TElXMLEncapsulatedPKIData
{
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	protected TElXMLEncapsulatedPKIData FX509AttributeCertificate;
	protected TElXMLAnyType FOtherAttributeCertificate;
	/* property getters/setters */
	public final TElXMLEncapsulatedPKIData getX509AttributeCertificate()
	{
		TElXMLEncapsulatedPKIData result = null;
		// The child is created on first access with the current FVersion and a fixed element name,
		// so callers never get null back.
		if (FX509AttributeCertificate == null)
		{
			FX509AttributeCertificate = new TElXMLEncapsulatedPKIData(FVersion, "X509AttributeCertificate" );
		}
		
		result = FX509AttributeCertificate;
		return result;
	}
	
	public final TElXMLAnyType getOtherAttributeCertificate()
	{
		TElXMLAnyType result = null;
		if (FOtherAttributeCertificate == null)
		{
			FOtherAttributeCertificate = new TElXMLAnyType(FVersion, "OtherAttributeCertificate" );
		}
		
		result = FOtherAttributeCertificate;
		return result;
	}
	
	public TElXMLCertifiedRoleV2(short AVersion)
	{
		this(AVersion, "CertifiedRole" );
	}
	public TElXMLCertifiedRoleV2(short AVersion, String AName)
	{
		super(AVersion, AName, false);
		FX509AttributeCertificate = null;
		FOtherAttributeCertificate = null;
	}
	public TElXMLCertifiedRoleV2(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		FX509AttributeCertificate = null;
		FOtherAttributeCertificate = null;
	}
	/**
	 * Both lazily created children are freed before the base destructor runs. freeAndNil works on
	 * a one-slot array, and the field is then set to whatever the helper leaves in that slot.
	 */
	public void Destroy()
	{
		{
			Object[] tempVar_a0 = new Object[]{FX509AttributeCertificate};
			SBUtils.freeAndNil(tempVar_a0);
			FX509AttributeCertificate = (TElXMLEncapsulatedPKIData) tempVar_a0[0];
		}
		{
			Object[] tempVar_a1 = new Object[]{FOtherAttributeCertificate};
			SBUtils.freeAndNil(tempVar_a1);
			FOtherAttributeCertificate = (TElXMLAnyType) tempVar_a1[0];
		}
		super.Destroy();
	}
	public void assign(TElXMLAdESElement Source)
	{
		TElXMLCertifiedRoleV2 Role = null;
		
		// The type is checked before super.assign, so a mismatched source throws while this object
		// is still untouched.
		if (!(Source instanceof TElXMLCertifiedRoleV2))
		{
			throw new EElXMLAdESError(726275, "Invalid type cast");
		}
		
		super.assign(Source);
		Role = (TElXMLCertifiedRoleV2) Source;
		// The source's fields are read rather than its getters, which avoids creating empty
		// children on the source. A part the source lacks is not created here.
		if (Role.FX509AttributeCertificate != null)
		{
			getX509AttributeCertificate().assign(Role.FX509AttributeCertificate);
		}
		
		if (Role.FOtherAttributeCertificate != null)
		{
			getOtherAttributeCertificate().assign(Role.FOtherAttributeCertificate);
		}
		
	}
	/**
	 * Base state is cleared first. The children are then freed and nulled, so the next getter call
	 * builds fresh, empty ones.
	 */
	public void clear()
	{
		super.clear();
		{
			Object[] tempVar_a0 = new Object[]{FX509AttributeCertificate};
			SBUtils.freeAndNil(tempVar_a0);
			FX509AttributeCertificate = (TElXMLEncapsulatedPKIData) tempVar_a0[0];
		}
		{
			Object[] tempVar_a1 = new Object[]{FOtherAttributeCertificate};
			SBUtils.freeAndNil(tempVar_a1);
			FOtherAttributeCertificate = (TElXMLAnyType) tempVar_a1[0];
		}
	}
	public boolean isEmpty()
	{
		boolean result = false;
		// Only the two children count. A role with neither child, or with both children empty, is
		// empty whatever the base fields hold.
		if ((FX509AttributeCertificate == null || FX509AttributeCertificate.isEmpty()) && (FOtherAttributeCertificate == null || FOtherAttributeCertificate.isEmpty()))
		{
			result = true;
		}
		else
		{
			result = false;
		}
		
		return result;
	}
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement Child = null;
		TElXMLDOMElement T = null;
		// Because clearing comes first, a load that fails the element check leaves the role
		// cleared.
		clear();
		if (Element != null)
		{
			if (Element instanceof TElXMLDOMElement)
			{
				// The local name is compared case-insensitively with FName, but the namespace must
				// equal FNamespaceURI exactly. For example, an element named certifiedrole in the
				// right namespace is accepted when FName is CertifiedRole.
				if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(((TElXMLDOMNode) Element).getLocalName()), SBStrUtils.lowerCase(FName)) != 0 || system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getNamespaceURI(), FNamespaceURI) != 0)
				{
					throw new EElXMLAdESError(725009, "Invalid XML element.");
				}
			}
			else
			{
				throw new EElXMLAdESError(725009, "Invalid XML element.");
			}
			
			FXMLElement = Element;
			// Each child is looked up within FNamespaceURI. A missing child leaves its field null
			// instead of creating an empty part.
			Child = SBXMLSec.findChildElementXAdES(Element, "X509AttributeCertificate", FNamespaceURI);
			if (Child != null)
			{
				getX509AttributeCertificate().loadFromXML(Child);
			}
			
			T = SBXMLSec.findChildElementXAdES(Element, "OtherAttributeCertificate", FNamespaceURI);
			if (T != null)
			{
				getOtherAttributeCertificate().loadFromXML(T);
			}
			
		}
		else
		{
			throw new EElXMLAdESError(725003, "No XML element available.");
		}
		
	}
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		Object Result = null;
		TElXMLDOMElement T = null;
		
		if (Document != null)
		{
			// The element is created even when both children are empty, which yields an element
			// with no children.
			Result = Document.createElementNS(FNamespaceURI, FName);
			FXMLElement = (TElXMLDOMElement) Result;
			// Empty or never-created parts are skipped. With no formatter the child is serialized
			// and appended directly; otherwise the formatter does the appending.
			if (FX509AttributeCertificate != null && !FX509AttributeCertificate.isEmpty())
			{
				if (Formatter == null)
				{
					T = FX509AttributeCertificate.saveToXML(Document);
					((TElXMLDOMNode)Result).appendChild(T);
				}
				else
				{
					Formatter.appendElement((TElXMLDOMElement) Result, FX509AttributeCertificate, Document);
				}
				
			}
			
			// The same rule applies as for the X.509 part.
			if (FOtherAttributeCertificate != null && !FOtherAttributeCertificate.isEmpty())
			{
				if (Formatter == null)
				{
					T = FOtherAttributeCertificate.saveToXML(Document);
					((TElXMLDOMNode)Result).appendChild(T);
				}
				else
				{
					Formatter.appendElement((TElXMLDOMElement) Result, FOtherAttributeCertificate, Document);
				}
				
			}
			
		}
		else
		{
			throw new EElXMLAdESError(725002, "No XML document available.");
		}
		
		return (TElXMLDOMElement) Result;
	}
	public TElXMLCertifiedRoleV2()
	{
	}
	/**
	 * This is the target of the by-name lookup in create; c is ignored here.
	 */
	public static TElXMLCertifiedRoleV2 create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLCertifiedRoleV2 Result = null;
		Result = new TElXMLCertifiedRoleV2(AVersion, AName, SupportedV141);
		return Result;
	}
	public static TElXMLCertifiedRoleV2 create(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
	{
		__fpc_virtualclassmethod_pv_t1113 procVar = new __fpc_virtualclassmethod_pv_t1113();
		TElXMLCertifiedRoleV2 Result = null;
		// resolve the class method by name so that descendants' overrides are called
		new __fpc_virtualclassmethod_pv_t1113( c,
		"create__fpcvirtualclassmethod__", new Class[]{Class.class, short.class, String.class, boolean.class}).fpcDeepCopy(procVar);
		Result = procVar.invoke(AVersion, AName, SupportedV141);
		return Result;
	}
	
	private static final class __fpc_virtualclassmethod_pv_t1113 extends FpcBaseProcVarType
	{
		public __fpc_virtualclassmethod_pv_t1113(Object inst, String methodName, Class[] argTypes) 
		{
			super(inst, methodName, argTypes);
		}
		public __fpc_virtualclassmethod_pv_t1113(TMethod meth)
		{
			super(meth);
		}
		public __fpc_virtualclassmethod_pv_t1113()
		{
		}
		public final TElXMLCertifiedRoleV2 invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLCertifiedRoleV2 Result = null;
			Result = (TElXMLCertifiedRoleV2) invokeObjectFunc(new Object[]{ AVersion, AName, SupportedV141});
			return Result;
		}
	}
	public static void fpc_init_typed_consts_helper()
	{
	}
}
