package ObnoRix.XMLSecurity;

/**
 * XAdES SignedAssertion element: any content, kept and written by TElXMLAnyType.
 */
public class TElXMLSignedAssertion extends TElXMLAnyType
{
	public TElXMLSignedAssertion(short AVersion)
	{
		super(AVersion, "SignedAssertion", false);
	}

	public TElXMLSignedAssertion(short AVersion, String AName)
	{
		super(AVersion, AName, false);
	}

	public TElXMLSignedAssertion(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
	}

	public TElXMLSignedAssertion()
	{
	}
}
