// Stand-in for ObnoRix.Base's SBCRL unit, which can't be had here: the factory of CRL objects.
package ObnoRix.Base;

public final class SBCRL
{
	private static final TElCRLFactory FFactory = new TElCRLFactory();

	private SBCRL()
	{
	}

	public static TElCRLFactory crlObjectFactory()
	{
		return FFactory;
	}

	public static class TElCRLFactory
	{
		public TElAbstractCRL createDefaultCRLObject()
		{
			return new TElAbstractCRL();
		}
	}
}
