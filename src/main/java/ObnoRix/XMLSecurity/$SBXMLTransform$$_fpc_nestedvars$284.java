package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record of fields shared with the nested routines of the XPath Filter 2.0 evaluation: the
 * selected node set and the expanded node set.
 */
final class $SBXMLTransform$$_fpc_nestedvars$284 extends FpcBaseRecordType
{
	public TElXMLNodeSet SelectedNodes;
	public TElXMLNodeSet ExpandedNodes;
	public $SBXMLTransform$$_fpc_nestedvars$284()
	{
	}
}
