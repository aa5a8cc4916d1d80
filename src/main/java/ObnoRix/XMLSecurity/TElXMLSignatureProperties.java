package ObnoRix.XMLSecurity;

/**
 * Points the base property settings at the XML Signature namespace with the ds prefix.
 */
public class TElXMLSignatureProperties extends TElXMLProperties
{
	public TElXMLSignatureProperties()
	{
		// The name prefix, namespace and ds prefix together switch the inherited settings to XML
		// Signature; nothing else changes.
		super.FNamePrefix = "Signature";
		super.FNamespaceURI = "http://www.w3.org/2000/09/xmldsig#";
		super.FPrefix = "ds";
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
