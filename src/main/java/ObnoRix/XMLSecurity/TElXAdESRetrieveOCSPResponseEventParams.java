/*
 * Bundles an OCSP response reference and a ReleaseObj flag as public fields for an OCSP retrieval
 * event, with no logic of its own.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElOCSPResponse;

import org.freepascal.rtl.TObject;

public class TElXAdESRetrieveOCSPResponseEventParams extends TObject 
{

    public TElOCSPResponse OCSPResponse;
    public boolean ReleaseObj;

    static
    {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {
    }

}
