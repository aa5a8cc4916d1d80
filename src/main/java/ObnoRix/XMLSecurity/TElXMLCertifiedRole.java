/*
 * Represents a certified role as encapsulated PKI data whose element name defaults to
 * "CertifiedRole", with no state of its own beyond the base class. Objects come either from the
 * constructors or from the static create. Create fills a procedure variable from a temporary one
 * through fpcDeepCopy, invokes it with the version, name and flag, and returns the result.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/* *
 * The XML-friendly representation of a certified role.
 *  */
public class TElXMLCertifiedRole extends TElXMLEncapsulatedPKIData
{

	static
	{
		fpc_init_typed_consts_helper();
	}
	public TElXMLCertifiedRole(short AVersion)
	{
		// The one-argument form fixes the element name and, through the two-argument constructor,
		// passes SupportedV141 as false.
		this(AVersion, "CertifiedRole" );
	}
	public TElXMLCertifiedRole(short AVersion, String AName)
	{
		super(AVersion, AName, false);
	}
	public TElXMLCertifiedRole(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
	}
	public TElXMLCertifiedRole()
	{
	}
	/**
	 * This is the target of the by-name lookup in create; it ignores c and always builds this
	 * exact class.
	 */
	public static TElXMLCertifiedRole create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLCertifiedRole Result = null;
		Result = new TElXMLCertifiedRole(AVersion, AName, SupportedV141);
		return Result;
	}
	public static TElXMLCertifiedRole create(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
	{
		__fpc_virtualclassmethod_pv_t1079 procVar = new __fpc_virtualclassmethod_pv_t1079();
		TElXMLCertifiedRole Result = null;
		// resolve the class method by name so that descendants' overrides are called
		new __fpc_virtualclassmethod_pv_t1079( c,
		"create__fpcvirtualclassmethod__", new Class[]{Class.class, short.class, String.class, boolean.class}).fpcDeepCopy(procVar);
		Result = procVar.invoke(AVersion, AName, SupportedV141);
		return Result;
	}
	
	private static final class __fpc_virtualclassmethod_pv_t1079 extends FpcBaseProcVarType
	{
		public __fpc_virtualclassmethod_pv_t1079(Object inst, String methodName, Class[] argTypes) 
		{
			super(inst, methodName, argTypes);
		}
		public __fpc_virtualclassmethod_pv_t1079(TMethod meth)
		{
			super(meth);
		}
		public __fpc_virtualclassmethod_pv_t1079()
		{
		}
		public final TElXMLCertifiedRole invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLCertifiedRole Result = null;
			// The reflective result is cast down, so a resolved method that returns some other
			// type fails here with a ClassCastException.
			Result = (TElXMLCertifiedRole) invokeObjectFunc(new Object[]{ AVersion, AName, SupportedV141});
			return Result;
		}
	}
	public static void fpc_init_typed_consts_helper()
	{
	}
}
