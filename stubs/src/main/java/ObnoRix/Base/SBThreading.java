// Stand-in for ObnoRix.Base's SBThreading unit, which can't be had here: the one helper the callers use.
package ObnoRix.Base;

public final class SBThreading
{
	private SBThreading()
	{
	}

	/** Sleeps Milliseconds; an interrupt ends the wait and stays set on the thread. */
	public static void sleep(int Milliseconds)
	{
		try
		{
			Thread.sleep(Math.max(Milliseconds, 0));
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
