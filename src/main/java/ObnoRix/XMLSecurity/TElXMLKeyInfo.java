package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

/**
 * A KeyInfo element (or one of the same content under another name, e.g. xenc
 * OriginatorKeyInfo): the key name, the key data set by the processor and the items loaded or
 * added. Items are owned and freed here; the key data set with setKeyData is borrowed.
 */
public class TElXMLKeyInfo extends TElXMLCustomElement
{
	protected String FName;
	protected String FNamespaceURI;
	protected String FPrefix;
	protected String FKeyName;
	protected TElXMLKeyInfoData FKeyData;
	protected ArrayList FItems = new ArrayList();
	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	public TElXMLKeyInfo()
	{
		super();
		FName = "KeyInfo";
		FNamespaceURI = "http://www.w3.org/2000/09/xmldsig#";
		FPrefix = "ds";
		FKeyName = SBXMLDefs.EmptyXMLString;
		FKeyData = null;
		FCryptoProviderManager = null;
	}

	protected final void clearItems()
	{
		for (int i = 0; i <= FItems.getCount() - 1; i++)
		{
			((TElXMLKeyInfoItem) FItems.getItem(i)).Free();
			FItems.setItem(i, null);
		}
		FItems.clear();
	}

	@Override
	public void Destroy()
	{
		clearItems();
		Object[] holder = new Object[] { FItems };
		SBUtils.freeAndNil(holder);
		FItems = (ArrayList) holder[0];
		// The key data is borrowed, so its reference is dropped without freeing it.
		FKeyData = null;
		FCryptoProviderManager = null;
		String[] ss = new String[] { FKeyName };
		SBUtils.releaseString(ss);
		FKeyName = ss[0];
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		clearItems();
		FKeyName = SBXMLDefs.EmptyXMLString;
		// Only the reference is dropped; the key data is not freed here.
		FKeyData = null;
	}

	/**
	 * True when nothing would be written: no key name, no items, and key data that has no XML
	 * form (e.g. HMAC or symmetric key data).
	 */
	public final boolean isEmpty()
	{
		boolean result = false;
		result = ((FKeyName == null ? 0 : FKeyName.length()) == 0) && (FItems.getCount() == 0) && !hasXMLForm(FKeyData);
		return result;
	}

	protected static boolean hasXMLForm(TElXMLKeyInfoItem Item)
	{
		boolean result = false;
		TElXMLDOMDocument Doc = null;
		if (Item == null)
			return result;
		// A scratch document is used only to see whether the item produces an element. The element
		// is discarded, and the document is freed even if saving throws.
		Doc = new TElXMLDOMDocument();
		try
		{
			result = Item.saveToXML(Doc, null) != null;
		}
		finally
		{
			Object[] holder = new Object[] { Doc };
			SBUtils.freeAndNil(holder);
		}
		return result;
	}

	public final int getCount()
	{
		int result = FItems.getCount();
		return result;
	}

	public final TElXMLKeyInfoItem getItem(int Index)
	{
		TElXMLKeyInfoItem result = null;
		// Valid indexes run from 0 to getCount() - 1.
		if (Index < 0 || getCount() <= Index)
			throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
		result = (TElXMLKeyInfoItem) FItems.getItem(Index);
		return result;
	}

	/**
	 * The item becomes owned by this KeyInfo. A null item is not stored and -1 is returned.
	 */
	public final int add(TElXMLKeyInfoItem Item)
	{
		int result = -1;
		if (Item != null)
			result = FItems.add(Item);
		return result;
	}

	public final void delete(int Index)
	{
		if (Index < 0 || getCount() <= Index)
			throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
		((TElXMLKeyInfoItem) FItems.getItem(Index)).Free();
		FItems.removeAt(Index);
	}

	/**
	 * Adds the certificates of every X509Data (the key data and the items) to Certs, skipping
	 * those already there.
	 */
	public final void extractAllCertificates(TElCustomCertStorage Certs)
	{
		// The key data comes before the items, so its certificates are added to Certs first.
		if (FKeyData instanceof TElXMLKeyInfoX509Data)
			extractCertificates((TElXMLKeyInfoX509Data) FKeyData, Certs);
		for (int i = 0; i <= FItems.getCount() - 1; i++)
		{
			if (FItems.getItem(i) instanceof TElXMLKeyInfoX509Data)
				extractCertificates((TElXMLKeyInfoX509Data) FItems.getItem(i), Certs);
		}
	}

	protected static void extractCertificates(TElXMLKeyInfoX509Data Data, TElCustomCertStorage Certs)
	{
		TElX509Certificate Cert = null;
		Cert = Data.getCertificate();
		// The indexOf check keeps a certificate already in Certs from being added twice.
		if ((Cert != null) && (Certs.indexOf(Cert) < 0))
			Certs.add(Cert, true);
		if (Data.getCertStorage() != null)
		{
			for (int i = 0; i <= Data.getCertStorage().getCount() - 1; i++)
			{
				Cert = Data.getCertStorage().getCertificate(i);
				if (Certs.indexOf(Cert) < 0)
					Certs.add(Cert, true);
			}
		}
	}

	/**
	 * Each child becomes an item of the class its element implies: KeyValue by its content (RSA,
	 * DSA, EC, GOST, DH), X509Data, PGPData, RetrievalMethod, xenc11 DerivedKey, xenc
	 * AgreementMethod. KeyName is read into the key name. Anything else (EncryptedKey,
	 * SecurityTokenReference, ...) is kept as a node item pointing at the loaded element.
	 */
	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode Node = null;
		TElXMLKeyInfoItem Item = null;
		clear();
		// clear runs first, so a rejected element leaves no previous name or items behind.
		if (Element == null)
			throw new EElXMLError(725003, "No XML element available.");
		// The local name must match exactly, while a match on either the namespace or the prefix
		// is enough. For example, a "ds:KeyInfo" in another namespace is accepted.
		if ((system.fpc_unicodestr_compare_equal(Element.getLocalName(), FName) != 0) || ((system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0) && (system.fpc_unicodestr_compare_equal(Element.getPrefix(), FPrefix) != 0)))
			throw new EElXMLError(725009, "Invalid XML element.");
		FXMLElement = Element;
		Node = Element.getFirstChild();
		while (Node != null)
		{
			// Only element nodes (DOM type 1) are read; text and comment nodes are skipped.
			if (Node.getNodeType() == 1)
			{
				if (isSigElement(Node, "KeyName"))
				{
					// A later KeyName overwrites an earlier one, so only the last is kept.
					FKeyName = SBXMLUtils.getTextFromXMLElement((TElXMLDOMElement) Node);
				}
				else
				{
					// createItem always returns an item, falling back to a node item, so Item is
					// never null here.
					Item = createItem((TElXMLDOMElement) Node);
					// The item is added before it loads, so it is freed by clear if its load throws.
					FItems.add(Item);
					Item.loadFromXML(Node);
				}
			}
			Node = Node.getNextSibling();
		}
	}

	protected static boolean isSigElement(TElXMLDOMNode Node, String Name)
	{
		boolean result = false;
		// As for KeyInfo itself, either the dsig namespace or the "ds" prefix is enough.
		result = (system.fpc_unicodestr_compare_equal(Node.getLocalName(), Name) == 0) && ((system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0) || (system.fpc_unicodestr_compare_equal(Node.getPrefix(), "ds") == 0));
		return result;
	}

	protected final TElXMLKeyInfoItem createItem(TElXMLDOMElement Element)
	{
		TElXMLKeyInfoItem result = null;
		TElXMLDOMNode Node = null;
		String Name = "";
		if (isSigElement(Element, "KeyValue"))
		{
			// The key value kind is told by the first element inside KeyValue.
			Node = Element.getFirstChild();
			// Whitespace text and other non-element nodes are skipped.
			while ((Node != null) && (Node.getNodeType() != 1))
				Node = Node.getNextSibling();
			// An empty KeyValue gives an empty name and ends up as a node item. The inner name is
			// matched exactly, without checking its namespace.
			Name = (Node == null) ? "" : Node.getLocalName();
			if (system.fpc_unicodestr_compare_equal(Name, "RSAKeyValue") == 0)
				result = new TElXMLKeyInfoRSAData(true, FCryptoProviderManager, null);
			else if (system.fpc_unicodestr_compare_equal(Name, "DSAKeyValue") == 0)
				result = new TElXMLKeyInfoDSAData(true, FCryptoProviderManager, null);
			else if ((system.fpc_unicodestr_compare_equal(Name, "ECKeyValue") == 0) || (system.fpc_unicodestr_compare_equal(Name, "ECDSAKeyValue") == 0))
				result = new TElXMLKeyInfoECData(true, FCryptoProviderManager, null);
			else if (system.fpc_unicodestr_compare_equal(Name, "GOSTKeyValue") == 0)
				result = new TElXMLKeyInfoGOST2001Data(true, FCryptoProviderManager, null);
			else if (system.fpc_unicodestr_compare_equal(Name, "DHKeyValue") == 0)
				result = new TElXMLKeyInfoDHData(true, FCryptoProviderManager, null);
		}
		else if (isSigElement(Element, "X509Data"))
			result = new TElXMLKeyInfoX509Data(true, FCryptoProviderManager, null);
		else if (isSigElement(Element, "PGPData"))
			result = new TElXMLKeyInfoPGPData(true, FCryptoProviderManager, null);
		else if (isSigElement(Element, "RetrievalMethod"))
			result = new TElXMLKeyInfoRetrievalMethod();
		else if ((system.fpc_unicodestr_compare_equal(Element.getLocalName(), "DerivedKey") == 0) && ((system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2009/xmlenc11#") == 0) || (system.fpc_unicodestr_compare_equal(Element.getPrefix(), "xenc11") == 0)))
			result = new TElXMLKeyInfoDerivedKeyData(true, FCryptoProviderManager, null);
		else if ((system.fpc_unicodestr_compare_equal(Element.getLocalName(), "AgreementMethod") == 0) && ((system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2001/04/xmlenc#") == 0) || (system.fpc_unicodestr_compare_equal(Element.getPrefix(), "xenc") == 0)))
			result = new TElXMLKeyInfoAgreementMethod();
		// Reached for any element none of the checks above matched, including a KeyValue of
		// unknown content.
		if (result == null)
			result = new TElXMLKeyInfoNode(false);
		return result;
	}

	/**
	 * Writes the key name, then the key data, then the items; an item without an XML form is
	 * left out, and an X509Data's generated key value follows it.
	 */
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement T = null;
		if (Document == null)
			throw new EElXMLError(725002, "No XML document available.");
		result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		// KeyName is written only when non-empty.
		if ((FKeyName == null ? 0 : FKeyName.length()) > 0)
		{
			T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "KeyName");
			if (Formatter == null)
			{
				SBXMLUtils.addTextToXMLElement(FKeyName, T);
				result.appendChild(T);
			}
			else
				Formatter.appendElementWithText(result, T, FKeyName, (short) 0);
		}
		// The key data is written even though this KeyInfo does not own it.
		if (FKeyData != null)
			saveItem(FKeyData, result, Document, Formatter);
		for (int i = 0; i <= FItems.getCount() - 1; i++)
			saveItem((TElXMLKeyInfoItem) FItems.getItem(i), result, Document, Formatter);
		return result;
	}

	protected static void saveItem(TElXMLKeyInfoItem Item, TElXMLDOMElement Parent, TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMNode Node = null;
		if (Formatter == null)
		{
			// A null result means the item has no XML form, and it is left out.
			Node = Item.saveToXML(Document, null);
			if (Node != null)
				Parent.appendChild(Node);
		}
		else
		{
			// The item's children are laid out one level below KeyInfo, so KeyInfo is pushed while
			// the item saves, as for a manifest inside an Object.
			Formatter.push(Parent);
			try
			{
				Node = Item.saveToXML(Document, Formatter);
			}
			finally
			{
				// Popped in finally, so the formatter's stack stays balanced if the item throws.
				Formatter.pop();
			}
			if (Node != null)
				Formatter.appendElement(Parent, (TElXMLDOMElement) Node);
		}
		// an X509Data asked to include the key value has it written beside it
		if ((Node != null) && (Item instanceof TElXMLKeyInfoX509Data) && (((TElXMLKeyInfoX509Data) Item).generateKeyValue() != null))
			saveItem(((TElXMLKeyInfoX509Data) Item).getGeneratedKeyValue(), Parent, Document, Formatter);
	}

	public String getKeyName()
	{
		String result = "";
		result = FKeyName;
		return result;
	}

	public void setKeyName(String value)
	{
		FKeyName = value;
	}

	/**
	 * The key data is written into this KeyInfo but stays owned by the caller.
	 */
	public void setKeyData(TElXMLKeyInfoData value)
	{
		// No copy is made. The caller must keep the key data alive while this KeyInfo uses it;
		// clear and Destroy only drop the reference.
		FKeyData = value;
	}

	public void setCryptoProviderManager(TElCustomCryptoProviderManager value)
	{
		// Passed to the key data items that createItem builds, so it must be set before
		// loadFromXML for it to take effect.
		FCryptoProviderManager = value;
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
