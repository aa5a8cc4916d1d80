/*
 * Wraps a date-time element in the WS-Security utility namespace, such as Created, keeping its
 * text and an optional ValueType attribute on FXMLElement. The text and ValueType accessors work
 * directly on FXMLElement and throw error 729356 when no element is bound, and the UTC pair passes
 * through them, converting with SBXMLUtils. The name-only constructors record only a name and the
 * namespace, while the parent constructor creates the element and appends it to the given parent.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

public class TElXMLWSUDateTime extends TElXMLWSSEElement
{


	public final String getValue()
	{
		String result = "";

		// Reading requires a bound element; an instance made by a name-only constructor has none
		// until something sets FXMLElement.
		if (FXMLElement != null)
		{
			result = ObnoRix.XML.SBXMLUtils.getTextFromXMLElement(FXMLElement);
		}
		else
		{
			throw new EElXMLWSSError(729356, "DateTime is not loaded");
		}
		return result;
	}

	public final String getValueType()
	{
		String result = "";

		if (FXMLElement != null)
		{
			result = FXMLElement.getAttribStrings("ValueType");
		}
		else
		{
			throw new EElXMLWSSError(729356, "DateTime is not loaded");
		}
		return result;
	}

	public final java.util.Date getValueUTC()
	{
		java.util.Date result = null;

		Object dummy = null;

		// The element text is parsed with xmlStringToDateTime; when no element is bound, getValue
		// throws 729356 before any parsing.
		result = ObnoRix.XML.SBXMLUtils.xmlStringToDateTime(getValue());
		return result;
	}

	public final void setValue(String AValue)
	{
		if (FXMLElement != null)
		{
			FXMLElement.setTextContent(AValue);
		}
		else
		{
			throw new EElXMLWSSError(729356, "DateTime is not loaded");
		}
	}

	public final void setValueType(String AValue)
	{
		if (FXMLElement != null)
		{
			int i;
			// A null AValue is treated as length 0, so null and empty both remove the attribute
			// instead of writing an empty ValueType; for example, null gives i = 0, which takes
			// the removal branch.
			if (AValue == null)
			{
				{
					i=0;
				}
			}
			else
			{
				{
					i = AValue.length();
				}
			}
			if ((i) <= 0)
			{
				FXMLElement.removeAttribute("ValueType");
			}
			else
			{
				FXMLElement.setAttribStrings("ValueType", AValue);
			}
		}
		else
		{
			throw new EElXMLWSSError(729356, "DateTime is not loaded");
		}
	}

	public final void setValueUTC(java.util.Date AValue)
	{
		// The formatted date is written as text, then setValueType receives a string of length 0,
		// so any existing ValueType attribute is removed.
		setValue(ObnoRix.XML.SBXMLUtils.dateTimeToXMLString(AValue));
		setValueType("");
	}


	public TElXMLWSUDateTime()
	{
		super(ObnoRix.XML.SBXMLDefs.EmptyXMLString);
		// The namespace is set after the super call, so the base constructor does not see this
		// URI.
		FNamespaceURI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	}


	public TElXMLWSUDateTime(String AName)
	{
		super(AName);
		FNamespaceURI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	}


	public TElXMLWSUDateTime(TElXMLDOMElement ParentElement)
	{
			// Always throws 729093, so a parent alone never constructs this type; the constructor
			// that also takes a name is required.
			throw new EElXMLWSSError(729093, "This operation is not supported");
	}
	public TElXMLWSUDateTime(TElXMLDOMElement ParentElement, String AName)
	{
		super(AName);
		
		// The null check runs after super(AName), so a null parent fails with 725003 before any
		// element is created.
		if (ParentElement == null)
		{
			throw new EElXMLWSSError(725003, "No XML element available.");
		}
		
		FNamespaceURI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
		
		// The element is created through the parent's owner document, using FNamespaceURI and
		// FName, and is appended as the parent's last child.
		FXMLElement = ParentElement.getOwnerDocument().createElementNS(FNamespaceURI, FName);
		ParentElement.appendChild(FXMLElement);
	}

public static TElXMLWSUDateTime create__fpcvirtualclassmethod__(Class<? extends TElXMLWSUDateTime> __fpcvirtualclassmethodtype__, String AName)
{
	Object __temp0 = null;
	// The class argument is unused; the result is always a TElXMLWSUDateTime built by name with no
	// element.
	TElXMLWSUDateTime result = new TElXMLWSUDateTime(AName);
	return result;
}

private static final class CreateNameProcVar extends org.freepascal.rtl.FpcBaseProcVarType
{
	public CreateNameProcVar(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public CreateNameProcVar(org.freepascal.rtl.TMethod meth)
	{
		super(meth);
	}

	public CreateNameProcVar()
	{
		super();
	}

	final public TElXMLWSUDateTime invoke(String AName)

	{
		TElXMLWSUDateTime result = null;
		Object[] args = new Object[1];
		args[0] = AName;
		// Casts the result of invokeObjectFunc to TElXMLWSUDateTime, so a result of another type
		// raises ClassCastException.
		result = (TElXMLWSUDateTime)this.invokeObjectFunc(args);
		return result;
	}
}



public static TElXMLWSUDateTime create(Class<? extends TElXMLWSUDateTime> __fpcvirtualclassmethodtype__, String AName)
{
	final TElXMLWSUDateTime result;
	Object __temp0 = null;

	CreateNameProcVar pv = new CreateNameProcVar();
	Class[] argTypes = new Class[] {java.lang.Class.class, java.lang.String.class};
	// The binding targets the passed class and create__fpcvirtualclassmethod__ with parameter
	// types (Class, String), and pv.invoke passes only AName.
	CreateNameProcVar temp = new CreateNameProcVar(__fpcvirtualclassmethodtype__, "create__fpcvirtualclassmethod__", argTypes);
	temp.fpcDeepCopy(pv);
	result = pv.invoke(AName);
	return result;
}


public static TElXMLWSUDateTime create__fpcvirtualclassmethod__(Class<? extends TElXMLWSUDateTime> __fpcvirtualclassmethodtype__, TElXMLDOMElement ParentElement, String AName)
{
	Object __temp0 = null;
	// Uses the parent constructor, so a null ParentElement throws 725003 here.
	TElXMLWSUDateTime result = new TElXMLWSUDateTime(ParentElement, AName);
	return result;
}

private static final class CreateParentNameProcVar extends org.freepascal.rtl.FpcBaseProcVarType
{
	public CreateParentNameProcVar(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public CreateParentNameProcVar(org.freepascal.rtl.TMethod meth)
	{
		super(meth);
	}

	public CreateParentNameProcVar()
	{
		super();
	}

	final public TElXMLWSUDateTime invoke(TElXMLDOMElement ParentElement, String AName)

	{
		TElXMLWSUDateTime result = null;
		Object[] args = new Object[2];
		args[0] = ParentElement;
		args[1] = AName;
		result = (TElXMLWSUDateTime)this.invokeObjectFunc(args);
		return result;
	}
}



public static TElXMLWSUDateTime create(Class<? extends TElXMLWSUDateTime> __fpcvirtualclassmethodtype__, TElXMLDOMElement ParentElement, String AName)
{
	final TElXMLWSUDateTime result;
	Object __temp0 = null;

	CreateParentNameProcVar pv = new CreateParentNameProcVar();
	Class[] argTypes = new Class[] {java.lang.Class.class, ObnoRix.XML.TElXMLDOMElement.class, java.lang.String.class};
	// The three parameter types select the overload that takes a parent, so the resulting element
	// is already appended to ParentElement.
	CreateParentNameProcVar temp = new CreateParentNameProcVar(__fpcvirtualclassmethodtype__, "create__fpcvirtualclassmethod__", argTypes);
	temp.fpcDeepCopy(pv);
	result = pv.invoke(ParentElement, AName);
	return result;
}


public static void fpc_init_typed_consts_helper()
{
}

/**
 * Runs once at class load and calls a helper whose body is empty.
 */
static
{
	fpc_init_typed_consts_helper();
}


}
