package ObnoRix.XMLSecurity;

/**
 * Constants of the XML Signature unit.
 */
public final class SBXMLSig
{
	/**
	 * HMACOutputLength in bits written for each HMAC method, indexed by its code: MD5, SHA-1,
	 * SHA-224, SHA-256, SHA-384, SHA-512, RIPEMD-160. Each is the full output of the hash.
	 */
	public static final int[] HMACOutputLengthes = new int[] { 128, 160, 224, 256, 384, 512, 160 };

	/**
	 * Holds only constants and is never instantiated.
	 */
	private SBXMLSig()
	{
	}
}
