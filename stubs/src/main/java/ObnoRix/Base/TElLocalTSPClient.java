// Stand-in for a networked TSP client (such as an HTTP one), which can't be had here: sends its
// requests to a TElLocalTSPServer, the stand-in time-stamping authority, and checks that the token
// it gets answers the request.
package ObnoRix.Base;

import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;

public class TElLocalTSPClient extends TElCustomTSPClient
{
	protected TElLocalTSPServer FServer;

	public TElLocalTSPClient()
	{
	}

	public void setServer(TElLocalTSPServer Value)
	{
		FServer = Value;
	}

	@Override
	public int timestamp(byte[] HashedData, TElTSPReply Reply)
	{
		if (FServer == null)
			return SB_TSP_ERROR_NO_REPLY;
		TimeStampRequest req = createRequest(HashedData);
		byte[] resp;
		try
		{
			resp = FServer.processRequest(req.getEncoded());
		}
		catch (java.io.IOException e)
		{
			return SB_TSP_ERROR_WRONG_DATA;
		}
		int[] serverResult = new int[1];
		int[] failureInfo = new int[1];
		byte[][] cms = new byte[1][];
		int result = processReply(resp, serverResult, failureInfo, cms);
		if (result != 0)
			return result;
		try
		{
			new TimeStampResponse(resp).validate(req);
		}
		catch (Exception e)
		{
			return SB_TSP_ERROR_WRONG_IMPRINT;
		}
		Reply.ReplyCMS = cms[0];
		return 0;
	}
}
