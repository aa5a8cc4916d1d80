package ObnoRix.XMLSecurity;

/**
 * Kind of certificate data a BinarySecurityToken carries (X.509 token profile value types):
 * one X.509 v3 certificate, a PKCS#7 bag of certificates, a PKIPath; wttUnknown for anything else.
 */
public enum TSBXMLWSSETokenType
{
	wttX509v3,
	wttPKCS7,
	wttX509PKIPathv1,
	wttUnknown;

	/**
	 * Equals ordinal(): wttX509v3 is 0 and wttUnknown, last, is 3.
	 */
	public final int fpcOrdinal()
	{
		return ordinal();
	}
}
