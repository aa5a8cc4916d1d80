/*
 * Holds the cipher data of an XML Encryption structure: either the encrypted bytes themselves or a
 * reference to where they are kept. loadFromXML accepts a CipherData element in the XML Encryption
 * namespace or with the xenc prefix. It Base64-decodes a CipherValue child and loads a
 * CipherReference child when present. saveToXML writes CipherValue when bytes are present,
 * otherwise the reference, and fails when neither exists. The reference is created lazily by its
 * getter, so a null field means it was never set or was cleared.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLEncryptedDataStructureError;
import ObnoRix.XML.EElXMLEncryptionError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElXMLCipherData extends TElXMLCustomElement
{
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	protected byte[] FCipherValue = new byte[0];
	protected TElXMLCipherReference FCipherReference = null;
	/* property getters/setters */
	public final TElXMLCipherReference getCipherReference()
	{
		TElXMLCipherReference result = null;
		// The reference is created on first access, so callers always get an object to fill.
		if (FCipherReference == null)
		{
			FCipherReference = new TElXMLCipherReference();
		}
		
		result = FCipherReference;
		return result;
	}
	
	/**
	 * The reference is freed and the cipher bytes are released through the library helper before
	 * the base destructor runs.
	 */
	public void Destroy()
	{
		{
			Object[] tempVar_a0 = new Object[]{FCipherReference};
			SBUtils.freeAndNil(tempVar_a0);
			FCipherReference = (TElXMLCipherReference) tempVar_a0[0];
		}
		{
			byte[][] tempVar_a1 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar_a1, 0);
			tempVar_a1[0] = FCipherValue;
			SBUtils.releaseArray(tempVar_a1);
			FCipherValue = tempVar_a1[0];
		}
		super.Destroy();
	}
	public void clear()
	{
		super.clear();
		FCipherValue = new byte[0];
		{
			Object[] tempVar_a0 = new Object[]{FCipherReference};
			SBUtils.freeAndNil(tempVar_a0);
			FCipherReference = (TElXMLCipherReference) tempVar_a0[0];
		}
	}
	public final boolean isEmpty()
	{
		boolean result = false;
		// A null or zero-length value counts as no value. For example, empty bytes with an unset
		// reference make the whole element empty.
		if ((FCipherValue != null?FCipherValue.length:0) == 0 && (FCipherReference == null || FCipherReference.isEmpty()))
		{
			result = true;
		}
		else
		{
			result = false;
		}
		
		return result;
	}
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement ValueElement = null;
		TElXMLDOMElement T = null;
		clear();
		if (Element != null)
		{
			// The local name must be exactly CipherData. Either the namespace or the xenc prefix
			// is enough, so a prefixed element in another namespace is still accepted.
			if ((system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getLocalName(), "CipherData") == 0) && (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getNamespaceURI(), "http://www.w3.org/2001/04/xmlenc#") == 0 || system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getPrefix(), "xenc") == 0))
			{
				super.FXMLElement = Element;
				ValueElement = SBXMLSec.findChildElementEnc(Element, "CipherValue");
				if (ValueElement != null)
				{
					// Only the element's strict text is Base64-decoded into FCipherValue. Without
					// a CipherValue child, the value stays empty from clear.
					FCipherValue = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement(ValueElement));
				}
				
				T = SBXMLSec.findChildElementEnc(Element, "CipherReference");
				if (T != null)
				{
					getCipherReference().loadFromXML(T);
				}
				
			}
			else
			{
				throw new EElXMLEncryptedDataStructureError(725009, "Invalid XML element.");
			}
			
		}
		else
		{
			throw new EElXMLEncryptedDataStructureError(725003, "No XML element available.");
		}
		
	}
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		Object Result = null;
		Object T = null;
		String Data = "";
		if (Document != null)
		{
			Result = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#", "CipherData");
			super.FXMLElement = (TElXMLDOMElement) Result;
			try
			{
				// A non-empty value takes precedence, and the reference is then not written even
				// if set.
				if ((FCipherValue != null?FCipherValue.length:0) > 0)
				{
					T = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#", "CipherValue");
					Data = SBXMLUtils.convertToBase64String(FCipherValue);
					if (Formatter == null)
					{
						SBXMLUtils.addTextToXMLElement(Data, (TElXMLDOMElement) T);
						((TElXMLDOMNode)Result).appendChild((TElXMLDOMNode) T);
					}
					else
					{
						// The formatter receives the Base64 text and handles both inserting it and
						// appending the element.
						Formatter.appendElementWithText((TElXMLDOMElement) Result, (TElXMLDOMElement) T, Data, (short) 1);
					}
					
				}
				else
				{
					// With neither a value nor a reference, the half-built element is freed before
					// the error is thrown.
					if (FCipherReference == null || FCipherReference.isEmpty())
					{
						{
							Object[] tempVar_a3 = new Object[]{Result};
							SBUtils.freeAndNil(tempVar_a3);
							Result = (TElXMLDOMElement) tempVar_a3[0];
						}
						throw new EElXMLEncryptionError(726041, "CipherValue is missing");
					}
					
					if (Formatter == null)
					{
						T = FCipherReference.saveToXML(Document);
						((TElXMLDOMNode)Result).appendChild((TElXMLDOMNode) T);
					}
					else
					{
						Formatter.appendElement((TElXMLDOMElement) Result, FCipherReference, Document);
					}
					
				}
				
			}
			finally
			{
				{
					// Data is released in finally, on both the normal and the exception paths.
					String[] tempVar_a4 = new String[1];
					system.fpc_initialize_array_unicodestring(tempVar_a4, 0);
					tempVar_a4[0] = Data;
					SBUtils.releaseString(tempVar_a4);
					Data = tempVar_a4[0];
				}
			}
		}
		else
		{
			throw new EElXMLEncryptionError(725002, "No XML document available.");
		}
		
		return (TElXMLDOMElement) Result;
	}
	public byte[] getCipherValue()
	{
		byte[] result = new byte[0];
		// The held array itself is returned, not a copy.
		result = FCipherValue;
		return result;
	}
	
	public void setCipherValue(byte[] Value)
	{
		// The given array itself is stored, so later changes made by the caller show through.
		FCipherValue = Value;
	}
	
	public void setCipherReference(TElXMLCipherReference Value)
	{
		// Value becomes the held reference, which clear and Destroy later free.
		FCipherReference = Value;
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
}
