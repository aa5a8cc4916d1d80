// Stand-in for ObnoRix.Base's TElECKeyMaterial, which can't be had here: an elliptic curve key with
// its domain (named curve OID or explicit prime / binary field parameters) and its public point;
// the key itself is a JDK or BouncyCastle key object.
package ObnoRix.Base;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ECPoint;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.field.PolynomialExtensionField;

public class TElECKeyMaterial extends TElPublicKeyMaterial
{
	protected byte[] FCurveOID;
	protected int FFieldType;
	protected int FM;
	protected int FK1;
	protected int FK2;
	protected int FK3;
	protected byte[] FP;
	protected byte[] FA;
	protected byte[] FB;
	protected byte[] FX;
	protected byte[] FY;
	protected byte[] FN;
	protected int FH;
	protected byte[] FSeed;
	protected int FHashAlgorithm;
	protected byte[] FQX;
	protected byte[] FQY;

	public TElECKeyMaterial()
	{
		clearFields();
	}

	public TElECKeyMaterial(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		super(Manager, CryptoProvider);
		clearFields();
	}

	protected void clearFields()
	{
		FCurveOID = new byte[0];
		FFieldType = 24577;
		FM = 0;
		FK1 = 0;
		FK2 = 0;
		FK3 = 0;
		FP = new byte[0];
		FA = new byte[0];
		FB = new byte[0];
		FX = new byte[0];
		FY = new byte[0];
		FN = new byte[0];
		FH = 0;
		FSeed = new byte[0];
		FHashAlgorithm = 0;
		FQX = new byte[0];
		FQY = new byte[0];
	}

	@Override
	public void clear()
	{
		super.clear();
		clearFields();
	}

	/** Generates a key pair on the curve set (by OID or explicitly). */
	public void generate()
	{
		try
		{
			KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", CryptoStandInUtils.BC);
			gen.initialize(javaSpec(domain()), CryptoStandInUtils.RANDOM);
			KeyPair pair = gen.generateKeyPair();
			setJavaKeys(pair.getPublic(), pair.getPrivate());
		}
		catch (GeneralSecurityException e)
		{
			throw new EElPublicKeyCryptoError(e.getMessage());
		}
	}

	/** The curve: named by FCurveOID, else built from the explicit fields; null when none is set. */
	protected X9ECParameters domain()
	{
		if (FCurveOID.length > 0)
		{
			X9ECParameters x9 = ECNamedCurveTable.getByOID(CryptoStandInUtils.toOID(FCurveOID));
			if (x9 == null)
				throw new EElPublicKeyCryptoError("Unsupported elliptic curve " + CryptoStandInUtils.toOID(FCurveOID).getId());
			return x9;
		}
		if ((FP.length == 0) && (FM == 0))
			return null;
		BigInteger n = (FN.length == 0) ? null : CryptoStandInUtils.toBigInteger(FN);
		BigInteger h = BigInteger.valueOf((FH == 0) ? 1 : FH);
		ECCurve curve;
		if (FFieldType == 24578)
		{
			if (FK1 == 0)
				throw new EElPublicKeyCryptoError("Unsupported elliptic curve field type");
			curve = new ECCurve.F2m(FM, FK1, FK2, FK3, CryptoStandInUtils.toBigInteger(FA), CryptoStandInUtils.toBigInteger(FB), n, h);
		}
		else
			curve = new ECCurve.Fp(CryptoStandInUtils.toBigInteger(FP), CryptoStandInUtils.toBigInteger(FA), CryptoStandInUtils.toBigInteger(FB), n, h);
		ECPoint g = curve.createPoint(CryptoStandInUtils.toBigInteger(FX), CryptoStandInUtils.toBigInteger(FY));
		return new X9ECParameters(curve, new X9ECPoint(g, false), n, h, (FSeed.length == 0) ? null : FSeed);
	}

	protected ECParameterSpec javaSpec(X9ECParameters X9)
	{
		if (X9 == null)
			throw new EElPublicKeyCryptoError("No elliptic curve");
		if (FCurveOID.length > 0)
			return new ECNamedCurveParameterSpec(CryptoStandInUtils.toOID(FCurveOID).getId(), X9.getCurve(), X9.getG(), X9.getN(), X9.getH(), X9.getSeed());
		return new ECParameterSpec(X9.getCurve(), X9.getG(), X9.getN(), X9.getH(), X9.getSeed());
	}

	/** Copies the explicit parameters of a curve into the fields. */
	protected void fillFromDomain(X9ECParameters X9)
	{
		ECCurve curve = X9.getCurve();
		int size = (curve.getFieldSize() + 7) >> 3;
		if (curve instanceof ECCurve.AbstractF2m)
		{
			// reduction polynomial x^m + x^k3 + x^k2 + x^k1 + 1 (or x^m + x^k1 + 1)
			int[] exps = ((PolynomialExtensionField)curve.getField()).getMinimalPolynomial().getExponentsPresent();
			FFieldType = 24578;
			FM = exps[exps.length - 1];
			FK1 = exps[1];
			FK2 = (exps.length == 5) ? exps[2] : 0;
			FK3 = (exps.length == 5) ? exps[3] : 0;
			FP = new byte[0];
		}
		else
		{
			FFieldType = 24577;
			FM = 0;
			FK1 = 0;
			FK2 = 0;
			FK3 = 0;
			FP = CryptoStandInUtils.unsigned(curve.getField().getCharacteristic());
		}
		FA = CryptoStandInUtils.unsigned(curve.getA().toBigInteger(), size);
		FB = CryptoStandInUtils.unsigned(curve.getB().toBigInteger(), size);
		ECPoint g = X9.getG().normalize();
		FX = CryptoStandInUtils.unsigned(g.getAffineXCoord().toBigInteger(), size);
		FY = CryptoStandInUtils.unsigned(g.getAffineYCoord().toBigInteger(), size);
		FN = CryptoStandInUtils.unsigned(X9.getN());
		FH = (X9.getH() == null) ? 0 : X9.getH().intValue();
		FSeed = (X9.getSeed() == null) ? new byte[0] : X9.getSeed();
	}

	@Override
	protected void setJavaKeys(PublicKey Pub, PrivateKey Priv)
	{
		clearFields();
		super.setJavaKeys(Pub, Priv);
		SubjectPublicKeyInfo spki = null;
		AlgorithmIdentifier algId;
		if (Pub != null)
		{
			spki = SubjectPublicKeyInfo.getInstance(Pub.getEncoded());
			algId = spki.getAlgorithm();
		}
		else
			algId = PrivateKeyInfo.getInstance(Priv.getEncoded()).getPrivateKeyAlgorithm();
		X962Parameters params = X962Parameters.getInstance(algId.getParameters());
		X9ECParameters x9;
		if (params.isNamedCurve())
		{
			ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.getInstance(params.getParameters());
			FCurveOID = CryptoStandInUtils.fromOID(oid);
			x9 = domain();
		}
		else if (!params.isImplicitlyCA())
			x9 = X9ECParameters.getInstance(params.getParameters());
		else
			throw new EElPublicKeyCryptoError("Unsupported elliptic curve");
		fillFromDomain(x9);
		ECPoint q;
		if (spki != null)
			q = x9.getCurve().decodePoint(spki.getPublicKeyData().getBytes());
		else
			q = x9.getG().multiply(((java.security.interfaces.ECPrivateKey)Priv).getS());
		setQ(q.normalize());
	}

	protected void setQ(ECPoint Q)
	{
		int size = (Q.getCurve().getFieldSize() + 7) >> 3;
		FQX = CryptoStandInUtils.unsigned(Q.getAffineXCoord().toBigInteger(), size);
		FQY = CryptoStandInUtils.unsigned(Q.getAffineYCoord().toBigInteger(), size);
	}

	/** The public key, built from the curve and the point when it was loaded from values. */
	@Override
	public PublicKey getJavaPublicKey()
	{
		if ((FJavaPublicKey == null) && (FQX.length > 0) && (FQY.length > 0))
		{
			try
			{
				X9ECParameters x9 = domain();
				ECParameterSpec spec = javaSpec(x9);
				ECPoint q = x9.getCurve().createPoint(CryptoStandInUtils.toBigInteger(FQX), CryptoStandInUtils.toBigInteger(FQY));
				FJavaPublicKey = KeyFactory.getInstance("EC", CryptoStandInUtils.BC).generatePublic(new ECPublicKeySpec(q, spec));
			}
			catch (GeneralSecurityException | IllegalArgumentException e)
			{
				throw new EElPublicKeyCryptoError("Invalid public key");
			}
		}
		return FJavaPublicKey;
	}

	@Override
	public boolean getPublicKey()
	{
		return (FJavaPublicKey != null) || ((FQX.length > 0) && (FQY.length > 0));
	}

	/** Splits an encoded point (uncompressed, or compressed on the current curve) into X and Y. */
	protected byte[][] decodePoint(byte[] Enc)
	{
		if ((Enc.length > 1) && (Enc[0] == 4) && (((Enc.length - 1) & 1) == 0))
		{
			int n = (Enc.length - 1) >> 1;
			return new byte[][] { CryptoStandInUtils.copyOf(Enc, 1, n), CryptoStandInUtils.copyOf(Enc, 1 + n, n) };
		}
		X9ECParameters x9 = domain();
		if ((x9 == null) || (Enc.length < 2) || ((Enc[0] != 2) && (Enc[0] != 3)))
			throw new EElPublicKeyCryptoError("Invalid public key");
		try
		{
			ECPoint p = x9.getCurve().decodePoint(Enc).normalize();
			int size = (x9.getCurve().getFieldSize() + 7) >> 3;
			return new byte[][] { CryptoStandInUtils.unsigned(p.getAffineXCoord().toBigInteger(), size), CryptoStandInUtils.unsigned(p.getAffineYCoord().toBigInteger(), size) };
		}
		catch (IllegalArgumentException e)
		{
			throw new EElPublicKeyCryptoError("Invalid public key");
		}
	}

	protected byte[] encodePoint(byte[] X, byte[] Y)
	{
		int n = (getFieldBits() + 7) >> 3;
		n = Math.max(n, Math.max(X.length, Y.length));
		byte[] result = new byte[1 + 2 * n];
		result[0] = 4;
		System.arraycopy(X, 0, result, 1 + n - X.length, X.length);
		System.arraycopy(Y, 0, result, 1 + 2 * n - Y.length, Y.length);
		return result;
	}

	/** Loads the public point (X9.62 encoding) on the curve set. */
	public void loadPublic(byte[] Buffer, int Offset, int Size)
	{
		byte[][] xy = decodePoint(CryptoStandInUtils.copyOf(Buffer, Offset, Size));
		FJavaPublicKey = null;
		FJavaPrivateKey = null;
		FQX = xy[0];
		FQY = xy[1];
	}

	/** Writes the public point uncompressed; with a too small Size, only sets Size to the size needed (0 without a key). */
	public void savePublic(byte[] Buffer, int Offset, TSBInteger Size)
	{
		if ((FQX.length == 0) || (FQY.length == 0))
		{
			Size.value = 0;
			return;
		}
		byte[] enc = encodePoint(FQX, FQY);
		if ((Buffer == null) || (Size.value < enc.length) || (Buffer.length - Offset < enc.length))
		{
			Size.value = enc.length;
			return;
		}
		System.arraycopy(enc, 0, Buffer, Offset, enc.length);
		Size.value = enc.length;
	}

	public int getFieldBits()
	{
		X9ECParameters x9 = null;
		try
		{
			x9 = domain();
		}
		catch (RuntimeException e)
		{
			x9 = null;
		}
		return (x9 == null) ? 0 : x9.getCurve().getFieldSize();
	}

	public byte[] getCurveOID()
	{
		return FCurveOID;
	}

	public void setCurveOID(byte[] Value)
	{
		FCurveOID = (Value == null) ? new byte[0] : Value;
		FJavaPublicKey = null;
		X9ECParameters x9 = (FCurveOID.length > 0) ? ECNamedCurveTable.getByOID(CryptoStandInUtils.toOID(FCurveOID)) : null;
		// an unknown curve fails when the key is used
		if (x9 != null)
			fillFromDomain(x9);
	}

	public int getFieldType()
	{
		return FFieldType;
	}

	public void setFieldType(int Value)
	{
		FFieldType = Value;
		FJavaPublicKey = null;
	}

	public int getM()
	{
		return FM;
	}

	public void setM(int Value)
	{
		FM = Value;
		FJavaPublicKey = null;
	}

	public int getK1()
	{
		return FK1;
	}

	public void setK1(int Value)
	{
		FK1 = Value;
		FJavaPublicKey = null;
	}

	public int getK2()
	{
		return FK2;
	}

	public void setK2(int Value)
	{
		FK2 = Value;
		FJavaPublicKey = null;
	}

	public int getK3()
	{
		return FK3;
	}

	public void setK3(int Value)
	{
		FK3 = Value;
		FJavaPublicKey = null;
	}

	public byte[] getP()
	{
		return FP;
	}

	public void setP(byte[] Value)
	{
		FP = (Value == null) ? new byte[0] : Value;
		FJavaPublicKey = null;
	}

	public byte[] getA()
	{
		return FA;
	}

	public void setA(byte[] Value)
	{
		FA = (Value == null) ? new byte[0] : Value;
		FJavaPublicKey = null;
	}

	public byte[] getB()
	{
		return FB;
	}

	public void setB(byte[] Value)
	{
		FB = (Value == null) ? new byte[0] : Value;
		FJavaPublicKey = null;
	}

	/** The base point, X9.62 uncompressed encoding. */
	public byte[] getBase()
	{
		if ((FX.length == 0) || (FY.length == 0))
			return new byte[0];
		return encodePoint(FX, FY);
	}

	public void setBase(byte[] Value)
	{
		byte[][] xy = decodePoint((Value == null) ? new byte[0] : Value);
		FX = xy[0];
		FY = xy[1];
		FJavaPublicKey = null;
	}

	public byte[] getX()
	{
		return FX;
	}

	public void setX(byte[] Value)
	{
		FX = (Value == null) ? new byte[0] : Value;
		FJavaPublicKey = null;
	}

	public byte[] getY()
	{
		return FY;
	}

	public void setY(byte[] Value)
	{
		FY = (Value == null) ? new byte[0] : Value;
		FJavaPublicKey = null;
	}

	public byte[] getN()
	{
		return FN;
	}

	public void setN(byte[] Value)
	{
		FN = (Value == null) ? new byte[0] : Value;
		FJavaPublicKey = null;
	}

	public int getH()
	{
		return FH;
	}

	public void setH(int Value)
	{
		FH = Value;
		FJavaPublicKey = null;
	}

	public byte[] getSeed()
	{
		return FSeed;
	}

	public void setSeed(byte[] Value)
	{
		FSeed = (Value == null) ? new byte[0] : Value;
	}

	public int getHashAlgorithm()
	{
		return FHashAlgorithm;
	}

	public void setHashAlgorithm(int Value)
	{
		FHashAlgorithm = Value;
	}

	public byte[] getQX()
	{
		return FQX;
	}

	public void setQX(byte[] Value)
	{
		FQX = (Value == null) ? new byte[0] : Value;
		FJavaPublicKey = null;
	}

	public byte[] getQY()
	{
		return FQY;
	}

	public void setQY(byte[] Value)
	{
		FQY = (Value == null) ? new byte[0] : Value;
		FJavaPublicKey = null;
	}
}
