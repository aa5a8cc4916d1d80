// Stand-in for ObnoRix.XML's TElXMLDOMText, which can't be had here: a text (or CDATA) node of the
// library's DOM, wrapping an org.w3c.dom.Text (JDK).
package ObnoRix.XML;

import org.w3c.dom.Text;

public class TElXMLDOMText extends TElXMLDOMCharacterData
{
	TElXMLDOMText(Text AText)
	{
		super(AText);
	}
}
