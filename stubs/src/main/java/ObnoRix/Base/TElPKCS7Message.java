// Stand-in for ObnoRix.Base's TElPKCS7Message, which can't be had here: a PKCS#7 ContentInfo
// (DER). Of the content, only signed data's inner content type and certificates are read and
// written, as in a certificates-only message; BouncyCastle does the ASN.1.
package ObnoRix.Base;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.freepascal.rtl.TObject;

public class TElPKCS7Message extends TObject
{
	private static final ASN1ObjectIdentifier[] TYPE_OIDS = {
		PKCSObjectIdentifiers.data, PKCSObjectIdentifiers.signedData, PKCSObjectIdentifiers.envelopedData,
		PKCSObjectIdentifiers.signedAndEnvelopedData, PKCSObjectIdentifiers.digestedData, PKCSObjectIdentifiers.encryptedData
	};

	protected TSBPKCS7ContentType FContentType = TSBPKCS7ContentType.ctData;
	protected TElPKCS7SignedData FSignedData = new TElPKCS7SignedData();

	public TElPKCS7Message()
	{
	}

	public TSBPKCS7ContentType getContentType()
	{
		return FContentType;
	}

	public void setContentType(TSBPKCS7ContentType Value)
	{
		FContentType = Value;
	}

	public TElPKCS7SignedData getSignedData()
	{
		return FSignedData;
	}

	/** Reads a ContentInfo; answers 0, or 1 for data that isn't one of the known content types. */
	public int loadFromBuffer(byte[] Buffer)
	{
		try
		{
			ContentInfo ci = ContentInfo.getInstance(ASN1Primitive.fromByteArray(Buffer));
			int t = java.util.Arrays.asList(TYPE_OIDS).indexOf(ci.getContentType());
			if (t < 0)
				return 1;
			FContentType = TSBPKCS7ContentType.values()[t];
			FSignedData.FCertificates.clear();
			if (FContentType == TSBPKCS7ContentType.ctSignedData)
			{
				SignedData sd = SignedData.getInstance(ci.getContent());
				FSignedData.FContentType = sd.getEncapContentInfo().getContentType().getEncoded(ASN1Encoding.DER);
				FSignedData.FContentType = java.util.Arrays.copyOfRange(FSignedData.FContentType,
					PKIStandInUtils.headerLength(FSignedData.FContentType)[0], FSignedData.FContentType.length);
				if (sd.getCertificates() != null)
					for (ASN1Encodable c : sd.getCertificates())
						if (c.toASN1Primitive() instanceof org.bouncycastle.asn1.ASN1Sequence)
						{
							TElX509Certificate cert = new TElX509Certificate();
							cert.loadFromBuffer(c.toASN1Primitive().getEncoded(ASN1Encoding.DER));
							FSignedData.FCertificates.add(cert, true);
						}
			}
			return 0;
		}
		catch (Exception e)
		{
			return 1;
		}
	}

	/**
	 * Writes the message (signed data with no signers) into Buffer[0] when it is large enough and
	 * answers true; Size[0] gets the length either way.
	 */
	public boolean saveToBuffer(byte[][] Buffer, int[] Size)
	{
		if (FContentType != TSBPKCS7ContentType.ctSignedData)
			throw new EObnoRixError(0x4401, "Only signed data can be saved");
		byte[] data;
		try
		{
			ASN1EncodableVector certs = new ASN1EncodableVector();
			for (int i = 0; i < FSignedData.FCertificates.getCount(); i++)
				certs.add(FSignedData.FCertificates.getCertificate(i).getBCCertificate());
			ASN1ObjectIdentifier inner = ASN1ObjectIdentifier.getInstance(PKIStandInUtils.withHeader((byte)6, FSignedData.FContentType));
			SignedData sd = new SignedData(new DERSet(), new ContentInfo(inner, null), new DERSet(certs), null, new DERSet());
			data = new ContentInfo(PKCSObjectIdentifiers.signedData, sd).getEncoded(ASN1Encoding.DER);
		}
		catch (java.io.IOException e)
		{
			throw new EObnoRixError(0x4402, "Cannot encode the message: " + e.getMessage(), e);
		}
		boolean result = Buffer[0] != null && Buffer[0].length >= data.length;
		if (result)
			System.arraycopy(data, 0, Buffer[0], 0, data.length);
		Size[0] = data.length;
		return result;
	}

	/** The signed data part: the inner content type (OID content octets) and the certificates. */
	public static class TElPKCS7SignedData
	{
		// id-data, 1.2.840.113549.1.7.1
		protected byte[] FContentType = {0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x01, 0x07, 0x01};
		protected TElMemoryCertStorage FCertificates = new TElMemoryCertStorage();

		public TElMemoryCertStorage getCertificates()
		{
			return FCertificates;
		}

		public void setContentType(byte[] Value)
		{
			FContentType = Value.clone();
		}
	}
}
