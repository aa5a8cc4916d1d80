package ObnoRix.XMLSecurity;

/**
 * Constants of the XML Encryption unit.
 */
public final class SBXMLEnc
{
	/**
	 * The default initial value of the AES key wrap (RFC 3394, 2.2.3.1).
	 */
	public static final byte[] KeyWrap_AES_IV = new byte[] {(byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6};
	/**
	 * The IV of the second encryption pass of the Triple-DES key wrap (RFC 3217, 3.1).
	 */
	public static final byte[] KeyWrap_TripleDES_IV = new byte[] {(byte) 0x4A, (byte) 0xDD, (byte) 0xA2, (byte) 0x2C, (byte) 0x79, (byte) 0xE8, (byte) 0x21, (byte) 0x05};

	/**
	 * The helper has an empty body, so loading the class sets up nothing beyond the two arrays.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
