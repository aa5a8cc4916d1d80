package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record of fields shared with a nested routine: two node sets, the expanded nodes and the
 * selected nodes.
 */
final class XPathFilter2SelectionVars extends FpcBaseRecordType
{
	/**
	 * Public and not set by the constructor, so both fields start null until assigned.
	 */
	public TElXMLNodeSet ExpandedNodes;
	public TElXMLNodeSet SelectedNodes;
	public XPathFilter2SelectionVars()
	{
	}
}
