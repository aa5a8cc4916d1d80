package ObnoRix.XMLSecurity;

/**
 * Owning list of the ClaimedRole entries of a SignerRole or SignerRoleV2.
 */
public class TElXMLClaimedRolesList extends TElXMLAnyTypeList
{
}
