/*
 * An ordered list of TElXMLReference items that frees the items it removes: delete frees one item,
 * clear frees all of them, and Destroy clears and then frees the backing list. getReference and
 * delete accept indices 0 to getCount()-1 only and otherwise throw EElXMLError 724995.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLError;

import org.freepascal.rtl.TObject;

public class TElXMLReferenceList extends TObject {
	protected ArrayList FRefs = new ArrayList();
	public final int getCount() {
		int unused = 0;
		int result = FRefs.getCount();
		return result;
	}

	public final TElXMLReference getReference(int Index) {
		TElXMLReference result = null;
		// With three items, Index 3 or -1 throws, while 0 to 2 are read.
		if (Index < 0 || getCount() <= Index)
			throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
		result = (TElXMLReference) FRefs.getItem(Index);
		return result;
	}

	/**
	 * clear runs first so every item is freed while the list still holds them; freeAndNil works
	 * through a one-slot holder, and FRefs takes back whatever it leaves there.
	 */
	public void Destroy() {
		clear();
		Object[] holder = new Object[1];
		holder[0] = FRefs;
		SBUtils.freeAndNil(holder);
		FRefs = (ArrayList) holder[0];
		super.Destroy();
	}

	public final int add() {
		int unused = 0;
		int result = FRefs.add(new TElXMLReference());
		return result;
	}

	/**
	 * A null reference is never stored; -1 is returned instead of a list index.
	 */
	public final int add(TElXMLReference AReference) {
		int result = 0;
		if (AReference == null)
			result = -1;
		else
			result = FRefs.add(AReference);
		return result;
	}

	/**
	 * A null reference is ignored without any signal to the caller.
	 */
	public final void insert(int Index, TElXMLReference AReference) {
		if (AReference != null)
			FRefs.insert(Index, AReference);
	}

	public final void delete(int Index) {
		if (Index < 0 || getCount() <= Index)
			throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
		((TElXMLReference) FRefs.getItem(Index)).Free();
		FRefs.removeAt(Index);
	}

	public void clear() {
		int i = 0;
		i = 0;
		// Each item is freed and its slot nulled before the list itself is emptied.
		for (int stop = FRefs.getCount() - 1; i <= stop; i++){
			((TElXMLReference) FRefs.getItem(i)).Free();
			FRefs.setItem(i, null);
		}
		FRefs.clear();
	}

	public final int indexOf(TElXMLReference AReference) {
		int unused = 0;
		int result = FRefs.indexOf(AReference);
		return result;
	}

	static {
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper() {
	}
}
