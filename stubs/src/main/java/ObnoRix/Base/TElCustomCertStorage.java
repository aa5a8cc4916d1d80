// Stand-in for ObnoRix.Base's TElCustomCertStorage, which can't be had here: the base of the
// certificate storages, an ordered list of certificates that the storage holds its own copies of.
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public abstract class TElCustomCertStorage extends TObject
{
	protected java.util.ArrayList<TElX509Certificate> FCertificates = new java.util.ArrayList<TElX509Certificate>();
	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	public TElCustomCertStorage()
	{
	}

	/** Adds a copy of Certificate at the end (with its private key if CopyPrivateKey) and answers its index. */
	public int add(TElX509Certificate Certificate, boolean CopyPrivateKey)
	{
		Certificate.checkLoaded();
		FCertificates.add(Certificate.copy(CopyPrivateKey));
		return FCertificates.size() - 1;
	}

	public void remove(int Index)
	{
		FCertificates.remove(Index);
	}

	public void clear()
	{
		FCertificates.clear();
	}

	public int getCount()
	{
		return FCertificates.size();
	}

	public TElX509Certificate getCertificate(int Index)
	{
		return FCertificates.get(Index);
	}

	/** The index of a certificate with the same encoding, or -1. */
	public int indexOf(TElX509Certificate Certificate)
	{
		return FCertificates.indexOf(Certificate);
	}

	public boolean isPresent(TElX509Certificate Certificate)
	{
		return indexOf(Certificate) >= 0;
	}

	public boolean contains(TElX509Certificate Certificate)
	{
		return indexOf(Certificate) >= 0;
	}

	/** Adds every certificate of this storage, with its private key, to Storage. */
	public void exportTo(TElCustomCertStorage Storage)
	{
		for (int i = 0; i < getCount(); i++)
			Storage.add(getCertificate(i), true);
	}

	/** The number of chains: certificates that issued no other certificate of the storage. */
	public int getChainCount()
	{
		int result = 0;
		for (int i = 0; i < getCount(); i++)
			if (isChainHead(i))
				result++;
		return result;
	}

	/** The index of the first (end) certificate of chain Index, or -1. */
	public int getChain(int Index)
	{
		for (int i = 0; i < getCount(); i++)
			if (isChainHead(i) && Index-- == 0)
				return i;
		return -1;
	}

	protected final boolean isChainHead(int Index)
	{
		TElX509Certificate cert = getCertificate(Index);
		for (int j = 0; j < getCount(); j++)
		{
			TElX509Certificate other = getCertificate(j);
			if (j != Index && !other.equals(cert) && PKIStandInUtils.sameName(other.getBCCertificate().getIssuer(), cert.getBCCertificate().getSubject()))
				return false;
		}
		return true;
	}

	/** The index of the first certificate that Lookup matches, or -1. */
	public int findFirst(TElCertificateLookup Lookup)
	{
		for (int i = 0; i < getCount(); i++)
			if (Lookup.isMatch(getCertificate(i)))
				return i;
		return -1;
	}

	/** The index of the certificate whose DER has the SHA-1 digest Digest, or -1. */
	public int findByHashSHA1(byte[] Digest)
	{
		for (int i = 0; i < getCount(); i++)
			if (java.util.Arrays.equals(getCertificate(i).getHashSHA1(), Digest))
				return i;
		return -1;
	}

	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		FCryptoProviderManager = Value;
	}
}
