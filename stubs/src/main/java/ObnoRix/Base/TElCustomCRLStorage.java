// Stand-in for ObnoRix.Base's TElCustomCRLStorage, which can't be had here: the base of the CRL
// storages, an ordered list of CRLs that the storage holds its own copies of.
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public abstract class TElCustomCRLStorage extends TObject
{
	protected java.util.ArrayList<TElAbstractCRL> FCRLs = new java.util.ArrayList<TElAbstractCRL>();

	public TElCustomCRLStorage()
	{
	}

	/** Adds a copy of CRL at the end and answers its index. */
	public int add(TElAbstractCRL CRL)
	{
		CRL.checkLoaded();
		TElAbstractCRL copy = new TElAbstractCRL();
		copy.FData = CRL.FData;
		copy.FCRL = CRL.FCRL;
		copy.FJavaCRL = CRL.FJavaCRL;
		FCRLs.add(copy);
		return FCRLs.size() - 1;
	}

	public void clear()
	{
		FCRLs.clear();
	}

	public int getCount()
	{
		return FCRLs.size();
	}

	public TElAbstractCRL getCRL(int Index)
	{
		return FCRLs.get(Index);
	}
}
