package ObnoRix.XMLSecurity;

/**
 * XAdES SigPolicyQualifier element: any content, kept and written by TElXMLAnyType.
 */
public class TElXMLSigPolicyQualifier extends TElXMLAnyType
{
	public TElXMLSigPolicyQualifier(short AVersion)
	{
		super(AVersion, "SigPolicyQualifier", false);
	}

	public TElXMLSigPolicyQualifier(short AVersion, String AName)
	{
		super(AVersion, AName, false);
	}

	public TElXMLSigPolicyQualifier(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
	}

	public TElXMLSigPolicyQualifier()
	{
	}
}
