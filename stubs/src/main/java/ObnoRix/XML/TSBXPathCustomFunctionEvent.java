// Stand-in for ObnoRix.XML's TSBXPathCustomFunctionEvent, which can't be had here: the method pointer
// TElXPath calls for an XPath function it doesn't know (the transforms answer here() with it); the
// handler puts the function's node-set result in List[0].
package ObnoRix.XML;

import ObnoRix.Base.ArrayList;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

public final class TSBXPathCustomFunctionEvent extends FpcBaseProcVarType
{
	public TSBXPathCustomFunctionEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBXPathCustomFunctionEvent()
	{
	}

	public final void invoke(TObject Sender, String FunctionName, ArrayList[] List)
	{
		invokeObjectFunc(new Object[]{Sender, FunctionName, List});
	}
}
