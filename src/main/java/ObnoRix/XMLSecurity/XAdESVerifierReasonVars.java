package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record that holds the verifier that owns it and the array of reason codes a nested routine reads
 * or fills.
 */
final class XAdESVerifierReasonVars extends FpcBaseRecordType
{
	public TElXAdESVerifier owner;
	public int[] Reasons;
	public XAdESVerifierReasonVars()
	{
	}
}
