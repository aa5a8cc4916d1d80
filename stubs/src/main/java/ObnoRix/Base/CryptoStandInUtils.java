// Stand-in helper for the ObnoRix.Base crypto stand-ins (not a class of the real ObnoRix.Base): the
// library's hash, HMAC and cipher algorithm ids mapped to BouncyCastle, OID content bytes <-> OIDs,
// unsigned big integers and the random source.
package ObnoRix.Base;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Provider;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA3Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.WhirlpoolDigest;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

final class CryptoStandInUtils
{
	static final Provider BC = new BouncyCastleProvider();

	static final SecureRandom RANDOM = new SecureRandom();

	// GOST R 34.11-94 digest parameter sets (OID) and the matching BouncyCastle S-box names
	private static final String[][] GOST_DIGEST_SBOXES = {
		{"1.2.643.2.2.30.0", "D-TEST"},
		{"1.2.643.2.2.30.1", "D-A"},
	};

	private CryptoStandInUtils()
	{
	}

	/** A fresh digest for a hash algorithm id; DigestParamSet (OID contents) picks the GOST S-box. */
	static Digest createDigest(int Algorithm, byte[] DigestParamSet)
	{
		switch (Algorithm)
		{
			case 28929:
				return new SHA1Digest();
			case 28930:
				return new MD5Digest();
			case 28932:
				return new SHA256Digest();
			case 28933:
				return new SHA384Digest();
			case 28934:
				return new SHA512Digest();
			case 28935:
				return new SHA224Digest();
			case 28937:
				return new RIPEMD160Digest();
			case 28940:
				if ((DigestParamSet == null) || (DigestParamSet.length == 0))
					return new GOST3411Digest();
				String oid = toOID(DigestParamSet).getId();
				for (int i = 0; i < GOST_DIGEST_SBOXES.length; i++)
					if (GOST_DIGEST_SBOXES[i][0].equals(oid))
						return new GOST3411Digest(GOST28147Engine.getSBox(GOST_DIGEST_SBOXES[i][1]));
				throw new EObnoRixError("Unsupported GOST R 34.11-94 parameter set " + oid);
			case 28941:
				return new WhirlpoolDigest();
			case 28943:
				return new SHA3Digest(224);
			case 28946:
				return new SHA3Digest(256);
			case 28944:
				return new SHA3Digest(384);
			case 28945:
				return new SHA3Digest(512);
			default:
				throw new EObnoRixError("Unsupported hash algorithm " + Algorithm);
		}
	}

	static Digest createDigest(int Algorithm)
	{
		return createDigest(Algorithm, null);
	}

	/** The hash algorithm id under an HMAC algorithm id, or 0 when Algorithm is no HMAC id. */
	static int hmacHashAlgorithm(int Algorithm)
	{
		switch (Algorithm)
		{
			case 29441:
				return 28929;
			case 29442:
				return 28935;
			case 29443:
				return 28932;
			case 29444:
				return 28933;
			case 29445:
				return 28934;
			case 29446:
				return 28930;
			case 29447:
				return 28937;
			default:
				return 0;
		}
	}

	/** The OID of a hash algorithm id (for DigestInfo). */
	static ASN1ObjectIdentifier hashOID(int Algorithm)
	{
		switch (Algorithm)
		{
			case 28929:
				return new ASN1ObjectIdentifier("1.3.14.3.2.26");
			case 28930:
				return new ASN1ObjectIdentifier("1.2.840.113549.2.5");
			case 28932:
				return new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1");
			case 28933:
				return new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.2");
			case 28934:
				return new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.3");
			case 28935:
				return new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.4");
			case 28937:
				return new ASN1ObjectIdentifier("1.3.36.3.2.1");
			case 28940:
				return new ASN1ObjectIdentifier("1.2.643.2.2.9");
			case 28941:
				return new ASN1ObjectIdentifier("1.0.10118.3.0.55");
			case 28943:
				return new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.7");
			case 28946:
				return new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.8");
			case 28944:
				return new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.9");
			case 28945:
				return new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.10");
			default:
				throw new EObnoRixError("Unsupported hash algorithm " + Algorithm);
		}
	}

	/** OID content bytes (as SBStrUtils.strToOID gives them) to an OID. */
	static ASN1ObjectIdentifier toOID(byte[] Contents)
	{
		try
		{
			byte[] len = (Contents.length < 128) ? new byte[] {(byte)Contents.length} : new byte[] {(byte)0x81, (byte)Contents.length};
			byte[] der = new byte[1 + len.length + Contents.length];
			der[0] = 0x06;
			System.arraycopy(len, 0, der, 1, len.length);
			System.arraycopy(Contents, 0, der, 1 + len.length, Contents.length);
			return ASN1ObjectIdentifier.getInstance(der);
		}
		catch (IllegalArgumentException e)
		{
			throw new EObnoRixError("Invalid OID");
		}
	}

	/** An OID to its content bytes. */
	static byte[] fromOID(ASN1ObjectIdentifier OID)
	{
		try
		{
			byte[] der = OID.getEncoded();
			int n = ((der[1] & 0x80) == 0) ? 2 : 2 + (der[1] & 0x7F);
			byte[] result = new byte[der.length - n];
			System.arraycopy(der, n, result, 0, result.length);
			return result;
		}
		catch (IOException e)
		{
			throw new EObnoRixError("Invalid OID");
		}
	}

	/** A non-negative integer as big-endian bytes without a sign byte. */
	static byte[] unsigned(BigInteger Value)
	{
		byte[] b = Value.toByteArray();
		if ((b.length > 1) && (b[0] == 0))
		{
			byte[] r = new byte[b.length - 1];
			System.arraycopy(b, 1, r, 0, r.length);
			return r;
		}
		return b;
	}

	/** A non-negative integer as big-endian bytes, left-padded with zeros to Size. */
	static byte[] unsigned(BigInteger Value, int Size)
	{
		byte[] b = unsigned(Value);
		if (b.length >= Size)
			return b;
		byte[] r = new byte[Size];
		System.arraycopy(b, 0, r, Size - b.length, b.length);
		return r;
	}

	static BigInteger toBigInteger(byte[] Value)
	{
		return new BigInteger(1, (Value == null) ? new byte[0] : Value);
	}

	static byte[] copyOf(byte[] Buffer, int Offset, int Size)
	{
		byte[] result = new byte[Math.max(Size, 0)];
		if (Size > 0)
			System.arraycopy(Buffer, Offset, result, 0, Size);
		return result;
	}
}
