// Stand-in for ObnoRix.Base's TElMemoryCRLStorage, which can't be had here: a CRL storage kept in
// memory (the list itself lives in TElCustomCRLStorage).
package ObnoRix.Base;

public class TElMemoryCRLStorage extends TElCustomCRLStorage
{
	public TElMemoryCRLStorage()
	{
	}
}
