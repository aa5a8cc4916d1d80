package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record that holds only the signer that owns it, for a nested routine to reach.
 */
final class XAdESSignerVars extends FpcBaseRecordType
{
	public TElXAdESSigner owner;
	public XAdESSignerVars()
	{
	}
}
