package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record of fields shared with a nested routine: the input node set and the expanded node set.
 */
final class XPathFilter2ConversionVars extends FpcBaseRecordType
{
	/**
	 * Public and not set by the constructor, so both fields start null until assigned.
	 */
	public TElXMLNodeSet Nodes;
	public TElXMLNodeSet ExpandedNodes;
	public XPathFilter2ConversionVars()
	{
	}
}
