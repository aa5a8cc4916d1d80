package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TSBInteger;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

/**
 * XAdES OCSPRef element: an OCSPIdentifier and an optional digest of the encoded response.
 */
public class TElXMLOCSPRef extends TElXMLAdESElement
{
	protected TElXMLOCSPIdentifier FOCSPIdentifier;
	protected TElXMLDigestAlgAndValue FDigestAlgAndValue;

	public TElXMLOCSPRef(short AVersion)
	{
		this(AVersion, "OCSPRef", false);
	}

	public TElXMLOCSPRef(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		// Both children are created here and owned by this element. Destroy frees them.
		FOCSPIdentifier = new TElXMLOCSPIdentifier(AVersion);
		FDigestAlgAndValue = new TElXMLDigestAlgAndValue(AVersion, "DigestAlgAndValue");
	}

	@Override
	public void Destroy()
	{
		// freeAndNil takes the reference through a one-slot array, so the field is read back from
		// that slot.
		Object[] objRef = new Object[] { FOCSPIdentifier };
		SBUtils.freeAndNil(objRef);
		FOCSPIdentifier = (TElXMLOCSPIdentifier) objRef[0];
		objRef = new Object[] { FDigestAlgAndValue };
		SBUtils.freeAndNil(objRef);
		FDigestAlgAndValue = (TElXMLDigestAlgAndValue) objRef[0];
		super.Destroy();
	}

	@Override
	public void assign(TElXMLAdESElement Source)
	{
		if (!(Source instanceof TElXMLOCSPRef))
			throw new EElXMLAdESError(726275, "Invalid type cast");
		super.assign(Source);
		// The source is assigned into this element's own children, so no child object is shared
		// with the source.
		FOCSPIdentifier.assign(((TElXMLOCSPRef) Source).FOCSPIdentifier);
		FDigestAlgAndValue.assign(((TElXMLOCSPRef) Source).FDigestAlgAndValue);
	}

	@Override
	public void clear()
	{
		super.clear();
		FOCSPIdentifier.clear();
		FDigestAlgAndValue.clear();
	}

	@Override
	public boolean isEmpty()
	{
		boolean result = false;
		result = FOCSPIdentifier.isEmpty() && FDigestAlgAndValue.isEmpty();
		return result;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;
		// Clearing first means a child that is absent from the XML stays empty after the load.
		clear();
		if (Element == null)
			throw new EElXMLAdESError(725003, "No XML element available.");
		// local name is compared case-insensitively, namespace exactly
		if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(FName)) != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0)
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		FXMLElement = Element;
		T = SBXMLSec.findChildElementXAdES(Element, "OCSPIdentifier", FNamespaceURI);
		if (T != null)
			FOCSPIdentifier.loadFromXML(T);
		T = SBXMLSec.findChildElementXAdES(Element, "DigestAlgAndValue", FNamespaceURI);
		if (T != null)
			FDigestAlgAndValue.loadFromXML(T);
	}

	/**
	 * OCSPIdentifier is mandatory and always written, the digest only when not empty.
	 */
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		if (Formatter == null)
			result.appendChild(FOCSPIdentifier.saveToXML(Document));
		else
			Formatter.appendElement(result, FOCSPIdentifier, Document);
		if (!FDigestAlgAndValue.isEmpty())
		{
			if (Formatter == null)
				result.appendChild(FDigestAlgAndValue.saveToXML(Document));
			else
				Formatter.appendElement(result, FDigestAlgAndValue, Document);
		}
		return result;
	}

	/**
	 * With a digest, true when the digest of the response's encoding matches it; without one,
	 * true when the ProducedAt times are equal. Errors that the default handler accepts give
	 * false.
	 */
	public final boolean isMatch(TElOCSPResponse OCSPResponse)
	{
		boolean result = false;
		TSBInteger Size = new TSBInteger();
		byte[] Buf = new byte[0];
		byte[] Digest = new byte[0];
		// A null response never matches.
		if (OCSPResponse == null)
			return result;
		// Without a digest, only ProducedAt can be compared.
		if (FDigestAlgAndValue.isEmpty())
		{
			result = SBUtils.dateTimeEquals(FOCSPIdentifier.getProducedAtUTC(), OCSPResponse.getProducedAt());
			return result;
		}
		try
		{
			// the first save reports the encoded size, the second fills the sized buffer
			TSBInteger.assign(0).fpcDeepCopy(Size);
			OCSPResponse.save(Buf, 0, Size);
			Buf = new byte[TSBInteger.assign(Size)];
			OCSPResponse.save(Buf, 0, Size);
			// The buffer is cut to the Size reported by the second save, in case fewer bytes were
			// written.
			Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Size)], false, true);
			Digest = SBXMLSec.calculateDigest(Buf, SBXMLSec.uriToDigestMethod(FDigestAlgAndValue.getDigestMethod()));
			result = SBUtils.compareContent(Digest, FDigestAlgAndValue.getDigestValue());
		}
		catch (RuntimeException e)
		{
			// An error that the handler rejects is rethrown. One it accepts gives false.
			if (SBUtils.defaultExceptionHandler(e))
				throw e;
			result = false;
		}
		finally
		{
			// Both buffers are released on every path, including the error path.
			byte[][] bufRef = new byte[][] { Buf };
			SBUtils.releaseArray(bufRef);
			Buf = bufRef[0];
			bufRef = new byte[][] { Digest };
			SBUtils.releaseArray(bufRef);
			Digest = bufRef[0];
		}
		return result;
	}

	public TElXMLOCSPIdentifier getOCSPIdentifier()
	{
		TElXMLOCSPIdentifier result = null;
		result = FOCSPIdentifier;
		return result;
	}

	public TElXMLDigestAlgAndValue getDigestAlgAndValue()
	{
		TElXMLDigestAlgAndValue result = null;
		result = FDigestAlgAndValue;
		return result;
	}

}
