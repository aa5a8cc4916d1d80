// Stand-in for the FreePascal JVM runtime's FpcBaseRecordType (org.freepascal.rtl), which can't be
// had here: the base of the record classes that hold a routine's nested variables.
package org.freepascal.rtl;

public abstract class FpcBaseRecordType
{
	public FpcBaseRecordType()
	{
	}
}
