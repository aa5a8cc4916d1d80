// Stand-in for ObnoRix.Base's TSBPKCS7ContentType, which can't be had here: the PKCS#7 content
// types a TElPKCS7Message can hold.
package ObnoRix.Base;

public enum TSBPKCS7ContentType
{
	ctData, ctSignedData, ctEnvelopedData, ctSignedAndEnvelopedData, ctDigestedData, ctEncryptedData;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
