// Stand-in for ObnoRix.Base's TSBRSAPublicKeyCryptoType, which can't be had here: the RSA scheme (PKCS#1 v1.5, OAEP, PSS).
package ObnoRix.Base;

public enum TSBRSAPublicKeyCryptoType
{
	rsapktPKCS1, rsapktOAEP, rsapktPSS
}
