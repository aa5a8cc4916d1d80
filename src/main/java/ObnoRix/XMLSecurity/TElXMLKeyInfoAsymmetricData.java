/*
 * Asymmetric-key form of TElXMLKeyInfoData, with no behaviour of its own beyond the constructors,
 * which pass straight to the base class. Each static create overload builds a procedure variable
 * bound to the given class and the method name create__fpcvirtualclassmethod__, copies it into a
 * fresh holder and invokes it with the remaining arguments. The matching
 * create__fpcvirtualclassmethod__ overload constructs the object, and the result is cast back to
 * this type. The two nested holder classes exist to box the one-argument and three-argument calls
 * into an argument array.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLKeyInfoAsymmetricData extends TElXMLKeyInfoData {
  public static TElXMLKeyInfoAsymmetricData create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> cls, boolean AOwnResources) {
    TElXMLKeyInfoAsymmetricData Result = null;
    Result = new TElXMLKeyInfoAsymmetricData(AOwnResources);
    return Result;
  }

  /**
   * The procedure variable is bound to cls rather than to this class. Its result is cast to this
   * type, so an object of any other type ends in a ClassCastException.
   */
  public static TElXMLKeyInfoAsymmetricData create(Class<? extends TElXMLKeyInfoData> cls, boolean AOwnResources) {
    CreateProcOneArg pv = new CreateProcOneArg();
    Object Result = null;
    // The bound variable is deep-copied into pv, and the call is then made through pv.
    new CreateProcOneArg(cls, "create__fpcvirtualclassmethod__", new Class[]{
      Class.class,
      boolean.class
    }).fpcDeepCopy(pv);
    Result = pv.invoke(AOwnResources);
    return (TElXMLKeyInfoAsymmetricData)Result;
  }

  public static TElXMLKeyInfoAsymmetricData create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> cls, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
    TElXMLKeyInfoAsymmetricData Result = null;
    Result = new TElXMLKeyInfoAsymmetricData(AOwnResources, Manager, Prov);
    return Result;
  }

  /**
   * Same route as the one-argument create, with the manager and provider passed along in that
   * order.
   */
  public static TElXMLKeyInfoAsymmetricData create(Class<? extends TElXMLKeyInfoData> cls, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
    CreateProcThreeArgs pv = new CreateProcThreeArgs();
    Object Result = null;
    new CreateProcThreeArgs(cls, "create__fpcvirtualclassmethod__", new Class[]{
      Class.class,
      boolean.class,
      TElCustomCryptoProviderManager.class,
      TElCustomCryptoProvider.class
    }).fpcDeepCopy(pv);
    Result = pv.invoke(AOwnResources, Manager, Prov);
    return (TElXMLKeyInfoAsymmetricData)Result;
  }

  public TElXMLKeyInfoAsymmetricData(boolean AOwnResources) {
    super(AOwnResources);
  }

  public TElXMLKeyInfoAsymmetricData(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
    super(AOwnResources, Manager, Prov);
  }

  /**
   * Runs only the implicit no-argument base constructor, so none of the resource, manager or
   * provider arguments are set.
   */
  public TElXMLKeyInfoAsymmetricData() {}

public static void fpc_init_typed_consts_helper()
  {
  }
static
  {
    fpc_init_typed_consts_helper();
  }
/**
 * Holder for a creator that takes only the ownership flag; invoke boxes the flag into a
 * one-element array and casts what invokeObjectFunc returns.
 */
private static final class CreateProcOneArg extends FpcBaseProcVarType {
    public CreateProcOneArg(Object inst, String procName, Class[] callArgTypes) {
      super(inst, procName, callArgTypes);
    }

    public CreateProcOneArg(TMethod meth) {
      super(meth);
    }

    public CreateProcOneArg() {}

    public final TElXMLKeyInfoAsymmetricData invoke(boolean AOwnResources) {
      TElXMLKeyInfoAsymmetricData Result = null;
      Object[] args__ = new Object[1];
      args__[0] = AOwnResources;
      Result = (TElXMLKeyInfoAsymmetricData)invokeObjectFunc(args__);
      return Result;
    }
  }
/**
 * Holder for a creator that takes the ownership flag, manager and provider; invoke boxes them in
 * that order into a three-element array.
 */
private static final class CreateProcThreeArgs extends FpcBaseProcVarType {
    public CreateProcThreeArgs(Object inst, String procName, Class[] callArgTypes) {
      super(inst, procName, callArgTypes);
    }

    public CreateProcThreeArgs(TMethod meth) {
      super(meth);
    }

    public CreateProcThreeArgs() {}

    public final TElXMLKeyInfoAsymmetricData invoke(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
      TElXMLKeyInfoAsymmetricData Result = null;
      Object[] args__ = new Object[3];
      args__[0] = AOwnResources;
      args__[1] = Manager;
      args__[2] = Prov;
      Result = (TElXMLKeyInfoAsymmetricData)invokeObjectFunc(args__);
      return Result;
    }
  }
}
