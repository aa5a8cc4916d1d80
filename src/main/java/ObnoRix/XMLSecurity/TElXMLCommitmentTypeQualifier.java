/*
 * Extends TElXMLAnyType with nothing but constructors that fix the default local name to
 * CommitmentTypeQualifier, plus a class-level create that builds an instance through a method
 * reference chosen by class. The create path looks up create__fpcvirtualclassmethod__ on the given
 * class, calls it through the nested invoker, and casts the Object it returns back to this type.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLCommitmentTypeQualifier extends TElXMLAnyType
{
	static
	{
		fpc_init_typed_consts_helper();
	}

	public TElXMLCommitmentTypeQualifier(short AVersion, String AName)
	{
		// The two-argument form is the three-argument one with SupportedV141 set to false.
		super(AVersion, AName, false);
	}

	public TElXMLCommitmentTypeQualifier(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
	}

	public TElXMLCommitmentTypeQualifier(short AVersion)
	{
		// Only the version is needed here; the local name is always CommitmentTypeQualifier.
		super(AVersion, "CommitmentTypeQualifier", false);
	}

	public TElXMLCommitmentTypeQualifier()
	{
	}

	public static TElXMLCommitmentTypeQualifier create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLCommitmentTypeQualifier result = new TElXMLCommitmentTypeQualifier(AVersion, AName, SupportedV141);
		return result;
	}

	// Virtual class constructor: dispatches to create__fpcvirtualclassmethod__ of the given class
	public static TElXMLCommitmentTypeQualifier create(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
	{
		// Builds a method reference from class c, the method name and its four parameter types,
		// copies it into pv, then calls it with the three values.
		__fpc_virtualclassmethod_pv_t919 pv = new __fpc_virtualclassmethod_pv_t919();
		Class[] argTypes = new Class[4];
		argTypes[0] = Class.class;
		argTypes[1] = short.class;
		argTypes[2] = String.class;
		argTypes[3] = boolean.class;
		new __fpc_virtualclassmethod_pv_t919(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		TElXMLCommitmentTypeQualifier result = pv.invoke(AVersion, AName, SupportedV141);
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	private static final class __fpc_virtualclassmethod_pv_t919 extends FpcBaseProcVarType
	{
		public __fpc_virtualclassmethod_pv_t919(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public __fpc_virtualclassmethod_pv_t919(TMethod meth)
		{
			super(meth);
		}

		public __fpc_virtualclassmethod_pv_t919()
		{
		}

		/**
		 * Boxes the three values into an Object array and casts the returned Object to this class,
		 * so a result of an unrelated type throws ClassCastException.
		 */
		public final TElXMLCommitmentTypeQualifier invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLCommitmentTypeQualifier result = null;
			Object[] args = new Object[3];
			args[0] = AVersion;
			args[1] = AName;
			args[2] = SupportedV141;
			result = (TElXMLCommitmentTypeQualifier) this.invokeObjectFunc(args);
			return result;
		}
	}
}
