package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record of fields shared with a nested routine: the input node set and the expanded node set.
 */
final class $SBXMLTransform$$_fpc_nestedvars$285 extends FpcBaseRecordType
{
	public TElXMLNodeSet Nodes;
	public TElXMLNodeSet ExpandedNodes;
	public $SBXMLTransform$$_fpc_nestedvars$285()
	{
	}
}
