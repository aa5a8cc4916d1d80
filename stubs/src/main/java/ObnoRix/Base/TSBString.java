// Stand-in for ObnoRix.Base's TSBString, which can't be had here: a by-reference holder of a
// string (a Pascal var parameter).
package ObnoRix.Base;

public class TSBString
{
	public String value = "";

	public TSBString()
	{
	}

	public TSBString(String AValue)
	{
		value = AValue;
	}

	public static TSBString assign(String AValue)
	{
		return new TSBString(AValue);
	}

	public static String assign(TSBString AHolder)
	{
		return AHolder == null ? "" : AHolder.value;
	}

	/** Copies the held value into Dest, which must not be null. */
	public TSBString fpcDeepCopy(TSBString Dest)
	{
		Dest.value = value;
		return Dest;
	}

	public static boolean not_equal(TSBString A, String B)
	{
		String a = assign(A);
		return !a.equals(B == null ? "" : B);
	}
}
