/*
 * Holds one security token reference read from or written to a WS-Security SecurityTokenReference
 * element. It keeps the ID, TokenType and Usage attributes plus at most one of a Reference child,
 * a KeyIdentifier child or a copy of an Embedded child. loadFromXML clears the object, reads the
 * attributes and records in FReferenceType which child kind it found (1, 2 or 3, and 0 for none).
 * saveToXML reads FReferenceType back to decide which child to emit. The embedded node's lifetime
 * follows the inherited FOwnResources flag, which clear and Destroy both consult, and the static
 * create overloads build instances through a procedure-variable wrapper bound to a class argument.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLWSSESecurityTokenReference extends TElXMLKeyInfoData
{
	/**
	 * Both argument-taking constructors allocate the reference and key-identifier helpers, and
	 * they are reused across loads: clear resets them rather than replacing them.
	 */
	protected TElXMLWSSEReference FReference;
	protected TElXMLWSSEKeyIdentifier FKeyIdentifier;
	/**
	 * Holds the Embedded element itself, not just its children; clear and Destroy free it only
	 * when FOwnResources is true and otherwise merely drop the reference.
	 */
	protected TElXMLDOMNode FEmbeddedNode;
	protected String FID;
	protected String FTokenType;
	protected String FUsage;
	/**
	 * Selects which child saveToXML writes: 1 Reference, 2 KeyIdentifier, 3 Embedded, and any
	 * other value (including the initial 0) none.
	 */
	protected short FReferenceType;

	static {
		fpc_init_typed_consts_helper();
	}
	
	public TElXMLWSSESecurityTokenReference(boolean OwnResources) {
		super(OwnResources);
		this.FReference = new TElXMLWSSEReference();
		this.FKeyIdentifier = new TElXMLWSSEKeyIdentifier();
		this.FEmbeddedNode = null;
		this.FID = SBXMLDefs.EmptyXMLString;
		this.FTokenType = SBXMLDefs.EmptyXMLString;
		this.FUsage = SBXMLDefs.EmptyXMLString;
		this.FReferenceType = 0;
	}

	public TElXMLWSSESecurityTokenReference(boolean AOwnResources,
			TElCustomCryptoProviderManager Manager,
			TElCustomCryptoProvider Prov) {
		super(AOwnResources, Manager, Prov);
		this.FReference = new TElXMLWSSEReference();
		this.FKeyIdentifier = new TElXMLWSSEKeyIdentifier();
		this.FEmbeddedNode = null;
		this.FID = SBXMLDefs.EmptyXMLString;
		this.FTokenType = SBXMLDefs.EmptyXMLString;
		this.FUsage = SBXMLDefs.EmptyXMLString;
		this.FReferenceType = 0;
	}

	/**
	 * Each field goes through a one-element holder so the helper call can write a new value back
	 * into the slot, which is then copied into the field; helpers go first, then the embedded node
	 * if owned, then the strings, and the inherited teardown runs last.
	 */
	public void Destroy() {
		Object[] referenceHolder = new Object[1];
		referenceHolder[0] = FReference;
		SBUtils.freeAndNil(referenceHolder);
		FReference = (TElXMLWSSEReference) referenceHolder[0];

		Object[] keyIdentifierHolder = new Object[1];
		keyIdentifierHolder[0] = FKeyIdentifier;
		SBUtils.freeAndNil(keyIdentifierHolder);
		FKeyIdentifier = (TElXMLWSSEKeyIdentifier) keyIdentifierHolder[0];

		// When resources are not owned the node belongs to the caller, so only the reference is
		// cleared.
		if (!super.FOwnResources) {
			FEmbeddedNode = null;
		} else {
			Object[] embeddedHolder = new Object[1];
			embeddedHolder[0] = FEmbeddedNode;
			SBUtils.freeAndNil(embeddedHolder);
			FEmbeddedNode = (TElXMLDOMNode) embeddedHolder[0];
		}

		String[] idHolder = new String[1];
		system.fpc_initialize_array_unicodestring(idHolder, 0);
		String[] idRef = idHolder;
		idRef[0] = FID;
		SBUtils.releaseString(idRef);
		FID = idRef[0];

		String[] tokenTypeHolder = new String[1];
		system.fpc_initialize_array_unicodestring(tokenTypeHolder, 0);
		String[] tokenTypeRef = tokenTypeHolder;
		tokenTypeRef[0] = FTokenType;
		SBUtils.releaseString(tokenTypeRef);
		FTokenType = tokenTypeRef[0];

		String[] usageHolder = new String[1];
		system.fpc_initialize_array_unicodestring(usageHolder, 0);
		String[] usageRef = usageHolder;
		usageRef[0] = FUsage;
		SBUtils.releaseString(usageRef);
		FUsage = usageRef[0];

		super.Destroy();
	}

	/**
	 * Returns the fields to their post-construction values but keeps the same helper objects;
	 * FOwnResources itself is not reset, so ownership switched on by an earlier Embedded load
	 * stays in force.
	 */
	public final void clear() {
		FReference.clear();
		FKeyIdentifier.clear();

		if (super.FOwnResources) {
			Object[] embeddedHolder = new Object[1];
			embeddedHolder[0] = FEmbeddedNode;
			SBUtils.freeAndNil(embeddedHolder);
			FEmbeddedNode = (TElXMLDOMNode) embeddedHolder[0];
		} else {
			FEmbeddedNode = null;
		}

		FID = SBXMLDefs.EmptyXMLString;
		FTokenType = SBXMLDefs.EmptyXMLString;
		FUsage = SBXMLDefs.EmptyXMLString;
		FReferenceType = 0;
	}

	/**
	 * Clearing first means rejected input, or input with no recognised child, leaves the object
	 * reset rather than holding the previous token.
	 */
	public void loadFromXML(TElXMLDOMNode Element) {
		Object o = null;
		clear();

		if (Element != null) {
			// Accepts only an element whose local name is SecurityTokenReference in the
			// WS-Security secext namespace; anything else raises 725009, and a null argument
			// raises 725003.
			if ((Element instanceof TElXMLDOMElement) && (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "SecurityTokenReference") == 0) && (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd") == 0)) {
				FID = SBXMLWSSCore.wsuGetElementId((TElXMLDOMElement) Element);
				FTokenType = ((TElXMLDOMElement) Element).getAttribStrings("TokenType");
				FUsage = ((TElXMLDOMElement) Element).getAttribStrings("Usage");

				// Scans children in document order and stops at the first secext element named
				// Reference, KeyIdentifier or Embedded, ignoring later siblings; if none matches,
				// FReferenceType stays 0.
				TElXMLDOMNode Node = Element.getFirstChild();
				while (Node != null) {
					// Node type 1 is the DOM element type, so text, comments and other node kinds
					// are skipped.
					if (Node.getNodeType() == 1) {
						if (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd") == 0) {
							if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Reference") == 0) {
								FReference.loadFromXML((TElXMLDOMElement) Node);
								FReferenceType = 1;
								return;
							} else if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "KeyIdentifier") == 0) {
								FKeyIdentifier.loadFromXML((TElXMLDOMElement) Node);
								FReferenceType = 2;
								return;
							} else if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Embedded") == 0) {
								// The deep clone keeps the data apart from the source document;
								// ownership is switched on so clear and Destroy free the clone.
								FEmbeddedNode = Node.cloneNode(true);
								super.FOwnResources = true;
								FReferenceType = 3;
								return;
							}
						}
					}

					Node = Node.getNextSibling();
				}
			} else {
				throw new EElXMLWSSError(725009, "Invalid XML element.");
			}
		} else {
			throw new EElXMLWSSError(725003, "No XML element available.");
		}
	}

	/**
	 * Builds a new SecurityTokenReference element in Document and returns it without attaching it
	 * to any parent; a null Document raises 725002.
	 */
	public TElXMLDOMNode saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
		Object o = null;
		TElXMLDOMElement Element = null;
		TElXMLDOMNode Node = null;

		if (Document != null) {
			TElXMLDOMNode result = Document.createElementNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "SecurityTokenReference");

			String id = FID;
			// Null and empty strings both count as length 0 and the attribute is omitted; after
			// clear, for example, none of the three attributes is written.
			int idLength = id == null ? 0 : id.length();
			if (idLength > 0) {
				SBXMLWSSCore.wsuSetElementId((TElXMLDOMElement) result, FID);
			}

			String tokenType = FTokenType;
			int tokenTypeLength = tokenType == null ? 0 : tokenType.length();
			if (tokenTypeLength > 0) {
				((TElXMLDOMElement) result).setAttribStrings("TokenType", FTokenType);
			}

			String usage = FUsage;
			int usageLength = usage == null ? 0 : usage.length();
			if (usageLength > 0) {
				((TElXMLDOMElement) result).setAttribStrings("Usage", FUsage);
			}

			// For types 1 and 2 the child comes from the matching helper: through
			// Formatter.appendElement when a formatter is given, otherwise through the helper's
			// own saveToXML with the null formatter.
			if (FReferenceType != 1) {
				if (FReferenceType != 2) {
					if (FReferenceType == 3) {
						Element = Document.createElementNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Embedded");
						result.appendChild(Element);
						// Children of the stored Embedded element are cloned into Document one by
						// one, so the stored copy is left untouched; with no stored node an empty
						// Embedded element is written.
						if (FEmbeddedNode != null) {
							Node = FEmbeddedNode.getFirstChild();
							while (Node != null) {
								((TElXMLDOMNode) Element).appendChild(Node.cloneNode(true, Document));
								Node = Node.getNextSibling();
							}

							return result;
						}
					}
				} else if (Formatter == null) {
					result.appendChild(FKeyIdentifier.saveToXML(Document, Formatter));
				} else {
					Formatter.appendElement((TElXMLDOMElement) result, FKeyIdentifier, Document);
				}
			} else if (Formatter == null) {
				result.appendChild(FReference.saveToXML(Document, Formatter));
			} else {
				Formatter.appendElement((TElXMLDOMElement) result, FReference, Document);
			}

			// Reached for types 1 and 2, for type 3 without a stored node, and for any other
			// value, where the element carries only its attributes.
			return result;
		} else {
			throw new EElXMLWSSError(725002, "No XML document available.");
		}
	}

	public String getID() {
		String result = "";
		result = FID;
		return result;
	}

	public void setID(String value) {
		FID = value;
	}

	public String getTokenType() {
		String result = "";
		result = FTokenType;
		return result;
	}

	public void setTokenType(String value) {
		FTokenType = value;
	}

	public String getUsage() {
		String result = "";
		result = FUsage;
		return result;
	}

	public void setUsage(String value) {
		FUsage = value;
	}

	public short getReferenceType() {
		short result = 0;
		result = FReferenceType;
		return result;
	}

	/**
	 * Values are not checked; saveToXML emits whichever child the value selects, built from
	 * whatever the matching field currently holds.
	 */
	public void setReferenceType(short value) {
		FReferenceType = value;
	}

	public TElXMLWSSEReference getReference() {
		TElXMLWSSEReference result = null;
		result = FReference;
		return result;
	}

	public TElXMLWSSEKeyIdentifier getKeyIdentifier() {
		TElXMLWSSEKeyIdentifier result = null;
		result = FKeyIdentifier;
		return result;
	}

	public TElXMLDOMNode getEmbeddedNode() {
		TElXMLDOMNode result = null;
		result = FEmbeddedNode;
		return result;
	}

	/**
	 * Stores the reference only; whether clear and Destroy free it depends on the current
	 * FOwnResources.
	 */
	public void setEmbeddedNode(TElXMLDOMNode value) {
		FEmbeddedNode = value;
	}

	/**
	 * Leaves every field at its Java default, so FReference and FKeyIdentifier are null and the
	 * string fields are not set to the empty XML string.
	 */
	public TElXMLWSSESecurityTokenReference() {
	}

	/**
	 * Ignores c and always constructs this class with the given ownership flag; create reaches
	 * this method by its name.
	 */
	public static TElXMLWSSESecurityTokenReference create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> c, boolean OwnResources) {
		Object o = null;
		TElXMLWSSESecurityTokenReference result = new TElXMLWSSESecurityTokenReference(OwnResources);
		return result;
	}

	/**
	 * Builds a procedure variable for the static method of that name on c with parameter types
	 * (Class, boolean), deep-copies it into procVar and invokes it with OwnResources, returning
	 * the created instance.
	 */
	public static TElXMLWSSESecurityTokenReference create(Class<? extends TElXMLKeyInfoData> c, boolean OwnResources) {
		CreateProcVar procVar = new CreateProcVar();
		Object o = null;
		Class[] types = new Class[2];
		Class[] typesRef = types;
		typesRef[0] = Class.class;
		typesRef[1] = Boolean.TYPE;
		((CreateProcVar) new CreateProcVar(c, "create__fpcvirtualclassmethod__", types)).fpcDeepCopy(procVar);
		TElXMLWSSESecurityTokenReference result = ((CreateProcVar) procVar).invoke(OwnResources);
		return result;
	}

	public static TElXMLWSSESecurityTokenReference create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> c, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
		Object o = null;
		TElXMLWSSESecurityTokenReference result = new TElXMLWSSESecurityTokenReference(AOwnResources, Manager, Prov);
		return result;
	}

	/**
	 * Same dispatch as the two-argument create, with parameter types (Class, boolean, manager,
	 * provider) and the three remaining arguments passed through.
	 */
	public static TElXMLWSSESecurityTokenReference create(Class<? extends TElXMLKeyInfoData> c, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
		CreateWithProvidersProcVar procVar = new CreateWithProvidersProcVar();
		Object o = null;
		Class[] types = new Class[4];
		Class[] typesRef = types;
		typesRef[0] = Class.class;
		typesRef[1] = Boolean.TYPE;
		typesRef[2] = TElCustomCryptoProviderManager.class;
		typesRef[3] = TElCustomCryptoProvider.class;
		((CreateWithProvidersProcVar) new CreateWithProvidersProcVar(c, "create__fpcvirtualclassmethod__", types)).fpcDeepCopy(procVar);
		TElXMLWSSESecurityTokenReference result = ((CreateWithProvidersProcVar) procVar).invoke(AOwnResources, Manager, Prov);
		return result;
	}

	public static void fpc_init_typed_consts_helper() {
	}

	
	/**
	 * Typed wrapper whose invoke packs the ownership flag into the argument array and casts the
	 * result of the underlying call.
	 */
	private static final class CreateProcVar extends FpcBaseProcVarType {
		public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public CreateProcVar(TMethod meth) {
			super(meth);
		}

		public CreateProcVar() {
		}

		
		public final TElXMLWSSESecurityTokenReference invoke(boolean OwnResources) {
			TElXMLWSSESecurityTokenReference result = null;
			Object[] args = new Object[1];
			args[0] = OwnResources;
			result = (TElXMLWSSESecurityTokenReference) invokeObjectFunc(args);
			return result;
		}
		
	}

	
	private static final class CreateWithProvidersProcVar extends FpcBaseProcVarType {
		public CreateWithProvidersProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public CreateWithProvidersProcVar(TMethod meth) {
			super(meth);
		}

		public CreateWithProvidersProcVar() {
		}

		
		/**
		 * Packs the flag, the manager and the provider in that order, then casts the returned
		 * object to this class.
		 */
		public final TElXMLWSSESecurityTokenReference invoke(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
			TElXMLWSSESecurityTokenReference result = null;
			Object[] args = new Object[3];
			Object[] argsRef = args;
			argsRef[0] = AOwnResources;
			argsRef[1] = Manager;
			argsRef[2] = Prov;
			result = (TElXMLWSSESecurityTokenReference) invokeObjectFunc(args);
			return result;
		}
		
	}

	
}
