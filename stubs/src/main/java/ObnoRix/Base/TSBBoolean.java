// Stand-in for ObnoRix.Base's TSBBoolean, which can't be had here: a by-reference holder of a
// boolean (a Pascal var parameter).
package ObnoRix.Base;

public class TSBBoolean
{
	public boolean value;

	public TSBBoolean()
	{
	}

	public static TSBBoolean assign(boolean AValue)
	{
		TSBBoolean result = new TSBBoolean();
		result.value = AValue;
		return result;
	}

	public static boolean assign(TSBBoolean AHolder)
	{
		return AHolder != null && AHolder.value;
	}

	/** Copies the held value into Dest, which must not be null. */
	public TSBBoolean fpcDeepCopy(TSBBoolean Dest)
	{
		Dest.value = value;
		return Dest;
	}
}
