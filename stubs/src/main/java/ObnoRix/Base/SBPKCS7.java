// Stand-in for ObnoRix.Base's SBPKCS7 unit, which can't be had here: its PKCS#7 OID constants.
package ObnoRix.Base;

public final class SBPKCS7
{
	/** id-data, 1.2.840.113549.1.7.1 (DER content octets). */
	public static final TByteArrayConst SB_OID_PKCS7_DATA = new TByteArrayConst(SBStrUtils.strToOID("1.2.840.113549.1.7.1"));

	private SBPKCS7()
	{
	}
}
