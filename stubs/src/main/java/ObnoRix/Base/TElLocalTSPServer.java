// Stand-in for a time-stamping authority (an RFC 3161 TSA server), which can't be had here: answers
// a DER TimeStampReq with a DER TimeStampResp whose token BouncyCastle's TimeStampResponseGenerator
// signs with the certificate and private key the caller sets. The certificate must carry a
// critical extended key usage of id-kp-timeStamping only (RFC 3161, 2.3). Requests for MD5 or any
// unknown digest are rejected (badAlg), as are requests that can't be read (badDataFormat).
package ObnoRix.Base;

import java.math.BigInteger;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.freepascal.rtl.TObject;

public class TElLocalTSPServer extends TObject
{
	private static final Set<ASN1ObjectIdentifier> ACCEPTED = new HashSet<ASN1ObjectIdentifier>(java.util.Arrays.asList(
		OIWObjectIdentifiers.idSHA1, NISTObjectIdentifiers.id_sha224, NISTObjectIdentifiers.id_sha256,
		NISTObjectIdentifiers.id_sha384, NISTObjectIdentifiers.id_sha512, NISTObjectIdentifiers.id_sha3_224,
		NISTObjectIdentifiers.id_sha3_256, NISTObjectIdentifiers.id_sha3_384, NISTObjectIdentifiers.id_sha3_512));

	protected TElX509Certificate FCertificate;
	// the TSA policy written into each token (an OID under the example arc 2.999)
	protected String FPolicy = "2.999.1";
	protected BigInteger FSerial = BigInteger.valueOf(System.currentTimeMillis());

	public TElLocalTSPServer()
	{
	}

	/** The TSA's certificate; it must hold its private key. */
	public void setCertificate(TElX509Certificate Value)
	{
		FCertificate = Value;
	}

	/** Answers the DER TimeStampReq Request with a DER TimeStampResp stamped now. */
	public synchronized byte[] processRequest(byte[] Request)
	{
		if (FCertificate == null || !FCertificate.getPrivateKeyExists())
			throw new EObnoRixError(0x2101, "The time-stamping authority has no certificate with a private key");
		try
		{
			String keyAlg = FCertificate.getJavaPrivateKey().getAlgorithm();
			String sigAlg = "SHA256with" + ("EC".equals(keyAlg) ? "ECDSA" : keyAlg);
			SignerInfoGenerator signer = new JcaSimpleSignerInfoGeneratorBuilder().setProvider(PKIStandInUtils.BC)
				.build(sigAlg, FCertificate.getJavaPrivateKey(), FCertificate.getJavaCertificate());
			TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(signer,
				new JcaDigestCalculatorProviderBuilder().setProvider(PKIStandInUtils.BC).build()
					.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier(FPolicy));
			tokenGen.addCertificates(new JcaCertStore(java.util.Collections.singletonList(FCertificate.getJavaCertificate())));
			TimeStampResponseGenerator gen = new TimeStampResponseGenerator(tokenGen, ACCEPTED);
			TimeStampRequest req;
			try
			{
				req = new TimeStampRequest(Request);
			}
			catch (Exception e)
			{
				return gen.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat, "Request can't be read").getEncoded();
			}
			FSerial = FSerial.add(BigInteger.ONE);
			return gen.generate(req, FSerial, new Date()).getEncoded();
		}
		catch (EObnoRixError e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new EObnoRixError(0x2102, "Time-stamping failed: " + e.getMessage(), e);
		}
	}
}
