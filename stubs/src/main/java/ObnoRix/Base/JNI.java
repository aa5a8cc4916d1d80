// Stand-in for ObnoRix.Base's JNI class, which can't be had here: the library's native bridge,
// which is never loaded in this build.
package ObnoRix.Base;

public final class JNI
{
	private JNI()
	{
	}

	/** The native library is not available here. */
	public static boolean isInitialized()
	{
		return false;
	}
}
