/*
 * Models a WS-Security UsernameToken element with up to four optional children: Username,
 * Password, Nonce and Created. Each child is held as a wrapper object in its own field. The create
 * methods append a new child under the token's own XML element and refuse to add a second one,
 * while loadFromXML finds existing children by local name and namespace and wraps them.
 * getCreatedUTC and setCreatedUTC convert the Created child's text to and from a Date, and the
 * setter adds the child on first use. Destroy and clear pass each wrapper through a one-slot
 * holder array, and the static create methods build instances through a proc var bound by method
 * name.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

/**
 * <p>Represents a UsernameToken element.</p>
 */
public class TElXMLWSSEUsernameToken extends TElXMLWSSEBaseToken
{

	/**
	 * Each child field stays null until a create method or loadFromXML fills it, and the create
	 * methods treat a non-null field as an existing child.
	 */
	protected TElXMLWSSETextElement FUsername;
	protected TElXMLWSSEPassword FPassword;
	protected TElXMLWSSENonce FNonce;
	protected TElXMLWSUDateTime FCreated;

	public final java.util.Date getCreatedUTC()
	{
		java.util.Date result = null;

		// Without a Created child this returns SBUtils.emptyDateTime() rather than null; otherwise
		// the result is whatever getValueUTC parses from the child's text.
		if (FCreated == null)
		{
			result = ObnoRix.Base.SBUtils.emptyDateTime();
		}
		else
		{
			result = FCreated.getValueUTC();
		}
		return result;
	}

	public final void setCreatedUTC(java.util.Date Value)
	{
		// The Created child is made on first use, so repeated calls reuse one element instead of
		// tripping createCreated's duplicate check.
		if (FCreated == null)
		{
			createCreated();
		}

		// setValueUTC also removes any ValueType attribute from the Created element.
		FCreated.setValueUTC(Value);
	}


	/**
	 * <p>Creates a new TElXMLWSSEUsernameToken instance.</p>
	 */
	public TElXMLWSSEUsernameToken()
	{
		super("UsernameToken");
	}


	public TElXMLWSSEUsernameToken(String AName)
	{
		super(AName);
	}


	public TElXMLWSSEUsernameToken(TElXMLDOMElement ParentElement)
	{
		super(ParentElement,
			"UsernameToken");
	}

	public TElXMLWSSEUsernameToken(TElXMLDOMElement ParentElement, String AName)
	{
		super(ParentElement,
			AName);
	}


	/**
	 * <p>Destroys the TElXMLWSSEUsernameToken object.</p>
	 */
	public void Destroy()
	{
		// Each field goes into a one-slot array so freeAndNil can replace the reference, and is
		// then read back, so the field ends with whatever the call leaves in the slot.
		Object[] usernameHolder = new Object[1];
		usernameHolder[0] = FUsername;
		ObnoRix.Base.SBUtils.freeAndNil(usernameHolder);
		FUsername = (TElXMLWSSETextElement) usernameHolder[0];
		Object[] passwordHolder = new Object[1];
		passwordHolder[0] = FPassword;
		ObnoRix.Base.SBUtils.freeAndNil(passwordHolder);
		FPassword = (TElXMLWSSEPassword) passwordHolder[0];
		Object[] nonceHolder = new Object[1];
		nonceHolder[0] = FNonce;
		ObnoRix.Base.SBUtils.freeAndNil(nonceHolder);
		FNonce = (TElXMLWSSENonce) nonceHolder[0];
		Object[] createdHolder = new Object[1];
		createdHolder[0] = FCreated;
		ObnoRix.Base.SBUtils.freeAndNil(createdHolder);
		FCreated = (TElXMLWSUDateTime) createdHolder[0];

		// The base Destroy runs only after all four child wrappers have been handed to freeAndNil.
		super.Destroy();
	}


	/**
	 * <p><b>Overrides.</b> Resets the element to the initial state.</p>
	 */
	public void clear()
	{
		// Unlike Destroy, the base is reset first and the child wrappers are released afterwards,
		// using the same holder pattern for each field.
		super.clear();

		Object[] usernameHolder = new Object[1];
		usernameHolder[0] = FUsername;
		ObnoRix.Base.SBUtils.freeAndNil(usernameHolder);
		FUsername = (TElXMLWSSETextElement) usernameHolder[0];
		Object[] passwordHolder = new Object[1];
		passwordHolder[0] = FPassword;
		ObnoRix.Base.SBUtils.freeAndNil(passwordHolder);
		FPassword = (TElXMLWSSEPassword) passwordHolder[0];
		Object[] nonceHolder = new Object[1];
		nonceHolder[0] = FNonce;
		ObnoRix.Base.SBUtils.freeAndNil(nonceHolder);
		FNonce = (TElXMLWSSENonce) nonceHolder[0];
		Object[] createdHolder = new Object[1];
		createdHolder[0] = FCreated;
		ObnoRix.Base.SBUtils.freeAndNil(createdHolder);
		FCreated = (TElXMLWSUDateTime) createdHolder[0];
	}

	public final void createUsername()
	{
		// A second Username is refused with error 729355, including when loadFromXML already found
		// one.
		if (FUsername == null)
		{
			// The new child is attached under getXMLElement(), this token's own element.
			FUsername = new TElXMLWSSETextElement(getXMLElement(),
				"Username");
		}
		else
		{
			throw new EElXMLWSSError(729355, "UsernameToken element already contains a Username element");
		}
	}

	public final void createPassword()
	{
		if (FPassword == null)
		{
			FPassword = new TElXMLWSSEPassword(getXMLElement(),
				"Password");
		}
		else
		{
			throw new EElXMLWSSError(729354, "UsernameToken element already contains a Password element");
		}
	}

	public final void createNonce()
	{
		// Error 729353 signals a Nonce that already exists, whether it was created here or loaded.
		if (FNonce == null)
		{
			FNonce = new TElXMLWSSENonce(getXMLElement(),
				"Nonce");
		}
		else
		{
			throw new EElXMLWSSError(729353, "UsernameToken element already contains a Nonce element");
		}
	}

	public final void createCreated()
	{
		if (FCreated == null)
		{
			// TElXMLWSUDateTime's parent constructor throws 725003 when getXMLElement() is null;
			// otherwise it appends the new element in the utility namespace.
			FCreated = new TElXMLWSUDateTime(getXMLElement(),
				"Created");
		}
		else
		{
			throw new EElXMLWSSError(729359, "UsernameToken element already contains a Created element");
		}
	}



	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement e = null;

		// The base loads first, and every child lookup below then searches the same Element.
		super.loadFromXML(Element);

		// Username, Password and Nonce are matched in the secext namespace; a child that is not
		// found leaves its field as it was, because this method never resets fields.
		e = ObnoRix.XML.SBXMLUtils.findChildElement(Element,
			"Username",
			"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
			"");
		if (e != null)
		{
			// The wrapper is built by name alone, with no parent, and is bound to the found
			// element by its own loadFromXML, so nothing new is appended.
			FUsername = new TElXMLWSSETextElement("Username");
			FUsername.loadFromXML(e);
		}

		e = ObnoRix.XML.SBXMLUtils.findChildElement(Element,
			"Password",
			"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
			"");
		if (e != null)
		{
			FPassword = new TElXMLWSSEPassword("Password");
			FPassword.loadFromXML(e);
		}

		e = ObnoRix.XML.SBXMLUtils.findChildElement(Element,
			"Nonce",
			"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
			"");
		if (e != null)
		{
			FNonce = new TElXMLWSSENonce("Nonce");
			FNonce.loadFromXML(e);
		}

		// Created is the only child looked up in the utility namespace rather than secext.
		e = ObnoRix.XML.SBXMLUtils.findChildElement(Element,
			"Created",
			"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
			"");
		if (e != null)
		{
			FCreated = new TElXMLWSUDateTime("Created");
			FCreated.loadFromXML(e);
		}
	}


	/**
	 * <p>Represents the Username element.</p>
	 */
	public TElXMLWSSETextElement getUsername()
	{
		TElXMLWSSETextElement result = null;

		// Returns the field unchanged, which is null when the token has no Username child.
		result = FUsername;
		return result;
	}


	/**
	 * <p>Represents the Password element.</p>
	 */
	public TElXMLWSSEPassword getPassword()
	{
		TElXMLWSSEPassword result = null;

		result = FPassword;
		return result;
	}


	/**
	 * <p>Represents the Nonce element.</p>
	 */
	public TElXMLWSSENonce getNonce()
	{
		TElXMLWSSENonce result = null;

		result = FNonce;
		return result;
	}


	/**
	 * <p>Represents the Created element.</p>
	 */
	public TElXMLWSUDateTime getCreated()
	{
		TElXMLWSUDateTime result = null;

		result = FCreated;
		return result;
	}


/**
 * The class argument is unused here; the result is always a TElXMLWSSEUsernameToken built with the
 * name-only constructor.
 */
public static TElXMLWSSEUsernameToken create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSEBaseToken> __fpcvirtualclassmethodtype__, String AName)
{
	Object __temp0 = null;
	TElXMLWSSEUsernameToken result = new TElXMLWSSEUsernameToken(AName);
	return result;
}

/**
 * invoke packs its arguments into an Object array and casts the result of invokeObjectFunc to
 * TElXMLWSSEUsernameToken, so a result of another type raises ClassCastException.
 */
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

	final public TElXMLWSSEUsernameToken invoke(String AName)

	{
		TElXMLWSSEUsernameToken result = null;
		Object[] args = new Object[1];
		args[0] = AName;
		result = (TElXMLWSSEUsernameToken)this.invokeObjectFunc(args);
		return result;
	}
}



public static TElXMLWSSEUsernameToken create(Class<? extends TElXMLWSSEBaseToken> __fpcvirtualclassmethodtype__, String AName)
{
	final TElXMLWSSEUsernameToken result;
	Object __temp0 = null;

	CreateNameProcVar pv = new CreateNameProcVar();
	Class[] argTypes = new Class[] {java.lang.Class.class, java.lang.String.class};
	// The binding is made from the passed class, the method name create__fpcvirtualclassmethod__
	// and the parameter types (Class, String); fpcDeepCopy then copies it into pv.
	CreateNameProcVar temp = new CreateNameProcVar(__fpcvirtualclassmethodtype__, "create__fpcvirtualclassmethod__", argTypes);
	temp.fpcDeepCopy(pv);
	// Only AName goes into the argument array that invoke builds.
	result = pv.invoke(AName);
	return result;
}


public static TElXMLWSSEUsernameToken create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSEBaseToken> __fpcvirtualclassmethodtype__, TElXMLDOMElement ParentElement, String AName)
{
	Object __temp0 = null;
	// The parent constructor passes both ParentElement and AName to the base.
	TElXMLWSSEUsernameToken result = new TElXMLWSSEUsernameToken(ParentElement, AName);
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

	final public TElXMLWSSEUsernameToken invoke(TElXMLDOMElement ParentElement, String AName)

	{
		TElXMLWSSEUsernameToken result = null;
		Object[] args = new Object[2];
		args[0] = ParentElement;
		args[1] = AName;
		result = (TElXMLWSSEUsernameToken)this.invokeObjectFunc(args);
		return result;
	}
}



public static TElXMLWSSEUsernameToken create(Class<? extends TElXMLWSSEBaseToken> __fpcvirtualclassmethodtype__, TElXMLDOMElement ParentElement, String AName)
{
	final TElXMLWSSEUsernameToken result;
	Object __temp0 = null;

	CreateParentNameProcVar pv = new CreateParentNameProcVar();
	Class[] argTypes = new Class[] {java.lang.Class.class, ObnoRix.XML.TElXMLDOMElement.class, java.lang.String.class};
	// The parameter types (Class, TElXMLDOMElement, String) select the three-argument
	// create__fpcvirtualclassmethod__ overload.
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
