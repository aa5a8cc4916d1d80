/*
 * Wraps a TElSymmetricKeyMaterial as key-info data. The argument-taking constructors create the
 * key material, either with a null argument or with the given provider manager and provider.
 * Destroy frees whatever object FKey holds at that time. The static create methods reach the
 * matching create__fpcvirtualclassmethod__ through procedure-variable objects, and that method
 * constructs the instance directly.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElSymmetricKeyMaterial;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLKeyInfoSymmetricData extends TElXMLKeyInfoData 
{
    /**
     * Owned key material: Destroy frees it, including an object installed through setKey.
     */
    protected TElSymmetricKeyMaterial FKey;

    static
    {
        fpc_init_typed_consts_helper();
    }

    public TElXMLKeyInfoSymmetricData(boolean OwnResources)
    {
		super(OwnResources);
		// The key material gets null rather than a provider manager or provider.
		FKey = new TElSymmetricKeyMaterial(null);
    }

    public TElXMLKeyInfoSymmetricData(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
    {
		super(AOwnResources, Manager, Prov);
		// Manager and Prov go both to the base class and to the new key material.
		FKey = new TElSymmetricKeyMaterial(Manager, Prov);
    }

    @Override
    public void Destroy()
    {
        // The key material is freed before the base Destroy runs.
        Object[] KeyRef = new Object[] { FKey };
        SBUtils.freeAndNil(KeyRef);
        FKey = (TElSymmetricKeyMaterial) KeyRef[0];
		super.Destroy();
    }

    public TElSymmetricKeyMaterial getKey()
    {
        TElSymmetricKeyMaterial result = null;
        result = FKey;
        return result;
    }

    /**
     * Replaces the reference only; the previously held object is not freed here, and the new one
     * will be freed by Destroy.
     */
    public void setKey(TElSymmetricKeyMaterial value)
    {
        FKey = value;
    }

    /**
     * Leaves FKey null, so getKey returns null until setKey is called.
     */
    public TElXMLKeyInfoSymmetricData()
    {
    }

    /**
     * Constructs directly; ClassType is not used.
     */
    static public TElXMLKeyInfoSymmetricData create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> ClassType, boolean OwnResources)
    {
        TElXMLKeyInfoSymmetricData result = new TElXMLKeyInfoSymmetricData(OwnResources);
        return result;
    }

    /**
     * Builds a procedure-variable object from ClassType, the method name and the parameter types
     * Class and boolean, copies it into pv with fpcDeepCopy and invokes it with OwnResources only.
     */
    static public TElXMLKeyInfoSymmetricData create(Class<? extends TElXMLKeyInfoData> ClassType, boolean OwnResources)
    {
        create__fpcvirtualclassmethod__FuncType pv = new create__fpcvirtualclassmethod__FuncType();
        new create__fpcvirtualclassmethod__FuncType(ClassType, "create__fpcvirtualclassmethod__", new Class[]{ Class.class, boolean.class }).fpcDeepCopy(pv);
        TElXMLKeyInfoSymmetricData result = pv.invoke(OwnResources);
        return result;
    }

    static public TElXMLKeyInfoSymmetricData create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> ClassType, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
    {
        TElXMLKeyInfoSymmetricData result = new TElXMLKeyInfoSymmetricData(AOwnResources, Manager, Prov);
        return result;
    }

    /**
     * Same route as the two-argument create, with Manager and Prov added to the parameter types
     * and to the call.
     */
    static public TElXMLKeyInfoSymmetricData create(Class<? extends TElXMLKeyInfoData> ClassType, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
    {
        create__fpcvirtualclassmethod__FuncType1 pv = new create__fpcvirtualclassmethod__FuncType1();
        new create__fpcvirtualclassmethod__FuncType1(ClassType, "create__fpcvirtualclassmethod__", new Class[]{ Class.class, boolean.class, TElCustomCryptoProviderManager.class, TElCustomCryptoProvider.class }).fpcDeepCopy(pv);
        TElXMLKeyInfoSymmetricData result = pv.invoke(AOwnResources, Manager, Prov);
        return result;
    }

public static void fpc_init_typed_consts_helper()
{
}

private static final class create__fpcvirtualclassmethod__FuncType extends FpcBaseProcVarType 
{
    public create__fpcvirtualclassmethod__FuncType(Object instance, String pascalFunctionName, Class[] constructorArgs)
    {
        super(instance, pascalFunctionName, constructorArgs);
    }

    public create__fpcvirtualclassmethod__FuncType(TMethod meth)
    {
        super(meth);
    }

    public create__fpcvirtualclassmethod__FuncType()
    {
    }

    /**
     * Boxes OwnResources into a one-element array for invokeObjectFunc and casts the result; an
     * object of another class throws ClassCastException.
     */
    public final TElXMLKeyInfoSymmetricData invoke(boolean OwnResources)
    {
        TElXMLKeyInfoSymmetricData result = null;
             Object     obj = invokeObjectFunc(new Object[]{ OwnResources });
             result = (TElXMLKeyInfoSymmetricData) obj;
        return result;
    }

}

private static final class create__fpcvirtualclassmethod__FuncType1 extends FpcBaseProcVarType 
{
    public create__fpcvirtualclassmethod__FuncType1(Object instance, String pascalFunctionName, Class[] constructorArgs)
    {
        super(instance, pascalFunctionName, constructorArgs);
    }

    public create__fpcvirtualclassmethod__FuncType1(TMethod meth)
    {
        super(meth);
    }

    public create__fpcvirtualclassmethod__FuncType1()
    {
    }

    /**
     * Three-argument counterpart; the arguments are boxed in declaration order before the call.
     */
    public final TElXMLKeyInfoSymmetricData invoke(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
    {
        TElXMLKeyInfoSymmetricData result = null;
             Object     obj = invokeObjectFunc(new Object[]{ AOwnResources, Manager, Prov });
             result = (TElXMLKeyInfoSymmetricData) obj;
        return result;
    }

}


}
