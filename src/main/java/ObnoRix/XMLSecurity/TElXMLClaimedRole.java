package ObnoRix.XMLSecurity;

/**
 * XAdES ClaimedRole element: any content, kept and written by TElXMLAnyType.
 */
public class TElXMLClaimedRole extends TElXMLAnyType
{
	public TElXMLClaimedRole(short AVersion)
	{
		super(AVersion, "ClaimedRole", false);
	}

	public TElXMLClaimedRole(short AVersion, String AName)
	{
		super(AVersion, AName, false);
	}

	public TElXMLClaimedRole(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
	}

	public TElXMLClaimedRole()
	{
	}
}
