package ObnoRix.XMLSecurity;

/**
 * XAdES ClaimedRole element: any content, kept and written by TElXMLAnyType.
 */
public class TElXMLClaimedRole extends TElXMLAnyType
{
	public TElXMLClaimedRole(short AVersion)
	{
		// Not in the v1.4.1 namespace; the content is handled entirely by TElXMLAnyType.
		super(AVersion, "ClaimedRole", false);
	}
}
