package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.TObject;

/**
 * Owns its items: clear and Destroy free every indication they remove.
 */
public class TElXMLCommitmentTypeIndicationList extends TObject
{
	/**
	 * The list owns every item it holds; items come in through add and are freed by clear.
	 */
	protected ArrayList FCommitmentTypeIndications = new ArrayList();

	public final int getCount()
	{
		int result = 0;
		result = FCommitmentTypeIndications.getCount();
		return result;
	}

	public final TElXMLCommitmentTypeIndication getCommitmentTypeIndication(int Index)
	{
		TElXMLCommitmentTypeIndication result = null;
		// Valid indexes run from 0 to getCount() - 1; any other index throws before the list is
		// read.
		if (Index < 0 || getCount() <= Index)
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		result = (TElXMLCommitmentTypeIndication) FCommitmentTypeIndications.getItem(Index);
		return result;
	}

	@Override
	public void Destroy()
	{
		// Items are freed before the list itself, because freeing the list does not free what it
		// holds.
		clear();
		Object[] objRef = new Object[] { FCommitmentTypeIndications };
		SBUtils.freeAndNil(objRef);
		FCommitmentTypeIndications = (ArrayList) objRef[0];
		super.Destroy();
	}

	public final int add(TElXMLCommitmentTypeIndication ACommitmentTypeIndication)
	{
		int result = 0;
		// A null item is not stored; -1 is returned in place of an index.
		if (ACommitmentTypeIndication == null)
			result = -1;
		else
			result = FCommitmentTypeIndications.add(ACommitmentTypeIndication);
		return result;
	}

	public final void clear()
	{
		int i;
		for (i = 0; i <= FCommitmentTypeIndications.getCount() - 1; i++)
		{
			((TElXMLCommitmentTypeIndication) FCommitmentTypeIndications.getItem(i)).Free();
			// The slot is nulled right after Free, so no freed item stays reachable until the list
			// is cleared.
			FCommitmentTypeIndications.setItem(i, null);
		}
		FCommitmentTypeIndications.clear();
	}

}
