package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record of fields shared with a nested routine: the list of OCSP responses and the processor that
 * owns it.
 */
final class XAdESProcessorOCSPVars extends FpcBaseRecordType
{
	public ArrayList OCSPResponses;
	public TElXAdESProcessor owner;
	public XAdESProcessorOCSPVars()
	{
	}
}
