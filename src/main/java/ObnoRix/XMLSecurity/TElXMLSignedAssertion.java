package ObnoRix.XMLSecurity;

/**
 * XAdES SignedAssertion element: any content, kept and written by TElXMLAnyType.
 */
public class TElXMLSignedAssertion extends TElXMLAnyType
{
	public TElXMLSignedAssertion(short AVersion)
	{
		// The version comes from the caller; the element name is fixed here.
		super(AVersion, "SignedAssertion", false);
	}
}
