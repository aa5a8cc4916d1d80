// Stand-in for ObnoRix.Base's TElFileTSPClient, which can't be had here: a TSP client with no
// transport of its own; the TSA's reply, got elsewhere, is read with processReply.
package ObnoRix.Base;

public class TElFileTSPClient extends TElCustomTSPClient
{
	public TElFileTSPClient()
	{
	}

	public TElFileTSPClient(TSBBaseObject Owner)
	{
		super(Owner);
	}

	/** There is no server to ask: answers SB_TSP_ERROR_NO_REPLY; replies go through processReply. */
	@Override
	public int timestamp(byte[] HashedData, TElTSPReply Reply)
	{
		return SB_TSP_ERROR_NO_REPLY;
	}
}
