// Stand-in for ObnoRix.Base's TElPKCS5PBE, which can't be had here: PBKDF2 key derivation (PKCS #5
// v2) with an HMAC pseudo-random function, by BouncyCastle's PKCS5S2 generator.
package ObnoRix.Base;

import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.freepascal.rtl.TObject;

public class TElPKCS5PBE extends TObject
{
	protected int FHashAlgorithm;
	protected int FPseudoRandomFunction;
	protected byte[] FSalt = new byte[0];
	protected int FIterationCount = 2048;

	/** The PRF is HMAC over HashAlgorithm unless set; the symmetric algorithm and version are not needed for deriveKey. */
	public TElPKCS5PBE(int SymmetricAlgorithm, int HashAlgorithm, boolean UseNewVersion)
	{
		FHashAlgorithm = HashAlgorithm;
	}

	/** The HMAC algorithm id of the PRF. */
	public void setPseudoRandomFunction(int Value)
	{
		FPseudoRandomFunction = Value;
	}

	public void setSalt(byte[] Value)
	{
		FSalt = (Value == null) ? new byte[0] : Value.clone();
	}

	public void setIterationCount(int Value)
	{
		FIterationCount = Value;
	}

	/** A key of Bits bits derived from Password (its bytes as given). */
	public byte[] deriveKey(byte[] Password, int Bits)
	{
		int hashAlg = (FPseudoRandomFunction == 0) ? FHashAlgorithm : CryptoStandInUtils.hmacHashAlgorithm(FPseudoRandomFunction);
		if (hashAlg == 0)
			throw new EObnoRixError("Unsupported pseudo-random function " + FPseudoRandomFunction);
		PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(CryptoStandInUtils.createDigest(hashAlg));
		gen.init((Password == null) ? new byte[0] : Password, FSalt, FIterationCount);
		return ((KeyParameter)gen.generateDerivedParameters(Bits)).getKey();
	}
}
