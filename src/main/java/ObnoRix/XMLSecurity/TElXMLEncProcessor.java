/*
 * Holds the settings and key state for XML encryption: the data type and symmetric method to use,
 * whether and how the content key is itself encrypted, and where the key-encryption key comes
 * from. getSymmetricCrypto turns a method constant and a key length into a configured cipher
 * object. updateRSAKeyMaterial derives RSA key material from whichever key info is set, and
 * records whether that material must be freed here. The encrypted data object is created on first
 * request and shares the processor's crypto provider manager. Destroy releases the encrypted data,
 * any owned RSA material and the MIME string before the parent is destroyed.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.PGP.TElPGPCustomPublicKey;
import ObnoRix.PGP.TElPGPCustomSecretKey;
import ObnoRix.PGP.TElPGPPublicKey;
import ObnoRix.PGP.TElPGPPublicSubkey;
import ObnoRix.PGP.TElPGPSecretKey;
import ObnoRix.PGP.TElPGPSecretSubkey;
import ObnoRix.XML.EElXMLEncryptionError;
import ObnoRix.XML.SBXMLDefs;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElXMLEncProcessor extends TElXMLProcessor
{
	protected String FMIMEType;
	/**
	 * Source of the key-encryption key. Only a reference is kept, so Destroy clears it without
	 * freeing it, and a new value reaches FRSAKeyMaterial only after updateRSAKeyMaterial runs.
	 */
	protected TElXMLKeyInfoData FKCKeyData;
	protected short FEncryptedDataType;
	protected short FEncryptionMethod;
	protected boolean FEncryptKey;
	protected short FKeyEncryptionType;
	protected short FKeyTransportMethod;
	protected short FKeyWrapMethod;
	protected TElXMLEncryptedData FEncryptedData;
	protected TElRSAKeyMaterial FRSAKeyMaterial;
	/**
	 * True when FRSAKeyMaterial was exported from a PGP key and must be freed by this object;
	 * false when it is borrowed from RSA key info or a certificate, which keep ownership.
	 */
	protected boolean FOwnRSAKeyMaterial;
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * Builds a cipher for the method constant AMethod; KeySize is in bytes and matters only for
	 * AES, Camellia and AES-GCM. For example, xemAES with KeySize 24 gives the CBC instance 28678,
	 * while KeySize 20 throws error 726017. The caller receives the instance, which outlives the
	 * factory freed below.
	 */
	protected final TElSymmetricCrypto getSymmetricCrypto(short AMethod, int KeySize)
	{
		TElSymmetricCrypto result = null;
		TElSymmetricCryptoFactory Factory;
		Factory = null;
		// The processor's provider manager is handed to the factory before any instance is
		// created.
		Factory = new TElSymmetricCryptoFactory();
		Factory.setCryptoProviderManager(super.FCryptoProviderManager);
		try 
		{
			// AMethod selects the cipher; the numbers passed to createInstance are algorithm identifiers
			switch (AMethod)
			{
				case SBXMLSec.xem3DES :
					{
						result = Factory.createInstance(28675,TSBSymmetricCryptoMode.cmCBC);
					}
					break;
				case SBXMLSec.xemAES :
					{
						switch (KeySize)
						{
							case 16 :
								result = Factory.createInstance(28677,TSBSymmetricCryptoMode.cmCBC);
								break;
							case 24 :
								result = Factory.createInstance(28678,TSBSymmetricCryptoMode.cmCBC);
								break;
							case 32 :
								result = Factory.createInstance(28679,TSBSymmetricCryptoMode.cmCBC);
								break;
							default:
							throw new EElXMLEncryptionError(726017,"The length of AES key is either 128, 192 or 256 bits.");
						}
					}
					break;
				case SBXMLSec.xemCamellia :
					{
						switch (KeySize)
						{
							case 16 :
								result = Factory.createInstance(28697,TSBSymmetricCryptoMode.cmCBC);
								break;
							case 24 :
								result = Factory.createInstance(28698,TSBSymmetricCryptoMode.cmCBC);
								break;
							case 32 :
								result = Factory.createInstance(28699,TSBSymmetricCryptoMode.cmCBC);
								break;
							default:
							throw new EElXMLEncryptionError(726018,"The length of Camellia key is either 128, 192 or 256 bits.");
						}
					}
					break;
				case SBXMLSec.xemDES :
					{
						result = Factory.createInstance(28674,TSBSymmetricCryptoMode.cmCBC);
					}
					break;
				case SBXMLSec.xemRC4 :
					{
						result = Factory.createInstance(28673,TSBSymmetricCryptoMode.cmDefault);
					}
					break;
				case SBXMLSec.xemSEED :
					{
						result = Factory.createInstance(28704,TSBSymmetricCryptoMode.cmDefault);
					}
					break;
				case SBXMLSec.xemAES_GCM :
					{
						switch (KeySize)
						{
							case 16 :
								result = Factory.createInstance(28677,TSBSymmetricCryptoMode.cmGCM);
								break;
							case 24 :
								result = Factory.createInstance(28678,TSBSymmetricCryptoMode.cmGCM);
								break;
							case 32 :
								result = Factory.createInstance(28679,TSBSymmetricCryptoMode.cmGCM);
								break;
							default:
							throw new EElXMLEncryptionError(726017,"The length of AES key is either 128, 192 or 256 bits.");
						}
						// GCM instances get a tag size of 16 here, before padding is chosen below.
						result.setTagSize(16);
					}
					break;
			}
			// A method constant that matches no case above leaves result null and ends here with
			// error 726029.
			if (result == null)
				throw new EElXMLEncryptionError(726029,"The encryption method is incorrect.");
			// the GCM method uses no padding
			if (AMethod == SBXMLSec.xemAES_GCM)
				result.setPadding(TSBSymmetricCipherPadding.cpNone);
			else
				result.setPadding(TSBSymmetricCipherPadding.cpPKCS5);
		}
		finally
		{
			// freeAndNil takes a one-element array so it can free the object and clear the slot,
			// and the cleared value is read back. Because this runs in finally, the factory is
			// released even when a key length error is thrown.
			Object[] tempObjectArray25 = new Object[1];
			tempObjectArray25[0] = Factory;
			SBUtils.freeAndNil(tempObjectArray25);
			Factory = (TElSymmetricCryptoFactory)tempObjectArray25[0];
		}
		return result;
	}
	
	/**
	 * Replaces FRSAKeyMaterial with RSA material taken from FKCKeyData; SecretKey true asks for
	 * material that has a private part. When no usable RSA key is found, the field ends up null.
	 */
	protected final void updateRSAKeyMaterial(boolean SecretKey)
	{
		TElX509Certificate Cert;
		int i;
		TElPublicKeyMaterial KeyMaterial;
		TElPGPCustomPublicKey PubKey;
		TElPGPCustomSecretKey SecKey;
		Cert = null;
		PubKey = null;
		SecKey = null;
		KeyMaterial = null;
		// Earlier material is released first: borrowed material is only dropped, while owned
		// material is freed.
		if (!FOwnRSAKeyMaterial)
		{
			FOwnRSAKeyMaterial = false;
			FRSAKeyMaterial = null;
		} else
		{
			Object[] tempObjectArray26 = new Object[1];
			tempObjectArray26[0] = FRSAKeyMaterial;
			SBUtils.freeAndNil(tempObjectArray26);
			FRSAKeyMaterial = (TElRSAKeyMaterial)tempObjectArray26[0];
		}
		if (FKCKeyData != null)
		{
			// RSA key info is borrowed as it is, with no check for a private part.
			if (FKCKeyData instanceof TElXMLKeyInfoRSAData)
			{
				FOwnRSAKeyMaterial = false;
				FRSAKeyMaterial = ((TElXMLKeyInfoRSAData)FKCKeyData).getRSAKeyMaterial();
			} else
			if (FKCKeyData instanceof TElXMLKeyInfoX509Data)
			{
				// Without a direct certificate, the storage supplies one: the certificate of the
				// first chain if there are chains, otherwise the certificate at index 0.
				if (((TElXMLKeyInfoX509Data)FKCKeyData).getCertificate() == null)
				{
					if ((((TElXMLKeyInfoX509Data)FKCKeyData).getCertStorage() != null) && (((TElXMLKeyInfoX509Data)FKCKeyData).getCertStorage().getCount() > 0))
					{
						if (((TElXMLKeyInfoX509Data)FKCKeyData).getCertStorage().getChainCount() <= 0)
							Cert = ((TElXMLKeyInfoX509Data)FKCKeyData).getCertStorage().getCertificate(0);
						else
							Cert = ((TElXMLKeyInfoX509Data)FKCKeyData).getCertStorage().getCertificate(((TElXMLKeyInfoX509Data)FKCKeyData).getCertStorage().getChain(0));
						// When a private key is needed and that certificate lacks one, the storage
						// is scanned in order and the first certificate with a private key is
						// used; if none has one, Cert stays null.
						if ((Cert != null) && (SecretKey) && (!Cert.getPrivateKeyExists()))
						{
							Cert = null;
							for (i = 0; i <= ((TElXMLKeyInfoX509Data)FKCKeyData).getCertStorage().getCount() - 1; i++)
							{
								if (((TElXMLKeyInfoX509Data)FKCKeyData).getCertStorage().getCertificate(i).getPrivateKeyExists())
								{
									Cert = ((TElXMLKeyInfoX509Data)FKCKeyData).getCertStorage().getCertificate(i);
									break;
								}
								
							}
						}
					}
				} else
					Cert = ((TElXMLKeyInfoX509Data)FKCKeyData).getCertificate();
				if (Cert != null)
				{
					// The certificate's material is borrowed only when it is RSA and either public
					// material was asked for or a private key is present.
					if ((Cert.getKeyMaterial() instanceof TElRSAKeyMaterial) && ((!SecretKey) || (Cert.getPrivateKeyExists())))
					{
						FOwnRSAKeyMaterial = false;
						FRSAKeyMaterial = (TElRSAKeyMaterial)Cert.getKeyMaterial();
					}
				}
			} else
			if (FKCKeyData instanceof TElXMLKeyInfoPGPData)
			{
				// PGP material is exported into a new object, so it is owned here and freed later.
				FOwnRSAKeyMaterial = true;
				KeyMaterial = null;
				// For public use the set public key is preferred, with a fallback to the public
				// key of the set secret key or subkey.
				if (!SecretKey)
				{
					if (((TElXMLKeyInfoPGPData)FKCKeyData).getPublicKey() == null)
					{
						if (((TElXMLKeyInfoPGPData)FKCKeyData).getSecretKey() == null)
							PubKey = null;
						else
						if (((TElXMLKeyInfoPGPData)FKCKeyData).getSecretKey() instanceof TElPGPSecretKey)
							PubKey = ((TElPGPSecretKey)((TElXMLKeyInfoPGPData)FKCKeyData).getSecretKey()).getPublicKey();
						else
						if (((TElXMLKeyInfoPGPData)FKCKeyData).getSecretKey() instanceof TElPGPSecretSubkey)
							PubKey = ((TElPGPSecretSubkey)((TElXMLKeyInfoPGPData)FKCKeyData).getSecretKey()).getPublicKey();
					} else
						PubKey = ((TElXMLKeyInfoPGPData)FKCKeyData).getPublicKey();
					if (PubKey != null)
						KeyMaterial = PubKey.exportKeyMaterial();
				}
				// Reached for private use, or when no public material came out: the set secret key
				// is used, or else the secret counterpart of the set public key.
				if (KeyMaterial == null)
				{
					if (((TElXMLKeyInfoPGPData)FKCKeyData).getSecretKey() == null)
					{
						if (((TElXMLKeyInfoPGPData)FKCKeyData).getPublicKey() == null)
							SecKey = null;
						else
						if (((TElXMLKeyInfoPGPData)FKCKeyData).getPublicKey() instanceof TElPGPPublicKey)
							SecKey = ((TElPGPPublicKey)((TElXMLKeyInfoPGPData)FKCKeyData).getPublicKey()).getSecretKey();
						else
						if (((TElXMLKeyInfoPGPData)FKCKeyData).getPublicKey() instanceof TElPGPPublicSubkey)
							SecKey = ((TElPGPPublicSubkey)((TElXMLKeyInfoPGPData)FKCKeyData).getPublicKey()).getSecretKey();
					} else
						SecKey = ((TElXMLKeyInfoPGPData)FKCKeyData).getSecretKey();
					if (SecKey != null)
						KeyMaterial = SecKey.exportKeyMaterial(false);
				}
				// Exported material that is not RSA is freed at once, and FRSAKeyMaterial stays
				// null.
				if (KeyMaterial instanceof TElRSAKeyMaterial)
					FRSAKeyMaterial = (TElRSAKeyMaterial)KeyMaterial;
				else
				{
					Object[] tempObjectArray27 = new Object[1];
					tempObjectArray27[0] = KeyMaterial;
					SBUtils.freeAndNil(tempObjectArray27);
					KeyMaterial = (TElPublicKeyMaterial)tempObjectArray27[0];
				}
			}
		}
	}
	
	/**
	 * Creates the encrypted data object on the first call and passes it the processor's provider
	 * manager; later calls return the same instance.
	 */
	public final TElXMLEncryptedData getEncryptedData()
	{
		TElXMLEncryptedData result = null;
		if (FEncryptedData == null)
		{
			FEncryptedData = new TElXMLEncryptedData();
			((TElXMLEncryptedType)FEncryptedData).setCryptoProviderManager(super.FCryptoProviderManager);
		}
		result = FEncryptedData;
		return result;
	}
	
	
	/**
	 * Starts with element data, xem3DES content encryption and key encryption off, with
	 * xetKeyTransport, xktRSA15 and xwm3DES ready for when key encryption is turned on; no key
	 * data or RSA material is set.
	 */
	public TElXMLEncProcessor(TObject AOwner)
	{
		super(AOwner);
		FMIMEType = SBXMLDefs.EmptyXMLString;
		FKCKeyData = null;
		FEncryptedDataType = SBXMLSec.xedtElement;
		FEncryptionMethod = SBXMLSec.xem3DES;
		FEncryptKey = false;
		FKeyEncryptionType = SBXMLSec.xetKeyTransport;
		FKeyTransportMethod = SBXMLSec.xktRSA15;
		FKeyWrapMethod = SBXMLSec.xwm3DES;
		FEncryptedData = null;
		FRSAKeyMaterial = null;
		FOwnRSAKeyMaterial = false;
	}
	
	public TElXMLEncProcessor()
	{
			this(null);
	}
	
	/**
	 * Frees whatever encrypted data object is stored, then releases RSA material according to
	 * FOwnRSAKeyMaterial. Key info data is only dropped, since it is not owned here, and the
	 * parent's Destroy runs last.
	 */
	public void Destroy()
	{
		Object[] tempObjectArray28 = new Object[1];
		tempObjectArray28[0] = FEncryptedData;
		SBUtils.freeAndNil(tempObjectArray28);
		FEncryptedData = (TElXMLEncryptedData)tempObjectArray28[0];
		if (!FOwnRSAKeyMaterial)
			FRSAKeyMaterial = null;
		else
		{
			Object[] tempObjectArray29 = new Object[1];
			tempObjectArray29[0] = FRSAKeyMaterial;
			SBUtils.freeAndNil(tempObjectArray29);
			FRSAKeyMaterial = (TElRSAKeyMaterial)tempObjectArray29[0];
		}
		FKCKeyData = null;
		{
			// The MIME string is released through a one-element array, the same slot-and-read-back
			// pattern used with freeAndNil.
			String[] a30 = new String[1];
			system.fpc_initialize_array_unicodestring(a30,0);
			String[] tempStringArray31 = a30;
			tempStringArray31[0] = FMIMEType;
			SBUtils.releaseString(tempStringArray31);
			FMIMEType = tempStringArray31[0];
		}
		super.Destroy();
	}
	
	public TElXMLKeyInfoData getKeyEncryptionKeyData()
	{
		TElXMLKeyInfoData result = null;
		result = FKCKeyData;
		return result;
	}
	
	public void setKeyEncryptionKeyData(TElXMLKeyInfoData Value)
	{
		FKCKeyData = Value;
	}
	
	/**
	 * Stores the reference as it is; Destroy later frees whatever object this field holds at that
	 * time.
	 */
	public void setEncryptedData(TElXMLEncryptedData Value)
	{
		FEncryptedData = Value;
	}
	/**
	 * Empty, so the static initializer above does nothing beyond calling it.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}
}
