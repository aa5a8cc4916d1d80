// Stand-in for ObnoRix.Base's TSBString, which can't be had here: a by-reference holder of a
// string (a Pascal var parameter).
package ObnoRix.Base;

public class TSBString
{
	public String value = "";

	public TSBString()
	{
	}
}
