// Stand-in for ObnoRix.Base's TSBSymmetricCipherPadding, which can't be had here: the block cipher padding.
package ObnoRix.Base;

public enum TSBSymmetricCipherPadding
{
	cpNone, cpPKCS5
}
