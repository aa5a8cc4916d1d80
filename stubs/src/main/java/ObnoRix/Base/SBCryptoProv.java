// Stand-in for ObnoRix.Base's SBCryptoProv unit, which can't be had here: the name of the crypto
// provider parameter that carries the GOST R 34.11-94 digest parameter set (see TElCPParameters,
// TElHashFunction).
package ObnoRix.Base;

public final class SBCryptoProv
{
	public static final TByteArrayConst SB_KEYPROP_GOST_R3410_DIGEST_PARAMSET = new TByteArrayConst(SBUtils.bytesOfString("GostR3410DigestParamSet"));

	private SBCryptoProv()
	{
	}
}
