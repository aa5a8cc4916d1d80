// Stand-in for ObnoRix.Base's TElPublicKeyCrypto, which can't be had here: the base of the
// public-key signers (detached signatures over data or over its hash). The subclasses hand the
// work to BouncyCastle.
package ObnoRix.Base;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.Digest;
import org.freepascal.rtl.TObject;

public abstract class TElPublicKeyCrypto extends TObject
{
	protected TElPublicKeyMaterial FKeyMaterial;
	protected TSBPublicKeyCryptoEncoding FInputEncoding = TSBPublicKeyCryptoEncoding.pkeBinary;
	protected TSBPublicKeyCryptoEncoding FOutputEncoding = TSBPublicKeyCryptoEncoding.pkeBinary;
	protected boolean FInputIsHash;
	protected int FHashAlgorithm = 28929;

	public TElPublicKeyCrypto(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
	}

	public void setKeyMaterial(TElPublicKeyMaterial Value)
	{
		FKeyMaterial = Value;
	}

	public void setInputEncoding(TSBPublicKeyCryptoEncoding Value)
	{
		FInputEncoding = Value;
	}

	public void setOutputEncoding(TSBPublicKeyCryptoEncoding Value)
	{
		FOutputEncoding = Value;
	}

	/** True: the input of sign/verify is already the hash (HashAlgorithm); false: it is hashed first. */
	public void setInputIsHash(boolean Value)
	{
		FInputIsHash = Value;
	}

	public void setHashAlgorithm(int Value)
	{
		FHashAlgorithm = Value;
	}

	/** Signs the input into SigBuffer and returns the signature size; with a too small SigSize only returns the size needed. */
	public int signDetached(byte[] InBuffer, int InOffset, int InSize, byte[] SigBuffer, int SigOffset, int SigSize)
	{
		int needed = getMaxSignatureSize();
		if ((SigBuffer == null) || (SigSize < needed) || (SigBuffer.length - SigOffset < needed))
			return needed;
		byte[] sig = signHash(hashOf(InBuffer, InOffset, InSize));
		System.arraycopy(sig, 0, SigBuffer, SigOffset, sig.length);
		return sig.length;
	}

	public TSBPublicKeyVerificationResult verifyDetached(byte[] InBuffer, int InOffset, int InSize, byte[] SigBuffer, int SigOffset, int SigSize)
	{
		boolean ok = verifyHash(hashOf(InBuffer, InOffset, InSize), CryptoStandInUtils.copyOf(SigBuffer, SigOffset, SigSize));
		return ok ? TSBPublicKeyVerificationResult.pkvrSuccess : TSBPublicKeyVerificationResult.pkvrInvalidSignature;
	}

	/** An upper bound of the signature size for the key. */
	protected abstract int getMaxSignatureSize();

	protected abstract byte[] signHash(byte[] Hash);

	protected abstract boolean verifyHash(byte[] Hash, byte[] Sig);

	protected byte[] hashOf(byte[] Buffer, int Offset, int Size)
	{
		byte[] data = CryptoStandInUtils.copyOf(Buffer, Offset, Size);
		if (FInputIsHash)
			return data;
		Digest d = CryptoStandInUtils.createDigest(FHashAlgorithm);
		d.update(data, 0, data.length);
		byte[] result = new byte[d.getDigestSize()];
		d.doFinal(result, 0);
		return result;
	}

	protected PublicKey publicKey()
	{
		PublicKey result = (FKeyMaterial == null) ? null : FKeyMaterial.getJavaPublicKey();
		if (result == null)
			throw new EElPublicKeyCryptoError("No public key");
		return result;
	}

	protected PrivateKey privateKey()
	{
		PrivateKey result = (FKeyMaterial == null) ? null : FKeyMaterial.getJavaPrivateKey();
		if (result == null)
			throw new EElPublicKeyCryptoError("No secret key");
		return result;
	}

	/** The key object for bit-size queries: the public key if there is one, else the private key. */
	protected java.security.Key anyKey()
	{
		java.security.Key result = null;
		if (FKeyMaterial != null)
			result = FKeyMaterial.getJavaPublicKey();
		if ((result == null) && (FKeyMaterial != null))
			result = FKeyMaterial.getJavaPrivateKey();
		if (result == null)
			throw new EElPublicKeyCryptoError("No key");
		return result;
	}

	/** SEQUENCE { INTEGER r, INTEGER s } */
	protected static byte[] encodeDER(BigInteger R, BigInteger S)
	{
		try
		{
			return new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] { new ASN1Integer(R), new ASN1Integer(S) }).getEncoded(ASN1Encoding.DER);
		}
		catch (IOException e)
		{
			throw new EElPublicKeyCryptoError(e.getMessage());
		}
	}

	/** r and s of a DER signature, or null when it is no such SEQUENCE. */
	protected static BigInteger[] decodeDER(byte[] Sig)
	{
		try
		{
			ASN1Sequence seq = ASN1Sequence.getInstance(Sig);
			if (seq.size() != 2)
				return null;
			return new BigInteger[] { ASN1Integer.getInstance(seq.getObjectAt(0)).getValue(), ASN1Integer.getInstance(seq.getObjectAt(1)).getValue() };
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	/** Size bound of a DER signature whose integers have at most Bits bits. */
	protected static int maxDERSize(int Bits)
	{
		int content = 2 * (((Bits + 7) >> 3) + 3);
		return content + ((content < 128) ? 2 : 3);
	}
}
