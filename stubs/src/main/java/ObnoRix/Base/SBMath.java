// Stand-in for ObnoRix.Base's SBMath unit, which can't be had here: the one helper the callers use.
package ObnoRix.Base;

public final class SBMath
{
	private SBMath()
	{
	}

	/** The value of a hex digit (either case), -1 for any other character. */
	public static int hexToDecDigit(char C)
	{
		if (C >= '0' && C <= '9')
			return C - '0';
		if (C >= 'a' && C <= 'f')
			return C - 'a' + 10;
		if (C >= 'A' && C <= 'F')
			return C - 'A' + 10;
		return -1;
	}
}
