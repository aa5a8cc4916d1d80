/*
 * Holds an ID and a URI string, both starting as SBXMLDefs.EmptyXMLString, with getters and
 * setters. clone_2 makes a copy of both, and Destroy releases both strings before calling the
 * parent's Destroy.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;

import org.freepascal.rtl.TObject;

public class TElXMLDecryptionExcept extends TObject 
{
	protected String FID  = SBXMLDefs.EmptyXMLString;
	protected String FURI = SBXMLDefs.EmptyXMLString;
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	public void Destroy()
	{
		String[] strRef = new String[] { this.FID };
		SBUtils.releaseString(strRef);
		this.FID = strRef[0];
		strRef = new String[] { this.FURI };
		SBUtils.releaseString(strRef);
		this.FURI = strRef[0];
		super.Destroy();
	}
	
	/**
	 * The copy shares the same String references; because Java strings are immutable, a later
	 * setter call on either object does not change the other.
	 */
	public final TElXMLDecryptionExcept clone_2()
	{
		TElXMLDecryptionExcept result = null;
		result = new TElXMLDecryptionExcept();
		result.FID = this.FID;
		result.FURI = this.FURI;
		return result;
	}
	
	public String getID()
	{
		String result = "";
		result = this.FID;
		return result;
	}
	
	public void setID(String value)
	{
		this.FID = value;
	}
	
	public String getURI()
	{
		String result = "";
		result = this.FURI;
		return result;
	}
	
	public void setURI(String value)
	{
		this.FURI = value;
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
}
