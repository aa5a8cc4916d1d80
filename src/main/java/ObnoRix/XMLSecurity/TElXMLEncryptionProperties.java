/*
 * Its constructor sets the inherited name prefix, namespace URI and element prefix to the XML
 * Encryption values.
 */
package ObnoRix.XMLSecurity;

public class TElXMLEncryptionProperties extends TElXMLProperties
{
	public TElXMLEncryptionProperties()
	{
		super.FNamePrefix = "Encryption";
		super.FNamespaceURI = "http://www.w3.org/2001/04/xmlenc#";
		super.FPrefix = "xenc";
	}
	
	
	static 
	{
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper(){
	}
}
