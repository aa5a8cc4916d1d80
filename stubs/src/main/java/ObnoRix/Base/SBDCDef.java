// Stand-in for ObnoRix.Base's SBDCDef unit, which can't be had here: gives the default DC request
// factory.
package ObnoRix.Base;

public final class SBDCDef
{
	private static final TElDCRequestFactory FDefaultFactory = new TElDCRequestFactory();

	private SBDCDef()
	{
	}

	public static TElDCRequestFactory defaultDCRequestFactory()
	{
		return FDefaultFactory;
	}
}
