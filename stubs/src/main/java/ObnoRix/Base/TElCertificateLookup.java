// Stand-in for ObnoRix.Base's TElCertificateLookup, which can't be had here: search criteria for
// TElCustomCertStorage.findFirst.
// Criteria bits: 1 issuer, 2 subject, 128 subject key identifier, 1024 serial number, 4096
// certificate hash. Options bits: 1 names match exactly (else the lookup's attributes need only be
// present in the certificate's name), 2 every criterion must match (else any one), 4 names are
// compared as strings.
package ObnoRix.Base;

import java.math.BigInteger;

import org.freepascal.rtl.TObject;

public class TElCertificateLookup extends TObject
{
	protected int FCriteria;
	protected short FOptions;
	protected TElRelativeDistinguishedName FIssuerRDN = new TElRelativeDistinguishedName();
	protected TElRelativeDistinguishedName FSubjectRDN = new TElRelativeDistinguishedName();
	protected byte[] FSubjectKeyIdentifier = new byte[0];
	protected byte[] FSerialNumber = new byte[0];
	protected byte[] FCertificateHash = new byte[0];
	protected int FCertificateHashAlgorithm = 28929;

	public TElCertificateLookup(TSBBaseObject Owner)
	{
	}

	public int getCriteria()
	{
		return FCriteria;
	}

	public void setCriteria(int Value)
	{
		FCriteria = Value;
	}

	public void setOptions(short Value)
	{
		FOptions = Value;
	}

	public TElRelativeDistinguishedName getIssuerRDN()
	{
		return FIssuerRDN;
	}

	public TElRelativeDistinguishedName getSubjectRDN()
	{
		return FSubjectRDN;
	}

	public void setSubjectKeyIdentifier(byte[] Value)
	{
		FSubjectKeyIdentifier = Value == null ? new byte[0] : Value.clone();
	}

	public void setSerialNumber(byte[] Value)
	{
		FSerialNumber = Value == null ? new byte[0] : Value.clone();
	}

	public void setCertificateHash(byte[] Value)
	{
		FCertificateHash = Value == null ? new byte[0] : Value.clone();
	}

	public void setCertificateHashAlgorithm(int Value)
	{
		FCertificateHashAlgorithm = Value;
	}

	boolean isMatch(TElX509Certificate Cert)
	{
		boolean matchAll = (FOptions & 2) != 0;
		int checked = 0;
		int matched = 0;
		if ((FCriteria & 1) != 0)
		{
			checked++;
			if (namesMatch(FIssuerRDN, Cert.getIssuerRDN()))
				matched++;
		}
		if ((FCriteria & 2) != 0)
		{
			checked++;
			if (namesMatch(FSubjectRDN, Cert.getSubjectRDN()))
				matched++;
		}
		if ((FCriteria & 128) != 0)
		{
			checked++;
			if ((Cert.getExtensions().getIncluded() & 2) != 0
				&& java.util.Arrays.equals(FSubjectKeyIdentifier, Cert.getExtensions().getSubjectKeyIdentifier().getKeyIdentifier()))
				matched++;
		}
		if ((FCriteria & 1024) != 0)
		{
			checked++;
			if (FSerialNumber.length > 0 && new BigInteger(1, FSerialNumber).equals(new BigInteger(1, Cert.getSerialNumber())))
				matched++;
		}
		if ((FCriteria & 4096) != 0)
		{
			checked++;
			if (PKIStandInUtils.hashName(FCertificateHashAlgorithm) != null
				&& java.util.Arrays.equals(FCertificateHash, PKIStandInUtils.digest(FCertificateHashAlgorithm, Cert.getCertificateBinary())))
				matched++;
		}
		return checked > 0 && (matchAll ? matched == checked : matched > 0);
	}

	protected final boolean namesMatch(TElRelativeDistinguishedName Wanted, TElRelativeDistinguishedName Actual)
	{
		boolean exact = (FOptions & 1) != 0;
		boolean asStrings = (FOptions & 4) != 0;
		if (exact && Wanted.getCount() != Actual.getCount())
			return false;
		boolean[] used = new boolean[Actual.getCount()];
		for (int i = 0; i < Wanted.getCount(); i++)
		{
			boolean found = false;
			for (int j = 0; j < Actual.getCount() && !found; j++)
			{
				if (used[j] || !java.util.Arrays.equals(Wanted.getOID(i), Actual.getOID(j)))
					continue;
				if (asStrings)
					found = SBRDN.getRDNStringValue(Wanted, i).trim().equalsIgnoreCase(SBRDN.getRDNStringValue(Actual, j).trim());
				else
					found = Wanted.getTag(i) == Actual.getTag(j) && java.util.Arrays.equals(Wanted.getValue(i), Actual.getValue(j));
				used[j] = found;
			}
			if (!found)
				return false;
		}
		return true;
	}
}
