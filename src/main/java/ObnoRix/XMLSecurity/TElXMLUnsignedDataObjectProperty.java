/*
 * Defines an element type passed to TElXMLAnyType, with constructors that supply a default element
 * name and SupportedV141 flag. create builds an instance through a reflective proc var bound to
 * the create__fpcvirtualclassmethod__ method of a chosen class, so the class passed in decides
 * which such method builds the object.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLUnsignedDataObjectProperty extends TElXMLAnyType
{
	
	public TElXMLUnsignedDataObjectProperty(short AVersion)
	{
		// Defaults the element name to UnsignedDataObjectProperty and SupportedV141 to false.
		this(AVersion, "UnsignedDataObjectProperty", false);
	}
	public TElXMLUnsignedDataObjectProperty(short AVersion, String AName)
	{
		this(AVersion, AName, false);
	}
	public TElXMLUnsignedDataObjectProperty(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
	}

	public TElXMLUnsignedDataObjectProperty()
	{
	}

	/**
	 * The class argument c is not used; the result is always this class, built from the remaining
	 * arguments.
	 */
	public static TElXMLUnsignedDataObjectProperty create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> c,
			short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLUnsignedDataObjectProperty result = new TElXMLUnsignedDataObjectProperty(AVersion, AName, SupportedV141);
		return result;
	}

	// Dispatches to the virtual class constructor of the given class through reflection.
	public static TElXMLUnsignedDataObjectProperty create(Class<? extends TElXMLAdESElement> c,
			short AVersion, String AName, boolean SupportedV141)
	{
		VirtualCreateProcVar pv = new VirtualCreateProcVar();
		Class[] argTypes = new Class[4];
		argTypes[0] = Class.class;
		argTypes[1] = short.class;
		argTypes[2] = String.class;
		argTypes[3] = boolean.class;
		// A proc var bound to c and the method name, with four parameter types, is deep-copied
		// into pv; invoke then passes only the version, name and flag.
		new VirtualCreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		TElXMLUnsignedDataObjectProperty result = pv.invoke(AVersion, AName, SupportedV141);
		return result;
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	/**
	 * Typed wrapper over FpcBaseProcVarType whose invoke boxes the three arguments and casts the
	 * returned object to this class.
	 */
	private static final class VirtualCreateProcVar extends FpcBaseProcVarType
	{
		public VirtualCreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public VirtualCreateProcVar(TMethod meth)
		{
			super(meth);
		}

		public VirtualCreateProcVar()
		{
		}

		public final TElXMLUnsignedDataObjectProperty invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLUnsignedDataObjectProperty result = null;
			Object[] args = new Object[3];
			args[0] = AVersion;
			args[1] = AName;
			args[2] = SupportedV141;
			result = (TElXMLUnsignedDataObjectProperty) invokeObjectFunc(args);
			return result;
		}
	}

}
