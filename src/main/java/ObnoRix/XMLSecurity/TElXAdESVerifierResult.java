/*
 * Holds a verification outcome as two public fields, a Validity value and an integer Reasons, with
 * no logic of its own.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.TObject;

public class TElXAdESVerifierResult extends TObject 
{

    public int Reasons;
    public TSBXAdESValidity Validity;

    public TElXAdESVerifierResult()
    {
    }

    static
    {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {
    }

}
