/*
 * Holds the Algorithm URI of an XML Encryption 1.1 KeyDerivationMethod element, which is read from
 * and written back as an attribute. In this class the derive step returns an empty array. The
 * PBKDF2 subclass overrides loading, saving and derivation, and calls the base load and save
 * first.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElXMLKeyInfoKeyDerivationMethod extends TElXMLCustomElement
{
	protected String FAlgorithm;
	
	
	public TElXMLKeyInfoKeyDerivationMethod()
	{
		FAlgorithm =  SBStrUtils.EmptyString;

	}

	@Override
	public void Destroy()
	{
		String[] holder = new String[1];
		
		system.fpc_initialize_array_unicodestring(holder, 0);
		
		holder[0] = FAlgorithm;
		SBUtils.releaseString(holder);
		FAlgorithm = holder[0];
		super.Destroy();
	}
	
	
	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		if ((Element != null))
		{
			// The element is accepted when its local name matches and either its namespace URI or
			// its prefix xenc11 matches, so an xenc11-prefixed element in another namespace still
			// passes.
			if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "KeyDerivationMethod") == 0 && (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2009/xmlenc11#") == 0 || system.fpc_unicodestr_compare_equal(Element.getPrefix(), "xenc11") == 0))
			{
				FAlgorithm = Element.getAttribStrings("Algorithm");
			}
			else
			{
				throw new EElXMLError(725009, "Invalid XML element.");
			}
		}
		else
		{
			throw new EElXMLError(725003, "No XML element available.");
		}
	}
	
	
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		result = null;
		if (Document != null)
		{
			// Only the element and its Algorithm attribute are made here; subclasses append child
			// content to the returned element.
			result = Document.createElementNS("http://www.w3.org/2009/xmlenc11#", "KeyDerivationMethod");
			result.setAttribute("Algorithm", FAlgorithm);
		}
		else
		{
			throw new EElXMLError(725002, "No XML document available.");
		}
		return result;
	}
	
	
	public byte[] derive(byte[] SharedSecret, int KeyDataLen)
	{
		byte[] result = new byte[0];
		return result;
	}
	
	public  String getAlgorithm()
	{
		String result = "";
		result = FAlgorithm;
		return result;
	}

	
static 	
{
	fpc_init_typed_consts_helper();
}
	static public void fpc_init_typed_consts_helper() 
	{ 
	} 
}
