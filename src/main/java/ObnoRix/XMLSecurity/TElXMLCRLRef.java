package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAbstractCRL;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

/**
 * XAdES CRLRef element: the digest of an encoded CRL and an optional CRLIdentifier.
 */
public class TElXMLCRLRef extends TElXMLAdESElement
{
	protected TElXMLDigestAlgAndValue FDigestAlgAndValue;
	protected TElXMLCRLIdentifier FCRLIdentifier;

	public TElXMLCRLRef(short AVersion)
	{
		this(AVersion, "CRLRef", false);
	}

	public TElXMLCRLRef(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		// Both children are owned here and freed in Destroy.
		FDigestAlgAndValue = new TElXMLDigestAlgAndValue(AVersion, "DigestAlgAndValue");
		FCRLIdentifier = new TElXMLCRLIdentifier(AVersion);
	}

	@Override
	public void Destroy()
	{
		Object[] objRef = new Object[] { FDigestAlgAndValue };
		SBUtils.freeAndNil(objRef);
		FDigestAlgAndValue = (TElXMLDigestAlgAndValue) objRef[0];
		objRef = new Object[] { FCRLIdentifier };
		SBUtils.freeAndNil(objRef);
		FCRLIdentifier = (TElXMLCRLIdentifier) objRef[0];
		super.Destroy();
	}

	@Override
	public void assign(TElXMLAdESElement Source)
	{
		if (!(Source instanceof TElXMLCRLRef))
			throw new EElXMLAdESError(726275, "Invalid type cast");
		super.assign(Source);
		// Copies into the existing children instead of sharing Source's objects.
		FDigestAlgAndValue.assign(((TElXMLCRLRef) Source).FDigestAlgAndValue);
		FCRLIdentifier.assign(((TElXMLCRLRef) Source).FCRLIdentifier);
	}

	@Override
	public void clear()
	{
		super.clear();
		FDigestAlgAndValue.clear();
		FCRLIdentifier.clear();
	}

	@Override
	public boolean isEmpty()
	{
		boolean result = false;
		result = FDigestAlgAndValue.isEmpty() && FCRLIdentifier.isEmpty();
		return result;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;
		// clear runs before the checks, so a rejected element still leaves both children empty.
		clear();
		if (Element == null)
			throw new EElXMLAdESError(725003, "No XML element available.");
		// local name is compared case-insensitively, namespace exactly
		if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(FName)) != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0)
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		FXMLElement = Element;
		T = SBXMLSec.findChildElementXAdES(Element, "DigestAlgAndValue", FNamespaceURI);
		if (T != null)
			FDigestAlgAndValue.loadFromXML(T);
		T = SBXMLSec.findChildElementXAdES(Element, "CRLIdentifier", FNamespaceURI);
		// Children are looked up in this element's own namespace.
		if (T != null)
			FCRLIdentifier.loadFromXML(T);
	}

	/**
	 * DigestAlgAndValue is mandatory and always written, the identifier only when not empty.
	 */
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		// Written even when empty, since the element is mandatory.
		if (Formatter == null)
			result.appendChild(FDigestAlgAndValue.saveToXML(Document));
		else
			Formatter.appendElement(result, FDigestAlgAndValue, Document);
		if (!FCRLIdentifier.isEmpty())
		{
			if (Formatter == null)
				result.appendChild(FCRLIdentifier.saveToXML(Document));
			else
				Formatter.appendElement(result, FCRLIdentifier, Document);
		}
		return result;
	}

	/**
	 * True when the digest of the CRL's encoding, made with the referenced digest method, equals
	 * the referenced digest. Errors that the default handler accepts give false.
	 */
	public final boolean isMatch(TElAbstractCRL CRL)
	{
		boolean result = false;
		byte[] Buf = new byte[0];
		byte[] Digest = new byte[0];
		int[] Size = new int[] { 0 };
		// A null CRL gives false, not an exception.
		if (CRL == null)
			return result;
		try
		{
			// the first call only queries the size, the second fills the buffer
			CRL.saveToBuffer(Buf, Size);
			// Sized from what the first call reported.
			Buf = new byte[Size[0]];
			CRL.saveToBuffer(Buf, Size);
			// Trims the buffer to the size the second call reports.
			Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Size[0]], false, true);
			// The referenced digest method is used, so a digest made with another algorithm never
			// matches.
			Digest = SBXMLSec.calculateDigest(Buf, SBXMLSec.uriToDigestMethod(FDigestAlgAndValue.getDigestMethod()));
			result = SBUtils.compareContent(Digest, FDigestAlgAndValue.getDigestValue());
		}
		catch (RuntimeException e)
		{
			// Errors that the handler returns true for are rethrown; all others count as no match.
			if (SBUtils.defaultExceptionHandler(e))
				throw e;
			result = false;
		}
		finally
		{
			// Runs on every path, including a rethrow.
			byte[][] bufRef = new byte[][] { Buf };
			SBUtils.releaseArray(bufRef);
			Buf = bufRef[0];
			bufRef = new byte[][] { Digest };
			SBUtils.releaseArray(bufRef);
			Digest = bufRef[0];
		}
		return result;
	}

	public TElXMLDigestAlgAndValue getDigestAlgAndValue()
	{
		TElXMLDigestAlgAndValue result = null;
		result = FDigestAlgAndValue;
		return result;
	}

	public TElXMLCRLIdentifier getCRLIdentifier()
	{
		TElXMLCRLIdentifier result = null;
		result = FCRLIdentifier;
		return result;
	}

}
