/*
 * Declares the abstract contract for XML algorithm parameter elements: subclasses must produce a
 * copy through clone_2 and turn themselves into crypto-provider parameters.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCPParameters;
import ObnoRix.XML.TElXMLCustomElement;

public abstract class TElXMLAlgorithmParameters extends TElXMLCustomElement 
{

    abstract public TElXMLAlgorithmParameters clone_2();

    abstract public TElCPParameters getCryptoProviderParameters();

    public TElXMLAlgorithmParameters()
    {
    }

    static
    {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {
    }

}
