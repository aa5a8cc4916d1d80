package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.TObject;

/**
 * Owning list of encapsulated PKI data: clear and Destroy free every entry they remove.
 */
public class TElXMLEncapsulatedPKIDataList extends TObject
{
	protected ArrayList FPKIData = new ArrayList();

	public final int getCount()
	{
		int result = 0;
		result = FPKIData.getCount();
		return result;
	}

	public final TElXMLEncapsulatedPKIData getPKIData(int Index)
	{
		TElXMLEncapsulatedPKIData result = null;
		// Valid indexes run from 0 to getCount() - 1.
		if (Index < 0 || getCount() <= Index)
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		result = (TElXMLEncapsulatedPKIData) FPKIData.getItem(Index);
		return result;
	}

	@Override
	public void Destroy()
	{
		clear();
		Object[] objRef = new Object[] { FPKIData };
		SBUtils.freeAndNil(objRef);
		FPKIData = (ArrayList) objRef[0];
		super.Destroy();
	}

	/**
	 * The kind of entry this list holds; assign and the add helpers of descendants build their
	 * entries through it.
	 */
	protected TElXMLEncapsulatedPKIData createPKIData(short AXAdESVersion)
	{
		TElXMLEncapsulatedPKIData result = null;
		result = new TElXMLEncapsulatedPKIData(AXAdESVersion);
		return result;
	}

	/**
	 * Entries are deep-copied into new entries of AXAdESVersion; names are copied, namespaces
	 * come from AXAdESVersion.
	 */
	public final void assign(TElXMLEncapsulatedPKIDataList Source, short AXAdESVersion)
	{
		int i;
		TElXMLEncapsulatedPKIData Item = null;
		// Existing entries are freed first, so this list ends up holding only the copies.
		clear();
		for (i = 0; i <= Source.getCount() - 1; i++)
		{
			// createPKIData is virtual, so a descendant list gets entries of its own kind.
			Item = createPKIData(AXAdESVersion);
			Item.assign(Source.getPKIData(i));
			FPKIData.add(Item);
		}
	}

	public final int add(TElXMLEncapsulatedPKIData APKIData)
	{
		int result = 0;
		// A null entry is not stored; -1 is returned in place of an index.
		if (APKIData == null)
			result = -1;
		else
			result = FPKIData.add(APKIData);
		return result;
	}

	/**
	 * Descendants that cache parsed objects by index free them here too; Destroy runs it before
	 * it frees the list.
	 */
	public void clear()
	{
		int i;
		for (i = 0; i <= FPKIData.getCount() - 1; i++)
		{
			((TElXMLEncapsulatedPKIData) FPKIData.getItem(i)).Free();
			// The slot is nulled right after Free, so no freed entry stays reachable until the
			// list is cleared.
			FPKIData.setItem(i, null);
		}
		FPKIData.clear();
	}

}
