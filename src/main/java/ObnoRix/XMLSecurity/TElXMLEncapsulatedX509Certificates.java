package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.EElXMLAdESError;

/**
 * Encapsulated X.509 certificates. FCerts caches the parsed certificates index for index with the
 * data entries; its slots stay null until read.
 */
public class TElXMLEncapsulatedX509Certificates extends TElXMLEncapsulatedPKIDataList
{
	protected ArrayList FCerts = new ArrayList();

	@Override
	protected TElXMLEncapsulatedPKIData createPKIData(short AXAdESVersion)
	{
		TElXMLEncapsulatedPKIData result = null;
		result = new TElXMLEncapsulatedPKIData(AXAdESVersion, "EncapsulatedX509Certificate");
		return result;
	}

	/**
	 * Parses the certificate of entry Index on first request and caches it; the list keeps
	 * ownership of the result.
	 */
	public final TElX509Certificate getCertificate(int Index)
	{
		TElX509Certificate result = null;
		TElX509Certificate Cert = null;
		byte[] Data = null;
		if (Index < 0 || getCount() <= Index)
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		// FCerts grows only when certificates are read, so it can be shorter than the entry list;
		// it is padded with nulls up to Index.
		while (FCerts.getCount() <= Index)
			FCerts.add(null);
		result = (TElX509Certificate) FCerts.getItem(Index);
		if (result == null)
		{
			Data = getPKIData(Index).getData();
			Cert = new TElX509Certificate(null);
			try
			{
				// A null data buffer is passed with length 0.
				Cert.loadFromBuffer(Data, 0, Data == null ? 0 : Data.length);
				// The certificate is cached only after it loads. On failure it is freed and the
				// error rethrown, so the slot stays null and the next call tries to parse again.
				FCerts.setItem(Index, Cert);
				result = Cert;
			}
			catch (Throwable e)
			{
				Object[] objRef = new Object[] { Cert };
				SBUtils.freeAndNil(objRef);
				Cert = (TElX509Certificate) objRef[0];
				throw e;
			}
		}
		return result;
	}

	/**
	 * Adds the certificate's DER encoding; versions other than 1 mark it as DER. Returns the new
	 * index, or -1 for a null certificate.
	 */
	public final int addCertificate(TElX509Certificate ACertificate, short AXAdESVersion)
	{
		int result = 0;
		TElXMLEncapsulatedPKIData PKIData = null;
		byte[] Buf = null;
		if (ACertificate == null)
		{
			result = -1;
			return result;
		}
		// The certificate's binary form is copied into a buffer sized by getCertificateSize.
		Buf = new byte[ACertificate.getCertificateSize()];
		SBUtils.sbMove(ACertificate.getCertificateBinary(), 0, Buf, 0, Buf.length);
		PKIData = createPKIData(AXAdESVersion);
		PKIData.setData(Buf);
		if (AXAdESVersion != 1)
			PKIData.setEncoding((short) 1);
		result = add(PKIData);
		return result;
	}

	@Override
	public void Destroy()
	{
		// Cached certificates are freed here while FCerts still exists; the clear run again by the
		// base Destroy finds FCerts null.
		clear();
		Object[] objRef = new Object[] { FCerts };
		SBUtils.freeAndNil(objRef);
		FCerts = (ArrayList) objRef[0];
		super.Destroy();
	}

	@Override
	public void clear()
	{
		int i;
		// Entries and cached certificates are cleared together, because cache slots match entries
		// by index.
		super.clear();
		// FCerts is already null once Destroy has released it.
		if (FCerts != null)
		{
			for (i = 0; i <= FCerts.getCount() - 1; i++)
			{
				if (FCerts.getItem(i) != null)
				{
					((TElX509Certificate) FCerts.getItem(i)).Free();
					FCerts.setItem(i, null);
				}
			}
			FCerts.clear();
		}
	}

}
