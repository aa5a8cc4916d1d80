package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record that holds only the signature handler that owns it, for a nested routine to reach.
 */
final class SBXMLSOAPSecurityNestedVars extends FpcBaseRecordType
{
	public TElXMLWSSSignatureHandler handler;
	/**
	 * The constructor leaves handler null until it is assigned.
	 */
	public SBXMLSOAPSecurityNestedVars()
	{
	}
}
