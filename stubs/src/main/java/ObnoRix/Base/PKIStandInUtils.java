// Stand-in helper for the ObnoRix.Base PKI stand-ins (not a class of the real ObnoRix.Base): the
// BouncyCastle provider, the library's hash algorithm ids mapped to JDK names and OIDs, and the
// conversion of BouncyCastle names to TElRelativeDistinguishedName.
package ObnoRix.Base;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

final class PKIStandInUtils
{
	static final Provider BC = new BouncyCastleProvider();

	// library hash algorithm id, JDK/BC digest name, OID
	private static final Object[][] HASHES = {
		{28929, "SHA-1", "1.3.14.3.2.26"},
		{28930, "MD5", "1.2.840.113549.2.5"},
		{28932, "SHA-256", "2.16.840.1.101.3.4.2.1"},
		{28933, "SHA-384", "2.16.840.1.101.3.4.2.2"},
		{28934, "SHA-512", "2.16.840.1.101.3.4.2.3"},
		{28935, "SHA-224", "2.16.840.1.101.3.4.2.4"},
		{28937, "RIPEMD160", "1.3.36.3.2.1"},
		{28940, "GOST3411", "1.2.643.2.2.9"},
		{28941, "WHIRLPOOL", "1.0.10118.3.0.55"},
		{28943, "SHA3-224", "2.16.840.1.101.3.4.2.7"},
		{28946, "SHA3-256", "2.16.840.1.101.3.4.2.8"},
		{28944, "SHA3-384", "2.16.840.1.101.3.4.2.9"},
		{28945, "SHA3-512", "2.16.840.1.101.3.4.2.10"},
	};

	private PKIStandInUtils()
	{
	}

	static String hashName(int alg)
	{
		for (Object[] h : HASHES)
			if ((Integer)h[0] == alg)
				return (String)h[1];
		return null;
	}

	static String hashOID(int alg)
	{
		for (Object[] h : HASHES)
			if ((Integer)h[0] == alg)
				return (String)h[2];
		return null;
	}

	/** The library id of a digest OID, 0 when unknown. */
	static int hashAlgorithmByOID(String oid)
	{
		for (Object[] h : HASHES)
			if (h[2].equals(oid))
				return (Integer)h[0];
		return 0;
	}

	static byte[] digest(int alg, byte[] data)
	{
		String name = hashName(alg);
		if (name == null)
			throw new EObnoRixError("Unsupported hash algorithm (" + alg + ")");
		try
		{
			return MessageDigest.getInstance(name, BC).digest(data);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new EObnoRixError("Unsupported hash algorithm (" + alg + ")");
		}
	}

	static byte[] digest(String name, byte[] data)
	{
		try
		{
			return MessageDigest.getInstance(name, BC).digest(data);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new EObnoRixError("Unsupported hash algorithm (" + name + ")");
		}
	}

	/** Fills rdn with the attributes of name, in encoding order, each as OID, string tag and content. */
	static void nameToRDN(X500Name name, TElRelativeDistinguishedName rdn)
	{
		rdn.clear();
		if (name == null)
			return;
		try
		{
			for (RDN r : name.getRDNs())
				for (AttributeTypeAndValue atv : r.getTypesAndValues())
				{
					byte[] oid = atv.getType().getEncoded(ASN1Encoding.DER);
					byte[] val = atv.getValue().toASN1Primitive().getEncoded(ASN1Encoding.DER);
					int[] hdr = headerLength(val);
					rdn.add(java.util.Arrays.copyOfRange(oid, headerLength(oid)[0], oid.length),
						java.util.Arrays.copyOfRange(val, hdr[0], val.length), val[0]);
				}
		}
		catch (IOException e)
		{
			throw new EObnoRixError("Invalid distinguished name: " + e.getMessage());
		}
	}

	/** Names are the same as encoded, in their order; X500Name.equals takes RDNs in reverse order too. */
	static boolean sameName(X500Name A, X500Name B)
	{
		try
		{
			return java.util.Arrays.equals(A.getEncoded(ASN1Encoding.DER), B.getEncoded(ASN1Encoding.DER));
		}
		catch (IOException e)
		{
			throw new EObnoRixError("Invalid distinguished name: " + e.getMessage());
		}
	}

	/** DER element with the given single-octet tag around content. */
	static byte[] withHeader(byte tag, byte[] content)
	{
		int len = content == null ? 0 : content.length;
		byte[] lenBytes;
		if (len < 128)
			lenBytes = new byte[] {(byte)len};
		else
		{
			int n = 0;
			for (int l = len; l > 0; l >>>= 8)
				n++;
			lenBytes = new byte[n + 1];
			lenBytes[0] = (byte)(0x80 | n);
			for (int i = n, l = len; i >= 1; i--, l >>>= 8)
				lenBytes[i] = (byte)l;
		}
		byte[] result = new byte[1 + lenBytes.length + len];
		result[0] = tag;
		System.arraycopy(lenBytes, 0, result, 1, lenBytes.length);
		if (len > 0)
			System.arraycopy(content, 0, result, 1 + lenBytes.length, len);
		return result;
	}

	/**
	 * Header size and content length of the DER element at the start of buf (single-octet tags,
	 * definite lengths); {-1, -1} when it isn't one or doesn't fit.
	 */
	static int[] headerLength(byte[] buf)
	{
		return headerLength(buf, 0, buf == null ? 0 : buf.length);
	}

	static int[] headerLength(byte[] buf, int start, int end)
	{
		if (buf == null || end - start < 2 || (buf[start] & 0x1F) == 0x1F)
			return new int[] {-1, -1};
		int l = buf[start + 1] & 0xFF;
		int hdr = 2;
		if (l >= 0x80)
		{
			int n = l & 0x7F;
			if (n == 0 || n > 4 || end - start < 2 + n)
				return new int[] {-1, -1};
			l = 0;
			for (int i = 0; i < n; i++)
				l = (l << 8) | (buf[start + 2 + i] & 0xFF);
			hdr += n;
			if (l < 0)
				return new int[] {-1, -1};
		}
		if (hdr + l > end - start)
			return new int[] {-1, -1};
		return new int[] {hdr, l};
	}
}
