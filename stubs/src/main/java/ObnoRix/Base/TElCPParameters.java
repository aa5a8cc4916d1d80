// Stand-in for ObnoRix.Base's TElCPParameters, which can't be had here: named parameters handed to
// a crypto operation (the GOST R 34.11-94 digest parameter set is the one the project passes).
package ObnoRix.Base;

import java.util.Arrays;

import org.freepascal.rtl.TObject;

public class TElCPParameters extends TObject
{
	protected java.util.ArrayList<byte[][]> FItems = new java.util.ArrayList<byte[][]>();

	public TElCPParameters()
	{
	}

	public void add(byte[] Name, byte[] Value, byte Flags)
	{
		FItems.add(new byte[][] { Name, Value });
	}

	/** The value stored under Name, or null. */
	byte[] getValue(byte[] Name)
	{
		byte[] result = null;
		for (int i = 0; i < FItems.size(); i++)
			if (Arrays.equals(FItems.get(i)[0], Name))
				result = FItems.get(i)[1];
		return result;
	}
}
