// Stand-in for ObnoRix.Base's SBConstants unit, which can't be had here: the OIDs the callers name
// (as DER OID content bytes) and the hash-algorithm <-> OID mapping. The hash-algorithm ids are
// those of SBXMLSec.digestMethodToHashAlgorithm.
package ObnoRix.Base;

public final class SBConstants
{
	public static final TByteArrayConst SB_OID_RSAENCRYPTION = oid("1.2.840.113549.1.1.1");

	/** id-GostR3410-2001-CryptoPro-A-ParamSet */
	public static final TByteArrayConst SB_OID_EC_GOST_CP_A = oid("1.2.643.2.2.35.1");

	/** id-GostR3411-94-CryptoProParamSet */
	public static final TByteArrayConst SB_OID_GOST_R3411_1994_PARAM_CP = oid("1.2.643.2.2.30.1");

	/** id-Gost28147-89-CryptoPro-A-ParamSet */
	public static final TByteArrayConst SB_OID_GOST_28147_1989_PARAM_CP_A = oid("1.2.643.2.2.31.1");

	private static final int[] HashAlgorithms = { 28930, 28929, 28935, 28932, 28933, 28934, 28937, 28940, 28941, 28943, 28946, 28944, 28945 };

	private static final String[] HashOIDs = {
		"1.2.840.113549.2.5", // MD5
		"1.3.14.3.2.26", // SHA-1
		"2.16.840.1.101.3.4.2.4", // SHA-224
		"2.16.840.1.101.3.4.2.1", // SHA-256
		"2.16.840.1.101.3.4.2.2", // SHA-384
		"2.16.840.1.101.3.4.2.3", // SHA-512
		"1.3.36.3.2.1", // RIPEMD-160
		"1.2.643.2.2.9", // GOST R 34.11-94
		"1.0.10118.3.0.55", // Whirlpool
		"2.16.840.1.101.3.4.2.7", // SHA3-224
		"2.16.840.1.101.3.4.2.8", // SHA3-256
		"2.16.840.1.101.3.4.2.9", // SHA3-384
		"2.16.840.1.101.3.4.2.10" // SHA3-512
	};

	private SBConstants()
	{
	}

	private static TByteArrayConst oid(String S)
	{
		return new TByteArrayConst(SBStrUtils.strToOID(S));
	}

	/** The hash-algorithm id for a hash OID (DER contents), 0 for an OID that names no known hash. */
	public static int getHashAlgorithmByOID(byte[] OID)
	{
		String s = SBStrUtils.oidToStr(OID);
		for (int i = 0; i < HashOIDs.length; i++)
			if (HashOIDs[i].equals(s))
				return HashAlgorithms[i];
		return 0;
	}

	/** The OID (DER contents) of a hash-algorithm id, empty for an unknown id. */
	public static byte[] getOIDByHashAlgorithm(int Algorithm)
	{
		for (int i = 0; i < HashAlgorithms.length; i++)
			if (HashAlgorithms[i] == Algorithm)
				return SBStrUtils.strToOID(HashOIDs[i]);
		return new byte[0];
	}
}
