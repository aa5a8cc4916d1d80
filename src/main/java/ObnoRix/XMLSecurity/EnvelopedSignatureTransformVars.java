package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record that holds only the enveloped signature transform that owns it, for a nested routine to
 * reach.
 */
final class EnvelopedSignatureTransformVars extends FpcBaseRecordType
{
	public TElXMLEnvelopedSignatureTransform owner;
	public EnvelopedSignatureTransformVars()
	{
	}
}
