// Stand-in for ObnoRix.Base's TElGOST2001KeyMaterial, which can't be had here: a GOST R 34.10-2001
// key (BouncyCastle ECGOST3410 key objects) with its public key, parameter set, digest and
// encryption parameter set OIDs.
package ObnoRix.Base;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;

public class TElGOST2001KeyMaterial extends TElPublicKeyMaterial
{
	protected byte[] FQ = new byte[0];
	protected byte[] FParamSet = CryptoStandInUtils.fromOID(CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_A);
	protected byte[] FDigestParamSet = CryptoStandInUtils.fromOID(CryptoProObjectIdentifiers.gostR3411_94_CryptoProParamSet);
	protected byte[] FEncryptionParamSet = CryptoStandInUtils.fromOID(CryptoProObjectIdentifiers.id_Gost28147_89_CryptoPro_A_ParamSet);

	public TElGOST2001KeyMaterial()
	{
	}

	public TElGOST2001KeyMaterial(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		super(Manager, CryptoProvider);
	}

	/** Generates a key pair on the parameter set set. */
	public void generate()
	{
		try
		{
			KeyPairGenerator gen = KeyPairGenerator.getInstance("ECGOST3410", CryptoStandInUtils.BC);
			gen.initialize(new ECNamedCurveGenParameterSpec(ECGOST3410NamedCurves.getName(CryptoStandInUtils.toOID(FParamSet))), CryptoStandInUtils.RANDOM);
			KeyPair pair = gen.generateKeyPair();
			setJavaKeys(pair.getPublic(), pair.getPrivate());
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			throw new EElPublicKeyCryptoError(e.getMessage());
		}
	}

	@Override
	protected void setJavaKeys(PublicKey Pub, PrivateKey Priv)
	{
		super.setJavaKeys(Pub, Priv);
		AlgorithmIdentifier algId;
		FQ = new byte[0];
		if (Pub != null)
		{
			SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(Pub.getEncoded());
			algId = spki.getAlgorithm();
			try
			{
				FQ = ASN1OctetString.getInstance(spki.parsePublicKey()).getOctets();
			}
			catch (IOException e)
			{
				throw new EElPublicKeyCryptoError("Invalid public key");
			}
		}
		else
			algId = PrivateKeyInfo.getInstance(Priv.getEncoded()).getPrivateKeyAlgorithm();
		if (algId.getParameters() instanceof ASN1Sequence)
		{
			GOST3410PublicKeyAlgParameters params = GOST3410PublicKeyAlgParameters.getInstance(algId.getParameters());
			FParamSet = CryptoStandInUtils.fromOID(params.getPublicKeyParamSet());
			if (params.getDigestParamSet() != null)
				FDigestParamSet = CryptoStandInUtils.fromOID(params.getDigestParamSet());
			if (params.getEncryptionParamSet() != null)
				FEncryptionParamSet = CryptoStandInUtils.fromOID(params.getEncryptionParamSet());
		}
	}

	/** The public key, built from the loaded key bytes and parameter sets when there is no key object. */
	@Override
	public PublicKey getJavaPublicKey()
	{
		if ((FJavaPublicKey == null) && (FQ.length > 0))
		{
			try
			{
				GOST3410PublicKeyAlgParameters params = new GOST3410PublicKeyAlgParameters(CryptoStandInUtils.toOID(FParamSet), CryptoStandInUtils.toOID(FDigestParamSet), CryptoStandInUtils.toOID(FEncryptionParamSet));
				SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(new AlgorithmIdentifier(CryptoProObjectIdentifiers.gostR3410_2001, params), new DEROctetString(FQ));
				FJavaPublicKey = KeyFactory.getInstance("ECGOST3410", CryptoStandInUtils.BC).generatePublic(new X509EncodedKeySpec(spki.getEncoded()));
			}
			catch (GeneralSecurityException | IOException | IllegalArgumentException e)
			{
				throw new EElPublicKeyCryptoError("Invalid public key");
			}
		}
		return FJavaPublicKey;
	}

	@Override
	public boolean getPublicKey()
	{
		return (FJavaPublicKey != null) || (FQ.length > 0);
	}

	/** Loads the public key: 64 bytes, X then Y little-endian (also taken inside a DER OCTET STRING). */
	public void loadPublic(byte[] Buffer, int Offset, int Size)
	{
		byte[] q = CryptoStandInUtils.copyOf(Buffer, Offset, Size);
		if ((q.length == 66) && (q[0] == 0x04) && (q[1] == 0x40))
			q = CryptoStandInUtils.copyOf(q, 2, 64);
		if (q.length != 64)
			throw new EElPublicKeyCryptoError("Invalid public key");
		FJavaPublicKey = null;
		FJavaPrivateKey = null;
		FQ = q;
	}

	/** The public key: 64 bytes, X then Y little-endian. */
	public byte[] getQ()
	{
		return FQ;
	}

	public byte[] getParamSet()
	{
		return FParamSet;
	}

	public void setParamSet(byte[] Value)
	{
		FParamSet = Value;
		FJavaPublicKey = null;
	}

	public byte[] getDigestParamSet()
	{
		return FDigestParamSet;
	}

	public void setDigestParamSet(byte[] Value)
	{
		FDigestParamSet = Value;
		FJavaPublicKey = null;
	}

	public byte[] getEncryptionParamSet()
	{
		return FEncryptionParamSet;
	}

	public void setEncryptionParamSet(byte[] Value)
	{
		FEncryptionParamSet = Value;
		FJavaPublicKey = null;
	}
}
