package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record that holds a single node set for a nested routine.
 */
final class NodesVars extends FpcBaseRecordType
{
	public TElXMLNodeSet Nodes;
	public NodesVars()
	{
	}
}
