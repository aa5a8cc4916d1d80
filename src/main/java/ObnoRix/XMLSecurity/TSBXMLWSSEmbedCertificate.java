package ObnoRix.XMLSecurity;

/**
 * Where the WS-Security signature handler puts the signer's certificate: wecNone, only in the
 * signature's KeyInfo; wecInBinarySecurityToken, in a BinarySecurityToken named by a
 * SecurityTokenReference; wecInSignedBinarySecurityToken, the same, with the token also signed;
 * wecInBinarySecurityTokenAndSignature, in the token and in the signature's KeyInfo.
 */
public enum TSBXMLWSSEmbedCertificate
{
	wecNone,
	wecInBinarySecurityToken,
	wecInSignedBinarySecurityToken,
	wecInBinarySecurityTokenAndSignature;

	/**
	 * Equals ordinal(): wecNone is 0 and wecInBinarySecurityTokenAndSignature is 3. Add new
	 * constants at the end to keep these values.
	 */
	public final int fpcOrdinal()
	{
		return ordinal();
	}
}
