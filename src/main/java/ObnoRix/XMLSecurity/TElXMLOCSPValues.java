/*
 * Holds encapsulated OCSP values and a parallel, index-aligned cache of parsed responses.
 * addOCSPResponse stores only the encoded bytes through the inherited list; getOCSPResponse parses
 * an entry on first access and keeps the result, and clear frees the cached responses after the
 * base entries are cleared.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TSBInteger;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.system;

public class TElXMLOCSPValues extends TElXMLEncapsulatedPKIDataList 
{
	protected ArrayList FOCSPResponses = new ArrayList();

	public final TElOCSPResponse getOCSPResponse(int Index)
	{
		TElOCSPResponse result = null;
		TElXMLEncapsulatedPKIData PKIData = null;
		TElOCSPResponse OCSPResponse = null;
		if (Index < 0 || getCount() <= Index)
		{
			throw(new EElXMLAdESError(724995, "Index out of bounds (%d).", Index));
		}
		// The cache grows lazily: with Count 3 and one cached slot, asking for index 2 pads two
		// null slots so the cache reaches length 3.
		if (FOCSPResponses.getCount() <= Index)
		{
			while (FOCSPResponses.getCount() <= Index)
			{
				FOCSPResponses.add(null);
			}
		}
		result = (TElOCSPResponse)(FOCSPResponses.getItem(Index));
		if (result == null)
		{
			// parsed responses are cached on first access
			PKIData = getPKIData(Index);
			OCSPResponse = new TElOCSPResponse();
			try
			{
			byte[] data = PKIData.getData();
			OCSPResponse.load(data, 0, data == null ? 0 : data.length);
			FOCSPResponses.setItem(Index, OCSPResponse);
			result = OCSPResponse;
			}
			catch (Throwable e)
			{
				{
					Object[] responseRef = new Object[]{ OCSPResponse };
					// On a parse failure the new response is freed and the error rethrown; the
					// slot stays null, so a later call parses again.
					SBUtils.freeAndNil(responseRef);
					OCSPResponse = (TElOCSPResponse)(responseRef[0]);
					throw(e);	// reraise
				}
			}
		}
		return result;
	}
	
	@Override
	public void Destroy()
	{
		clear();
		Object[] responsesRef = new Object[]{ FOCSPResponses };
		SBUtils.freeAndNil(responsesRef);
		FOCSPResponses = (ArrayList)(responsesRef[0]);
		super.Destroy();
	}
	public final int addOCSPResponse(TElOCSPResponse AOCSPResponse, short AXAdESVersion)
	{
		TSBInteger k = new TSBInteger();
		byte[] Buf = new byte[0];
		int result = 0;
		TElXMLEncapsulatedOCSPValue PKIData = null;
		try
		{
		// the first save reports the encoded size, the second fills the sized buffer
		TSBInteger.assign(0).fpcDeepCopy(k);
		AOCSPResponse.save(Buf, 0, k);
		Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(k)], false, true);
		AOCSPResponse.save(Buf, 0, k);
		// Resized to the length the second save reported, so the stored data matches exactly the
		// bytes written.
		Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(k)], false, true);
		PKIData = new TElXMLEncapsulatedOCSPValue(AXAdESVersion);
		PKIData.setData(Buf);
		// Encoding code 1 is set for every version code except 1.
		if (AXAdESVersion != 1)
		{
			PKIData.setEncoding((short)(1));
		}
		// The response is not cached here; its cache slot is filled on the first getOCSPResponse
		// for that index.
		result = add(PKIData);
		}
		finally
		{
			byte[][] bufRef = new byte[][]{ Buf };
			SBUtils.releaseArray(bufRef);
			Buf = bufRef[0];
		}
		return result;
	}
	
	@Override
	public void clear()
	{
		int i = 0;
		super.clear();
		// The cache is walked only while the field is non-null; Destroy sets it to null after
		// freeing it.
		if (FOCSPResponses == null)
		{
		}
		else
		{
			{
				i = 0;
				int last = FOCSPResponses.getCount() - 1;
				if (last >= i)
				{
					i--;
					do
					{
						i++;
						if (FOCSPResponses.getItem(i) != null)
						{
							((TElOCSPResponse)(FOCSPResponses.getItem(i))).Free();
							FOCSPResponses.setItem(i, null);
						}
					}
					while (!(last <= i));
				}
			}
			((java.util.ArrayList<Object>)FOCSPResponses).clear();
		}
	}
	
	
	public static void fpc_init_typed_consts_helper() {
		;
	}
	
	static {
		fpc_init_typed_consts_helper();
	}
}
