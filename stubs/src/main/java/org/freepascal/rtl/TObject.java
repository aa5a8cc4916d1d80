// Stand-in for the FreePascal JVM runtime's TObject (org.freepascal.rtl), which can't be had here:
// the root class; Free calls the overridable destructor Destroy.
package org.freepascal.rtl;

public class TObject
{
	public TObject()
	{
	}

	public void Destroy()
	{
	}

	public final void Free()
	{
		Destroy();
	}
}
