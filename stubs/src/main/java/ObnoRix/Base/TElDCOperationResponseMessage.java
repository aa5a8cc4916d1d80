// Stand-in for ObnoRix.Base's TElDCOperationResponseMessage, which can't be had here: the
// server's answer to a DC signing request, holding the signature it made.
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElDCOperationResponseMessage extends TObject
{
	protected byte[] FOperationResult;

	public TElDCOperationResponseMessage(byte[] OperationResult)
	{
		FOperationResult = OperationResult;
	}

	public byte[] getOperationResult()
	{
		return FOperationResult;
	}
}
