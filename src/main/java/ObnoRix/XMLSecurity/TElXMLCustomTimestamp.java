/*
 * Abstract base for timestamp elements built on TElXMLAdESElement, leaving creating and checking a
 * timestamp to subclasses. Each operation takes an optional crypto provider manager and provider.
 * The one-argument overloads pass null for both, so any defaulting is up to the subclass. create
 * finds a class's static factory by name through reflection, passing version, name and the
 * SupportedV141 flag.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElCustomTSPClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public abstract class TElXMLCustomTimestamp extends TElXMLAdESElement {

  static {
      fpc_init_typed_consts_helper();
  }

  /**
   * Subclasses obtain a timestamp through the given TSP client; the meaning of the returned int is
   * theirs to define.
   */
  public abstract int timestamp( TElCustomTSPClient TSPClient, TElCustomCryptoProviderManager CryptoProviderManager, TElCustomCryptoProvider CryptoProvider);

  public abstract boolean checkTimestamp( TElClientTSPInfo TSPInfo, TElCustomCryptoProviderManager CryptoProviderManager, TElCustomCryptoProvider CryptoProvider);

  public final  int timestamp( TElCustomTSPClient TSPClient) {
      int result = 0;
      // Both crypto arguments are null here, and the subclass decides how to handle that.
      result = timestamp(TSPClient, null, null);
      return result;
  }

  public final  boolean checkTimestamp( TElClientTSPInfo TSPInfo) {
      boolean result = false;
      result = checkTimestamp(TSPInfo, null, null);
      return result;
  }

  public abstract  TElClientTSPInfo getTimestampInfo();

  public TElXMLCustomTimestamp(short AVersion) {
      super(AVersion);
  }

  public TElXMLCustomTimestamp(short AVersion,  String AName) {
      super(AVersion, AName);
  }

  public TElXMLCustomTimestamp(short AVersion,  String AName,  boolean SupportedV141) {
      super(AVersion, AName, SupportedV141);
  }

  public TElXMLCustomTimestamp() {
  }

  /**
   * The base factory yields null, so create with this class itself returns null.
   */
  public static TElXMLCustomTimestamp create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement>  classref, short AVersion,  String AName,  boolean SupportedV141){
    TElXMLCustomTimestamp result = null;
    return result;
  }

  // Dispatches to the class's own create__fpcvirtualclassmethod__ by name.
  public static TElXMLCustomTimestamp create( Class<? extends TElXMLAdESElement> classref,  short AVersion,  String AName,  boolean SupportedV141) {
      TElXMLCustomTimestamp result = null;
      VirtualClassMethodPv vcmpv = new VirtualClassMethodPv();
      Class[] argTypes = new Class[4];
      argTypes[0] = Class.class;
      argTypes[1] = short.class;
      argTypes[2] = String.class;
      argTypes[3] = boolean.class;
      // argTypes must list Class, short, String and boolean in this order for the subclass's
      // factory to be found by name.
      new VirtualClassMethodPv(classref, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(vcmpv);
      result = ((VirtualClassMethodPv) vcmpv).invoke(AVersion, AName, SupportedV141);
    return result;
  }

  public static void fpc_init_typed_consts_helper() {}

static private final class VirtualClassMethodPv extends FpcBaseProcVarType {

            public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes) {
              super(inst, methodName, argTypes);
        }

            public VirtualClassMethodPv(TMethod meth) {
              super(meth);
        }

            public VirtualClassMethodPv() {
              super();
        }


        public final TElXMLCustomTimestamp invoke( short AVersion,  String AName,  boolean SupportedV141) {
          TElXMLCustomTimestamp result = null;
          // The primitive arguments are boxed into the array in the same order as argTypes.
          Object[] args = new Object[] { AVersion, AName, SupportedV141 };
          result = ((TElXMLCustomTimestamp) (this).invokeObjectFunc(args));
      return result;
      }
    }
}
