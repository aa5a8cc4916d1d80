/*
 * Represents an element named EncapsulatedCRLValue by default, with all content handling inherited
 * from TElXMLEncapsulatedPKIData; the constructors only choose the name and the SupportedV141
 * flag. create builds instances indirectly, through a procedure-variable wrapper bound by name to
 * create__fpcvirtualclassmethod__ on the class it is given.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLEncapsulatedCRLValue extends TElXMLEncapsulatedPKIData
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
		 * Boxes the three values in declaration order and casts what invokeObjectFunc returns;
		 * this order must match the parameter types listed in create.
		 */
		public final TElXMLEncapsulatedCRLValue invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLEncapsulatedCRLValue result = null;
			Object[] fpcallres = new Object[3];
			Object[] tempvar0 = fpcallres;
			tempvar0[0] = AVersion;
			tempvar0[1] = AName;
			tempvar0[2] = SupportedV141;
			result = (TElXMLEncapsulatedCRLValue)(super.invokeObjectFunc(fpcallres));
			return result;
		}
	}
	
	
	/**
	 * Uses the default element name, with SupportedV141 false.
	 */
	public TElXMLEncapsulatedCRLValue(short AVersion)
	{
		super(AVersion, "EncapsulatedCRLValue",false);
	}
	
	public TElXMLEncapsulatedCRLValue(short AVersion, String AName)
	{
		super(AVersion,AName,false);
	}
	
	public TElXMLEncapsulatedCRLValue(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion,AName,SupportedV141);
	}
	
	public TElXMLEncapsulatedCRLValue()
	{
		super();
	}
	
	/**
	 * Always constructs a TElXMLEncapsulatedCRLValue from the three values, whatever class cls
	 * names.
	 */
	public static TElXMLEncapsulatedCRLValue create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> cls, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLEncapsulatedCRLValue result = new TElXMLEncapsulatedCRLValue(AVersion,AName,SupportedV141);
		return result;
	}
	
	/**
	 * Binds the method on cls by name and parameter types, copies that binding into a fresh
	 * wrapper with fpcDeepCopy, then invokes it with the three values.
	 */
	public static TElXMLEncapsulatedCRLValue create(Class<? extends TElXMLAdESElement> cls, short AVersion, String AName, boolean SupportedV141)
	{
		CreateProcVar procvar;
		procvar = new CreateProcVar();
		(new CreateProcVar(cls,"create__fpcvirtualclassmethod__",new Class[] {Class.class,Short.TYPE,String.class,Boolean.TYPE})).fpcDeepCopy(procvar);
		TElXMLEncapsulatedCRLValue result = procvar.invoke(AVersion,AName,SupportedV141);
		return result;
	}
	public static void fpc_init_typed_consts_helper()
	{
	}
}
