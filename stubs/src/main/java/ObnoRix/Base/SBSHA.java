// Stand-in for ObnoRix.Base's SBSHA unit, which can't be had here: one-call SHA-1 (by the JDK).
package ObnoRix.Base;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SBSHA
{
	private SBSHA()
	{
	}

	/** The 20-byte SHA-1 digest of Buffer. */
	public static byte[] hashSHA1(byte[] Buffer)
	{
		try
		{
			return MessageDigest.getInstance("SHA-1").digest((Buffer == null) ? new byte[0] : Buffer);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new EObnoRixError(e.getMessage());
		}
	}
}
