/*
 * Extends the file-based timestamp client with processReplyExt, which wraps the inherited
 * processReply and hands back its server result, failure info and reply CMS through one-element
 * array out-parameters. The static create builds an instance indirectly: it binds a CreateProcVar
 * to the static create__fpcvirtualclassmethod__ by name and invokes it, and that factory returns a
 * new instance from the no-argument constructor.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElFileTSPClient;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

class TElFileTSPClientExt extends TElFileTSPClient 
{

    final public int processReplyExt(byte[] Reply, int [] ServerResult, int [] FailureInfo,
        byte[][] ReplyCMS)
    {
        int result = 0;
        // Out-parameters are reset first, so callers see zero and null values even if processReply
        // throws before the copy-back below.
        ReplyCMS[0] = null;
        ServerResult[0] = 0;
        FailureInfo[0] = 0;


        int[] sr;
        int[] fi;
        byte[][] rcms;
        int i;
        // processReply writes into these local one-element holders; their contents reach the
        // caller's arrays only after it returns.
        sr = new int[1];
        fi = new int[1];
        rcms = new byte[1][];
        system.fpc_initialize_array_dynarr(rcms, 0);
        i = 0;
        // The return value of processReply is passed through unchanged.
        result = processReply(Reply, sr, fi, rcms);
        ServerResult[0] = sr[0];
        FailureInfo[0] = fi[0];
        ReplyCMS[0] = rcms[0];
        return result;

    }

    public TElFileTSPClientExt(TSBBaseObject Owner)
    {
        super(Owner);
    }

    public TElFileTSPClientExt()
    {
    }

    public static TElFileTSPClientExt create__fpcvirtualclassmethod__(Class<? extends TElFileTSPClientExt> c)
    {
        TElFileTSPClientExt result = new TElFileTSPClientExt();
        return result;
    }

    public static TElFileTSPClientExt create(Class<? extends TElFileTSPClientExt> c)
    {
        TElFileTSPClientExt result = null;
        final TElFileTSPClientExt.CreateProcVar instanceCreatorFunc = new TElFileTSPClientExt.CreateProcVar();
        // Binds to the static factory by its method name and parameter types, then copies that
        // binding into instanceCreatorFunc before calling it.
        new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(instanceCreatorFunc);
        result = instanceCreatorFunc.invoke();
        return result;
    }

    static
    {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {
    }

    private static final class CreateProcVar extends FpcBaseProcVarType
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
        }

        /**
         * Calls the bound factory with an empty argument array and casts its result to
         * TElFileTSPClientExt.
         */
        public final TElFileTSPClientExt invoke()
        {
            TElFileTSPClientExt result = null;
            Object args[] = new Object[0];

            result = (TElFileTSPClientExt)invokeObjectFunc(args);
            return result;
        }
    }

}
