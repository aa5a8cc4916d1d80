package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLEncryptedDataStructureError;
import ObnoRix.XML.EElXMLEncryptionError;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

/**
 * The xenc CipherReference element: a URI that points at the cipher value and an optional
 * xenc:Transforms list of ds:Transform elements that turn what it points at into the cipher
 * octets.
 */
public class TElXMLCipherReference extends TElXMLCustomElement
{
	protected String FURI = SBXMLDefs.EmptyXMLString;
	protected TElXMLTransformChain FTransforms;

	static
	{
		fpc_init_typed_consts_helper();
	}

	public TElXMLCipherReference()
	{
		super();
		// Built with the xenc namespace, since CipherReference's Transforms element belongs to
		// xenc.
		FTransforms = new TElXMLTransformChain("http://www.w3.org/2001/04/xmlenc#");
	}

	@Override
	public void Destroy()
	{
		Object[] holder = new Object[] {FTransforms};
		SBUtils.freeAndNil(holder);
		FTransforms = (TElXMLTransformChain) holder[0];
		String[] strHolder = new String[1];
		system.fpc_initialize_array_unicodestring(strHolder, 0);
		strHolder[0] = FURI;
		SBUtils.releaseString(strHolder);
		FURI = strHolder[0];
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		FURI = SBXMLDefs.EmptyXMLString;
		// The chain object is kept and only emptied.
		FTransforms.clear();
	}

	public final boolean isEmpty()
	{
		boolean result = false;
		result = (FURI == null ? 0 : FURI.length()) == 0 && FTransforms.isEmpty();
		return result;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;
		clear();
		if (Element == null)
			throw new EElXMLEncryptedDataStructureError(725003, "No XML element available.");
		// The name must be exactly CipherReference. The namespace may be the xenc URI or, failing
		// that, any namespace under the prefix xenc.
		if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getLocalName(), "CipherReference") != 0 || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getNamespaceURI(), "http://www.w3.org/2001/04/xmlenc#") != 0 && system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getPrefix(), "xenc") != 0))
			throw new EElXMLEncryptedDataStructureError(725009, "Invalid XML element.");
		// Set only after the check passes. getCipherValue needs it to reach the owner document.
		super.FXMLElement = Element;
		FURI = Element.getAttribStrings("URI");
		T = SBXMLSec.findChildElementEnc(Element, "Transforms");
		if (T != null)
			FTransforms.loadFromXML(T);
	}

	/**
	 * URI is a required attribute, so it is written even when empty.
	 */
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		if (Document == null)
			throw new EElXMLEncryptionError(725002, "No XML document available.");
		result = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#", "CipherReference");
		super.FXMLElement = result;
		// Written even when empty, because the attribute is required.
		result.setAttribStrings("URI", FURI);
		// Transforms is left out when the chain has no entries.
		if (FTransforms.getCount() > 0)
		{
			if (Formatter == null)
				result.appendChild(FTransforms.saveToXML(Document, null));
			else
				Formatter.appendElement(result, FTransforms, Document);
		}
		return result;
	}

	/**
	 * Dereferences the URI and runs the transforms over what it points at. Only a same-document
	 * reference ("#id") to an element of the document this reference was loaded from can be
	 * resolved; anything else raises 725505.
	 */
	public byte[] getCipherValue()
	{
		byte[] result = new byte[0];
		String[] idHolder = new String[] {""};
		TElXMLDOMElement Target = null;
		// saveToXML also sets FXMLElement, so after saving, the id is looked up in the document
		// saved to.
		if (super.FXMLElement != null && SBXMLUtils.extractIdFromLocalURI(FURI, idHolder) && (idHolder[0] != null && idHolder[0].length() > 0))
			Target = SBXMLUtils.findElementById(((TElXMLDOMNode) super.FXMLElement).getOwnerDocument().getDocumentElement(), idHolder[0]);
		// A missing element, a non-local URI, an empty id or an id not found all end here.
		if (Target == null)
			throw new EElXMLSecurityError(725505, "Reference requires a context");
		result = FTransforms.transformData(Target, (short) 1);
		return result;
	}

	public void setURI(String Value)
	{
		FURI = Value;
	}

	public TElXMLTransformChain getTransforms()
	{
		TElXMLTransformChain result = null;
		result = FTransforms;
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
