// Stand-in for ObnoRix.Base's TElX509Certificate, which can't be had here: an X.509 certificate
// read from DER (BouncyCastle parses it, the JDK gives its key), optionally with its private key.
package ObnoRix.Base;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.freepascal.rtl.TObject;

public class TElX509Certificate extends TObject
{
	protected byte[] FData;
	protected Certificate FCert;
	protected X509Certificate FJavaCert;
	protected PrivateKey FPrivateKey;
	protected TElPublicKeyMaterial FKeyMaterial;
	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	public TElX509Certificate(TSBBaseObject Owner)
	{
	}

	public TElX509Certificate()
	{
	}

	public void loadFromBuffer(byte[] Buffer)
	{
		loadFromBuffer(Buffer, 0, Buffer == null ? 0 : Buffer.length);
	}

	/** Parses one DER certificate; a private key loaded before is dropped. */
	public void loadFromBuffer(byte[] Buffer, int Offset, int Size)
	{
		byte[] data = java.util.Arrays.copyOfRange(Buffer, Offset, Offset + Size);
		try
		{
			Certificate cert = Certificate.getInstance(data);
			X509Certificate javaCert = (X509Certificate)CertificateFactory.getInstance("X.509", PKIStandInUtils.BC)
				.generateCertificate(new ByteArrayInputStream(data));
			FData = data;
			FCert = cert;
			FJavaCert = javaCert;
			FPrivateKey = null;
			FKeyMaterial = null;
		}
		catch (Exception e)
		{
			throw new EObnoRixError(0x4101, "Invalid certificate data: " + e.getMessage(), e);
		}
	}

	/** Loads the certificate's private key from a DER PKCS#8 PrivateKeyInfo. */
	public void loadKeyFromBuffer(byte[] Buffer, int Offset, int Size)
	{
		checkLoaded();
		try
		{
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(java.util.Arrays.copyOfRange(Buffer, Offset, Offset + Size));
			FPrivateKey = KeyFactory.getInstance(FJavaCert.getPublicKey().getAlgorithm(), PKIStandInUtils.BC).generatePrivate(spec);
			FKeyMaterial = null;
		}
		catch (Exception e)
		{
			throw new EObnoRixError(0x4102, "Invalid private key data: " + e.getMessage(), e);
		}
	}

	protected final void checkLoaded()
	{
		if (FCert == null)
			throw new EObnoRixError(0x4103, "No certificate loaded");
	}

	public byte[] getCertificateBinary()
	{
		return FData == null ? new byte[0] : FData;
	}

	public int getCertificateSize()
	{
		return FData == null ? 0 : FData.length;
	}

	public TElRelativeDistinguishedName getIssuerRDN()
	{
		TElRelativeDistinguishedName result = new TElRelativeDistinguishedName();
		if (FCert != null)
			PKIStandInUtils.nameToRDN(FCert.getIssuer(), result);
		return result;
	}

	public TElRelativeDistinguishedName getSubjectRDN()
	{
		TElRelativeDistinguishedName result = new TElRelativeDistinguishedName();
		if (FCert != null)
			PKIStandInUtils.nameToRDN(FCert.getSubject(), result);
		return result;
	}

	/** The serial number as the big-endian two's-complement octets of its DER INTEGER. */
	public byte[] getSerialNumber()
	{
		checkLoaded();
		return FCert.getSerialNumber().getValue().toByteArray();
	}

	public TElCertificateExtensions getExtensions()
	{
		checkLoaded();
		return new TElCertificateExtensions(FCert.getTBSCertificate().getExtensions());
	}

	/** The SHA-1 digest of the DER encoding. */
	public byte[] getHashSHA1()
	{
		checkLoaded();
		return PKIStandInUtils.digest("SHA-1", FData);
	}

	/** The MD5 digest of the DER encoding. */
	public byte[] getHashMD5()
	{
		checkLoaded();
		return PKIStandInUtils.digest("MD5", FData);
	}

	public boolean getPrivateKeyExists()
	{
		return FPrivateKey != null;
	}

	/** The key's algorithm: 0 RSA, 11 RSA-PSS, 12 RSA-OAEP, 4 DSA, 6 DH, 21 EC, 23 GOST R 34.10-94, 25 GOST R 34.10-2001; -1 for others. */
	public int getPublicKeyAlgorithm()
	{
		checkLoaded();
		ASN1ObjectIdentifier oid = FCert.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm();
		if (oid.equals(PKCSObjectIdentifiers.rsaEncryption))
			return 0;
		if (oid.equals(PKCSObjectIdentifiers.id_RSASSA_PSS))
			return 11;
		if (oid.equals(PKCSObjectIdentifiers.id_RSAES_OAEP))
			return 12;
		if (oid.equals(X9ObjectIdentifiers.id_dsa) || oid.equals(OIWObjectIdentifiers.dsaWithSHA1))
			return 4;
		if (oid.equals(X9ObjectIdentifiers.dhpublicnumber) || oid.equals(PKCSObjectIdentifiers.dhKeyAgreement))
			return 6;
		if (oid.equals(X9ObjectIdentifiers.id_ecPublicKey))
			return 21;
		if (oid.equals(CryptoProObjectIdentifiers.gostR3410_94))
			return 23;
		if (oid.equals(CryptoProObjectIdentifiers.gostR3410_2001))
			return 25;
		return -1;
	}

	/** The public key, with the private key when one was loaded. */
	public TElPublicKeyMaterial getKeyMaterial()
	{
		checkLoaded();
		if (FKeyMaterial == null)
			FKeyMaterial = TElPublicKeyMaterial.fromJavaKeys(FJavaCert.getPublicKey(), FPrivateKey);
		return FKeyMaterial;
	}

	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		FCryptoProviderManager = Value;
	}

	public X509Certificate getJavaCertificate()
	{
		return FJavaCert;
	}

	public PrivateKey getJavaPrivateKey()
	{
		return FPrivateKey;
	}

	public PublicKey getJavaPublicKey()
	{
		return FJavaCert == null ? null : FJavaCert.getPublicKey();
	}

	Certificate getBCCertificate()
	{
		return FCert;
	}

	/** A separate object for the same certificate, with the private key if CopyPrivateKey. */
	TElX509Certificate copy(boolean CopyPrivateKey)
	{
		TElX509Certificate result = new TElX509Certificate();
		result.FData = FData;
		result.FCert = FCert;
		result.FJavaCert = FJavaCert;
		result.FPrivateKey = CopyPrivateKey ? FPrivateKey : null;
		result.FCryptoProviderManager = FCryptoProviderManager;
		return result;
	}

	/** Certificates are equal when their DER encodings are. */
	@Override
	public boolean equals(Object Other)
	{
		if (this == Other)
			return true;
		if (!(Other instanceof TElX509Certificate) || FData == null)
			return false;
		return java.util.Arrays.equals(FData, ((TElX509Certificate)Other).FData);
	}

	@Override
	public int hashCode()
	{
		return FData == null ? 0 : java.util.Arrays.hashCode(FData);
	}

	/** The extensions the callers read: the key identifiers. */
	public static class TElCertificateExtensions
	{
		protected Extensions FExtensions;

		TElCertificateExtensions(Extensions AExtensions)
		{
			FExtensions = AExtensions;
		}

		/** Bit 1: authority key identifier present; bit 2: subject key identifier present. */
		public int getIncluded()
		{
			int result = 0;
			if (FExtensions != null)
			{
				if (FExtensions.getExtension(Extension.authorityKeyIdentifier) != null)
					result |= 1;
				if (FExtensions.getExtension(Extension.subjectKeyIdentifier) != null)
					result |= 2;
			}
			return result;
		}

		public TElKeyIdentifierExtension getSubjectKeyIdentifier()
		{
			SubjectKeyIdentifier ski = FExtensions == null ? null : SubjectKeyIdentifier.fromExtensions(FExtensions);
			return new TElKeyIdentifierExtension(ski == null ? new byte[0] : ski.getKeyIdentifier());
		}

		public TElKeyIdentifierExtension getAuthorityKeyIdentifier()
		{
			AuthorityKeyIdentifier aki = FExtensions == null ? null : AuthorityKeyIdentifier.fromExtensions(FExtensions);
			return new TElKeyIdentifierExtension(aki == null || aki.getKeyIdentifier() == null ? new byte[0] : aki.getKeyIdentifier());
		}
	}

	public static class TElKeyIdentifierExtension
	{
		protected byte[] FKeyIdentifier;

		TElKeyIdentifierExtension(byte[] AKeyIdentifier)
		{
			FKeyIdentifier = AKeyIdentifier;
		}

		public byte[] getKeyIdentifier()
		{
			return FKeyIdentifier;
		}
	}
}
