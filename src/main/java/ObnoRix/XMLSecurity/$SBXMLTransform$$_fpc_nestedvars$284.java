package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record of fields shared with a nested routine: two node sets, the expanded nodes and the
 * selected nodes.
 */
final class $SBXMLTransform$$_fpc_nestedvars$284 extends FpcBaseRecordType
{
	public TElXMLNodeSet ExpandedNodes;
	public TElXMLNodeSet SelectedNodes;
	public $SBXMLTransform$$_fpc_nestedvars$284()
	{
	}
}
