package ObnoRix.XMLSecurity;

/**
 * XAdES SigPolicyQualifier element: any content, kept and written by TElXMLAnyType.
 */
public class TElXMLSigPolicyQualifier extends TElXMLAnyType
{
	/**
	 * The element name is fixed here; loading and saving stay with TElXMLAnyType.
	 */
	public TElXMLSigPolicyQualifier(short AVersion)
	{
		super(AVersion, "SigPolicyQualifier", false);
	}
}
