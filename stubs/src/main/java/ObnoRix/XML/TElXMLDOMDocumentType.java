// Stand-in for ObnoRix.XML's TElXMLDOMDocumentType, which can't be had here: the DOCTYPE node of the
// library's DOM, wrapping an org.w3c.dom.DocumentType (JDK).
package ObnoRix.XML;

import org.w3c.dom.DocumentType;

public class TElXMLDOMDocumentType extends TElXMLDOMNode
{
	TElXMLDOMDocumentType(DocumentType AType)
	{
		super(AType);
	}
}
