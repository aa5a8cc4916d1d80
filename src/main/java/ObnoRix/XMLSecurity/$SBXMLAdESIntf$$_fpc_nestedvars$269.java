package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record that holds only the signer that owns it, for a nested routine to reach.
 */
final class $SBXMLAdESIntf$$_fpc_nestedvars$269 extends FpcBaseRecordType
{
	public TElXAdESSigner $self;
	public $SBXMLAdESIntf$$_fpc_nestedvars$269()
	{
	}
}
