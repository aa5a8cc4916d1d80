/*
 * Holds the resource-ownership flag and an optional crypto provider manager that key-info data
 * items share, with factories that build an instance through a class-selected static method. Each
 * create overload binds a proc-var object to the static method named
 * create__fpcvirtualclassmethod__ with a fixed parameter list, looked up on the class passed as c,
 * and invokes it with the remaining arguments. Because that lookup is by name and parameter types
 * on c, a subclass that declares its own same-signature method gets its own type built.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLKeyInfoData extends TElXMLKeyInfoItem
{
	/**
	 * Within this class the flag is only stored and returned; what it controls is up to code that
	 * reads getOwnResources.
	 */
	protected boolean FOwnResources;
	/**
	 * Set only by the three-argument constructor; Destroy clears the reference but does not free
	 * the manager.
	 */
	protected TElCustomCryptoProviderManager FCryptoProviderManager;
	public TElXMLKeyInfoData(boolean AOwnResources)
	{
		super();
		FCryptoProviderManager = null ;
		FOwnResources = AOwnResources;
	}

	public TElXMLKeyInfoData(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		super();
		FCryptoProviderManager = Manager;
		FOwnResources = AOwnResources;
	}

	@Override
	public void Destroy()
	{
		// The manager is only dropped, not freed, so whoever supplied it can keep using it after
		// this object is destroyed.
		FCryptoProviderManager = null ;
		super.Destroy();
	}

	public boolean getOwnResources()
	{
		boolean result = false;
		result = FOwnResources;
		return result;
	}

	public void setOwnResources(boolean Value)
	{
		FOwnResources = Value;
	}

	/**
	 * Leaves FOwnResources false and the manager null, since no field is assigned here.
	 */
	public TElXMLKeyInfoData()
	{
	}

	/**
	 * Always constructs a plain TElXMLKeyInfoData whatever c is; c only matters to create, which
	 * uses it to decide which class's method of this name runs.
	 */
	public static TElXMLKeyInfoData create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> c, boolean AOwnResources)
	{
		Object o = null;
		TElXMLKeyInfoData result = new TElXMLKeyInfoData(AOwnResources);
		return result;
	}

	/**
	 * With c = TElXMLKeyInfoDerivedKeyData.class the lookup finds that class's own (Class,
	 * boolean) method, so the result is a derived-key object; the bound proc-var is deep-copied
	 * into pv before the call.
	 */
	public static TElXMLKeyInfoData create(Class<? extends TElXMLKeyInfoData> c, boolean AOwnResources)
	{
		CreatePv1 pv = new CreatePv1();
		{
			Object o = null;
			Class<?>[] argTypes = new Class<?>[2];
			argTypes[0] = Class.class;
			argTypes[1] = boolean.class;
			new CreatePv1
				(
				c,
				"create__fpcvirtualclassmethod__",
				argTypes
				).fpcDeepCopy(pv)
				;
		}
		TElXMLKeyInfoData result = pv.invoke(AOwnResources);
		return result;
	}

	public static TElXMLKeyInfoData create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> c, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		Object o = null;
		TElXMLKeyInfoData result = new TElXMLKeyInfoData(AOwnResources, Manager, Prov);
		return result;
	}

	/**
	 * Same dispatch as the two-argument create, but the lookup signature is (Class, boolean,
	 * manager, provider) and all three values after c are forwarded.
	 */
	public static TElXMLKeyInfoData create(Class<? extends TElXMLKeyInfoData> c, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		CreatePv2 pv = new CreatePv2();
		{
			Object o = null;
			Class<?>[] argTypes = new Class<?>[4];
			argTypes[0] = Class.class;
			argTypes[1] = boolean.class;
			argTypes[2] = TElCustomCryptoProviderManager.class;
			argTypes[3] = TElCustomCryptoProvider.class;
			new CreatePv2
				(
				c,
				"create__fpcvirtualclassmethod__",
				argTypes
				).fpcDeepCopy(pv)
				;
		}
		TElXMLKeyInfoData result = pv.invoke(AOwnResources, Manager, Prov);
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	/**
	 * Adapter that boxes the single boolean into an argument array, calls the bound method and
	 * casts its result back.
	 */
	private static final class CreatePv1 extends FpcBaseProcVarType
	{
		public CreatePv1(Object inst, String methodName, Class<?>[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		public CreatePv1(TMethod meth)
		{
			super(meth);
		}
		public CreatePv1()
		{
		}
		public final TElXMLKeyInfoData invoke(boolean AOwnResources)
		{
			TElXMLKeyInfoData result;
			result = null;
			{
				Object[] args = new Object[1];
				args[0] = AOwnResources;
				result = (TElXMLKeyInfoData) this.invokeObjectFunc(args);
			}
			return result;
		}
	}

	/**
	 * Same adapter as CreatePv1 for the three-value signature, keeping argument order ownership
	 * flag, manager, provider.
	 */
	private static final class CreatePv2 extends FpcBaseProcVarType
	{
		public CreatePv2(Object inst, String methodName, Class<?>[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		public CreatePv2(TMethod meth)
		{
			super(meth);
		}
		public CreatePv2()
		{
		}
		public final TElXMLKeyInfoData invoke(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
		{
			TElXMLKeyInfoData result;
			result = null;
			{
				Object[] args = new Object[3];
				args[0] = AOwnResources;
				args[1] = Manager;
				args[2] = Prov;
				result = (TElXMLKeyInfoData) this.invokeObjectFunc(args);
			}
			return result;
		}
	}

} // class TElXMLKeyInfoData
