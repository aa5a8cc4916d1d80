package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCustomCertStorage;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record of fields shared with a nested routine: the processor that owns it and the certificate
 * storage being worked on.
 */
final class XAdESProcessorCertsVars extends FpcBaseRecordType
{
	public TElXAdESProcessor owner;
	public TElCustomCertStorage Certs;
	public XAdESProcessorCertsVars()
	{
	}
}
