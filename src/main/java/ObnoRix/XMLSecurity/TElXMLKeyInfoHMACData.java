/*
 * Wraps an HMAC key-material object as XML key-info data. Each constructor that takes arguments
 * passes its ownership flag to the base class and builds a fresh key-material object, handing it
 * the crypto provider manager and provider when they are given. Destroy frees that object before
 * the base teardown runs. The static create overloads find create__fpcvirtualclassmethod__ on the
 * given class by reflection, through a private proc-var wrapper, and call it, so the object
 * returned is whatever that method builds.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHMACKeyMaterial;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLKeyInfoHMACData extends TElXMLKeyInfoData
{
	/**
	 * The HMAC key.
	 */
	protected TElHMACKeyMaterial FKey;
	
	public TElXMLKeyInfoHMACData(boolean OwnResources)
	{
		super(OwnResources);
		FKey = new TElHMACKeyMaterial(null);
	}


	public TElXMLKeyInfoHMACData(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		super(AOwnResources, Manager, Prov);
		FKey = new TElHMACKeyMaterial(Manager, Prov);
	}

	@Override
	public void Destroy()
	{
		Object[] holder = new Object[1];
		holder[0] = FKey;
		// freeAndNil works on an array slot, and the field is reloaded from the slot afterwards so
		// it holds whatever the call left there; the key is released before the base Destroy runs.
		SBUtils.freeAndNil(holder);
		FKey = (TElHMACKeyMaterial)holder[0];
		super.Destroy();
	}


	public TElHMACKeyMaterial getKey()
	{
		TElHMACKeyMaterial result = null;
		result = FKey;
		return result;
	}

	
	/**
	 * Only the reference changes: the earlier key is not freed here, and Destroy later frees
	 * whichever key the field holds at that time.
	 */
	public void setKey(TElHMACKeyMaterial value)
	{
		FKey = value;
	}

	/**
	 * There is no explicit super call and no key is created, so getKey returns null until setKey
	 * is called.
	 */
	public TElXMLKeyInfoHMACData()
	{
	}


static 	
{
	fpc_init_typed_consts_helper();
}

	/**
	 * classRef is not read; the result is always a TElXMLKeyInfoHMACData built with OwnResources.
	 */
	public static TElXMLKeyInfoHMACData create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> classRef, boolean OwnResources)
	{
		TElXMLKeyInfoHMACData result = new TElXMLKeyInfoHMACData(OwnResources);
		return result;
	}

	// Dispatches by reflection to create__fpcvirtualclassmethod__ of the given class
	public static TElXMLKeyInfoHMACData create(Class<? extends TElXMLKeyInfoData> classRef, boolean OwnResources)
	{
		CreateProcVar182 pv = new CreateProcVar182();
		Class[] argTypes = new Class[2];
		argTypes[0] = Class.class;
		argTypes[1] = boolean.class;
		// The argument-type list begins with Class because the target's first parameter is the
		// class reference; the bound proc-var is deep-copied into pv, which is then invoked.
		new CreateProcVar182(classRef, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		TElXMLKeyInfoHMACData result = pv.invoke(OwnResources);
		return result;
	}

	public static TElXMLKeyInfoHMACData create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> classRef, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		TElXMLKeyInfoHMACData result = new TElXMLKeyInfoHMACData(AOwnResources, Manager, Prov);
		return result;
	}

	// Dispatches by reflection to create__fpcvirtualclassmethod__ of the given class
	public static TElXMLKeyInfoHMACData create(Class<? extends TElXMLKeyInfoData> classRef, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		CreateProcVar192 pv = new CreateProcVar192();
		Class[] argTypes = new Class[4];
		argTypes[0] = Class.class;
		argTypes[1] = boolean.class;
		argTypes[2] = TElCustomCryptoProviderManager.class;
		argTypes[3] = TElCustomCryptoProvider.class;
		// Four types are listed to match the four-parameter overload, so reflection selects it
		// rather than the two-parameter one.
		new CreateProcVar192(classRef, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		TElXMLKeyInfoHMACData result = pv.invoke(AOwnResources, Manager, Prov);
		return result;
	}


    private static final class CreateProcVar182 extends FpcBaseProcVarType
    {

	    public CreateProcVar182(Object object, String methodName, Class[] args)
	    {
		    super(object, methodName, args);
	    }
	    
	    public CreateProcVar182(TMethod m)
	    {
		    super(m);
	    }
	    
	    public CreateProcVar182()
	    {
	    	super();
	    }
	    
	    /**
	     * Boxes the flag into an Object array and casts the reflective result; a non-null result
	     * of another type raises ClassCastException at the cast.
	     */
	    public final TElXMLKeyInfoHMACData invoke(boolean OwnResources)
	    {
		    TElXMLKeyInfoHMACData result = null;
		    
		Object[] args = new Object[1];
		args[0] = OwnResources;
		
		result = (TElXMLKeyInfoHMACData)invokeObjectFunc(args);

		    return result;
	    }

    }    

    private static final class CreateProcVar192 extends FpcBaseProcVarType
    {

	    public CreateProcVar192(Object object, String methodName, Class[] args)
	    {
		    super(object, methodName, args);
	    }
	    
	    public CreateProcVar192(TMethod m)
	    {
		    super(m);
	    }
	    
	    public CreateProcVar192()
	    {
	    	super();
	    }
	    
	    public final TElXMLKeyInfoHMACData invoke(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	    {
		    TElXMLKeyInfoHMACData result = null;
		    
		Object[] args = new Object[3];
		args[0] = AOwnResources;
		args[1] = Manager;
		args[2] = Prov;
		
		result = (TElXMLKeyInfoHMACData)invokeObjectFunc(args);

		    return result;
	    }

    }    
	static public void fpc_init_typed_consts_helper() 
	{ 
	} 
}
