package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record of fields shared with a nested routine: two separate lists, TSPInfos and hiddenTSPInfos.
 */
final class XAdESTSPInfoVars extends FpcBaseRecordType
{
	public ArrayList TSPInfos;
	public ArrayList hiddenTSPInfos;
	public XAdESTSPInfoVars()
	{
	}
}
