/*
 * Keeps an owned, ordered list of certificate identifiers, each holding a certificate digest plus
 * the issuer name and serial number. The addCertificate overloads build an entry from an X.509
 * certificate and append it, returning its index or -1 for a null certificate; add takes a
 * ready-made entry instead. hasCertificate scans the entries in order and returns the first
 * matching index. Entries are freed by delete, clear and Destroy, so callers must not free an
 * entry this list still holds.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.TObject;

public class TElXMLCertIDList extends TObject
{
	
	/**
	 * Holds TElXMLCertID entries that this list owns and frees.
	 */
	protected ArrayList FCertIDs = new ArrayList();  // OF TElXMLCertID;
	/**
	 * Walks indexes 0 to count-1 through the decrement-then-increment loop and returns the first
	 * index whose entry matches, or -1 for a null certificate or no match; with three entries
	 * where only index 2 matches, it returns 2.
	 */
	protected final int hasCertificate(TElX509Certificate ACertificate, boolean LiberalMode)	{
		int lastIndex = 0;
		int index = 0;
		int result = 0;
		result = -1;
		if (ACertificate != null)
		{
			lastIndex = FCertIDs.getCount() - 1;
			index = 0;
			if (lastIndex >= index)
			{
				index--;
				do
				{
					index++;
					if (((TElXMLCertID)(FCertIDs.getItem(index))).isMatch(ACertificate, LiberalMode))
					{
						result = index;
						return result;
					}
				}
				while (!(lastIndex <= index));
			}
		}
		return result;
	}
	
	public final int getCount()	{
		int unusedIndex = 0;
		int result = FCertIDs.getCount();
		return result;
	}
	
	public final TElXMLCertID getCertID(int Index)	{
		TElXMLCertID result = null;
		// Valid indexes run from 0 to count-1; with three entries, Index 3 or -1 raises
		// EElXMLAdESError.
		if (Index < 0 || getCount() <= Index)
		{
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		}
		result = (TElXMLCertID)(FCertIDs.getItem(Index));
		return result;
	}
	
	@Override
	public void Destroy()	{
		Object[] tempVar = new Object[1];
		// Entries are freed before the list itself, because clear reads FCertIDs without a null
		// check.
		clear();
		tempVar[0] = FCertIDs;
		// freeAndNil frees the list and clears the array slot, which is copied back so the field
		// ends up null.
		SBUtils.freeAndNil(tempVar);
		FCertIDs = (ArrayList)tempVar[0];
		super.Destroy();
	}
	
	/**
	 * Always uses SHA-1 for the digest and a non-hex serial number; the version only goes to the
	 * new entry.
	 */
	public final int addCertificate(TElX509Certificate ACertificate, short AXAdESVersion)	{
		int result = 0;
		TElXMLCertID CertID = null;
		if (ACertificate != null)
		{
			CertID = new TElXMLCertID(AXAdESVersion);
			CertID.getCertDigest().setDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1");
			CertID.getCertDigest().setDigestValue(SBUtils.digestToBinary160(ACertificate.getHashSHA1()));
			CertID.getIssuerSerial().setSerialNumber(ACertificate.getSerialNumber());
			CertID.getIssuerSerial().setHexSerialNumber(false);
			CertID.getIssuerSerial().getIssuerRDN().assign(ACertificate.getIssuerRDN());
			result = FCertIDs.add(CertID);
		}
		else
		{
			result = -1;
		}
		return result;
	}
	
	public final int addCertificate(TElX509Certificate ACertificate, short DigestMethod, short AXAdESVersion)	{
		int unusedIndex = 0;
		// Same as the four-argument form with HexSerialNumber false.
		int result = addCertificate(ACertificate, DigestMethod, false, AXAdESVersion);
		return result;
	}
	
	public final int addCertificate(TElX509Certificate ACertificate, short DigestMethod, boolean HexSerialNumber, short AXAdESVersion)	{
		int result = 0;
		TElXMLCertID CertID = null;
		TElHashFunction HashFunction = null;
		if (ACertificate != null)
		{
			CertID = new TElXMLCertID(AXAdESVersion);
			try
			{
				CertID.getCertDigest().setDigestMethod(SBXMLSec.digestMethodToURI(DigestMethod));
				// 0 selects MD5, 1 selects SHA-1; any other method hashes the certificate binary
				switch (DigestMethod)
				{
					case 0:
						CertID.getCertDigest().setDigestValue(SBUtils.digestToBinary128(ACertificate.getHashMD5()));
						break;
						
					case 1:
						CertID.getCertDigest().setDigestValue(SBUtils.digestToBinary160(ACertificate.getHashSHA1()));
						break;
						
					default:
						HashFunction = new TElHashFunction(SBXMLSec.digestMethodToHashAlgorithm(DigestMethod), null);
						try
						{
							// Hashes the whole certificate binary, from offset 0 for its reported
							// size.
							HashFunction.update(ACertificate.getCertificateBinary(), 0, ACertificate.getCertificateSize());
							CertID.getCertDigest().setDigestValue(HashFunction.finish());
						}
						finally
						{
							Object[] tempVar = new Object[1];
							tempVar[0] = HashFunction;
							SBUtils.freeAndNil(tempVar);
							HashFunction = (TElHashFunction)tempVar[0];
						}
						break;
				}
				CertID.getIssuerSerial().setSerialNumber(ACertificate.getSerialNumber());
				CertID.getIssuerSerial().setHexSerialNumber(HexSerialNumber);
				CertID.getIssuerSerial().getIssuerRDN().assign(ACertificate.getIssuerRDN());
			}
			catch (Throwable e)
			{
				// A partly built entry is freed and the error rethrown, so the list only grows
				// once every field has been set.
				Object[] tempVar = new Object[1];
				tempVar[0] = CertID;
				SBUtils.freeAndNil(tempVar);
				CertID = (TElXMLCertID)tempVar[0];
				throw e;
			}
			
			result = FCertIDs.add(CertID);
		}
		else
		{
			result = -1;
		}
		return result;
	}
	
	public final int hasCertificate(TElX509Certificate ACertificate)	{
		int unusedIndex = 0;
		int result = hasCertificate(ACertificate, false);
		return result;
	}
	
	public final int add(TElXMLCertID ACertID)	{
		int result = 0;
		if (ACertID == null)
		{
			result = -1;
		}
		else
		{
			result = FCertIDs.add(ACertID);
		}
		return result;
	}
	
	/**
	 * Passes the entry straight to the list, without the null check that add applies.
	 */
	public final void insert(int Index, TElXMLCertID ACertID)	{
		FCertIDs.insert(Index, ACertID);
	}
	
	public final void delete(int Index)	{
		if (Index < 0 || getCount() <= Index)
		{
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		}
		if (FCertIDs.getItem(Index) != null)
			((TElXMLCertID)(FCertIDs.getItem(Index))).Free();
		FCertIDs.removeAt(Index);
	}
	
	public final void clear()	{
		int lastIndex = 0;
		int index = 0;
		lastIndex = FCertIDs.getCount() - 1;
		index = 0;
		if (lastIndex >= index)
		{
			index--;
			do
			{
				index++;
				if (FCertIDs.getItem(index) != null)
					((TElXMLCertID)(FCertIDs.getItem(index))).Free();
				// Each slot is nulled right after freeing, so no freed entry stays reachable
				// before the list is emptied.
				FCertIDs.setItem(index, null);
			}
			while (!(lastIndex <= index));
		}
		((java.util.ArrayList)FCertIDs).clear(); 
	}
	
	public static void fpc_init_typed_consts_helper()	{
	}
	
	static 
	{
		fpc_init_typed_consts_helper();
	}
}
