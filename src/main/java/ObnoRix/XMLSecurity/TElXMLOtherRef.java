package ObnoRix.XMLSecurity;

/**
 * XAdES OtherRef element: any content, kept and written by TElXMLAnyType.
 */
public class TElXMLOtherRef extends TElXMLAnyType
{
	public TElXMLOtherRef(short AVersion)
	{
		// The element name is fixed to OtherRef, with v1.4.1 support off.
		super(AVersion, "OtherRef", false);
	}
}
