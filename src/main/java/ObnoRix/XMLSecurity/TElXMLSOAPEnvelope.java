/*
 * Models a SOAP Envelope element that owns optional Header and Body wrappers. An envelope can be
 * built unbound, inside a parent element, or as the root of an empty document. loadFromXML first
 * binds and checks the envelope element through the base class, then searches for Header and Body
 * children in the envelope's namespace and wraps each one it finds. createHeader and createBody
 * add new child elements to an already bound envelope, placing the header ahead of any body. clear
 * frees both wrappers; it runs at the start of every load and again on Destroy.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLSOAPEnvelope extends TElXMLSOAPElement 
{
	/**
	 * Stays null until a Header child is loaded or createHeader is called, and is set back to null
	 * by clear.
	 */
	TElXMLSOAPHeader FHeader;
	/**
	 * Null until a Body child is loaded or createBody runs, and reset to null by clear.
	 */
	TElXMLSOAPBody FBody;
	public TElXMLSOAPEnvelope(short AVersion, String ANamespaceURI)
	{
		super(AVersion, ANamespaceURI, "Envelope");
	}
	public TElXMLSOAPEnvelope(short AVersion, String ANamespaceURI, String AName)
	{
		super(AVersion, ANamespaceURI, AName);
	}
	public TElXMLSOAPEnvelope(TElXMLDOMElement ParentElement, short AVersion, String ANamespaceURI)
	{
		// Passing null as BeforeChild makes the envelope the parent's last child.
		super(ParentElement, null, AVersion, ANamespaceURI, "Envelope");
	}
	public TElXMLSOAPEnvelope(TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
	{
		super(ParentElement, BeforeChild, AVersion, ANamespaceURI, AName);
	}
	/**
	 * The superclass constructor must run first in Java, so the document checks below come after
	 * name and namespace are recorded.
	 */
	public TElXMLSOAPEnvelope(TElXMLDOMDocument Document, short AVersion, String ANamespaceURI)
	{
		super(AVersion, ANamespaceURI, "Envelope");
		if (Document == null)
		{
			throw new EElXMLSOAPError(725002, "No XML document available.");
		}
		// The envelope has to be the root, so a document that already has a root element is
		// rejected.
		if (Document.getDocumentElement() != null)
		{
			throw new EElXMLSOAPError(729099, "The XML document already contains a DocumentElement");
		}
		// The element is created in the given document and appended as its root, using the
		// namespace resolved by the superclass constructor.
		super.FXMLElement = Document.createElementNS(super.FNamespaceURI, super.FName);
		((TElXMLDOMNode) Document).appendChild(super.FXMLElement);
	}
	public TElXMLSOAPEnvelope(TElXMLDOMDocument Document, short AVersion, String ANamespaceURI, String AName)
	{
		super(AVersion, ANamespaceURI, AName);
		if (Document == null)
		{
			throw new EElXMLSOAPError(725002, "No XML document available.");
		}
		if (Document.getDocumentElement() != null)
		{
			throw new EElXMLSOAPError(729099, "The XML document already contains a DocumentElement");
		}
		super.FXMLElement = Document.createElementNS(super.FNamespaceURI, super.FName);
		((TElXMLDOMNode) Document).appendChild(super.FXMLElement);
	}
	public void Destroy()
	{
		{
			// clear frees the Header and Body wrappers before the base class releases the name and
			// namespace strings.
			clear();
			super.Destroy();
		}
	}
	public void clear()
	{
		// The base class clear runs first, then the header and body wrappers are freed through
		// one-element arrays, and each field is set from its slot after freeAndNil.
		super.clear();
		Object[] headerRef = new Object[1];
		headerRef[0] = FHeader;
		SBUtils.freeAndNil(headerRef);
		FHeader = (TElXMLSOAPHeader)headerRef[0];
		Object[] bodyRef = new Object[1];
		bodyRef[0] = FBody;
		SBUtils.freeAndNil(bodyRef);
		FBody = (TElXMLSOAPBody)bodyRef[0];
	}
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement bodyElement = null;
		// The base load calls clear(), which dispatches to this class's override, so wrappers left
		// from an earlier load are freed before new ones are made. It also throws before any child
		// search when the element is null or has the wrong name or namespace.
		super.loadFromXML(Element);
		{
			// Children are matched by local name in the envelope's own namespace, so a Header in
			// another namespace is ignored and FHeader stays null.
			TElXMLDOMElement element = SBXMLUtils.findChildElement(Element, "Header", super.FNamespaceURI, "");
			if (element != null)
			{
				FHeader = new TElXMLSOAPHeader(super.FVersion, super.FNamespaceURI);
				FHeader.loadFromXML(element);
			}
		}
		// A missing Body is not an error here: FBody just stays null.
		bodyElement = SBXMLUtils.findChildElement(Element, "Body", super.FNamespaceURI, "");
		if (bodyElement != null)
		{
			FBody = new TElXMLSOAPBody(super.FVersion, super.FNamespaceURI);
			FBody.loadFromXML(bodyElement);
		}
	}
	/**
	 * Throws if a header already exists. When a body is present, the new Header element goes
	 * directly before the body's element, so Envelope with only Body becomes Envelope(Header,
	 * Body); otherwise the header is appended.
	 */
	final public void createHeader()
	{
		if (FHeader == null)
		{
			if (getBody() == null)
			{
				FHeader = new TElXMLSOAPHeader(getXMLElement(), getSOAPVersion(), getNamespaceURI());
			}
			else
			{
				FHeader = new TElXMLSOAPHeader(getXMLElement(), ((TElXMLCustomElement) getBody()).getXMLElement(), getSOAPVersion(), getNamespaceURI(), "Header");
			}
		}
		else
		{
			throw new EElXMLSOAPError(729101, "SOAP envelope already contain a Header element");
		}
	}
	/**
	 * The Body element is appended as the envelope's last child, so it follows a header created
	 * earlier. A second call throws instead of adding another Body.
	 */
	final public void createBody()
	{
		if (FBody == null)
		{
			FBody = new TElXMLSOAPBody(getXMLElement(), getSOAPVersion(), getNamespaceURI());
		}
		else
		{
			throw new EElXMLSOAPError(729100, "SOAP envelope already contain a Body element");
		}
	}
	public TElXMLSOAPHeader getHeader()
	{
		TElXMLSOAPHeader result = null;
		result = FHeader;
		return result;
	}
	public TElXMLSOAPBody getBody()
	{
		TElXMLSOAPBody result = null;
		result = FBody;
		return result;
	}

	public TElXMLSOAPEnvelope()
	{
	}

	/**
	 * This always builds a TElXMLSOAPEnvelope, whatever class is passed in clazz.
	 */
	static public TElXMLSOAPEnvelope create__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPElement> clazz, short AVersion, String ANamespaceURI, String AName) {
		TElXMLSOAPEnvelope result = null;
		result = new TElXMLSOAPEnvelope(AVersion, ANamespaceURI, AName);
		return result;
	}

	/**
	 * The chosen class's create__fpcvirtualclassmethod__ is resolved by name and parameter types,
	 * then called with the version, namespace and name.
	 */
	static public TElXMLSOAPEnvelope create(Class<? extends TElXMLSOAPElement> clazz, short AVersion, String ANamespaceURI, String AName) {
		// Dispatches to create__fpcvirtualclassmethod__ of the given class
		CreateWithNameProc proc = new CreateWithNameProc();
		Class[] argTypes = new Class[4];
		argTypes[0] = Class.class;
		argTypes[1] = short.class;
		argTypes[2] = String.class;
		argTypes[3] = String.class;
		new CreateWithNameProc(clazz, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(proc);
		TElXMLSOAPEnvelope result = proc.invoke(AVersion, ANamespaceURI, AName);
		return result;
	}

	static public TElXMLSOAPEnvelope create__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPElement> clazz, TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName) {
		TElXMLSOAPEnvelope result = null;
		result = new TElXMLSOAPEnvelope(ParentElement, BeforeChild, AVersion, ANamespaceURI, AName);
		return result;
	}

	/**
	 * Same dispatch as above, for the overload that creates the element inside ParentElement.
	 */
	static public TElXMLSOAPEnvelope create(Class<? extends TElXMLSOAPElement> clazz, TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName) {
		// Dispatches to create__fpcvirtualclassmethod__ of the given class
		CreateInParentProc proc = new CreateInParentProc();
		Class[] argTypes = new Class[6];
		argTypes[0] = Class.class;
		argTypes[1] = TElXMLDOMElement.class;
		argTypes[2] = TElXMLDOMElement.class;
		argTypes[3] = short.class;
		argTypes[4] = String.class;
		argTypes[5] = String.class;
		new CreateInParentProc(clazz, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(proc);
		TElXMLSOAPEnvelope result = proc.invoke(ParentElement, BeforeChild, AVersion, ANamespaceURI, AName);
		return result;
	}

	public static void fpc_init_typed_consts_helper() {
	}

	static {

		fpc_init_typed_consts_helper();
	}

	/**
	 * These nested wrappers match the base class's, except that results are cast to
	 * TElXMLSOAPEnvelope, so a target returning a plain TElXMLSOAPElement would fail the cast.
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
		public final TElXMLSOAPEnvelope invoke(short AVersion, String ANamespaceURI, String AName)
		{
			Object[] args = new Object[3];
			args[0] = AVersion;
			args[1] = ANamespaceURI;
			args[2] = AName;
			return (TElXMLSOAPEnvelope) invokeObjectFunc(args);
		}
	}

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
		public final TElXMLSOAPEnvelope invoke(TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
		{
			Object[] args = new Object[5];
			args[0] = ParentElement;
			args[1] = BeforeChild;
			args[2] = AVersion;
			args[3] = ANamespaceURI;
			args[4] = AName;
			return (TElXMLSOAPEnvelope) invokeObjectFunc(args);
		}
	}
}
