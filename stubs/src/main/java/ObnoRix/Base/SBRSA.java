// Stand-in for ObnoRix.Base's SBRSA unit, which can't be had here: DER encoding of an RSA public
// key from its modulus and exponent (by BouncyCastle's ASN.1 classes).
package ObnoRix.Base;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public final class SBRSA
{
	private SBRSA()
	{
	}

	/**
	 * Encodes the key into Buffer[0] and sets Size[0] to the encoding's size: a SubjectPublicKeyInfo
	 * with AlgID (OID content bytes), or the bare PKCS#1 RSAPublicKey with InnerValuesOnly. When
	 * Size[0] is too small, only sets Size[0] to the size needed and returns false.
	 */
	public static boolean encodePublicKey(byte[] Modulus, byte[] Exponent, byte[] AlgID, byte[][] Buffer, int[] Size, boolean InnerValuesOnly)
	{
		byte[] der;
		try
		{
			RSAPublicKey key = new RSAPublicKey(CryptoStandInUtils.toBigInteger(Modulus), CryptoStandInUtils.toBigInteger(Exponent));
			if (InnerValuesOnly)
				der = key.getEncoded(ASN1Encoding.DER);
			else
				der = new SubjectPublicKeyInfo(new AlgorithmIdentifier(CryptoStandInUtils.toOID(AlgID), DERNull.INSTANCE), key).getEncoded(ASN1Encoding.DER);
		}
		catch (IOException e)
		{
			return false;
		}
		if ((Buffer[0] == null) || (Size[0] < der.length) || (Buffer[0].length < der.length))
		{
			Size[0] = der.length;
			return false;
		}
		System.arraycopy(der, 0, Buffer[0], 0, der.length);
		Size[0] = der.length;
		return true;
	}
}
