// Stand-in for ObnoRix.Base's TElGOST94KeyMaterial, which can't be had here: a GOST R 34.10-94 key
// (BouncyCastle GOST3410 key objects).
package ObnoRix.Base;

public class TElGOST94KeyMaterial extends TElPublicKeyMaterial
{
	public TElGOST94KeyMaterial()
	{
	}
}
