package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMNode;

import java.util.Comparator;

/**
 * Orders DOM nodes by their relative index, which is their document order.
 */
public class TXMLElementSortByRelativeIndex implements Comparator<Object>
{
	public int compare(Object Item1, Object Item2)
	{
		int result = 0;
		// Casts without checking, so an item that is not a TElXMLDOMNode throws
		// ClassCastException. Integer.compare avoids the overflow a subtraction could give.
		result = Integer.compare(((TElXMLDOMNode) Item1).getRelativeIndex(), ((TElXMLDOMNode) Item2).getRelativeIndex());
		return result;
	}
}
