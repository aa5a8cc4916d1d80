// Stand-in for ObnoRix.Base's TElOCSPResponse, which can't be had here: an OCSP response
// (RFC 6960 OCSPResponse, DER) read and written as is; BouncyCastle parses it.
package ObnoRix.Base;

import java.util.Date;

import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.freepascal.rtl.TObject;

public class TElOCSPResponse extends TObject
{
	protected byte[] FData;
	protected BasicOCSPResp FBasic;

	public TElOCSPResponse()
	{
	}

	/** Reads a successful OCSP response with a basic response; answers 0, throws for other data. */
	public int load(byte[] Buffer, int Offset, int Size)
	{
		byte[] data = java.util.Arrays.copyOfRange(Buffer, Offset, Offset + Size);
		try
		{
			OCSPResp resp = new OCSPResp(data);
			if (resp.getStatus() != OCSPResp.SUCCESSFUL || !(resp.getResponseObject() instanceof BasicOCSPResp))
				throw new EObnoRixError(0x4301, "OCSP response holds no basic response (status " + resp.getStatus() + ")");
			FBasic = (BasicOCSPResp)resp.getResponseObject();
			FData = data;
		}
		catch (EObnoRixError e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new EObnoRixError(0x4301, "Invalid OCSP response data: " + e.getMessage(), e);
		}
		return 0;
	}

	/** Copies the DER into Buffer at Offset when it fits; Size gets the length either way. */
	public boolean save(byte[] Buffer, int Offset, TSBInteger Size)
	{
		checkLoaded();
		boolean result = Buffer != null && Buffer.length - Offset >= FData.length;
		if (result)
			System.arraycopy(FData, 0, Buffer, Offset, FData.length);
		TSBInteger.assign(FData.length).fpcDeepCopy(Size);
		return result;
	}

	protected final void checkLoaded()
	{
		if (FBasic == null)
			throw new EObnoRixError(0x4302, "No OCSP response loaded");
	}

	public Date getProducedAt()
	{
		checkLoaded();
		return FBasic.getProducedAt();
	}

	public TElResponderID getResponderID()
	{
		checkLoaded();
		return new TElResponderID(ResponderID.getInstance(FBasic.getResponderId().toASN1Primitive()));
	}

	/** True when both hold the same encoded response. */
	public boolean equalsTo(TElOCSPResponse Other)
	{
		return Other != null && FData != null && java.util.Arrays.equals(FData, Other.FData);
	}

	public void assign(TElOCSPResponse Source)
	{
		FData = Source.FData;
		FBasic = Source.FBasic;
	}

	BasicOCSPResp getBasicResponse()
	{
		return FBasic;
	}

	public static class TElResponderID
	{
		protected ResponderID FID;

		TElResponderID(ResponderID AID)
		{
			FID = AID;
		}

		/** The responder's name; empty when it is identified by key hash. */
		public TElRelativeDistinguishedName getName()
		{
			TElRelativeDistinguishedName result = new TElRelativeDistinguishedName();
			PKIStandInUtils.nameToRDN(FID.getName(), result);
			return result;
		}

		/** The SHA-1 hash of the responder's key; empty when it is identified by name. */
		public byte[] getSHA1KeyHash()
		{
			byte[] result = FID.getKeyHash();
			return result == null ? new byte[0] : result;
		}
	}
}
