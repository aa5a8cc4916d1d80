// Stand-in for ObnoRix.XML's TElXMLDOMCharacterData, which can't be had here: character data
// (text, CDATA, comments) of the library's DOM, wrapping an org.w3c.dom.CharacterData (JDK).
package ObnoRix.XML;

import org.w3c.dom.CharacterData;

public class TElXMLDOMCharacterData extends TElXMLDOMNode
{
	TElXMLDOMCharacterData(CharacterData AData)
	{
		super(AData);
	}

	public String getData()
	{
		return nz(((CharacterData)FNode).getData());
	}
}
