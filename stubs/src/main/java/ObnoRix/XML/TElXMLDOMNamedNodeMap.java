// Stand-in for ObnoRix.XML's attribute list of a DOM element, which can't be had here: the library
// answers getAttributes() with an ArrayList of the attribute nodes; adding a node to it sets the
// attribute on the element. Taken from the element's org.w3c.dom attributes when asked for.
package ObnoRix.XML;

import ObnoRix.Base.ArrayList;

import org.freepascal.rtl.TObject;
import org.w3c.dom.NamedNodeMap;

public class TElXMLDOMNamedNodeMap extends ArrayList
{
	protected TElXMLDOMElement FOwner;

	TElXMLDOMNamedNodeMap(TElXMLDOMElement AOwner)
	{
		FOwner = AOwner;
		NamedNodeMap attrs = AOwner.FNode.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			super.add(TElXMLDOMNode.fromDOMNode(attrs.item(i)));
	}

	@Override
	public TElXMLDOMNode getItem(int Index)
	{
		return (TElXMLDOMNode)super.getItem(Index);
	}

	@Override
	public int add(TObject AItem)
	{
		FOwner.setAttributeNode((TElXMLDOMAttr)AItem);
		return super.add(AItem);
	}
}
