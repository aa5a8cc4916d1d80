/*
 * Pairs a public key info data field with a public boolean result, and stores nothing else.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.TObject;

public class TELXMLDecryptKeyDataEventParams 
    extends TObject
{
	public TElXMLKeyInfoData KeyData;
	public boolean Result;
	
    static
	{
		fpc_init_typed_consts_helper();
	}

	
   public static void fpc_init_typed_consts_helper()
	{
		
	}

}
