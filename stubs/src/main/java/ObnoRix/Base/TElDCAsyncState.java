// Stand-in for ObnoRix.Base's TElDCAsyncState, which can't be had here: the state of an
// asynchronous (DC) signing operation, carried between initiateAsyncSign, the remote signing
// server and completeAsyncSign. It holds the messages of the exchange.
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElDCAsyncState extends TObject
{
	protected java.util.ArrayList<TObject> FMessages = new java.util.ArrayList<TObject>();

	public TElDCAsyncState()
	{
	}

	public void addMessage(TObject Msg)
	{
		FMessages.add(Msg);
	}

	/** The first message of the given class, or null. */
	public TObject findMessageByType(Class<? extends TObject> MsgType)
	{
		TObject result = null;
		for (TObject m : FMessages)
		{
			if (MsgType.isInstance(m))
			{
				result = m;
				break;
			}
		}
		return result;
	}
}
