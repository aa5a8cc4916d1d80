package ObnoRix.XMLSecurity;

/**
 * XAdES OtherRef element: any content, kept and written by TElXMLAnyType.
 */
public class TElXMLOtherRef extends TElXMLAnyType
{
	public TElXMLOtherRef(short AVersion)
	{
		super(AVersion, "OtherRef", false);
	}

	public TElXMLOtherRef(short AVersion, String AName)
	{
		super(AVersion, AName, false);
	}

	public TElXMLOtherRef(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
	}

	public TElXMLOtherRef()
	{
	}
}
