/*
 * Models a SOAP message and keeps the WS-Security headers and XML signatures found in its
 * envelope. loadFromXML checks the Envelope element and picks a SOAP version from its namespace.
 * It then wraps the element and fills the header and signature lists from the DOM. createEnvelope
 * builds a fresh envelope instead, and addSignature and addSecurityHeader attach new items. Almost
 * every entry point first calls clear, which frees the envelope, every security header and the
 * signature handlers the message owns. Methods that read the envelope must therefore run after a
 * load or create call.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElXMLSOAPMessage extends TSBBaseObject 
{
	/**
	 * Null until loadFromXML or createEnvelope succeeds; clear frees it and sets it back to null.
	 */
	TElXMLSOAPEnvelope FEnvelope;
	/**
	 * Every signature handler the message exposes, in index order, whether or not the message
	 * frees it.
	 */
	ArrayList FSignatureHandlers;
	/**
	 * Subset of FSignatureHandlers that clear and removeSignature free; handlers added with
	 * OwnHandler false never land here.
	 */
	ArrayList FOwnSignatureHandlers;
	/**
	 * Every entry is created by this class, so clear frees all of them.
	 */
	ArrayList FSecurityHeaders;
	
	/**
	 * Builds one handler per Signature element found and registers it as owned by the message.
	 */
	final void extractSignatures() {
		ObnoRix.XML.TElXMLNodeSet NodeSet = null;
		ObnoRix.XML.TElXMLNamespaceMap NSMap = null;
		ObnoRix.XMLSecurity.TElXMLSOAPCustomSignatureHandler SigHandler = null;
		int i, c;
		if ((((FEnvelope) == (null)) || (((FEnvelope).getXMLElement()) == (null)))) {
			throw new EElXMLSOAPError(729105, "SOAP message is not loaded");
		}
		NSMap = new ObnoRix.XML.TElXMLNamespaceMap();
		try {
			NSMap.addNamespace("ds", "http://www.w3.org/2000/09/xmldsig#");
			// The XPath starts with "//", so it is not limited to the envelope's subtree.
			NodeSet = ((ObnoRix.XML.TElXMLDOMNode)(((TElXMLCustomElement)(FEnvelope)).getXMLElement())).selectNodes("//ds:Signature", NSMap);
			c = NodeSet.getCount() - 1;
			for (i = 0; i <= c; i++) {
				// Non-element nodes in the result are skipped rather than treated as errors.
				if (!(NodeSet.getNode(i) instanceof TElXMLDOMElement)) {
					continue;
				}
				// Asks SBXMLSOAP for a handler that matches this element; when it returns null,
				// the generic base handler is used.
				SigHandler = SBXMLSOAP.getSOAPSignatureHandler((ObnoRix.XML.TElXMLDOMElement)(NodeSet.getNode(i)));
				if ((SigHandler) == (null)) {
					SigHandler = new ObnoRix.XMLSecurity.TElXMLSOAPBaseSignatureHandler(null);
				}
				try {
					SigHandler.loadFromXML((ObnoRix.XML.TElXMLDOMElement)(NodeSet.getNode(i)), this);
					FSignatureHandlers.add(SigHandler);
					FOwnSignatureHandlers.add(SigHandler);
				} catch (java.lang.Throwable _e_) {
					{
						// A handler that fails to load is freed before the exception propagates;
						// handlers loaded earlier in the loop stay in both lists.
						Object[] tempObjVar;
						tempObjVar = new Object[]{
							((Object)SigHandler)
						};
						SBUtils.freeAndNil(tempObjVar);
						{
							SigHandler = (ObnoRix.XMLSecurity.TElXMLSOAPCustomSignatureHandler)(tempObjVar[0]);
						}
					}
					throw _e_;
				}
			}
			{
				Object[] tempObjVar;
				tempObjVar = new Object[]{
					((Object)NodeSet)
				};
				SBUtils.freeAndNil(tempObjVar);
				{
					NodeSet = (ObnoRix.XML.TElXMLNodeSet)(tempObjVar[0]);
				}
			}
		} finally {
			{
				Object[] tempObjVar2;
				tempObjVar2 = new Object[]{
					((Object)NSMap)
				};
				SBUtils.freeAndNil(tempObjVar2);
				{
					NSMap = (ObnoRix.XML.TElXMLNamespaceMap)(tempObjVar2[0]);
				}
			}
		}
	}
	
	/**
	 * Wraps every header block whose local name is "Security" and whose namespace is the WSS 1.0
	 * secext URI.
	 */
	final void extractSecurityHeaders() {
		TElXMLWSSESecurity SecHeader = null;
		TElXMLDOMElement El = null;
		int i, c;
		if ((((FEnvelope) == (null)) || (((FEnvelope).getXMLElement()) == (null)))) {
			throw new EElXMLSOAPError(729105, "SOAP message is not loaded");
		}
		// An envelope without a Header yields an empty security header list, not an error.
		if (((FEnvelope).getHeader()) == (null)) return;
		c = (FEnvelope).getHeader().getBlockCount() - 1;
		for (i = 0; i <= c; i++) {
			El = ((TElXMLCustomElement)((FEnvelope).getHeader().getBlock(i))).getXMLElement();
			if (((El) != (null)) && (system.fpc_unicodestr_compare_equal(((ObnoRix.XML.TElXMLDOMNode)(El)).getLocalName(), "Security")) == (0) && (system.fpc_unicodestr_compare_equal(((ObnoRix.XML.TElXMLDOMNode)(El)).getNamespaceURI(), "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd")) == (0)) {
				SecHeader = new ObnoRix.XMLSecurity.TElXMLWSSESecurity();
				try {
					SecHeader.loadFromHeaderBlock(FEnvelope.getHeader().getBlock(i));
					FSecurityHeaders.add(SecHeader);
				} catch (java.lang.Throwable _e_) {
					{
						Object[] tempObjVar;
						tempObjVar = new Object[]{
							((Object)SecHeader)
						};
						SBUtils.freeAndNil(tempObjVar);
						{
							SecHeader = (ObnoRix.XMLSecurity.TElXMLWSSESecurity)(tempObjVar[0]);
						}
					}
					throw _e_;
				}
			}
		}
	}
	
	public final short getSOAPVersion() {
		short result = 0;
		if (FEnvelope == null) {
			throw new EElXMLSOAPError(729105, "SOAP message is not loaded");
		}
		result = ((TElXMLSOAPElement)(FEnvelope)).getSOAPVersion();
		return result;
	}
	
	/**
	 * True as soon as at least one signature handler is registered, whether loaded or added.
	 */
	public final boolean getIsSigned() {
		boolean result = false;
		if (getSignatureHandlerCount() <= 0) 
			result = false;
		else
			result = true;
		return result;
	}
	
	public final int getSignatureHandlerCount() {
		int result = 0;
		result = FSignatureHandlers.getCount();
		return result;
	}
	
	public final int getSecurityHeaderCount() {
		int result = 0;
		result = FSecurityHeaders.getCount();
		return result;
	}
	
	public final ObnoRix.XMLSecurity.TElXMLSOAPCustomSignatureHandler getSignatureHandler(int Index) {
		ObnoRix.XMLSecurity.TElXMLSOAPCustomSignatureHandler result = null;
		// Valid indices run from 0 to count minus 1; with 2 handlers, index 2 raises the error.
		if ((Index < 0) || (FSignatureHandlers.getCount() <= Index)) {
			throw new EElXMLSOAPError(724995, "Index out of bounds (%d).", Index);
		}
		result = (ObnoRix.XMLSecurity.TElXMLSOAPCustomSignatureHandler)(FSignatureHandlers.getItem(Index));
		return result;
	}
	
	public final ObnoRix.XMLSecurity.TElXMLWSSESecurity getSecurityHeader(int Index) {
		ObnoRix.XMLSecurity.TElXMLWSSESecurity result = null;
		if ((Index < 0) || (FSecurityHeaders.getCount() <= Index)) {
			throw new EElXMLSOAPError(724995, "Index out of bounds (%d).", Index);
		}
		result = (ObnoRix.XMLSecurity.TElXMLWSSESecurity)(FSecurityHeaders.getItem(Index));
		return result;
	}
	
	public TElXMLSOAPMessage(TSBBaseObject AOwner) {
		super();
		FSignatureHandlers = new ArrayList();
		FOwnSignatureHandlers = new ArrayList();
		FSecurityHeaders = new ArrayList();
		FEnvelope = null;
	}
	
	public TElXMLSOAPMessage() {
		super();
		FSignatureHandlers = new ArrayList();
		FOwnSignatureHandlers = new ArrayList();
		FSecurityHeaders = new ArrayList();
		FEnvelope = null;
	}
	
	/**
	 * clear runs first because it walks the lists that are freed right after it.
	 */
	public void Destroy() {
		Object[] tempObjVar;
		clear();
		tempObjVar = new Object[]{
			((Object)FSignatureHandlers)
		};
		SBUtils.freeAndNil(tempObjVar);
		{
			FSignatureHandlers = (ArrayList)(tempObjVar[0]);
		}
		tempObjVar = new Object[]{
			((Object)FOwnSignatureHandlers)
		};
		SBUtils.freeAndNil(tempObjVar);
		{
			FOwnSignatureHandlers = (ArrayList)(tempObjVar[0]);
		}
		tempObjVar = new Object[]{
			((Object)FSecurityHeaders)
		};
		SBUtils.freeAndNil(tempObjVar);
		{
			FSecurityHeaders = (ArrayList)(tempObjVar[0]);
		}
		super.Destroy();
	}
	
	/**
	 * Frees owned handlers and nils their slots before the lists are emptied; handlers that are
	 * not owned are only dropped from FSignatureHandlers.
	 */
	public final void clear() {
		int i, c;
		Object[] tempObjVar;
		tempObjVar = new Object[]{
			((Object)FEnvelope)
		};
		SBUtils.freeAndNil(tempObjVar);
		{
			FEnvelope = (TElXMLSOAPEnvelope)(tempObjVar[0]);
		}
		c = FOwnSignatureHandlers.getCount() - 1;
		for (i = 0; i <= c; i++) {
			((ObnoRix.XMLSecurity.TElXMLSOAPCustomSignatureHandler)(FOwnSignatureHandlers.getItem(i))).Free();
			FOwnSignatureHandlers.setItem(i, null);
		}
		FOwnSignatureHandlers.clear();
		FSignatureHandlers.clear();
		c = FSecurityHeaders.getCount() - 1;
		for (i = 0; i <= c; i++) {
			((ObnoRix.XMLSecurity.TElXMLWSSESecurity)(FSecurityHeaders.getItem(i))).Free();
			FSecurityHeaders.setItem(i, null);
		}
		FSecurityHeaders.clear();
	}
	
	/**
	 * Version 1 gets the "SOAP-ENV" prefix and any other version gets "env"; for example, Version
	 * 2 uses "env" with the SOAP 1.2 namespace.
	 */
	public final void createEnvelope(ObnoRix.XML.TElXMLDOMDocument Document, short Version) {
		if (Version != 1) 
			createEnvelope(Document, Version, "env");
		else
			createEnvelope(Document, Version, "SOAP-ENV");
	}
	
	public final void createEnvelope(ObnoRix.XML.TElXMLDOMDocument Document, short Version, String SOAPPrefix) {
		clear();
		if (Document == null) {
			throw new EElXMLSOAPError(725002, "No XML document available.");
		}
		// The envelope must become the document's root, so a document that already has one is
		// rejected.
		if (Document.getDocumentElement() != null) {
			throw new EElXMLSOAPError(729099, "The XML document already contains a DocumentElement");
		}
		FEnvelope = new TElXMLSOAPEnvelope(Document, Version, "");
		// Only version 1 maps to the SOAP 1.1 namespace; every other value uses the 1.2 namespace.
		if (Version != 1) 
			SBXMLUtils.addPrefixes(((TElXMLCustomElement)(FEnvelope)).getXMLElement(), SOAPPrefix, SBXMLDefs.xmlSOAPEnvelopeNamespace_v1_2.getDefaultVersion());
		else
			SBXMLUtils.addPrefixes(((TElXMLCustomElement)(FEnvelope)).getXMLElement(), SOAPPrefix, "http://schemas.xmlsoap.org/soap/envelope/");
	}
	
	public final void createEnvelope(ObnoRix.XML.TElXMLDOMElement ParentElement, short Version) {
		if (Version != 1) 
			createEnvelope(ParentElement, Version, "env");
		else
			createEnvelope(ParentElement, Version, "SOAP-ENV");
	}
	
	public final void createEnvelope(ObnoRix.XML.TElXMLDOMElement ParentElement, short Version, String SOAPPrefix) {
		clear();
		if (ParentElement == null) {
			throw new EElXMLSOAPError(725003, "No XML element available.");
		}
		// Unlike the document overload, this one does not check whether the parent element already
		// has children.
		FEnvelope = new TElXMLSOAPEnvelope(ParentElement, Version, "");
		if (Version != 1) 
			SBXMLUtils.addPrefixes(((TElXMLCustomElement)(FEnvelope)).getXMLElement(), SOAPPrefix, SBXMLDefs.xmlSOAPEnvelopeNamespace_v1_2.getDefaultVersion());
		else
			SBXMLUtils.addPrefixes(((TElXMLCustomElement)(FEnvelope)).getXMLElement(), SOAPPrefix, "http://schemas.xmlsoap.org/soap/envelope/");
	}
	
	public final void loadFromXML(ObnoRix.XML.TElXMLDOMElement Element) {
		short Ver = 0;
		// Clearing first means that after a rejected element the message is empty rather than
		// holding its old contents.
		clear();
		if (Element == null) {
			throw new EElXMLSOAPError(725003, "No XML element available.");
		}
		if (system.fpc_unicodestr_compare_equal(((ObnoRix.XML.TElXMLDOMNode)(Element)).getLocalName(), "Envelope") != 0) {
			throw new EElXMLSOAPError(725009, "Invalid XML element.");
		}
		// The namespace decides the version: the SOAP 1.1 URI gives 1, a URI that the 1.2
		// definition accepts gives 2, and anything else is refused.
		if (system.fpc_unicodestr_compare_equal(((ObnoRix.XML.TElXMLDOMNode)(Element)).getNamespaceURI(), "http://schemas.xmlsoap.org/soap/envelope/") == 0) 
			Ver = 1;
		else if (SBXMLDefs.xmlSOAPEnvelopeNamespace_v1_2.isEqual(((ObnoRix.XML.TElXMLDOMNode)(Element)).getNamespaceURI())) 
			Ver = 2;
		else 
			throw new EElXMLSOAPError(725009, "Invalid XML element.");
		FEnvelope = new TElXMLSOAPEnvelope(Ver, ((ObnoRix.XML.TElXMLDOMNode)(Element)).getNamespaceURI());
		FEnvelope.loadFromXML(Element);
		// Headers are read before signatures; both require the envelope loaded just above.
		extractSecurityHeaders();
		extractSignatures();
	}
	
	public final void loadFromXML(ObnoRix.XML.TElXMLDOMDocument Document) {
		if (Document != null) 
			loadFromXML(Document.getDocumentElement());
		else {
			clear();
			throw new EElXMLSOAPError(725002, "No XML document available.");
		}
	}
	
	public final void completeAsyncSign(TElXMLSOAPCustomSignatureHandler Handler, TElDCAsyncState State) {
		Handler.completeAsyncSign(State);
	}
	
	public final int addSignature(ObnoRix.XMLSecurity.TElXMLSOAPCustomSignatureHandler Handler) {
		int result = 0;
		result = addSignature(Handler, false);
		return result;
	}
	
	/**
	 * Returns the handler's index in FSignatureHandlers; with OwnHandler true, the message also
	 * frees the handler on clear or removeSignature.
	 */
	public final int addSignature(ObnoRix.XMLSecurity.TElXMLSOAPCustomSignatureHandler Handler, boolean OwnHandler) {
		int result = 0;
		if ((((FEnvelope) == (null)) || (((FEnvelope).getXMLElement()) == (null)))) {
			throw new EElXMLSOAPError(729105, "SOAP message is not loaded");
		}
		// Raises EElLicenseError unless SBUtils.swSPackageIncluded(4) reports true.
		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded(4)) {
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		// Resetting the handler and pointing it back at this message come before registration.
		Handler.reset();
		Handler.FSOAPMessage = this;
		result = FSignatureHandlers.add(Handler);
		if (OwnHandler) {
			FOwnSignatureHandlers.add(Handler);
		}
		return result;
	}
	
	/**
	 * Detaches the signature element from its parent only if the handler reports it as calculated;
	 * the handler is freed only if the message owns it.
	 */
	public final void removeSignature(int Index) {
		ObnoRix.XMLSecurity.TElXMLSOAPCustomSignatureHandler Handler = null;
		int i = 0;
		Object[] tempObjVar;
		Handler = getSignatureHandler(Index);
		if ((((Handler.getIsCalculated()) && ((Handler.getXMLElement()) != (null))) && (((ObnoRix.XML.TElXMLDOMNode)(Handler.getXMLElement())).getParentNode()) != (null))) {
			((ObnoRix.XML.TElXMLDOMNode)(Handler.getXMLElement())).getParentNode().removeChild(Handler.getXMLElement());
		}
		FSignatureHandlers.removeAt(Index);
		// The handler is looked up by identity because its position in the owned list can differ
		// from Index.
		i = FOwnSignatureHandlers.indexOf(Handler);
		if (i >= 0) {
			FOwnSignatureHandlers.removeAt(i);
			tempObjVar = new Object[]{
				((Object)Handler)
			};
			SBUtils.freeAndNil(tempObjVar);
			{
				Handler = (TElXMLSOAPCustomSignatureHandler)(tempObjVar[0]);
			}
		}
	}
	
	/**
	 * Returns the new header's index in FSecurityHeaders and creates the envelope Header first
	 * when none exists.
	 */
	public final int addSecurityHeader() {
		int result = 0;
		TElXMLWSSESecurity SecHeader = null;
		if ((((FEnvelope) == (null)) || (((FEnvelope).getXMLElement()) == (null)))) {
			throw new EElXMLSOAPError(729105, "SOAP message is not loaded");
		}
		if (((FEnvelope).getHeader()) == (null)) {
			FEnvelope.createHeader();
		}
		SecHeader = new ObnoRix.XMLSecurity.TElXMLWSSESecurity(((TElXMLCustomElement)((FEnvelope).getHeader())).getXMLElement());
		result = FSecurityHeaders.add(SecHeader);
		// The new element is registered as a header block of the envelope, and that block is
		// handed back to the security header.
		SecHeader.setHeaderBlock(FEnvelope.getHeader().loadBlockFromXML(((TElXMLCustomElement)(SecHeader)).getXMLElement()));
		return result;
	}
	
	public final void removeSecurityHeader(int Index) {
		TElXMLWSSESecurity SecHeader = null;
		SecHeader = getSecurityHeader(Index);
		// Removal from the DOM happens before the reload so that the removed header is not picked
		// up again.
		if (((((TElXMLCustomElement)(SecHeader)).getXMLElement()) != (null)) && (((ObnoRix.XML.TElXMLDOMNode)(((TElXMLCustomElement)(SecHeader)).getXMLElement())).getParentNode()) != (null)) {
			((ObnoRix.XML.TElXMLDOMNode)(((TElXMLCustomElement)(SecHeader)).getXMLElement())).getParentNode().removeChild(((TElXMLCustomElement)(SecHeader)).getXMLElement());
		}
		// Reload the envelope so the header and signature lists match the document again
		loadFromXML(((TElXMLCustomElement)(FEnvelope)).getXMLElement());
	}
	
	public TElXMLSOAPEnvelope getEnvelope() {
		TElXMLSOAPEnvelope result = null;
		result = FEnvelope;
		return result;
	}
	
	static 
	{
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper() {
	}
}
