package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record with no fields, handed to the nested routines of the decryption transform; the
 * constructor leaves nothing to set up.
 */
final class EncNestedVars extends FpcBaseRecordType
{
	public EncNestedVars()
	{
	}
}
