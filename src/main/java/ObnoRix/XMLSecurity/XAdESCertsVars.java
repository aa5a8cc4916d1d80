package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCustomCertStorage;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record that holds the certificate storage a nested routine works on; unlike the processor
 * record, it has no owner field.
 */
final class XAdESCertsVars extends FpcBaseRecordType
{
	public TElCustomCertStorage Certs;
	public XAdESCertsVars()
	{
	}
}
