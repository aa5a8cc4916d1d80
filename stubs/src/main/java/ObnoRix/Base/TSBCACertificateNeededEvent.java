// Stand-in for ObnoRix.Base's TSBCACertificateNeededEvent, which can't be had here: the method
// pointer the certificate validator calls for a CA certificate it can't find
// (Sender, Certificate) -> the issuer's certificate or null.
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

public class TSBCACertificateNeededEvent extends FpcBaseProcVarType
{
	public TSBCACertificateNeededEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBCACertificateNeededEvent()
	{
	}

	public final TElX509Certificate invoke(TObject Sender, TElX509Certificate Certificate)
	{
		return (TElX509Certificate)invokeObjectFunc(new Object[] {Sender, Certificate});
	}
}
