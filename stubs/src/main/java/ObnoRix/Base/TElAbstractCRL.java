// Stand-in for ObnoRix.Base's TElAbstractCRL, which can't be had here: an X.509 CRL read from DER
// (BouncyCastle parses it, the JDK checks it). The only CRL class here, so it is not abstract.
package ObnoRix.Base;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.freepascal.rtl.TObject;

public class TElAbstractCRL extends TObject
{
	protected byte[] FData;
	protected CertificateList FCRL;
	protected X509CRL FJavaCRL;

	public TElAbstractCRL()
	{
	}

	/** Parses a DER CRL; answers 0, and throws for data that is no CRL. */
	public int loadFromBuffer(byte[] Buffer)
	{
		try
		{
			CertificateList crl = CertificateList.getInstance(Buffer);
			X509CRL javaCRL = (X509CRL)CertificateFactory.getInstance("X.509", PKIStandInUtils.BC)
				.generateCRL(new ByteArrayInputStream(Buffer));
			FData = Buffer.clone();
			FCRL = crl;
			FJavaCRL = javaCRL;
		}
		catch (Exception e)
		{
			throw new EObnoRixError(0x4201, "Invalid CRL data: " + e.getMessage(), e);
		}
		return 0;
	}

	/** Copies the DER into Buffer when it is large enough; Size gets the length either way. */
	public boolean saveToBuffer(byte[] Buffer, int[] Size)
	{
		checkLoaded();
		boolean result = Buffer != null && Buffer.length >= FData.length;
		if (result)
			System.arraycopy(FData, 0, Buffer, 0, FData.length);
		Size[0] = FData.length;
		return result;
	}

	protected final void checkLoaded()
	{
		if (FCRL == null)
			throw new EObnoRixError(0x4202, "No CRL loaded");
	}

	public TElRelativeDistinguishedName getIssuer()
	{
		TElRelativeDistinguishedName result = new TElRelativeDistinguishedName();
		if (FCRL != null)
			PKIStandInUtils.nameToRDN(FCRL.getIssuer(), result);
		return result;
	}

	public Date getThisUpdate()
	{
		checkLoaded();
		return FJavaCRL.getThisUpdate();
	}

	public TElCRLExtensions getExtensions()
	{
		checkLoaded();
		return new TElCRLExtensions(FCRL.getTBSCertList().getExtensions());
	}

	/** Same issuer and CRL number, and with CheckUpdateTime the same thisUpdate. */
	public boolean sameCRL(TElAbstractCRL CRL, boolean CheckUpdateTime)
	{
		if (CRL == null || FCRL == null || CRL.FCRL == null)
			return false;
		if (!PKIStandInUtils.sameName(FCRL.getIssuer(), CRL.FCRL.getIssuer()))
			return false;
		if (!java.util.Arrays.equals(getExtensions().getCRLNumber().getNumber(), CRL.getExtensions().getCRLNumber().getNumber()))
			return false;
		return !CheckUpdateTime || getThisUpdate().equals(CRL.getThisUpdate());
	}

	public X509CRL getJavaCRL()
	{
		return FJavaCRL;
	}

	CertificateList getBCCRL()
	{
		return FCRL;
	}

	public static class TElCRLExtensions
	{
		protected Extensions FExtensions;

		TElCRLExtensions(Extensions AExtensions)
		{
			FExtensions = AExtensions;
		}

		public TElCRLNumberExtension getCRLNumber()
		{
			Extension ext = FExtensions == null ? null : FExtensions.getExtension(Extension.cRLNumber);
			return new TElCRLNumberExtension(ext == null ? new byte[0]
				: ASN1Integer.getInstance(ext.getParsedValue()).getValue().toByteArray());
		}
	}

	public static class TElCRLNumberExtension
	{
		protected byte[] FNumber;

		TElCRLNumberExtension(byte[] ANumber)
		{
			FNumber = ANumber;
		}

		/** The CRL number's big-endian octets; empty when the CRL has none. */
		public byte[] getNumber()
		{
			return FNumber;
		}
	}
}
