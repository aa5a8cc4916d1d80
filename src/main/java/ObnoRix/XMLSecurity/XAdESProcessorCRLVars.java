package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCustomCRLStorage;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record of fields shared with a nested routine: the CRL storage being worked on and the processor
 * that owns it.
 */
final class XAdESProcessorCRLVars extends FpcBaseRecordType
{
	public TElCustomCRLStorage CRLs;
	public TElXAdESProcessor owner;
	public XAdESProcessorCRLVars()
	{
	}
}
