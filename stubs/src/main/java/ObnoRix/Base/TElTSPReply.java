// Stand-in for ObnoRix.Base's TElTSPReply, which can't be had here: what a TSP client's timestamp
// call hands back, the time-stamp token (a DER CMS ContentInfo).
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElTSPReply extends TObject
{
	public byte[] ReplyCMS = new byte[0];

	public TElTSPReply()
	{
	}
}
