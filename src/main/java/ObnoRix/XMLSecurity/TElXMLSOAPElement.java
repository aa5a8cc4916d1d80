/*
 * Wraps one namespaced DOM element as a SOAP element that records a SOAP version, a local name and
 * a namespace URI. A null or empty namespace is replaced by the default that SBXMLSOAPCore gives
 * for the version. Objects are built unbound, with the DOM element attached later by loadFromXML,
 * or built under a parent element, which creates and inserts a new DOM node at once. loadFromXML
 * binds an existing element only when its local name and namespace match the recorded ones. The
 * static create methods look up create__fpcvirtualclassmethod__ on a given class and call it
 * through an FpcBaseProcVarType wrapper.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLSOAPElement extends TElXMLCustomElement 
{
	protected String FName;
	protected String  FNamespaceURI;
	protected short FVersion;
	public TElXMLSOAPElement(short AVersion, String ANamespaceURI)
	{
		{
			FVersion = AVersion;
			FName = SBXMLDefs.EmptyXMLString;
			// Null and empty namespaces are treated alike, and both fall back to the version's
			// default URI.
			if (((ANamespaceURI== null) ? 0 : ANamespaceURI.length()) !=0)
			{
				FNamespaceURI = ANamespaceURI;
			}
			else
			{
				FNamespaceURI = SBXMLSOAPCore.getSOAPNamespaceURI(FVersion);
			}
		}
	}
	/**
	 * FName is set from AName here, while the two-argument form leaves it as
	 * SBXMLDefs.EmptyXMLString.
	 */
	public TElXMLSOAPElement(short AVersion, String ANamespaceURI, String AName)
	{
		{
			FVersion = AVersion;
			FName = AName;
			if (((ANamespaceURI== null) ? 0 : ANamespaceURI.length()) !=0)
			{
				FNamespaceURI = ANamespaceURI;
			}
			else
			{
				FNamespaceURI = SBXMLSOAPCore.getSOAPNamespaceURI(FVersion);
			}
		}
	}
	public TElXMLSOAPElement(TElXMLDOMElement ParentElement, short AVersion, String ANamespaceURI)
	{
		throw new EElXMLSOAPError(729093, "This operation is not supported");
	}
	public TElXMLSOAPElement(TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
	{
		super();
		// The parent is checked before any field is set, so a null parent fails before a DOM node
		// is created.
		if (ParentElement == null)
		{
			throw new EElXMLSOAPError(725003, "No XML element available.");
		}
		FVersion = AVersion;
		FName = AName;
		if (((ANamespaceURI== null) ? 0 : ANamespaceURI.length()) !=0)
		{
			FNamespaceURI = ANamespaceURI;
		}
		else
		{
			FNamespaceURI = SBXMLSOAPCore.getSOAPNamespaceURI(FVersion);
		}
		// The node is created in the parent's own document so it can be inserted there, using the
		// namespace resolved above and FName as its name.
		super.FXMLElement = ((TElXMLDOMNode) ParentElement).getOwnerDocument().createElementNS(FNamespaceURI, FName);
		// With no BeforeChild the new node becomes the parent's last child; otherwise it is placed
		// directly before BeforeChild.
		if (BeforeChild != null)
		{
			((TElXMLDOMNode) ParentElement).insertBefore(super.FXMLElement, BeforeChild);
		}
		else
		{
			((TElXMLDOMNode) ParentElement).appendChild(super.FXMLElement);
		}
	}
	public void Destroy()
	{
		{
			// releaseString takes a one-element array so it can replace the reference, and the
			// field is then set from that slot.
			String[] nameRef = new String[1];
			nameRef[0] = FName;
			SBUtils.releaseString(nameRef);
			FName = nameRef[0];
			String[] namespaceRef = new String[1];
			namespaceRef[0] = FNamespaceURI;
			SBUtils.releaseString(namespaceRef);
			FNamespaceURI = namespaceRef[0];
			// The base destroy runs last, after this class's own strings are released.
			super.Destroy();
		}
	}
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// clear runs before any check, so even a failed load leaves the object cleared and
		// unbound.
		clear();
		if (Element != null)
		{
			// The element is accepted only if both its local name and its namespace compare equal
			// (a result of 0) to FName and FNamespaceURI, so a matching name in another namespace
			// is rejected.
			if ((system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getLocalName(), FName) == 0) && (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getNamespaceURI(), FNamespaceURI) == 0))
			{
				super.FXMLElement = Element;
			}
			else
			{
				throw new EElXMLSOAPError(725009, "Invalid XML element.");
			}
		}
		else
		{
			throw new EElXMLSOAPError(725003, "No XML element available.");
		}
	}
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		throw new EElXMLSOAPError(729093, "This operation is not supported");
	}
	public short getSOAPVersion()
	{
		short result = 0;
		result = FVersion;
		return result;
	}
	public String getNamespaceURI()
	{
		String result = "";
		result = FNamespaceURI;
		return result;
	}

	public TElXMLSOAPElement()
	{
	}

	/**
	 * This always builds a plain TElXMLSOAPElement, whatever class is passed in clazz.
	 */
	static public TElXMLSOAPElement create__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPElement> clazz, short AVersion, String ANamespaceURI, String AName) {
		TElXMLSOAPElement result = null;
		result = new TElXMLSOAPElement(AVersion, ANamespaceURI, AName);
		return result;
	}

	static public TElXMLSOAPElement create(Class<? extends TElXMLSOAPElement> clazz, short AVersion, String ANamespaceURI, String AName) {
		// Dispatches to create__fpcvirtualclassmethod__ of the given class
		CreateWithNameProc proc = new CreateWithNameProc();
		// argTypes follows the signature of create__fpcvirtualclassmethod__, including its leading
		// Class parameter, so that the lookup by name finds the right overload.
		Class[] argTypes = new Class[4];
		argTypes[0] = Class.class;
		argTypes[1] = short.class;
		argTypes[2] = String.class;
		argTypes[3] = String.class;
		new CreateWithNameProc(clazz, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(proc);
		// The version, namespace and name are forwarded unchanged to the chosen class's method.
		TElXMLSOAPElement result = proc.invoke(AVersion, ANamespaceURI, AName);
		return result;
	}

	static public TElXMLSOAPElement create__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPElement> clazz, TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName) {
		TElXMLSOAPElement result = null;
		result = new TElXMLSOAPElement(ParentElement, BeforeChild, AVersion, ANamespaceURI, AName);
		return result;
	}

	static public TElXMLSOAPElement create(Class<? extends TElXMLSOAPElement> clazz, TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName) {
		// Dispatches to create__fpcvirtualclassmethod__ of the given class
		CreateInParentProc proc = new CreateInParentProc();
		// This is the six-parameter signature of the parent-inserting
		// create__fpcvirtualclassmethod__ overload.
		Class[] argTypes = new Class[6];
		argTypes[0] = Class.class;
		argTypes[1] = TElXMLDOMElement.class;
		argTypes[2] = TElXMLDOMElement.class;
		argTypes[3] = short.class;
		argTypes[4] = String.class;
		argTypes[5] = String.class;
		new CreateInParentProc(clazz, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(proc);
		TElXMLSOAPElement result = proc.invoke(ParentElement, BeforeChild, AVersion, ANamespaceURI, AName);
		return result;
	}

	public static void fpc_init_typed_consts_helper() {
	}

	static {

		fpc_init_typed_consts_helper();
	}

	/**
	 * Typed wrapper that packs the three arguments into an Object array and casts the untyped
	 * call's result back to TElXMLSOAPElement.
	 */
	private static final class CreateWithNameProc extends FpcBaseProcVarType
	{
		public CreateWithNameProc(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		public CreateWithNameProc(TMethod meth)
		{
			super(meth);
		}
		public CreateWithNameProc()
		{
		}
		public final TElXMLSOAPElement invoke(short AVersion, String ANamespaceURI, String AName)
		{
			Object[] args = new Object[3];
			// The short is boxed into a Short to fit the Object array.
			args[0] = AVersion;
			args[1] = ANamespaceURI;
			args[2] = AName;
			// If the invoked method returns something that is not a TElXMLSOAPElement, this cast
			// throws ClassCastException.
			return (TElXMLSOAPElement) invokeObjectFunc(args);
		}
	}

	/**
	 * Same pattern as CreateWithNameProc, but for the five arguments of the parent-inserting
	 * overload.
	 */
	private static final class CreateInParentProc extends FpcBaseProcVarType
	{
		public CreateInParentProc(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		public CreateInParentProc(TMethod meth)
		{
			super(meth);
		}
		public CreateInParentProc()
		{
		}
		public final TElXMLSOAPElement invoke(TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
		{
			Object[] args = new Object[5];
			args[0] = ParentElement;
			args[1] = BeforeChild;
			args[2] = AVersion;
			args[3] = ANamespaceURI;
			args[4] = AName;
			return (TElXMLSOAPElement) invokeObjectFunc(args);
		}
	}
}
