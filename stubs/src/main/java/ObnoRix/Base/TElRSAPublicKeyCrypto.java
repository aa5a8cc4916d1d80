// Stand-in for ObnoRix.Base's TElRSAPublicKeyCrypto, which can't be had here: RSA signatures
// (PKCS#1 v1.5 with or without the DigestInfo prefix, PSS) over a hash, and RSA encryption
// (PKCS#1 v1.5, OAEP with MGF1-SHA-1), done by BouncyCastle's RSA engine.
package ObnoRix.Base;

import java.io.IOException;
import java.security.Key;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.util.Arrays;

public class TElRSAPublicKeyCrypto extends TElPublicKeyCrypto
{
	protected TSBRSAPublicKeyCryptoType FCryptoType;
	protected boolean FUseAlgorithmPrefix = true;

	/** Algorithm 11 (RSA-PSS) starts in PSS mode, any other in PKCS#1 mode. */
	public TElRSAPublicKeyCrypto(int Algorithm, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		super(Manager, CryptoProvider);
		FCryptoType = (Algorithm == 11) ? TSBRSAPublicKeyCryptoType.rsapktPSS : TSBRSAPublicKeyCryptoType.rsapktPKCS1;
	}

	public TElRSAPublicKeyCrypto(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		super(Manager, CryptoProvider);
		FCryptoType = TSBRSAPublicKeyCryptoType.rsapktPKCS1;
	}

	public void setCryptoType(TSBRSAPublicKeyCryptoType Value)
	{
		FCryptoType = Value;
	}

	/** True: a PKCS#1 v1.5 signature covers the DigestInfo (hash OID and hash), false: the bare hash. */
	public void setUseAlgorithmPrefix(boolean Value)
	{
		FUseAlgorithmPrefix = Value;
	}

	protected static RSAKeyParameters keyParameters(Key AKey)
	{
		if (AKey instanceof RSAPrivateCrtKey)
		{
			RSAPrivateCrtKey k = (RSAPrivateCrtKey)AKey;
			return new RSAPrivateCrtKeyParameters(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient());
		}
		if (AKey instanceof RSAPrivateKey)
			return new RSAKeyParameters(true, ((RSAPrivateKey)AKey).getModulus(), ((RSAPrivateKey)AKey).getPrivateExponent());
		if (AKey instanceof RSAPublicKey)
			return new RSAKeyParameters(false, ((RSAPublicKey)AKey).getModulus(), ((RSAPublicKey)AKey).getPublicExponent());
		throw new EElPublicKeyCryptoError("Not an RSA key");
	}

	protected int modulusSize()
	{
		Key k = anyKey();
		if (!(k instanceof RSAKey))
			throw new EElPublicKeyCryptoError("Not an RSA key");
		return (((RSAKey)k).getModulus().bitLength() + 7) >> 3;
	}

	protected TElRSAKeyMaterial rsaKeyMaterial()
	{
		return (FKeyMaterial instanceof TElRSAKeyMaterial) ? (TElRSAKeyMaterial)FKeyMaterial : new TElRSAKeyMaterial();
	}

	protected PSSSigner pssSigner()
	{
		TElRSAKeyMaterial km = rsaKeyMaterial();
		if (km.getMGFAlgorithm() != 513)
			throw new EElPublicKeyCryptoError("Unsupported mask generation function");
		return PSSSigner.createRawSigner(new RSABlindedEngine(), CryptoStandInUtils.createDigest(FHashAlgorithm), CryptoStandInUtils.createDigest(FHashAlgorithm), km.getSaltSize(), (byte)0xBC);
	}

	protected byte[] pkcs1SignedData(byte[] Hash)
	{
		if (!FUseAlgorithmPrefix)
			return Hash;
		try
		{
			return new DigestInfo(new AlgorithmIdentifier(CryptoStandInUtils.hashOID(FHashAlgorithm), DERNull.INSTANCE), Hash).getEncoded(ASN1Encoding.DER);
		}
		catch (IOException e)
		{
			throw new EElPublicKeyCryptoError(e.getMessage());
		}
	}

	@Override
	protected int getMaxSignatureSize()
	{
		return modulusSize();
	}

	@Override
	protected byte[] signHash(byte[] Hash)
	{
		ParametersWithRandom key = new ParametersWithRandom(keyParameters(privateKey()), CryptoStandInUtils.RANDOM);
		try
		{
			if (FCryptoType == TSBRSAPublicKeyCryptoType.rsapktPSS)
			{
				PSSSigner signer = pssSigner();
				signer.init(true, key);
				signer.update(Hash, 0, Hash.length);
				return signer.generateSignature();
			}
			byte[] data = pkcs1SignedData(Hash);
			PKCS1Encoding enc = new PKCS1Encoding(new RSABlindedEngine());
			enc.init(true, key);
			return enc.processBlock(data, 0, data.length);
		}
		catch (CryptoException | RuntimeException e)
		{
			throw new EElPublicKeyCryptoError("RSA signing failed: " + e.getMessage());
		}
	}

	@Override
	protected boolean verifyHash(byte[] Hash, byte[] Sig)
	{
		RSAKeyParameters key = keyParameters(publicKey());
		try
		{
			if (FCryptoType == TSBRSAPublicKeyCryptoType.rsapktPSS)
			{
				PSSSigner signer = pssSigner();
				signer.init(false, key);
				signer.update(Hash, 0, Hash.length);
				return signer.verifySignature(Sig);
			}
			PKCS1Encoding enc = new PKCS1Encoding(new RSABlindedEngine());
			enc.init(false, key);
			byte[] data = enc.processBlock(Sig, 0, Sig.length);
			return Arrays.constantTimeAreEqual(data, pkcs1SignedData(Hash));
		}
		catch (InvalidCipherTextException | RuntimeException e)
		{
			return false;
		}
	}

	protected AsymmetricBlockCipher cipher()
	{
		if (FCryptoType == TSBRSAPublicKeyCryptoType.rsapktOAEP)
		{
			TElRSAKeyMaterial km = rsaKeyMaterial();
			return new OAEPEncoding(new RSABlindedEngine(), CryptoStandInUtils.createDigest(km.getHashAlgorithm()), new SHA1Digest(), SBUtils.bytesOfString(km.getStrLabel()));
		}
		return new PKCS1Encoding(new RSABlindedEngine());
	}

	/** Encrypts with the public key; with a too small OutSize only returns the size needed. */
	public int encrypt(byte[] InBuffer, int InOffset, int InSize, byte[] OutBuffer, int OutOffset, int OutSize)
	{
		int needed = modulusSize();
		if ((OutBuffer == null) || (OutSize < needed) || (OutBuffer.length - OutOffset < needed))
			return needed;
		AsymmetricBlockCipher c = cipher();
		c.init(true, new ParametersWithRandom(keyParameters(publicKey()), CryptoStandInUtils.RANDOM));
		try
		{
			byte[] result = c.processBlock(InBuffer, InOffset, InSize);
			System.arraycopy(result, 0, OutBuffer, OutOffset, result.length);
			return result.length;
		}
		catch (InvalidCipherTextException | RuntimeException e)
		{
			throw new EElPublicKeyCryptoError("RSA encryption failed: " + e.getMessage());
		}
	}

	/** Decrypts with the private key; with a too small OutSize only returns the size needed. */
	public int decrypt(byte[] InBuffer, int InOffset, int InSize, byte[] OutBuffer, int OutOffset, int OutSize)
	{
		int needed = modulusSize();
		if ((OutBuffer == null) || (OutSize < needed) || (OutBuffer.length - OutOffset < needed))
			return needed;
		AsymmetricBlockCipher c = cipher();
		c.init(false, new ParametersWithRandom(keyParameters(privateKey()), CryptoStandInUtils.RANDOM));
		try
		{
			byte[] result = c.processBlock(InBuffer, InOffset, InSize);
			System.arraycopy(result, 0, OutBuffer, OutOffset, result.length);
			return result.length;
		}
		catch (InvalidCipherTextException | RuntimeException e)
		{
			throw new EElPublicKeyCryptoError("RSA decryption failed: " + e.getMessage());
		}
	}
}
