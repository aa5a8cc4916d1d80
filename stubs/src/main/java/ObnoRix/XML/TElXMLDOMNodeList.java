// Stand-in for ObnoRix.XML's TElXMLDOMNodeList, which can't be had here: the library's list of the
// children of a root node (the transforms build their output lists under a root named " " that the
// list owns).
package ObnoRix.XML;

import org.freepascal.rtl.TObject;

public class TElXMLDOMNodeList extends TObject
{
	protected TElXMLDOMNode FRoot;
	protected boolean FOwnsRoot;

	public TElXMLDOMNodeList(TElXMLDOMNode ARoot, boolean AOwnsRoot)
	{
		FRoot = ARoot;
		FOwnsRoot = AOwnsRoot;
	}

	public int getLength()
	{
		return FRoot == null ? 0 : FRoot.FNode.getChildNodes().getLength();
	}

	public TElXMLDOMNode getItem(int Index)
	{
		return TElXMLDOMNode.fromDOMNode(FRoot.FNode.getChildNodes().item(Index));
	}

	/** An owned root is detached from wherever it stands and freed with the list. */
	@Override
	public void Destroy()
	{
		if (FOwnsRoot && FRoot != null)
		{
			if (FRoot.FNode.getParentNode() != null)
				FRoot.FNode.getParentNode().removeChild(FRoot.FNode);
			FRoot.Free();
		}
		FRoot = null;
		super.Destroy();
	}
}
