// Stand-in for ObnoRix.Base's TElMemoryCertStorage, which can't be had here: a certificate storage
// kept in memory (the list itself lives in TElCustomCertStorage).
package ObnoRix.Base;

public class TElMemoryCertStorage extends TElCustomCertStorage
{
	public TElMemoryCertStorage(TSBBaseObject Owner)
	{
	}

	public TElMemoryCertStorage()
	{
	}
}
