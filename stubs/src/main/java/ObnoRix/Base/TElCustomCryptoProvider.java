// Stand-in for ObnoRix.Base's TElCustomCryptoProvider, which can't be had here: the project only
// passes providers along (nil for the default); the crypto stand-ins always work through the JDK
// and BouncyCastle.
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElCustomCryptoProvider extends TObject
{
}
