// Stand-in for ObnoRix.Base's TElSharedResource, which can't be had here: a read/write lock
// (many readers or one writer); done() ends what the calling thread began.
package ObnoRix.Base;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.freepascal.rtl.TObject;

public class TElSharedResource extends TObject
{
	protected final ReentrantReadWriteLock FLock = new ReentrantReadWriteLock();

	public TElSharedResource()
	{
		super();
	}

	public void waitToRead()
	{
		FLock.readLock().lock();
	}

	public void waitToWrite()
	{
		FLock.writeLock().lock();
	}

	public void done()
	{
		if (FLock.isWriteLockedByCurrentThread())
			FLock.writeLock().unlock();
		else
			FLock.readLock().unlock();
	}
}
