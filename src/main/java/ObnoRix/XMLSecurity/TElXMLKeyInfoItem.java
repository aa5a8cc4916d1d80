/*
 * Base key-info item whose load step ignores its element and whose save step returns null;
 * subclasses override both to read and write real XML.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.TObject;

public class TElXMLKeyInfoItem extends TObject
{
	protected void loadFromXML(TElXMLDOMNode Element)
	{
	}

	protected TElXMLDOMNode saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMNode result = null;
		result = null;
		return result;
	}


static 	
{
	fpc_init_typed_consts_helper();
}
	static protected void fpc_init_typed_consts_helper() 
	{ 
	} 
}
