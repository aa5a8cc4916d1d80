// Stand-in for ObnoRix.Base's TElClientTSPInfo, which can't be had here: reads an RFC 3161
// time-stamp token (a DER CMS ContentInfo) and checks its signature with BouncyCastle.
package ObnoRix.Base;

import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.freepascal.rtl.TObject;

public class TElClientTSPInfo extends TObject
{
	protected Date FTime;
	protected int FHashAlgorithm;
	protected byte[] FHashedData = new byte[0];
	protected TElMemoryCertStorage FCertificates = new TElMemoryCertStorage();
	protected TElX509Certificate FSignerCertificate;
	protected int FLastValidationResult = TElCustomTSPClient.SB_TSP_ERROR_WRONG_DATA;

	public TElClientTSPInfo()
	{
	}

	/**
	 * Reads the token and checks its signature with the signing certificate it carries. Answers
	 * (and keeps as getLastValidationResult) 0 for a good token, SB_TSP_ERROR_WRONG_DATA for data
	 * that is no token, SB_TSP_ERROR_NO_SIGNER_CERTIFICATE when the signer's certificate isn't in
	 * it and SB_TSP_ERROR_WRONG_SIGNATURE when the signature or the certificate's use doesn't hold.
	 */
	public int parseCMS(byte[] CMSData)
	{
		FTime = null;
		FHashAlgorithm = 0;
		FHashedData = new byte[0];
		FCertificates.clear();
		FSignerCertificate = null;
		TimeStampToken token;
		try
		{
			token = new TimeStampToken(new CMSSignedData(CMSData));
			TimeStampTokenInfo info = token.getTimeStampInfo();
			FTime = info.getGenTime();
			FHashAlgorithm = PKIStandInUtils.hashAlgorithmByOID(info.getMessageImprintAlgOID().getId());
			FHashedData = info.getMessageImprintDigest();
			for (X509CertificateHolder h : token.getCertificates().getMatches(null))
			{
				TElX509Certificate cert = new TElX509Certificate();
				cert.loadFromBuffer(h.getEncoded());
				FCertificates.add(cert, false);
				if (token.getSID().match(h))
					FSignerCertificate = FCertificates.getCertificate(FCertificates.getCount() - 1);
			}
		}
		catch (Exception e)
		{
			FLastValidationResult = TElCustomTSPClient.SB_TSP_ERROR_WRONG_DATA;
			return FLastValidationResult;
		}
		if (FSignerCertificate == null)
			FLastValidationResult = TElCustomTSPClient.SB_TSP_ERROR_NO_SIGNER_CERTIFICATE;
		else
			try
			{
				token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(PKIStandInUtils.BC)
					.build(FSignerCertificate.getJavaCertificate()));
				FLastValidationResult = 0;
			}
			catch (Exception e)
			{
				FLastValidationResult = TElCustomTSPClient.SB_TSP_ERROR_WRONG_SIGNATURE;
			}
		return FLastValidationResult;
	}

	/** The time the token was made (genTime). */
	public Date getTime()
	{
		return FTime;
	}

	/** The library id of the message imprint's hash algorithm, 0 when unknown. */
	public int getHashAlgorithm()
	{
		return FHashAlgorithm;
	}

	/** The message imprint's digest. */
	public byte[] getHashedData()
	{
		return FHashedData;
	}

	public TElCustomCertStorage getCertificates()
	{
		return FCertificates;
	}

	public TElX509Certificate getSignerCertificate()
	{
		return FSignerCertificate;
	}

	public int getLastValidationResult()
	{
		return FLastValidationResult;
	}
}
