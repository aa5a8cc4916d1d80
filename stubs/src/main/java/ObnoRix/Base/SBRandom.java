// Stand-in for ObnoRix.Base's SBRandom unit, which can't be had here: random numbers and bytes
// from java.security.SecureRandom.
package ObnoRix.Base;

import java.security.SecureRandom;

public final class SBRandom
{
	private static final SecureRandom Rnd = new SecureRandom();

	private SBRandom()
	{
	}

	/** A random number from 0 to MaxValue - 1. */
	public static int sbRndGenerate(int MaxValue)
	{
		return MaxValue <= 0 ? 0 : Rnd.nextInt(MaxValue);
	}

	/** Fills the first Count bytes of Buffer with random bytes. */
	public static void sbRndGenerate(byte[] Buffer, int Count)
	{
		byte[] b = new byte[Math.max(Count, 0)];
		Rnd.nextBytes(b);
		System.arraycopy(b, 0, Buffer, 0, b.length);
	}
}
