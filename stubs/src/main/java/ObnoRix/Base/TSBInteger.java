// Stand-in for ObnoRix.Base's TSBInteger, which can't be had here: a by-reference holder of an
// integer (a Pascal var parameter).
package ObnoRix.Base;

public class TSBInteger
{
	public int value;

	public TSBInteger()
	{
	}

	public static TSBInteger assign(int AValue)
	{
		TSBInteger result = new TSBInteger();
		result.value = AValue;
		return result;
	}

	public static int assign(TSBInteger AHolder)
	{
		return AHolder == null ? 0 : AHolder.value;
	}

	/** Copies the held value into Dest, which must not be null. */
	public TSBInteger fpcDeepCopy(TSBInteger Dest)
	{
		Dest.value = value;
		return Dest;
	}

	public static boolean not_equal(TSBInteger A, int B)
	{
		return assign(A) != B;
	}
}
