package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record with no fields; the constructor leaves nothing to set up.
 */
final class EncNestedVars extends FpcBaseRecordType
{
	public EncNestedVars()
	{
	}
}
