// Stand-in for ObnoRix.Base's TElGOST94KeyMaterial, which can't be had here: a GOST R 34.10-94 key
// (BouncyCastle GOST3410 key objects).
package ObnoRix.Base;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.jce.spec.GOST3410ParameterSpec;

public class TElGOST94KeyMaterial extends TElPublicKeyMaterial
{
	public TElGOST94KeyMaterial()
	{
	}

	public TElGOST94KeyMaterial(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		super(Manager, CryptoProvider);
	}

	/** Generates a key pair on the CryptoPro A parameter set. */
	public void generate()
	{
		try
		{
			KeyPairGenerator gen = KeyPairGenerator.getInstance("GOST3410", CryptoStandInUtils.BC);
			gen.initialize(new GOST3410ParameterSpec(CryptoProObjectIdentifiers.gostR3410_94_CryptoPro_A.getId()), CryptoStandInUtils.RANDOM);
			KeyPair pair = gen.generateKeyPair();
			setJavaKeys(pair.getPublic(), pair.getPrivate());
		}
		catch (GeneralSecurityException e)
		{
			throw new EElPublicKeyCryptoError(e.getMessage());
		}
	}
}
