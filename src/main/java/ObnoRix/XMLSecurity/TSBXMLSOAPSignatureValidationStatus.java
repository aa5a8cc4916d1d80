package ObnoRix.XMLSecurity;

/**
 * Result of validating a SOAP signature. ssvsInvalidSignature (ordinal 2) is the one the
 * handler's validate() passes over while it tries the next key.
 */
public enum TSBXMLSOAPSignatureValidationStatus
{
	ssvsUnknown,
	ssvsValid,
	ssvsInvalidSignature,
	ssvsInvalidReferenceDigest,
	ssvsNoKey;

	/**
	 * Equals ordinal(), so ssvsInvalidSignature is 2 only while the constants keep this order.
	 */
	public final int fpcOrdinal()
	{
		return ordinal();
	}
}
