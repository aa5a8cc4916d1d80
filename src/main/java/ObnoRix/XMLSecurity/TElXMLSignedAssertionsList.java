package ObnoRix.XMLSecurity;

/**
 * Owning list of the SignedAssertion entries of a SignerRoleV2.
 */
public class TElXMLSignedAssertionsList extends TElXMLAnyTypeList
{
}
