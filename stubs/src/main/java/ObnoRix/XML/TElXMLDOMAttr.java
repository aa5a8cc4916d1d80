// Stand-in for ObnoRix.XML's TElXMLDOMAttr, which can't be had here: an attribute of the library's
// DOM, wrapping an org.w3c.dom.Attr (JDK).
package ObnoRix.XML;

import org.w3c.dom.Attr;

public class TElXMLDOMAttr extends TElXMLDOMNode
{
	TElXMLDOMAttr(Attr AAttr)
	{
		super(AAttr);
	}
}
