package ObnoRix.XMLSecurity;

/* *
 * The XML-friendly representation of a list of certified roles.
 *  */
public class TElXMLCertifiedRolesList extends TElXMLEncapsulatedX509Certificates
{
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	/**
	 * Each list entry is a role using the default "CertifiedRole" element name.
	 */
	protected TElXMLEncapsulatedPKIData createPKIData(short AXAdESVersion)
	{
		TElXMLEncapsulatedPKIData result = null;
		result = new TElXMLCertifiedRole(AXAdESVersion);
		return result;
	}
	protected static void fpc_init_typed_consts_helper()
	{
	}
}
