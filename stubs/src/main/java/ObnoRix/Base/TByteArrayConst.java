// Stand-in for ObnoRix.Base's TByteArrayConst, which can't be had here: a constant byte array
// (such as an OID) that hands out copies of its bytes.
package ObnoRix.Base;

public final class TByteArrayConst
{
	private final byte[] FData;

	public TByteArrayConst(byte[] Data)
	{
		FData = Data == null ? new byte[0] : Data.clone();
	}

	/** A copy of the constant's bytes (empty for nil). */
	public static byte[] assign(TByteArrayConst Value)
	{
		return Value == null ? new byte[0] : Value.FData.clone();
	}
}
