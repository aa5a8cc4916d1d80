/*
 * Holds two public whitespace strings, one for a start tag and one for an end tag, and has no
 * behaviour.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.TObject;

public class TElXMLFormatElementParams extends TObject 
{
	public String StartTagWhitespace;
	public String EndTagWhitespace;
	static 
	{
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper(){
	}
}
