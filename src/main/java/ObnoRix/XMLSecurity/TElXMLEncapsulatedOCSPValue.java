/*
 * Represents an element named EncapsulatedOCSPValue by default, with all content handling
 * inherited from TElXMLEncapsulatedPKIData; the constructors only choose the name and the
 * SupportedV141 flag. create builds instances indirectly, through a procedure-variable wrapper
 * bound by name to create__fpcvirtualclassmethod__ on the class it is given.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLEncapsulatedOCSPValue extends TElXMLEncapsulatedPKIData
{
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * Wraps a bound method so that it can be called with boxed arguments and returns a typed
	 * result.
	 */
	private final static class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}
		
		public CreateProcVar()
		{
			super();
		}
		
		/**
		 * Packs the three values into an array in declaration order and casts the returned object;
		 * this order must agree with the parameter types listed in create.
		 */
		public final TElXMLEncapsulatedOCSPValue invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLEncapsulatedOCSPValue result = null;
			Object[] fpcallres = new Object[3];
			Object[] tempvar0 = fpcallres;
			tempvar0[0] = AVersion;
			tempvar0[1] = AName;
			tempvar0[2] = SupportedV141;
			result = (TElXMLEncapsulatedOCSPValue)(super.invokeObjectFunc(fpcallres));
			return result;
		}
	}
	
	
	/**
	 * Falls back to the default element name, with SupportedV141 false.
	 */
	public TElXMLEncapsulatedOCSPValue(short AVersion)
	{
		super(AVersion, "EncapsulatedOCSPValue",false);
	}
	
	public TElXMLEncapsulatedOCSPValue(short AVersion, String AName)
	{
		super(AVersion,AName,false);
	}
	
	public TElXMLEncapsulatedOCSPValue(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion,AName,SupportedV141);
	}
	
	public TElXMLEncapsulatedOCSPValue()
	{
		super();
	}
	
	/**
	 * Always constructs a TElXMLEncapsulatedOCSPValue from the three values, whatever class cls
	 * names.
	 */
	public static TElXMLEncapsulatedOCSPValue create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> cls, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLEncapsulatedOCSPValue result = new TElXMLEncapsulatedOCSPValue(AVersion,AName,SupportedV141);
		return result;
	}
	
	/**
	 * Looks the method up on cls by name and parameter types, deep-copies that binding into a new
	 * wrapper, then calls it with the three values.
	 */
	public static TElXMLEncapsulatedOCSPValue create(Class<? extends TElXMLAdESElement> cls, short AVersion, String AName, boolean SupportedV141)
	{
		CreateProcVar procvar;
		procvar = new CreateProcVar();
		(new CreateProcVar(cls,"create__fpcvirtualclassmethod__",new Class[] {Class.class,Short.TYPE,String.class,Boolean.TYPE})).fpcDeepCopy(procvar);
		TElXMLEncapsulatedOCSPValue result = procvar.invoke(AVersion,AName,SupportedV141);
		return result;
	}
	public static void fpc_init_typed_consts_helper()
	{
	}
}
