/*
 * Holds an owned, ordered list of OCSP reference entries and builds entries from parsed OCSP
 * responses. addOCSP encodes a response, digests the bytes, copies its production time and chooses
 * the responder identifier form before handing the entry to add. delete, clear and Destroy free
 * the entries, so refs given to add or insert are owned by the collection.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TSBInteger;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElXMLOCSPRefs extends TObject 
{
	protected ArrayList FOCSPRefs = new ArrayList();

	public final int getCount()
	{
		int i = 0;
		int result = FOCSPRefs.getCount();
		return result;
	}
	
	/**
	 * Rejects an index outside 0..Count-1 with an error carrying the index; with two refs stored,
	 * index 2 throws.
	 */
	public final TElXMLOCSPRef getOCSPRef(int Index)
	{
		TElXMLOCSPRef result = null;
		if (Index < 0 || getCount() <= Index)
		{
			throw(new EElXMLAdESError(724995, "Index out of bounds (%d).", Index));
		}
		result = (TElXMLOCSPRef)(FOCSPRefs.getItem(Index));
		return result;
	}
	
	@Override
	public void Destroy()
	{
		clear();
		Object[] refsRef = new Object[]{ FOCSPRefs };
		SBUtils.freeAndNil(refsRef);
		FOCSPRefs = (ArrayList)(refsRef[0]);
		super.Destroy();
	}
	public final int addOCSP(TElOCSPResponse OCSPResponse, boolean ByKey, short AXAdESVersion)
	{
		int i = 0;
		int result = addOCSP(OCSPResponse, ByKey, (short)(1), AXAdESVersion);
		return result;
	}
	
	public final int addOCSP(TElOCSPResponse OCSPResponse, boolean ByKey, short DigestMethod, short AXAdESVersion)
	{
		TSBInteger Size = new TSBInteger();
		byte[] Buf = new byte[0];
		int result = 0;
		TElXMLOCSPRef OCSPRef = null;
		if (OCSPResponse != null)
		{
			try
			{
			// the first save reports the encoded size, the second fills the sized buffer
			TSBInteger.assign(0).fpcDeepCopy(Size);
			OCSPResponse.save(Buf, 0, Size);
			Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Size)], false, true);
			OCSPResponse.save(Buf, 0, Size);
			// Resized to the length the second save reported, so the digest below covers exactly
			// the bytes written.
			Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Size)], false, true);
			OCSPRef = new TElXMLOCSPRef(AXAdESVersion);
			OCSPRef.getDigestAlgAndValue().setDigestMethod(SBXMLSec.digestMethodToURI(DigestMethod));
			// Uses the same method whose URI was just stored, over the encoded response bytes, so
			// both fields agree.
			OCSPRef.getDigestAlgAndValue().setDigestValue(SBXMLSec.calculateDigest(Buf, DigestMethod));
			OCSPRef.getOCSPIdentifier().setProducedAtUTC(OCSPResponse.getProducedAt());
			l1: 
			{
				l2: 
				{
					// Name form is chosen when the responder name has entries, unless ByKey is set
					// and a key hash exists; ByKey with a non-empty name and a non-empty hash
					// jumps to the key-hash block below.
					if (OCSPResponse.getResponderID().getName().getCount() > 0)
					{
						if (ByKey)
						{
							byte[] sha1KeyHash = OCSPResponse.getResponderID().getSHA1KeyHash();
							if ((sha1KeyHash == null ? 0 : sha1KeyHash.length) != 0)
							{
								break l2;
							}
						}
						OCSPRef.getOCSPIdentifier().setResponderID(SBXMLSec.formatRDN(OCSPResponse.getResponderID().getName()));
						{
							short s = AXAdESVersion;
							// For version codes 1 and 2 no responder type is set; any other code
							// gets type 1 here.
							if (s == 1 || s == 2)
							{
								break l1;
							}
						}
						OCSPRef.getOCSPIdentifier().setResponderIDType((short)(1));
						break l1;
					}
				}
				{
					byte[] sha1KeyHash = OCSPResponse.getResponderID().getSHA1KeyHash();
					// Key-hash form needs a non-empty hash plus either ByKey or an empty name;
					// with no name and no hash the identifier stays unset.
					if ((sha1KeyHash == null ? 0 : sha1KeyHash.length) > 0 && (ByKey || OCSPResponse.getResponderID().getName().getCount() == 0))
					{
						OCSPRef.getOCSPIdentifier().setResponderID(SBXMLUtils.convertToBase64String(OCSPResponse.getResponderID().getSHA1KeyHash()));
						{
							short s = AXAdESVersion;
							if (s == 1 || s == 2)
							{
								break l1;
							}
						}
						OCSPRef.getOCSPIdentifier().setResponderIDType((short)(2));
					}
				}
			}
			result = add(OCSPRef);
			}
			finally
			{
				byte[][] bufRef = new byte[][]{ Buf };
				// Runs on success and failure alike, releasing the encoding buffer.
				SBUtils.releaseArray(bufRef);
				Buf = bufRef[0];
			}
		}
		else
		{
			result = -1;
		}
		return result;
	}
	
	public final int add(TElXMLOCSPRef AOCSPRef)
	{
		int result = 0;
		if (AOCSPRef == null)
		{
			// A null ref is not stored and yields -1, the same value addOCSP returns for a null
			// response.
			result = -1;
		}
		else
		{
			result = FOCSPRefs.add(AOCSPRef);
		}
		return result;
	}
	
	public final void insert(int Index, TElXMLOCSPRef AOCSPRef)
	{
		FOCSPRefs.insert(Index, AOCSPRef);
	}
	
	public final void delete(int Index)
	{
		if (Index < 0 || getCount() <= Index)
		{
			throw(new EElXMLAdESError(724995, "Index out of bounds (%d).", Index));
		}
		// The entry is freed before its slot is removed, so delete both detaches and destroys it.
		if (FOCSPRefs.getItem(Index) != null)
		{
			((TElXMLOCSPRef)(FOCSPRefs.getItem(Index))).Free();
		}
		FOCSPRefs.removeAt(Index);
	}
	
	public final void clear()
	{
		int i = 0;
		{
			i = 0;
			int last = FOCSPRefs.getCount() - 1;
			if (last >= i)
			{
				i--;
				do
				{
					i++;
					if (FOCSPRefs.getItem(i) != null)
					{
						((TElXMLOCSPRef)(FOCSPRefs.getItem(i))).Free();
					}
					// Nulling each slot after freeing leaves no freed object reachable through the
					// list before it is emptied.
					FOCSPRefs.setItem(i, null);
				}
				while (!(last <= i));
			}
		}
		((java.util.ArrayList<Object>)FOCSPRefs).clear();
	}
	
	
	public static void fpc_init_typed_consts_helper() {
		;
	}
	
	static {
		fpc_init_typed_consts_helper();
	}
}
