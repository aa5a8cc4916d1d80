// Stand-in for ObnoRix.Base's TElRSAKeyMaterial, which can't be had here: an RSA key (JDK key
// objects) with the PSS and OAEP settings the signer and the key transport read.
package ObnoRix.Base;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class TElRSAKeyMaterial extends TElPublicKeyMaterial
{
	protected int FHashAlgorithm = 28929;
	protected int FMGFAlgorithm = 513;
	protected int FSaltSize = 20;
	protected int FTrailerField = 1;
	protected String FStrLabel = "";
	protected boolean FPEMEncode;

	public TElRSAKeyMaterial()
	{
	}

	public TElRSAKeyMaterial(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		super(Manager, CryptoProvider);
	}

	public void generate(int Bits)
	{
		try
		{
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(Bits, CryptoStandInUtils.RANDOM);
			KeyPair pair = gen.generateKeyPair();
			setJavaKeys(pair.getPublic(), pair.getPrivate());
		}
		catch (GeneralSecurityException e)
		{
			throw new EElPublicKeyCryptoError(e.getMessage());
		}
	}

	/** Loads a public key: a DER SubjectPublicKeyInfo or PKCS#1 RSAPublicKey (PEM text when PEMEncode is set). */
	public void loadPublic(byte[] Buffer, int Offset, int Size)
	{
		byte[] der = CryptoStandInUtils.copyOf(Buffer, Offset, Size);
		if (FPEMEncode)
		{
			String text = new String(der, java.nio.charset.StandardCharsets.US_ASCII);
			text = text.replaceAll("-----[^-]*-----", "").replaceAll("\\s", "");
			der = Base64.getDecoder().decode(text);
		}
		try
		{
			KeyFactory kf = KeyFactory.getInstance("RSA");
			try
			{
				setJavaKeys(kf.generatePublic(new X509EncodedKeySpec(der)), null);
			}
			catch (GeneralSecurityException e)
			{
				org.bouncycastle.asn1.pkcs.RSAPublicKey k = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(der);
				setJavaKeys(kf.generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent())), null);
			}
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			throw new EElPublicKeyCryptoError("Invalid public key");
		}
	}

	public void setPEMEncode(boolean Value)
	{
		FPEMEncode = Value;
	}

	public byte[] getPublicModulus()
	{
		return CryptoStandInUtils.unsigned(((RSAPublicKey)publicKey()).getModulus());
	}

	public byte[] getPublicExponent()
	{
		return CryptoStandInUtils.unsigned(((RSAPublicKey)publicKey()).getPublicExponent());
	}

	/** Keeps the keys; the public key is derived from a CRT private key when only that is given. */
	@Override
	protected void setJavaKeys(java.security.PublicKey Pub, java.security.PrivateKey Priv)
	{
		if ((Pub == null) && (Priv instanceof RSAPrivateCrtKey))
		{
			RSAPrivateCrtKey k = (RSAPrivateCrtKey)Priv;
			try
			{
				Pub = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
			}
			catch (GeneralSecurityException e)
			{
				throw new EElPublicKeyCryptoError(e.getMessage());
			}
		}
		super.setJavaKeys(Pub, Priv);
	}

	protected java.security.PublicKey publicKey()
	{
		if (FJavaPublicKey == null)
			throw new EElPublicKeyCryptoError("No public key");
		return FJavaPublicKey;
	}

	public int getHashAlgorithm()
	{
		return FHashAlgorithm;
	}

	public void setHashAlgorithm(int Value)
	{
		FHashAlgorithm = Value;
	}

	public int getMGFAlgorithm()
	{
		return FMGFAlgorithm;
	}

	public void setMGFAlgorithm(int Value)
	{
		FMGFAlgorithm = Value;
	}

	public int getSaltSize()
	{
		return FSaltSize;
	}

	public void setSaltSize(int Value)
	{
		FSaltSize = Value;
	}

	public int getTrailerField()
	{
		return FTrailerField;
	}

	public void setTrailerField(int Value)
	{
		FTrailerField = Value;
	}

	public String getStrLabel()
	{
		return FStrLabel;
	}

	public void setStrLabel(String Value)
	{
		FStrLabel = (Value == null) ? "" : Value;
	}
}
