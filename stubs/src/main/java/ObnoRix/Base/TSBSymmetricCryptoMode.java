// Stand-in for ObnoRix.Base's TSBSymmetricCryptoMode, which can't be had here: the block cipher mode (cmDefault: CBC for block ciphers, the plain stream for stream ciphers).
package ObnoRix.Base;

public enum TSBSymmetricCryptoMode
{
	cmDefault, cmECB, cmCBC, cmGCM
}
