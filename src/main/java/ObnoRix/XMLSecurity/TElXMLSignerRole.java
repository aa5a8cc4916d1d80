/*
 * Holds a signer-role element with two owned lists, claimed roles and certified roles, and
 * converts it to and from a DOM element. loadFromXML clears both lists, checks the element's local
 * name and namespace against this object's own, then reads each ClaimedRole and CertifiedRole
 * child of the ClaimedRoles and CertifiedRoles wrappers into new role objects. saveToXML does the
 * reverse. It writes a wrapper only for a non-empty list and appends children either directly or
 * through an optional formatter that is pushed and popped around each group. create builds
 * instances through a reflective class-method call.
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

/**
 * Represents the SignerRole element.
 */
public class TElXMLSignerRole extends TElXMLAdESElement
{

	/**
	 * Only the three constructors that take arguments create this list. The no-argument
	 * constructor leaves it null. Destroy frees it, and assign and loadFromXML refill it.
	 */
	protected TElXMLClaimedRolesList FClaimedRoles;
	protected TElXMLCertifiedRolesList FCertifiedRoles;

	/**
	 * Runs the empty typed-constant helper once, when the class loads.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}

	/**
	 * Uses the element name "SignerRole" and passes false for the v1.4.1 flag.
	 */
	public TElXMLSignerRole(short AVersion)
	{
		super(AVersion, "SignerRole", false);
		FClaimedRoles = new TElXMLClaimedRolesList();
		FCertifiedRoles = new TElXMLCertifiedRolesList();
		return;
	}

	public TElXMLSignerRole(short AVersion, String AName)
	{
		super(AVersion, AName, false);
		FClaimedRoles = new TElXMLClaimedRolesList();
		FCertifiedRoles = new TElXMLCertifiedRolesList();
		return;
	}

	public TElXMLSignerRole(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		FClaimedRoles = new TElXMLClaimedRolesList();
		FCertifiedRoles = new TElXMLCertifiedRolesList();
		return;
	}

	public void Destroy()
	{
		// freeAndNil receives the field inside a one-element array so it can reset the reference.
		// Copying slot 0 back stores whatever freeAndNil left there. Both lists are released
		// before the base destructor runs.
		Object[] fieldHolder = {FClaimedRoles};
		SBUtils.freeAndNil(fieldHolder);
		FClaimedRoles = (TElXMLClaimedRolesList)(fieldHolder[0]);
		Object[] Field1Holder = {FCertifiedRoles};
		SBUtils.freeAndNil(Field1Holder);
		FCertifiedRoles = (TElXMLCertifiedRolesList)(Field1Holder[0]);
		super.Destroy();
	}

	public void assign(TElXMLAdESElement Source)
	{
		// The type is checked before super.assign, so a wrong source throws without changing any
		// state.
		if (!(Source instanceof TElXMLSignerRole))
			throw new EElXMLAdESError(726275, "Invalid type cast");
		// The lists are copied after the base state, and each receives this object's FVersion as
		// read after super.assign.
		super.assign(Source);
		((TElXMLAnyTypeList)(FClaimedRoles)).assign(((TElXMLSignerRole)(Source)).FClaimedRoles, super.FVersion);
		((TElXMLEncapsulatedPKIDataList)(FCertifiedRoles)).assign(((TElXMLSignerRole)(Source)).FCertifiedRoles, super.FVersion);
	}

	public void clear()
	{
		// loadFromXML depends on this reset to empty the lists before it reads.
		super.clear();
		((TElXMLAnyTypeList)(FClaimedRoles)).clear();
		((TElXMLEncapsulatedX509Certificates)(FCertifiedRoles)).clear();
	}

	public boolean isEmpty()
	{
		boolean result;
		result = false;
		// Returns true only if both lists are empty. For example, 0 claimed roles and 1 certified
		// role gives false. Base-class state is not checked.
		if ((((TElXMLAnyTypeList)(FClaimedRoles)).getCount() == 0) && (((TElXMLEncapsulatedPKIDataList)(FCertifiedRoles)).getCount() == 0))
			result = true;
		else
			result = false;
		return result;
	}

	public void loadFromXML(TElXMLDOMElement Element)
	{
		Object o = null;
		TElXMLDOMNode Node;
		TElXMLClaimedRole ClaimedRole;
		TElXMLCertifiedRole CertifiedRole;
		TElXMLDOMNode claimedRolesNode;
		TElXMLDOMElement certifiedRolesElement;
		Node = null;
		ClaimedRole = null;
		CertifiedRole = null;
		// Clearing happens before the null test, so a null Element still leaves both lists empty
		// before it throws.
		clear();
		if (Element != null)
		{
			// The local name is compared lower-cased, so "signerrole" matches an FName of
			// "SignerRole". The namespace URI must match exactly.
			if (!(Element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(((TElXMLDOMNode)(Element)).getLocalName()), SBStrUtils.lowerCase(super.FName)) != 0 || system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)(Element)).getNamespaceURI(), super.FNamespaceURI) != 0)
				throw new EElXMLAdESError(725009, "Invalid XML element.");
			FXMLElement = Element;
			claimedRolesNode = SBXMLSec.findChildElementXAdES(Element, "ClaimedRoles", super.FNamespaceURI);
			if (claimedRolesNode != null)
			{
				// Only direct children are visited. Text nodes and elements with other names are
				// skipped, and "ClaimedRole" is matched without regard to case.
				Node = ((TElXMLDOMNode)(claimedRolesNode)).getFirstChild();
				while (Node != null)
				{
					// node type 1 is an element node
					if (Node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "claimedrole") == 0)
					{
						ClaimedRole = new TElXMLClaimedRole(super.FVersion);
						// If a role fails to load, it is freed and the exception is rethrown.
						// Roles already added stay in the list.
						try
						{
							((TElXMLAnyType)(ClaimedRole)).loadFromXML(((TElXMLDOMElement)(Node)));
							((TElXMLAnyTypeList)(FClaimedRoles)).add(ClaimedRole);
						}
						catch (java.lang.Throwable e)
						{
							Object[] holder = {ClaimedRole};
							SBUtils.freeAndNil(holder);
							ClaimedRole = (TElXMLClaimedRole)(holder[0]);
							throw e;
						}
					}
					Node = Node.getNextSibling();
				}
			}
			// The result is cast to an element because its getFirstChild walk is handled the same
			// way as the ClaimedRoles walk.
			certifiedRolesElement = (TElXMLDOMElement)(SBXMLSec.findChildElementXAdES(Element, "CertifiedRoles", super.FNamespaceURI));
			if (certifiedRolesElement != null)
			{
				Node = certifiedRolesElement.getFirstChild();
				while (Node != null)
				{
					// Same filter as for claimed roles: the child must be an element whose
					// lower-cased local name is "certifiedrole".
					if (Node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "certifiedrole") == 0)
					{
						CertifiedRole = new TElXMLCertifiedRole(super.FVersion);
						try
						{
							((TElXMLEncapsulatedPKIData)(CertifiedRole)).loadFromXML(((TElXMLDOMElement)(Node)));
							((TElXMLEncapsulatedPKIDataList)(FCertifiedRoles)).add(CertifiedRole);
						}
						catch (java.lang.Throwable e)
						{
							Object[] holder = {CertifiedRole};
							SBUtils.freeAndNil(holder);
							CertifiedRole = (TElXMLCertifiedRole)(holder[0]);
							throw e;
						}
					}
					Node = Node.getNextSibling();
				}
			}
		}
		else
			throw new EElXMLAdESError(725003, "No XML element available.");
	}

	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		Object o = null;
		TElXMLDOMElement result;
		TElXMLDOMElement claimedRolesElement;
		TElXMLDOMElement childElement;
		int i;
		claimedRolesElement = null;
		childElement = null;
		i = 0;
		if (Document != null)
		{
			// The wrappers and the result are all created in this object's namespace, and the
			// result is kept as FXMLElement.
			result = Document.createElementNS(super.FNamespaceURI, super.FName);
			FXMLElement = result;
			// An empty list produces no ClaimedRoles wrapper at all, so a fully empty role saves
			// as a bare element.
			if (((TElXMLAnyTypeList)(FClaimedRoles)).getCount() > 0)
			{
				claimedRolesElement = Document.createElementNS(super.FNamespaceURI, "ClaimedRoles");
				// The formatter is pushed with the result as context while children go into the
				// wrapper. It is popped before the wrapper itself is appended to the result.
				if (Formatter != null)
					Formatter.push(result);
				for (i = 0; i <= ((TElXMLAnyTypeList)(FClaimedRoles)).getCount() - 1; i++)
				{
					((TElXMLAdESElement)((TElXMLAnyTypeList)(FClaimedRoles)).getItem(i)).FName = "ClaimedRole";
					if (Formatter == null)
					{
						childElement = ((TElXMLCustomElement)((TElXMLAnyTypeList)(FClaimedRoles)).getItem(i)).saveToXML(Document);
						((TElXMLDOMNode)(claimedRolesElement)).appendChild(childElement);
					}
					else
						Formatter.appendElement(claimedRolesElement, ((TElXMLAnyTypeList)(FClaimedRoles)).getItem(i), Document);
				}
				if (Formatter == null)
					((TElXMLDOMNode)(result)).appendChild(claimedRolesElement);
				else
				{
					Formatter.pop();
					Formatter.appendElement(result, claimedRolesElement);
				}
			}
			if (((TElXMLEncapsulatedPKIDataList)(FCertifiedRoles)).getCount() > 0)
			{
				// The same local variable is reused for the CertifiedRoles wrapper, and it follows
				// the same push, append, pop order.
				claimedRolesElement = Document.createElementNS(super.FNamespaceURI, "CertifiedRoles");
				if (Formatter != null)
					Formatter.push(result);
				for (i = 0; i <= ((TElXMLEncapsulatedPKIDataList)(FCertifiedRoles)).getCount() - 1; i++)
				{
					((TElXMLAdESElement)((TElXMLEncapsulatedPKIDataList)(FCertifiedRoles)).getPKIData(i)).FName = "CertifiedRole";
					if (Formatter == null)
					{
						childElement = ((TElXMLCustomElement)((TElXMLEncapsulatedPKIDataList)(FCertifiedRoles)).getPKIData(i)).saveToXML(Document);
						((TElXMLDOMNode)(claimedRolesElement)).appendChild(childElement);
					}
					else
						Formatter.appendElement(claimedRolesElement, ((TElXMLEncapsulatedPKIDataList)(FCertifiedRoles)).getPKIData(i), Document);
				}
				if (Formatter == null)
					((TElXMLDOMNode)(result)).appendChild(claimedRolesElement);
				else
				{
					Formatter.pop();
					Formatter.appendElement(result, claimedRolesElement);
				}
			}
		}
		else
			throw new EElXMLAdESError(725002, "No XML document available.");
		// A null Document throws before this point, so result is always assigned here.
		return result;
	}

	/**
	 * Specifies claims about the roles played by the signer. 
	 */
	public TElXMLClaimedRolesList getClaimedRoles()
	{
		TElXMLClaimedRolesList result;
		result = null;
		result = FClaimedRoles;
		return result;
	}

	/**
	 * Contains roles which the signer has been certified by an Attribute Authority to play. 
	 */
	public TElXMLCertifiedRolesList getCertifiedRoles()
	{
		TElXMLCertifiedRolesList result;
		result = null;
		result = FCertifiedRoles;
		return result;
	}

	/**
	 * Leaves both lists null, so isEmpty, clear, assign, loadFromXML and saveToXML would
	 * dereference null on such an instance.
	 */
	public TElXMLSignerRole()
	{
	}

	/**
	 * Ignores c and always builds a TElXMLSignerRole with the given arguments.
	 */
	public static TElXMLSignerRole create__fpcvirtualclassmethod__(java.lang.Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
	{
		Object o = null;
		TElXMLSignerRole result;
		result = new TElXMLSignerRole(AVersion, AName, SupportedV141);
		return result;
	}

	public static TElXMLSignerRole create(java.lang.Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
	{
		ClassMethodProcVar procVar = new ClassMethodProcVar();
		Object o = null;
		// resolves the virtual class method by name on the given class
		Class[] argTypes = new Class[] {Class.class, short.class, String.class, boolean.class};
		// The lookup is bound to class c by method name, so the implementation invoked is the one
		// resolved on c. The proc var is deep-copied into procVar before the call.
		new ClassMethodProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
		return procVar.invoke(AVersion, AName, SupportedV141);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	/**
	 * Wraps a reflective method reference so that the create call is typed to return
	 * TElXMLSignerRole.
	 */
	private static final class ClassMethodProcVar extends FpcBaseProcVarType
	{
		public ClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public ClassMethodProcVar(TMethod meth)
		{
			super(meth);
		}

		public ClassMethodProcVar()
		{
			super();
		}

		public final TElXMLSignerRole invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLSignerRole result = null;
			Object[] args = new Object[] {AVersion, AName, SupportedV141};
			// The untyped invocation result is cast to TElXMLSignerRole.
			result = (TElXMLSignerRole) invokeObjectFunc(args);
			return result;
		}
	}
}
