package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record of fields shared with a nested routine: the EC key info object that owns it, the DOM
 * document and the formatter in use.
 */
final class XMLKeyInfoECDataVars extends FpcBaseRecordType
{
	public TElXMLKeyInfoECData owner;
	public TElXMLDOMDocument Document;
	public TElXMLCustomFormatter Formatter;
	public XMLKeyInfoECDataVars()
	{
	}
}
