/*
 * Bundles a certificate reference and a ReleaseObj flag as public fields for a certificate
 * retrieval event, with no logic of its own.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.TObject;

public class TElXAdESRetrieveCertificateEventParams extends TObject 
{

    public TElX509Certificate Certificate;
    public boolean ReleaseObj;

    static
    {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {
    }

}
