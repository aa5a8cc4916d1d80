// Stand-in for ObnoRix.Base's TElHashFunction, which can't be had here: a hash or HMAC over the
// library's algorithm ids, computed by BouncyCastle digests.
package ObnoRix.Base;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.freepascal.rtl.TObject;

public class TElHashFunction extends TObject
{
	protected int FAlgorithm;
	protected Digest FDigest;
	protected HMac FMac;

	public TElHashFunction(int Algorithm, TElCPParameters Parameters)
	{
		this(Algorithm, Parameters, null, null);
	}

	public TElHashFunction(int Algorithm, TElCPParameters Parameters, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		byte[] paramSet = null;
		if (Parameters != null)
			paramSet = Parameters.getValue(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_GOST_R3410_DIGEST_PARAMSET));
		FAlgorithm = Algorithm;
		FDigest = CryptoStandInUtils.createDigest(Algorithm, paramSet);
	}

	/** An HMAC (Algorithm is one of the library's HMAC ids) keyed with Key. */
	public TElHashFunction(int Algorithm, TElHMACKeyMaterial Key, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		int hashAlg = CryptoStandInUtils.hmacHashAlgorithm(Algorithm);
		if (hashAlg == 0)
			throw new EObnoRixError("Unsupported HMAC algorithm " + Algorithm);
		byte[] key = (Key == null) ? null : Key.getKey();
		FAlgorithm = Algorithm;
		FMac = new HMac(CryptoStandInUtils.createDigest(hashAlg));
		FMac.init(new KeyParameter((key == null) ? new byte[0] : key));
	}

	public int getAlgorithm()
	{
		return FAlgorithm;
	}

	public void reset()
	{
		if (FMac != null)
			FMac.reset();
		else
			FDigest.reset();
	}

	public void update(byte[] Buffer, int Offset, int Size)
	{
		if (Size <= 0)
			return;
		if (FMac != null)
			FMac.update(Buffer, Offset, Size);
		else
			FDigest.update(Buffer, Offset, Size);
	}

	public void update(byte[] Buffer)
	{
		update(Buffer, 0, (Buffer == null) ? 0 : Buffer.length);
	}

	/** Hashes Count bytes from the stream's position on; Count 0 reads to the end of the stream. */
	public void updateStream(TElStream Stream, long Count)
	{
		byte[] buf = new byte[65536];
		long left = (Count > 0) ? Count : Long.MAX_VALUE;
		while (left > 0)
		{
			int n = Stream.read(buf, 0, (int)Math.min(buf.length, left));
			if (n <= 0)
				break;
			update(buf, 0, n);
			left -= n;
		}
	}

	/** The digest or MAC of everything fed in; the function starts over afterwards. */
	public byte[] finish()
	{
		byte[] result;
		if (FMac != null)
		{
			result = new byte[FMac.getMacSize()];
			FMac.doFinal(result, 0);
		}
		else
		{
			result = new byte[FDigest.getDigestSize()];
			FDigest.doFinal(result, 0);
		}
		return result;
	}
}
