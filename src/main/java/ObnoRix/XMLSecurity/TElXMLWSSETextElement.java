/*
 * Wraps a WS-Security element whose value is plain text, reading and writing that text on the
 * inherited FXMLElement. getData and setData both need an element to be loaded and raise error
 * 729347 otherwise. The static create overloads build instances through a procedure-variable
 * wrapper bound to a class argument, offering the name-only and parent-and-name constructor forms.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLWSSETextElement extends TElXMLWSSEElement
{
	static {
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * The text is extracted from the loaded element on every call, so the result reflects later
	 * edits made to the DOM.
	 */
	public final String getData() {
		String result = "";
		if (super.FXMLElement != null) {
			result = SBXMLUtils.getTextFromXMLElement(super.FXMLElement);
		} else {
			throw new EElXMLWSSError(729347, "Element is not loaded");
		}

		return result;
	}

	/**
	 * Replaces the element's text content through the DOM setTextContent call; no copy of the
	 * value is kept in this object.
	 */
	public final void setData(String Value) {
		if (super.FXMLElement != null) {
			super.FXMLElement.setTextContent(Value);
		} else {
			throw new EElXMLWSSError(729347, "Element is not loaded");
		}
	}

	public TElXMLWSSETextElement() {
	}

	public TElXMLWSSETextElement(String AName) {
		super(AName);
	}

	public TElXMLWSSETextElement(TElXMLDOMElement ParentElement) {
		super(ParentElement);
	}

	public TElXMLWSSETextElement(TElXMLDOMElement ParentElement, String AName) {
		super(ParentElement, AName);
	}

	/**
	 * Ignores c and always constructs this class from AName alone; create reaches this method by
	 * its name.
	 */
	public static TElXMLWSSETextElement create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSETextElement> c, String AName) {
		Object o = null;
		TElXMLWSSETextElement result = new TElXMLWSSETextElement(AName);
		return result;
	}

	/**
	 * Builds a procedure variable for the name-only static method on c with parameter types
	 * (Class, String), deep-copies it into procVar and invokes it with AName.
	 */
	public static TElXMLWSSETextElement create(Class<? extends TElXMLWSSETextElement> c, String AName) {
		CreateProcVar procVar = new CreateProcVar();
		Object o = null;
		Class[] types = new Class[2];
		Class[] typesRef = types;
		typesRef[0] = Class.class;
		typesRef[1] = String.class;
		((CreateProcVar) new CreateProcVar(c, "create__fpcvirtualclassmethod__", types)).fpcDeepCopy(procVar);
		TElXMLWSSETextElement result = ((CreateProcVar) procVar).invoke(AName);
		return result;
	}

	public static TElXMLWSSETextElement create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSETextElement> c, TElXMLDOMElement ParentElement, String AName) {
		Object o = null;
		TElXMLWSSETextElement result = new TElXMLWSSETextElement(ParentElement, AName);
		return result;
	}

	/**
	 * Same dispatch for the parent-and-name form, with parameter types (Class, TElXMLDOMElement,
	 * String).
	 */
	public static TElXMLWSSETextElement create(Class<? extends TElXMLWSSETextElement> c, TElXMLDOMElement ParentElement, String AName) {
		CreateWithParentProcVar procVar = new CreateWithParentProcVar();
		Object o = null;
		Class[] types = new Class[3];
		Class[] typesRef = types;
		typesRef[0] = Class.class;
		typesRef[1] = TElXMLDOMElement.class;
		typesRef[2] = String.class;
		((CreateWithParentProcVar) new CreateWithParentProcVar(c, "create__fpcvirtualclassmethod__", types)).fpcDeepCopy(procVar);
		TElXMLWSSETextElement result = ((CreateWithParentProcVar) procVar).invoke(ParentElement, AName);
		return result;
	}

	public static void fpc_init_typed_consts_helper() {
	}

	
	/**
	 * Typed wrapper whose invoke packs the name into the argument array and casts the result of
	 * the underlying call.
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

		
		public final TElXMLWSSETextElement invoke(String AName) {
			TElXMLWSSETextElement result = null;
			Object[] args = new Object[1];
			args[0] = AName;
			result = (TElXMLWSSETextElement) invokeObjectFunc(args);
			return result;
		}
		
	}

	
	private static final class CreateWithParentProcVar extends FpcBaseProcVarType {
		public CreateWithParentProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public CreateWithParentProcVar(TMethod meth) {
			super(meth);
		}

		public CreateWithParentProcVar() {
		}

		
		/**
		 * Packs ParentElement, then AName, and casts the returned object to this class.
		 */
		public final TElXMLWSSETextElement invoke(TElXMLDOMElement ParentElement, String AName) {
			TElXMLWSSETextElement result = null;
			Object[] args = new Object[2];
			Object[] argsRef = args;
			argsRef[0] = ParentElement;
			argsRef[1] = AName;
			result = (TElXMLWSSETextElement) invokeObjectFunc(args);
			return result;
		}
		
	}

	
}
