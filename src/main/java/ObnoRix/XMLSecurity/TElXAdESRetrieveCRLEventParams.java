/*
 * Bundles a CRL reference and a ReleaseObj flag as public fields for a CRL retrieval event, with
 * no logic of its own.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElAbstractCRL;

import org.freepascal.rtl.TObject;

public class TElXAdESRetrieveCRLEventParams extends TObject 
{

    public TElAbstractCRL CRL;
    public boolean ReleaseObj;

    static
    {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {
    }

}
