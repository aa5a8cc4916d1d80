// Stand-in for ObnoRix.DC's TElDCParameters, which can't be had here: the extra parameters of a
// DC (remote signing) request. The callers only pass it on to the request factory, which reads
// nothing from it.
package ObnoRix.DC;

import org.freepascal.rtl.TObject;

public class TElDCParameters extends TObject
{
}
