package ObnoRix.XMLSecurity;

/**
 * Result of XAdES validation steps. Callers test the ordinal: 0 invalid, 1 incomplete (data
 * missing to decide), 2 valid.
 */
public enum TSBXAdESValidity
{
	xsvInvalid,
	xsvIncomplete,
	xsvValid;

	/**
	 * Equals ordinal(), so reordering the constants changes what callers test.
	 */
	public final int fpcOrdinal()
	{
		return ordinal();
	}
}
