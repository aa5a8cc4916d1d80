// Stand-in for ObnoRix.Base's TElCustomTSPClient, which can't be had here: the base of the RFC 3161
// time-stamping clients (the request is built and the reply read with BouncyCastle).
package ObnoRix.Base;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

public abstract class TElCustomTSPClient extends TSBBaseObject
{
	public static final int SB_TSP_ERROR_NO_REPLY = 0x2001;
	public static final int SB_TSP_ERROR_WRONG_DATA = 0x2002;
	public static final int SB_TSP_ERROR_REQUEST_REJECTED = 0x2003;
	public static final int SB_TSP_ERROR_WRONG_IMPRINT = 0x2004;
	public static final int SB_TSP_ERROR_NO_SIGNER_CERTIFICATE = 0x2005;
	public static final int SB_TSP_ERROR_WRONG_SIGNATURE = 0x2006;

	private static final SecureRandom RANDOM = new SecureRandom();

	protected int FHashAlgorithm = 28932;

	public TElCustomTSPClient()
	{
	}

	public TElCustomTSPClient(TSBBaseObject Owner)
	{
	}

	/** The library id of the algorithm the data to stamp must be hashed with (SHA-256 by default). */
	public int getHashAlgorithm()
	{
		return FHashAlgorithm;
	}

	/** Has HashedData (a digest made with getHashAlgorithm) stamped; 0 and Reply's token on success. */
	public abstract int timestamp(byte[] HashedData, TElTSPReply Reply);

	/** A DER TimeStampReq for HashedData with a random nonce, asking for the TSA's certificate. */
	protected TimeStampRequest createRequest(byte[] HashedData)
	{
		String oid = PKIStandInUtils.hashOID(FHashAlgorithm);
		if (oid == null)
			throw new EObnoRixError(SB_TSP_ERROR_WRONG_DATA, "Unsupported hash algorithm (" + FHashAlgorithm + ")");
		TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
		gen.setCertReq(true);
		return gen.generate(new ASN1ObjectIdentifier(oid), HashedData, new BigInteger(64, RANDOM));
	}

	/**
	 * Reads a DER TimeStampResp: ServerResult gets the PKIStatus, FailureInfo the PKIFailureInfo
	 * bits (0 when absent) and ReplyCMS the token when one was granted. Answers 0 for a granted
	 * reply, SB_TSP_ERROR_REQUEST_REJECTED for any other status and SB_TSP_ERROR_WRONG_DATA for data
	 * that is no reply.
	 */
	protected int processReply(byte[] Reply, int[] ServerResult, int[] FailureInfo, byte[][] ReplyCMS)
	{
		TimeStampResponse resp;
		ReplyCMS[0] = new byte[0];
		try
		{
			resp = new TimeStampResponse(Reply);
		}
		catch (Exception e)
		{
			return SB_TSP_ERROR_WRONG_DATA;
		}
		ServerResult[0] = resp.getStatus();
		FailureInfo[0] = resp.getFailInfo() == null ? 0 : resp.getFailInfo().intValue();
		if (resp.getStatus() != PKIStatus.GRANTED && resp.getStatus() != PKIStatus.GRANTED_WITH_MODS)
			return SB_TSP_ERROR_REQUEST_REJECTED;
		if (resp.getTimeStampToken() == null)
			return SB_TSP_ERROR_WRONG_DATA;
		try
		{
			ReplyCMS[0] = resp.getTimeStampToken().getEncoded();
		}
		catch (java.io.IOException e)
		{
			return SB_TSP_ERROR_WRONG_DATA;
		}
		return 0;
	}
}
