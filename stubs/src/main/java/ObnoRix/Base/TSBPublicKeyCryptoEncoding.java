// Stand-in for ObnoRix.Base's TSBPublicKeyCryptoEncoding, which can't be had here: the form of a public-key operation's input and output (the project uses binary only).
package ObnoRix.Base;

public enum TSBPublicKeyCryptoEncoding
{
	pkeBinary
}
