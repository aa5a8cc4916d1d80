// Stand-in for ObnoRix.Base's TElCustomCryptoProviderManager, which can't be had here: the project
// only passes managers along (nil for the default one); the crypto stand-ins always work through
// the JDK and BouncyCastle.
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElCustomCryptoProviderManager extends TObject
{
}
