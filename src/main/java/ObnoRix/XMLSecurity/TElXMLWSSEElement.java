package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

/**
 * Base wrapper for a WS-Security element, fixed by its local name FName and namespace
 * FNamespaceURI (the wsse secext namespace unless a subclass sets another). The element lives in
 * the DOM: it is built under a parent by the constructors that take one, or bound by loadFromXML.
 */
public class TElXMLWSSEElement extends TElXMLCustomElement
{
	protected String FName;
	protected String FNamespaceURI;

	public TElXMLWSSEElement()
	{
		this(SBXMLDefs.EmptyXMLString);
	}

	public TElXMLWSSEElement(String AName)
	{
		super();
		FName = AName;
		// The parent constructor reads FNamespaceURI right after this line, so a subclass changing
		// it later does not affect an element already built there.
		FNamespaceURI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	}

	/**
	 * A parent alone carries no name for the new element, so this overload always throws.
	 */
	public TElXMLWSSEElement(TElXMLDOMElement ParentElement)
	{
		throw new EElXMLWSSError(729093, "This operation is not supported");
	}

	/**
	 * Creates the element in the secext namespace in the parent's document and appends it as the
	 * parent's last child.
	 */
	public TElXMLWSSEElement(TElXMLDOMElement ParentElement, String AName)
	{
		this(AName);
		// A null parent throws 725003 before any element is created.
		if (ParentElement == null)
			throw new EElXMLWSSError(725003, "No XML element available.");
		// Created in the parent's owner document, so it can be appended to the parent.
		FXMLElement = ((TElXMLDOMNode) ParentElement).getOwnerDocument().createElementNS(FNamespaceURI, FName);
		((TElXMLDOMNode) ParentElement).appendChild(FXMLElement);
	}

	public void Destroy()
	{
		String[] nameRef = new String[1];
		nameRef[0] = FName;
		SBUtils.releaseString(nameRef);
		FName = nameRef[0];
		String[] namespaceRef = new String[1];
		namespaceRef[0] = FNamespaceURI;
		SBUtils.releaseString(namespaceRef);
		FNamespaceURI = namespaceRef[0];
		super.Destroy();
	}

	/**
	 * Clears first, so a failed load leaves nothing of the earlier state. Both the local name and
	 * the namespace must match.
	 */
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		if (Element == null)
			throw new EElXMLWSSError(725003, "No XML element available.");
		if ((system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getLocalName(), FName) == 0) && (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getNamespaceURI(), FNamespaceURI) == 0))
			FXMLElement = Element;
		else
			throw new EElXMLWSSError(725009, "Invalid XML element.");
	}

	/**
	 * Always throws; these elements are built straight into the DOM.
	 */
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		throw new EElXMLWSSError(729093, "This operation is not supported");
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
}
