/*
 * Models a revocation values element with an optional Id attribute and three lists it frees on
 * Destroy: CRL values, OCSP values and other values. loadFromXML first clears, then checks the
 * element's local name case-insensitively and its namespace exactly. It then scans the children of
 * the CRLValues, OCSPValues and OtherValues child elements in document order, loading each
 * recognised child into a new list item. saveToXML rebuilds the element, writing each non-empty
 * list under its own wrapper element, either directly or through a formatter's push/pop calls.
 * create builds an instance by calling create__fpcvirtualclassmethod__ looked up by name on a
 * given class.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLRevocationValues extends TElXMLAdESElement {
	protected String FID;
	protected TElXMLCRLValues FCRLValues;
	protected TElXMLOCSPValues FOCSPValues;
	protected TElXMLAnyTypeList FOtherValues;
	/**
	 * The three constructors differ only in the element name (default "RevocationValues") and the
	 * SupportedV141 flag passed to the base class. Each one creates the three lists and sets the
	 * Id.
	 */
	public TElXMLRevocationValues(short AVersion) {
		super(AVersion, "RevocationValues", false);
		FCRLValues = new TElXMLCRLValues();
		FOCSPValues = new TElXMLOCSPValues();
		FOtherValues = new TElXMLAnyTypeList();
		FID = SBXMLDefs.EmptyXMLString;
	}

	public TElXMLRevocationValues(short AVersion, String AName) {
		super(AVersion, AName, false);
		FCRLValues = new TElXMLCRLValues();
		FOCSPValues = new TElXMLOCSPValues();
		FOtherValues = new TElXMLAnyTypeList();
		FID = SBXMLDefs.EmptyXMLString;
	}

	public TElXMLRevocationValues(short AVersion, String AName, boolean SupportedV141) {
		super(AVersion, AName, SupportedV141);
		FCRLValues = new TElXMLCRLValues();
		FOCSPValues = new TElXMLOCSPValues();
		FOtherValues = new TElXMLAnyTypeList();
		FID = SBXMLDefs.EmptyXMLString;
	}

	/**
	 * Each list and the Id string go through a one-slot holder so the helper can release them and
	 * the field reads back the value it leaves.
	 */
	public void Destroy() {
		Object[] holder = new Object[1];
		holder[0] = FCRLValues;
		SBUtils.freeAndNil(holder);
		FCRLValues = (TElXMLCRLValues) holder[0];
		Object[] holder1 = new Object[1];
		holder1[0] = FOCSPValues;
		SBUtils.freeAndNil(holder1);
		FOCSPValues = (TElXMLOCSPValues) holder1[0];
		Object[] holder2 = new Object[1];
		holder2[0] = FOtherValues;
		SBUtils.freeAndNil(holder2);
		FOtherValues = (TElXMLAnyTypeList) holder2[0];
		String[] ids = new String[1];
		system.fpc_initialize_array_unicodestring(ids, 0);
		String[] ids1 = ids;
		ids1[0] = FID;
		SBUtils.releaseString(ids1);
		FID = ids1[0];
		super.Destroy();
	}

	/**
	 * The base state is cleared first, then the three lists are emptied and the Id is reset.
	 */
	public void clear() {
		super.clear();
		FCRLValues.clear();
		FOCSPValues.clear();
		FOtherValues.clear();
		FID = SBXMLDefs.EmptyXMLString;
	}

	public boolean isEmpty() {
		boolean result = false;
		int tmpVar = 0;
		// A null Id counts as length 0, so null and an empty Id are treated the same.
		if (FID == null)
			tmpVar = 0;
		else
			tmpVar = FID.length();
		// The object is empty only when there is no Id and all three lists are empty; a single
		// OCSP value makes the result false.
		if (tmpVar == 0 && FCRLValues.getCount() == 0 && FOCSPValues.getCount() == 0 && FOtherValues.getCount() == 0)
			result = true;
		else
			result = false;
		return result;
	}

	public void loadFromXML(TElXMLDOMElement Element) {
		Object unused = null;
		TElXMLDOMNode Node = null;
		TElXMLEncapsulatedPKIData CRLValue = null;
		TElXMLEncapsulatedPKIData OCSPValue = null;
		TElXMLAnyType OtherValue = null;
		// Clearing happens before validation, so a rejected element still leaves the object
		// without its previous content.
		clear();
		if (Element == null)
			throw new EElXMLAdESError(725003, "No XML element available.");
		// A name mismatch such as "revocationvalues" passes because both sides are lowercased. A
		// different namespace URI throws 725009.
		if (!(Element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()),SBStrUtils.lowerCase(this.FName)) != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(),this.FNamespaceURI) != 0)
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		super.FXMLElement = Element;
		// The Id attribute is read as given; no check is made here for whether it is present.
		FID = Element.getAttribStrings("Id");
		TElXMLDOMNode node = SBXMLSec.findChildElementXAdES(Element, "CRLValues", this.FNamespaceURI);
		if (node != null) {
			Node = node.getFirstChild();
			{
				while (Node != null){
					// Node type 1 is the DOM element node type, so text and comment children are
					// skipped. The generic CRLValue form and the EncapsulatedCRLValue form are
					// both accepted, and any other element name is ignored.
					if (Node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()),"crlvalue") == 0) {
						CRLValue = new TElXMLEncapsulatedPKIData(super.FVersion, "CRLValue");
						try {
							CRLValue.loadFromXML((TElXMLDOMElement) Node);
							FCRLValues.add(CRLValue);
						}
						catch (Throwable e) {
							Object[] holder = new Object[1];
							holder[0] = CRLValue;
							SBUtils.freeAndNil(holder);
							CRLValue = (TElXMLEncapsulatedPKIData) holder[0];
							throw e;
						}
					}
					else if (Node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()),"encapsulatedcrlvalue") == 0){
						CRLValue = new TElXMLEncapsulatedCRLValue(super.FVersion);
						try {
							CRLValue.loadFromXML((TElXMLDOMElement) Node);
							FCRLValues.add(CRLValue);
						}
						catch (Throwable e) {
							Object[] holder = new Object[1];
							holder[0] = CRLValue;
							SBUtils.freeAndNil(holder);
							CRLValue = (TElXMLEncapsulatedPKIData) holder[0];
							throw e;
						}
					}
					Node = Node.getNextSibling();
				}
			}
		}
		TElXMLDOMNode node1 = SBXMLSec.findChildElementXAdES(Element, "OCSPValues", this.FNamespaceURI);
		if (node1 != null) {
			Node = node1.getFirstChild();
			{
				while (Node != null){
					// The OCSP list follows the same rules as the CRL list: OCSPValue loads as
					// generic encapsulated data, EncapsulatedOCSPValue loads as its own class, and
					// a failed item is freed.
					if (Node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()),"ocspvalue") == 0) {
						OCSPValue = new TElXMLEncapsulatedPKIData(super.FVersion, "OCSPValue");
						try {
							OCSPValue.loadFromXML((TElXMLDOMElement) Node);
							FOCSPValues.add(OCSPValue);
						}
						catch (Throwable e) {
							Object[] holder = new Object[1];
							holder[0] = OCSPValue;
							SBUtils.freeAndNil(holder);
							OCSPValue = (TElXMLEncapsulatedPKIData) holder[0];
							throw e;
						}
					}
					else if (Node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()),"encapsulatedocspvalue") == 0){
						OCSPValue = new TElXMLEncapsulatedOCSPValue(super.FVersion);
						try {
							OCSPValue.loadFromXML((TElXMLDOMElement) Node);
							FOCSPValues.add(OCSPValue);
						}
						catch (Throwable e) {
							Object[] holder = new Object[1];
							holder[0] = OCSPValue;
							SBUtils.freeAndNil(holder);
							OCSPValue = (TElXMLEncapsulatedPKIData) holder[0];
							throw e;
						}
					}
					Node = Node.getNextSibling();
				}
			}
		}
		TElXMLDOMElement otherElement = SBXMLSec.findChildElementXAdES(Element, "OtherValues", this.FNamespaceURI);
		if (otherElement != null) {
			Node = otherElement.getFirstChild();
			while (Node != null){
				// Under OtherValues only children named othervalue, in any letter case, are
				// loaded; a failed one is freed before rethrowing.
				if (Node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()),"othervalue") == 0) {
					OtherValue = new TElXMLAnyType(super.FVersion, "OtherValue");
					try {
						OtherValue.loadFromXML((TElXMLDOMElement) Node);
						FOtherValues.add(OtherValue);
					}
					catch (Throwable e) {
						Object[] holder = new Object[1];
						holder[0] = OtherValue;
						SBUtils.freeAndNil(holder);
						OtherValue = (TElXMLAnyType) holder[0];
						throw e;
					}
				}
				Node = Node.getNextSibling();
			}
		}
	}

	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
		Object unused = null;
		TElXMLDOMElement listElement = null;
		TElXMLDOMElement child = null;
		int index = 0;
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		// The new element replaces any element kept from loadFromXML as FXMLElement.
		TElXMLDOMElement result = Document.createElementNS(this.FNamespaceURI, this.FName);
		super.FXMLElement = result;
		int tmpVar = 0;
		if (FID == null)
			tmpVar = 0;
		else
			tmpVar = FID.length();
		// The Id attribute is written only when the Id is non-null and has a length.
		if (tmpVar > 0)
			result.setAttribStrings("Id", FID);
		if (FCRLValues.getCount() > 0) {
			listElement = Document.createElementNS(this.FNamespaceURI, "CRLValues");
			// result is pushed before the items are appended, and pop is called before the wrapper
			// is attached to result. Each list branch keeps this push/pop pairing whenever a
			// formatter is given.
			if (Formatter != null)
				Formatter.push(result);
			index = 0;
			// Renaming changes the stored item itself, so a value loaded as CRLValue keeps the
			// name EncapsulatedCRLValue after saving.
			for (int stop = FCRLValues.getCount() - 1; index <= stop; index++){
				// values are always written in the encapsulated form
				FCRLValues.getPKIData(index).FName = "EncapsulatedCRLValue";
				if (Formatter == null) {
					child = FCRLValues.getPKIData(index).saveToXML(Document);
					listElement.appendChild(child);
				}
				else
					Formatter.appendElement(listElement, FCRLValues.getPKIData(index), Document);
			}
			// Without a formatter, the wrapper is attached only after all of its children are
			// appended.
			if (Formatter == null)
				result.appendChild(listElement);
			else {
				Formatter.pop();
				Formatter.appendElement(result, listElement);
			}
		}
		if (FOCSPValues.getCount() > 0) {
			listElement = Document.createElementNS(this.FNamespaceURI, "OCSPValues");
			if (Formatter != null)
				Formatter.push(result);
			index = 0;
			for (int stop = FOCSPValues.getCount() - 1; index <= stop; index++){
				// OCSP items are likewise renamed in place to the encapsulated form before they
				// are written.
				FOCSPValues.getPKIData(index).FName = "EncapsulatedOCSPValue";
				if (Formatter == null) {
					child = FOCSPValues.getPKIData(index).saveToXML(Document);
					listElement.appendChild(child);
				}
				else
					Formatter.appendElement(listElement, FOCSPValues.getPKIData(index), Document);
			}
			if (Formatter == null)
				result.appendChild(listElement);
			else {
				Formatter.pop();
				Formatter.appendElement(result, listElement);
			}
		}
		if (FOtherValues.getCount() > 0) {
			listElement = Document.createElementNS(this.FNamespaceURI, "OtherValues");
			if (Formatter != null)
				Formatter.push(result);
			index = 0;
			for (int stop = FOtherValues.getCount() - 1; index <= stop; index++){
				((TElXMLAdESElement) FOtherValues.getItem(index)).FName = "OtherValue";
				if (Formatter == null) {
					child = ((TElXMLCustomElement) FOtherValues.getItem(index)).saveToXML(Document);
					listElement.appendChild(child);
				}
				else
					Formatter.appendElement(listElement, FOtherValues.getItem(index), Document);
			}
			if (Formatter == null)
				result.appendChild(listElement);
			else {
				Formatter.pop();
				Formatter.appendElement(result, listElement);
			}
		}
		return result;
	}

	public String getID() {
		String result = "";
		result = FID;
		return result;
	}

	public void setID(String Value) {
		FID = Value;
	}

	public TElXMLCRLValues getCRLValues() {
		TElXMLCRLValues result = null;
		result = FCRLValues;
		return result;
	}

	public TElXMLOCSPValues getOCSPValues() {
		TElXMLOCSPValues result = null;
		result = FOCSPValues;
		return result;
	}

	public TElXMLAnyTypeList getOtherValues() {
		TElXMLAnyTypeList result = null;
		result = FOtherValues;
		return result;
	}

	/**
	 * Creates none of the three lists and does not set the Id.
	 */
	public TElXMLRevocationValues() {
	}

	/**
	 * This is the target that create looks up by name; it ignores c and always builds a
	 * TElXMLRevocationValues with the three-argument constructor.
	 */
	public static TElXMLRevocationValues create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> c,short AVersion,String AName,boolean SupportedV141) {
		Object unused = null;
		TElXMLRevocationValues result = new TElXMLRevocationValues(AVersion, AName, SupportedV141);
		return result;
	}

	/**
	 * The four parameter types mirror the signature of create__fpcvirtualclassmethod__, which is
	 * looked up by that name on c. The bound procedure is copied into proc and invoked with the
	 * remaining three arguments.
	 */
	public static TElXMLRevocationValues create(Class<? extends TElXMLAdESElement> c,short AVersion,String AName,boolean SupportedV141) {
		CreateVirtualProc proc = new CreateVirtualProc();
		Object unused = null;
		Class[] argTypes = new Class[4];
		Class[] argTypes1 = argTypes;
		argTypes1[0] = Class.class;
		argTypes1[1] = short.class;
		argTypes1[2] = String.class;
		argTypes1[3] = boolean.class;
		new CreateVirtualProc(c,"create__fpcvirtualclassmethod__",argTypes).fpcDeepCopy(proc);
		TElXMLRevocationValues result = proc.invoke(AVersion, AName, SupportedV141);
		return result;
	}

	static {
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper() {
	}

	private static final class CreateVirtualProc extends FpcBaseProcVarType {
		public CreateVirtualProc(Object inst, String methodName, Class[] argTypes){
			super(inst,methodName, argTypes);
		}
		public CreateVirtualProc(TMethod meth){
			super(meth);
		}
		public CreateVirtualProc(){
			super();
		}

		/**
		 * The arguments are boxed in declaration order and the untyped result is cast back to
		 * TElXMLRevocationValues.
		 */
		public final TElXMLRevocationValues invoke(short AVersion, String AName, boolean SupportedV141) {
			TElXMLRevocationValues result = null;
			Object[] args = new Object[3];
			Object[] args1 = args;
			args1[0] = AVersion;
			args1[1] = AName;
			args1[2] = SupportedV141;
			result = (TElXMLRevocationValues) invokeObjectFunc(args);
			return result;
		}
	}
}
