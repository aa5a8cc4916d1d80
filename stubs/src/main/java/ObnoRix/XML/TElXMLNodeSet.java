// Stand-in for ObnoRix.XML's TElXMLNodeSet, which can't be had here: the library's ordered set of DOM
// nodes (XPath results and the transforms' selections), compared by identity.
package ObnoRix.XML;

import java.util.ArrayList;
import java.util.IdentityHashMap;

import org.freepascal.rtl.TObject;

public class TElXMLNodeSet extends TObject
{
	protected ArrayList<TElXMLDOMNode> FNodes = new ArrayList<TElXMLDOMNode>();
	protected IdentityHashMap<TElXMLDOMNode, Integer> FCounts = new IdentityHashMap<TElXMLDOMNode, Integer>();
	protected boolean FOwnsNodes;

	public TElXMLNodeSet(boolean AOwnsNodes)
	{
		FOwnsNodes = AOwnsNodes;
	}

	void counted(TElXMLDOMNode Node, int Delta)
	{
		Integer n = FCounts.get(Node);
		int m = (n == null ? 0 : n) + Delta;
		if (m <= 0)
			FCounts.remove(Node);
		else
			FCounts.put(Node, m);
	}

	public int add(TElXMLDOMNode Node)
	{
		FNodes.add(Node);
		counted(Node, 1);
		return FNodes.size() - 1;
	}

	public void insert(int Index, TElXMLDOMNode Node)
	{
		FNodes.add(Index, Node);
		counted(Node, 1);
	}

	public void delete(int Index)
	{
		counted(FNodes.remove(Index), -1);
	}

	public void clear()
	{
		FNodes.clear();
		FCounts.clear();
	}

	public int indexOf(TElXMLDOMNode Node)
	{
		if (!FCounts.containsKey(Node))
			return -1;
		for (int i = 0; i < FNodes.size(); i++)
			if (FNodes.get(i) == Node)
				return i;
		return -1;
	}

	public boolean hasNode(TElXMLDOMNode Node)
	{
		return Node != null && FCounts.containsKey(Node);
	}

	public TElXMLDOMNode getNode(int Index)
	{
		return FNodes.get(Index);
	}

	public int getCount()
	{
		return FNodes.size();
	}

	@Override
	public void Destroy()
	{
		if (FOwnsNodes)
			for (TElXMLDOMNode n : FNodes)
				n.Free();
		clear();
		super.Destroy();
	}
}
