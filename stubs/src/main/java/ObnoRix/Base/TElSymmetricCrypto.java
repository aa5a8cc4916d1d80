// Stand-in for ObnoRix.Base's TElSymmetricCrypto, which can't be had here: a symmetric cipher over
// the library's algorithm ids (3DES, DES, AES, Camellia, SEED in ECB, CBC or GCM mode; RC4), run
// by BouncyCastle's JCE provider. CBC takes its IV from the key material and makes one there
// when it has none; GCM takes the nonce set.
package ObnoRix.Base;

import java.security.GeneralSecurityException;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.freepascal.rtl.TObject;

public class TElSymmetricCrypto extends TObject
{
	protected int FAlgorithm;
	protected TSBSymmetricCryptoMode FMode;
	protected TSBSymmetricCipherPadding FPadding = TSBSymmetricCipherPadding.cpPKCS5;
	protected TElSymmetricKeyMaterial FKeyMaterial;
	protected byte[] FNonce = new byte[0];
	protected int FTagSize = 16;
	protected Cipher FCipher;

	public TElSymmetricCrypto(int Algorithm, TSBSymmetricCryptoMode Mode, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		FAlgorithm = Algorithm;
		FMode = Mode;
		cipherName();
	}

	protected String cipherName()
	{
		switch (FAlgorithm)
		{
			case 28673:
				return "ARC4";
			case 28674:
				return "DES";
			case 28675:
				return "DESede";
			case 28677:
			case 28678:
			case 28679:
				return "AES";
			case 28697:
			case 28698:
			case 28699:
				return "Camellia";
			case 28704:
				return "SEED";
			default:
				throw new EObnoRixError("Unsupported symmetric algorithm " + FAlgorithm);
		}
	}

	public boolean getIsStreamCipher()
	{
		return FAlgorithm == 28673;
	}

	public int getBlockSize()
	{
		if (getIsStreamCipher())
			return 1;
		return ((FAlgorithm == 28674) || (FAlgorithm == 28675)) ? 8 : 16;
	}

	public void setKeyMaterial(TElSymmetricKeyMaterial Value)
	{
		FKeyMaterial = Value;
	}

	public void setPadding(TSBSymmetricCipherPadding Value)
	{
		FPadding = Value;
	}

	public void setNonce(byte[] Value)
	{
		FNonce = (Value == null) ? new byte[0] : Value.clone();
	}

	/** The GCM tag size in bytes. */
	public void setTagSize(int Value)
	{
		FTagSize = Value;
	}

	protected boolean padded()
	{
		return (FPadding == TSBSymmetricCipherPadding.cpPKCS5) && !getIsStreamCipher() && (FMode != TSBSymmetricCryptoMode.cmGCM);
	}

	protected Cipher createCipher(int OpMode)
	{
		if (FKeyMaterial == null)
			throw new EObnoRixError("No key material");
		String name = cipherName();
		SecretKeySpec key = new SecretKeySpec(FKeyMaterial.getKey(), name);
		try
		{
			Cipher result;
			if (getIsStreamCipher())
			{
				result = Cipher.getInstance(name, CryptoStandInUtils.BC);
				result.init(OpMode, key);
			}
			else if (FMode == TSBSymmetricCryptoMode.cmGCM)
			{
				result = Cipher.getInstance(name + "/GCM/NoPadding", CryptoStandInUtils.BC);
				result.init(OpMode, key, new GCMParameterSpec(FTagSize << 3, FNonce));
			}
			else if (FMode == TSBSymmetricCryptoMode.cmECB)
			{
				result = Cipher.getInstance(name + "/ECB/NoPadding", CryptoStandInUtils.BC);
				result.init(OpMode, key);
			}
			else
			{
				if (FKeyMaterial.getIV().length != getBlockSize())
				{
					if (OpMode != Cipher.ENCRYPT_MODE)
						throw new EObnoRixError("Invalid IV");
					FKeyMaterial.generateIV(getBlockSize() << 3);
				}
				result = Cipher.getInstance(name + "/CBC/NoPadding", CryptoStandInUtils.BC);
				result.init(OpMode, key, new IvParameterSpec(FKeyMaterial.getIV()));
			}
			return result;
		}
		catch (GeneralSecurityException e)
		{
			throw new EObnoRixError("Symmetric cipher error: " + e.getMessage());
		}
	}

	protected static int store(byte[] Data, byte[][] OutBuffer, int OutOffset)
	{
		System.arraycopy(Data, 0, OutBuffer[0], OutOffset, Data.length);
		return Data.length;
	}

	protected static boolean tooSmall(byte[][] OutBuffer, int OutOffset, int OutSize, int Needed)
	{
		return (OutBuffer[0] == null) || (OutSize < Needed) || (OutBuffer[0].length - OutOffset < Needed);
	}

	/** Encrypts the input in one go; with a too small OutSize only returns the size needed. */
	public int encrypt(byte[] InBuffer, int InOffset, int InSize, byte[][] OutBuffer, int OutOffset, int OutSize)
	{
		int bs = getBlockSize();
		int needed = padded() ? (InSize / bs + 1) * bs : InSize;
		if (tooSmall(OutBuffer, OutOffset, OutSize, needed))
			return needed;
		byte[] data = CryptoStandInUtils.copyOf(InBuffer, InOffset, InSize);
		if (padded())
		{
			byte[] p = new byte[needed];
			System.arraycopy(data, 0, p, 0, data.length);
			for (int i = data.length; i < needed; i++)
				p[i] = (byte)(needed - data.length);
			data = p;
		}
		try
		{
			return store(createCipher(Cipher.ENCRYPT_MODE).doFinal(data), OutBuffer, OutOffset);
		}
		catch (GeneralSecurityException e)
		{
			throw new EObnoRixError("Symmetric cipher error: " + e.getMessage());
		}
	}

	/**
	 * Decrypts the input in one go and returns the plaintext size, or -1 for data that is no valid
	 * ciphertext; with a too small OutSize only returns the size needed. The padding is taken from
	 * the last byte (as XML Encryption pads), the other padding bytes are not checked.
	 */
	public int decrypt(byte[] InBuffer, int InOffset, int InSize, byte[][] OutBuffer, int OutOffset, int OutSize)
	{
		if (tooSmall(OutBuffer, OutOffset, OutSize, InSize))
			return InSize;
		byte[] data;
		try
		{
			data = createCipher(Cipher.DECRYPT_MODE).doFinal(InBuffer, InOffset, InSize);
		}
		catch (GeneralSecurityException e)
		{
			return -1;
		}
		if (padded())
		{
			int n = (data.length == 0) ? 0 : (data[data.length - 1] & 0xFF);
			if ((n < 1) || (n > getBlockSize()) || (n > data.length))
				return -1;
			data = CryptoStandInUtils.copyOf(data, 0, data.length - n);
		}
		return store(data, OutBuffer, OutOffset);
	}

	/** Encrypts with GCM: ciphertext followed by the tag; with a too small OutSize only returns the size needed. */
	public int encryptAEAD(byte[] AssociatedData, int ADOffset, int ADSize, byte[] InBuffer, int InOffset, int InSize, byte[][] OutBuffer, int OutOffset, int OutSize)
	{
		int needed = InSize + FTagSize;
		if (tooSmall(OutBuffer, OutOffset, OutSize, needed))
			return needed;
		try
		{
			Cipher c = createCipher(Cipher.ENCRYPT_MODE);
			if (ADSize > 0)
				c.updateAAD(AssociatedData, ADOffset, ADSize);
			return store(c.doFinal(InBuffer, InOffset, InSize), OutBuffer, OutOffset);
		}
		catch (GeneralSecurityException e)
		{
			throw new EObnoRixError("Symmetric cipher error: " + e.getMessage());
		}
	}

	/** Decrypts and checks GCM data (ciphertext and tag); returns the plaintext size, or -1 when the tag does not match. */
	public int decryptAEAD(byte[] AssociatedData, int ADOffset, int ADSize, byte[] InBuffer, int InOffset, int InSize, byte[][] OutBuffer, int OutOffset, int OutSize)
	{
		if (tooSmall(OutBuffer, OutOffset, OutSize, Math.max(InSize - FTagSize, 0)))
			return Math.max(InSize - FTagSize, 0);
		try
		{
			Cipher c = createCipher(Cipher.DECRYPT_MODE);
			if (ADSize > 0)
				c.updateAAD(AssociatedData, ADOffset, ADSize);
			return store(c.doFinal(InBuffer, InOffset, InSize), OutBuffer, OutOffset);
		}
		catch (AEADBadTagException e)
		{
			return -1;
		}
		catch (GeneralSecurityException e)
		{
			return -1;
		}
	}

	public void initializeEncryption()
	{
		FCipher = createCipher(Cipher.ENCRYPT_MODE);
	}

	public void initializeDecryption()
	{
		FCipher = createCipher(Cipher.DECRYPT_MODE);
	}

	/** Runs the input through the cipher set up by initializeEncryption (whole blocks without padding). */
	public int encryptUpdate(byte[] InBuffer, int InOffset, int InSize, byte[][] OutBuffer, int OutOffset, int OutSize)
	{
		return update(InBuffer, InOffset, InSize, OutBuffer, OutOffset, OutSize);
	}

	/** Runs the input through the cipher set up by initializeDecryption (whole blocks without padding). */
	public int decryptUpdate(byte[] InBuffer, int InOffset, int InSize, byte[][] OutBuffer, int OutOffset, int OutSize)
	{
		return update(InBuffer, InOffset, InSize, OutBuffer, OutOffset, OutSize);
	}

	protected int update(byte[] InBuffer, int InOffset, int InSize, byte[][] OutBuffer, int OutOffset, int OutSize)
	{
		if (FCipher == null)
			throw new EObnoRixError("Cipher not initialized");
		if (tooSmall(OutBuffer, OutOffset, OutSize, InSize))
			return InSize;
		byte[] r = FCipher.update(InBuffer, InOffset, InSize);
		return store((r == null) ? new byte[0] : r, OutBuffer, OutOffset);
	}
}
