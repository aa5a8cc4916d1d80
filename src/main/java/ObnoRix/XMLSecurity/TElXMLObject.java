/*
 * Models an XML-DSig Object element: its Id, MimeType and Encoding attributes plus an ordered list
 * of content items. loadFromXML clears the object, checks the element, reads the attributes and
 * turns each child into a SignatureProperties, Manifest or Signature object or a deep copy of the
 * node. saveToXML writes the attributes and items back in list order, optionally through a
 * formatter. The list owns its items and frees them in clear and Destroy.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElXMLObject extends TElXMLCustomElement 
{
	protected String FID;
	
	protected String FMimeType;
	
	protected String FEncoding;
	
	protected ArrayList FDataList = new ArrayList();

	/**
	 * Frees every item as owned, nulls each slot, then empties the list.
	 */
	protected final void clearData()
	{
		int i = 0;
		{
			i = 0;
			int last = FDataList.getCount() - 1;
			if (last >= i)
			{
				i--;
				do
				{
					i++;
					((TObject)(FDataList.getItem(i))).Free();
					FDataList.setItem(i, null);
				}
				while (!(last <= i));
			}
		}
		((java.util.ArrayList<Object>)FDataList).clear();
	}
	
	public TElXMLObject()
	{
		// Starting with empty strings and an empty list makes a new object report isEmpty as true.
		FID = SBXMLDefs.EmptyXMLString;
		FMimeType = SBXMLDefs.EmptyXMLString;
		FEncoding = SBXMLDefs.EmptyXMLString;
	}
	
	@Override
	public void Destroy()
	{
		clearData();
		Object[] dataListRef = new Object[]{ FDataList };
		SBUtils.freeAndNil(dataListRef);
		FDataList = (ArrayList)(dataListRef[0]);
		String[] idRef = new String[]{ FID };
		SBUtils.releaseString(idRef);
		FID = idRef[0];
		String[] mimeTypeRef = new String[]{ FMimeType };
		SBUtils.releaseString(mimeTypeRef);
		FMimeType = mimeTypeRef[0];
		String[] encodingRef = new String[]{ FEncoding };
		SBUtils.releaseString(encodingRef);
		FEncoding = encodingRef[0];
		super.Destroy();
	}
	@Override
	public void clear()
	{
		super.clear();
		clearData();
		FID = SBXMLDefs.EmptyXMLString;
		FMimeType = SBXMLDefs.EmptyXMLString;
		FEncoding = SBXMLDefs.EmptyXMLString;
	}
	
	public final boolean isEmpty()
	{
		boolean result = false;
		// A null string counts as empty; an object with only a MimeType set, for example, is not
		// empty.
		result = ((((FID == null ? 0 : FID.length()) == 0) && ((FMimeType == null ? 0 : FMimeType.length()) == 0) && ((FEncoding == null ? 0 : FEncoding.length()) == 0) && (FDataList.getCount() == 0)));
		return result;
	}
	
	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		Object o = null;
		TElXMLManifest Manifest = null;
		TElXMLSignature Signature = null;
		TElXMLSignatureProperties SignatureProperties = null;
		// Clearing first makes a load replace any previous content instead of appending to it.
		clear();
		if (Element != null)
		{
			// Accepts the element only when its local name is Object and either its namespace is
			// the XML-DSig one or its prefix is ds, so a ds-prefixed Object in another namespace
			// still passes.
			if ((system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Object") != 0 || (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0 && system.fpc_unicodestr_compare_equal(Element.getPrefix(), "ds") != 0)))
			{
				throw(new EElXMLSecurityError(725009, "Invalid XML element."));
			}
			super.FXMLElement = Element;
			FID = Element.getAttribStrings("Id");
			FMimeType = Element.getAttribStrings("MimeType");
			FEncoding = Element.getAttribStrings("Encoding");
			{
				TElXMLDOMNode Node = Element.getFirstChild();
				// Children are visited in document order; a child is handled as a signature
				// element only when it has node type 1, the element type it is cast to below, and
				// is in the XML-DSig namespace or has the ds prefix.
				while (Node != null)
				{
					// nodes outside the xmldsig namespace are kept as copies, whitespace-only text is skipped
					if (((Node.getNodeType() != 1) || (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0 && system.fpc_unicodestr_compare_equal(Node.getPrefix(), "ds") != 0)))
					{
						if (((Node.getNodeType() == 3) && ((SBStrUtils.stringTrim(Node.getNodeValue()) == null ? 0 : SBStrUtils.stringTrim(Node.getNodeValue()).length()) <= 0)))
						{
						}
						else
						{
							FDataList.add(Node.cloneNode(true));
						}
					}
					else
					{
						if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "SignatureProperties") == 0)
						{
							SignatureProperties = new TElXMLSignatureProperties();
							// Adding before loading puts the new object under the list's
							// ownership, so a later clear frees it even if its load throws.
							FDataList.add(SignatureProperties);
							SignatureProperties.loadFromXML((TElXMLDOMElement)Node);
						}
						else
						{
							if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Manifest") == 0)
							{
								Manifest = new TElXMLManifest();
								FDataList.add(Manifest);
								Manifest.loadFromXML((TElXMLDOMElement)Node);
							}
							else
							{
								if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Signature") == 0)
								{
									Signature = new TElXMLSignature();
									FDataList.add(Signature);
									Signature.loadFromXML((TElXMLDOMElement)Node);
								}
								else
								{
									// Signature-namespace elements with any other local name are
									// kept as plain node copies.
									FDataList.add(Node.cloneNode(true));
								}
							}
						}
					}
					Node = Node.getNextSibling();
				}
			}
		}
		else
		{
			throw(new EElXMLSecurityError(725006, "No XML element available."));
		}
	}
	
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		Object o = null;
		TElXMLDOMElement T = null;
		int i = 0;
		if (Document != null)
		{
			// The element is always created in the XML-DSig namespace, whatever namespace or
			// prefix the loaded element had.
			TElXMLDOMElement result = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "Object");
			super.FXMLElement = result;
			// Attributes are written only when non-empty, so an empty or null ID leaves Id out.
			if ((FID == null ? 0 : FID.length()) > 0)
			{
				result.setAttribStrings("Id", FID);
			}
			if ((FMimeType == null ? 0 : FMimeType.length()) > 0)
			{
				result.setAttribStrings("MimeType", FMimeType);
			}
			if ((FEncoding == null ? 0 : FEncoding.length()) > 0)
			{
				result.setAttribStrings("Encoding", FEncoding);
			}
			{
				i = 0;
				int last = FDataList.getCount() - 1;
				if (last >= i)
				{
					i--;
					do
					{
						i++;
						// Dispatch is by item type; an item of none of the four handled types
						// writes nothing.
						if (!(((TObject)(FDataList.getItem(i)) instanceof TElXMLSignatureProperties)))
						{
							if (!(((TObject)(FDataList.getItem(i)) instanceof TElXMLManifest)))
							{
								if (!(((TObject)(FDataList.getItem(i)) instanceof TElXMLSignature)))
								{
									if ((((TObject)(FDataList.getItem(i)) instanceof TElXMLDOMNode)))
									{
										// The stored node is cloned into the target document, so
										// it stays in the list and repeated saves each get a fresh
										// copy.
										result.appendChild(((TElXMLDOMNode)(FDataList.getItem(i))).cloneNode(true, Document));
									}
								}
								else
								{
									if (Formatter == null)
									{
										result.appendChild(((TElXMLSignature)(FDataList.getItem(i))).saveToXML(Document));
									}
									else
									{
										Formatter.appendElement(result, (TElXMLSignature)(FDataList.getItem(i)), Document);
									}
								}
							}
							else
							{
								if (Formatter == null)
								{
									result.appendChild(((TElXMLManifest)(FDataList.getItem(i))).saveToXML(Document, null));
								}
								else
								{
									// This element is pushed onto the formatter while the manifest
									// saves itself with the same formatter, and popped before the
									// finished element is appended.
									Formatter.push(result);
									T = ((TElXMLManifest)(FDataList.getItem(i))).saveToXML(Document, Formatter);
									Formatter.pop();
									Formatter.appendElement(result, T);
								}
							}
						}
						else
						{
							if (Formatter == null)
							{
								result.appendChild(((TElXMLSignatureProperties)(FDataList.getItem(i))).saveToXML(Document));
							}
							else
							{
								Formatter.appendElement(result, (TElXMLSignatureProperties)(FDataList.getItem(i)), Document);
							}
						}
					}
					while (!(last <= i));
				}
			}
			return result;
		}
		else
		{
			throw(new EElXMLSecurityError(725002, "No XML document available."));
		}
	}
	
	public String getID()
	{
		String result = "";
		result = FID;
		return result;
	}
	
	public void setID(String Value)
	{
		FID = Value;
	}
	
	public String getMimeType()
	{
		String result = "";
		result = FMimeType;
		return result;
	}
	
	public void setMimeType(String Value)
	{
		FMimeType = Value;
	}
	
	public String getEncoding()
	{
		String result = "";
		result = FEncoding;
		return result;
	}
	
	public void setEncoding(String Value)
	{
		FEncoding = Value;
	}
	
	/**
	 * Returns the live list, not a copy; items callers place in it are freed by clear or Destroy,
	 * which cast each one to TObject.
	 */
	public ArrayList getDataList()
	{
		ArrayList result = null;
		result = FDataList;
		return result;
	}
	
	
	/**
	 * Has an empty body, so the static initializer's call does nothing at class load.
	 */
	public static void fpc_init_typed_consts_helper() {
		;
	}
	
	static {
		fpc_init_typed_consts_helper();
	}
}
