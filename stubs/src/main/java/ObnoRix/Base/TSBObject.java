// Stand-in for ObnoRix.Base's TSBObject, which can't be had here: a by-reference holder of an
// object (a Pascal var parameter of type TObject).
package ObnoRix.Base;

public class TSBObject
{
	public Object value;

	public TSBObject()
	{
	}

	public TSBObject(Object AValue)
	{
		value = AValue;
	}

	public static TSBObject assign(Object AValue)
	{
		return new TSBObject(AValue);
	}

	/** Copies the held value into Dest, which must not be null. */
	public TSBObject fpcDeepCopy(TSBObject Dest)
	{
		Dest.value = value;
		return Dest;
	}

	/** Compares the held value (nil for a nil holder) with B by reference. */
	public static boolean not_equal(TSBObject A, Object B)
	{
		Object a = A == null ? null : A.value;
		Object b = B instanceof TSBObject ? ((TSBObject)B).value : B;
		return a != b;
	}
}
