/*
 * Builds an XML Encryption EncryptedData structure from an XML node, a node list or a raw byte
 * buffer, and serializes it into a DOM document. The public encrypt overloads check the configured
 * data type, turn the input into bytes (XML text as UTF-8), and pass them to internalEncrypt.
 * internalEncrypt encrypts with the configured symmetric method and records the cipher value, type
 * or MIME type, algorithm URI and key info. When key encryption is enabled, the content key is
 * either wrapped with a symmetric key-encryption key (KEK) or encrypted with an RSA public key,
 * and stored as an EncryptedKey. Settings go through the setters before encrypt, and save or
 * saveToDocument work only after encrypt has filled FEncryptedData.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBSHA;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TEl3DESSymmetricCrypto;
import ObnoRix.Base.TElAESSymmetricCrypto;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBPublicKeyCryptoEncoding;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.XML.EElXMLEncryptionError;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import java.util.Arrays;

import org.freepascal.rtl.TObject;

public class TElXMLEncryptor extends TElXMLEncProcessor
{
	/**
	 * When true (the constructor default), the KEK data is also written into the KeyInfo of the
	 * generated EncryptedKey; when false, only the key name is written there.
	 */
	protected boolean FIncludeKeyEncryptionKey;
	/**
	 * If this event or FOnFormatText has a handler attached, save and saveToDocument serialize
	 * through a TElXMLFormatter instead of calling saveToXML directly.
	 */
	protected TSBXMLFormatElementEvent FOnFormatElement;
	protected TSBXMLFormatTextEvent FOnFormatText;
	
	/**
	 * Runs the empty helper below once, when the class loads.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * Shared core of every encrypt overload: it takes already serialized plaintext bytes, encrypts
	 * them with FEncryptionMethod and the content key in FKeyData, and records the result and all
	 * algorithm and key metadata. It throws before any encryption if FKeyData is null or is
	 * neither symmetric nor derived key data.
	 */
	protected final void internalEncrypt(byte[] Data)
	{
		byte[] Buf = new byte[0];
		String EncryptionMethodAlgorithm = "";
		byte[] KeyValue = null;
		int KeyLength = 0;
		// The previous result is released and the field set to null through a one-slot array,
		// because freeAndNil clears a reference only through the array it receives; this keeps
		// nothing from an earlier encryption in the field.
		Object[] tempVar = new Object[1];
		tempVar[0] = FEncryptedData;
		SBUtils.freeAndNil(tempVar);
		FEncryptedData = (TElXMLEncryptedData)(tempVar[0]);
		if (FKeyData != null)
		{
			// The two accepted key kinds differ only in the cast used to reach their key material;
			// both end in the same encryptData call.
			if (!(FKeyData instanceof TElXMLKeyInfoSymmetricData) && !(FKeyData instanceof TElXMLKeyInfoDerivedKeyData))
				throw new EElXMLEncryptionError(725777, "Invalid key data.");
			/* get encryption data */
			if (!(FKeyData instanceof TElXMLKeyInfoSymmetricData))
				((TElXMLEncryptedType)getEncryptedData()).getCipherData().setCipherValue(this.encryptData(Data, ((TElXMLKeyInfoDerivedKeyData)FKeyData).getKey(), FEncryptionMethod));
			else
				((TElXMLEncryptedType)getEncryptedData()).getCipherData().setCipherValue(this.encryptData(Data, ((TElXMLKeyInfoSymmetricData)FKeyData).getKey(), FEncryptionMethod));
			/* set encrypted data type */
			if (getEncryptedDataType() == SBXMLSec.xedtElement)
				((TElXMLEncryptedType)getEncryptedData()).setDataType("http://www.w3.org/2001/04/xmlenc#Element");
			else
				if (getEncryptedDataType() == SBXMLSec.xedtContent)
					((TElXMLEncryptedType)getEncryptedData()).setDataType("http://www.w3.org/2001/04/xmlenc#Content");
				else
					if (FMIMEType != null && FMIMEType.length() > 0)
						((TElXMLEncryptedType)getEncryptedData()).setMimeType(FMIMEType);
			/* set encryption method */
			try
			{
				// The URI written to EncryptionMethod depends on the method and, for AES, Camellia
				// and AES-GCM, also on the content key length in bytes.
				switch (FEncryptionMethod)
				{
					case SBXMLSec.xem3DES: 
						EncryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
						break;
					case SBXMLSec.xemAES: 
						// the AES variant follows the key length
						if (!(FKeyData instanceof TElXMLKeyInfoSymmetricData))
							KeyValue = ((TElXMLKeyInfoDerivedKeyData)FKeyData).getKey().getKey();
						else
							KeyValue = ((TElXMLKeyInfoSymmetricData)FKeyData).getKey().getKey();
						KeyLength = KeyValue != null ? KeyValue.length : 0;
						// Worked example: a 16-byte key gives aes128-cbc and 24 bytes gives
						// aes192-cbc. Every other length, including 32 and a null key counted as
						// 0, falls through to aes256-cbc.
						if (KeyLength == 16)
							EncryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
						else
							if (KeyLength == 24)
								EncryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmlenc#aes192-cbc";
							else
								EncryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmlenc#aes256-cbc";
						break;
					case SBXMLSec.xemCamellia: 
						// the Camellia variant follows the key length
						if (!(FKeyData instanceof TElXMLKeyInfoSymmetricData))
							KeyValue = ((TElXMLKeyInfoDerivedKeyData)FKeyData).getKey().getKey();
						else
							KeyValue = ((TElXMLKeyInfoSymmetricData)FKeyData).getKey().getKey();
						KeyLength = KeyValue != null ? KeyValue.length : 0;
						// Same length rule as AES: 16 and 24 bytes pick the 128 and 192 variants,
						// and any other length picks the 256 variant.
						if (KeyLength == 16)
							EncryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#camellia128-cbc";
						else
							if (KeyLength == 24)
								EncryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#camellia192-cbc";
							else
								EncryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#camellia256-cbc";
						break;
					case SBXMLSec.xemDES: 
						EncryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmlenc#des-cbc";
						break;
					case SBXMLSec.xemRC4: 
						EncryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#arcfour";
						// KeySize is the key length in bits (XML Encryption), for example 128 for a
						// 16-byte key.
						if (!(FKeyData instanceof TElXMLKeyInfoSymmetricData))
							KeyValue = ((TElXMLKeyInfoDerivedKeyData)FKeyData).getKey().getKey();
						else
							KeyValue = ((TElXMLKeyInfoSymmetricData)FKeyData).getKey().getKey();
						((TElXMLEncryptedType)getEncryptedData()).getEncryptionMethod().setKeySize((KeyValue != null ? KeyValue.length : 0) << 3);
						break;
					case SBXMLSec.xemSEED: 
						// SEED has one URI whatever the key length.
						EncryptionMethodAlgorithm = "http://www.w3.org/2007/05/xmldsig-more#seed128-cbc";
						break;
					case SBXMLSec.xemAES_GCM: 
						// the AES-GCM variant follows the key length
						if (!(FKeyData instanceof TElXMLKeyInfoSymmetricData))
							KeyValue = ((TElXMLKeyInfoDerivedKeyData)FKeyData).getKey().getKey();
						else
							KeyValue = ((TElXMLKeyInfoSymmetricData)FKeyData).getKey().getKey();
						KeyLength = KeyValue != null ? KeyValue.length : 0;
						// For example, a 32-byte key selects aes256-gcm; the GCM cipher value also
						// starts with the nonce, as built in encryptData.
						if (KeyLength == 16)
							EncryptionMethodAlgorithm = "http://www.w3.org/2009/xmlenc11#aes128-gcm";
						else
							if (KeyLength == 24)
								EncryptionMethodAlgorithm = "http://www.w3.org/2009/xmlenc11#aes192-gcm";
							else
								EncryptionMethodAlgorithm = "http://www.w3.org/2009/xmlenc11#aes256-gcm";
						break;
					// Reaching this branch means the cipher value and data type were already
					// written above, but no algorithm URI or key info is set.
					default: 
						throw new EElXMLEncryptionError(726029, "Unsupported algorithm");
				}
				
				((TElXMLEncryptedType)getEncryptedData()).getEncryptionMethod().setAlgorithm(EncryptionMethodAlgorithm);
				
				/* set key info */
				if (!getEncryptKey())
				{
					((TElXMLEncryptedType)getEncryptedData()).getKeyInfo().setKeyData(FKeyData);
					((TElXMLEncryptedType)getEncryptedData()).getKeyInfo().setKeyName(FKeyName);
				}
				else
				{
					/* include encrypted key */
					if (FKCKeyData == null)
						throw new EElXMLEncryptionError(726026, "No Key Encryption Key (KEK) data available.");
					// In key wrap mode the content key bytes are wrapped under the symmetric KEK;
					// the wrap method must also agree with the KEK length, which keyWrapEncrypt
					// enforces.
					if (getKeyEncryptionType() == SBXMLSec.xetKeyWrap)
					{
						// The Key Encryption Key data should be symmertic if key wrap mode is used
						if (!(FKCKeyData instanceof TElXMLKeyInfoSymmetricData))
							throw new EElXMLEncryptionError(726027, "Invalid Key Encryption Key (KEK) data.");
						
						// This switch only picks the URI; keyWrapEncrypt selects the cipher from
						// the same getKeyWrapMethod value, so both switches must stay in step when
						// a method is added.
						switch (getKeyWrapMethod())
						{
							case SBXMLSec.xwm3DES: 
								EncryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmlenc#kw-tripledes";
								break;
							case SBXMLSec.xwmAES128: 
								EncryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmlenc#kw-aes128";
								break;
							case SBXMLSec.xwmAES192: 
								EncryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmlenc#kw-aes192";
								break;
							case SBXMLSec.xwmAES256: 
								EncryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmlenc#kw-aes256";
								break;
							case SBXMLSec.xwmCamellia128: 
								EncryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#kw-camellia128";
								break;
							case SBXMLSec.xwmCamellia192: 
								EncryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#kw-camellia192";
								break;
							case SBXMLSec.xwmCamellia256: 
								EncryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#kw-camellia256";
								break;
							case SBXMLSec.xwmSEED: 
								EncryptionMethodAlgorithm = "http://www.w3.org/2007/05/xmldsig-more#kw-seed128";
								break;
							default: 
								throw new EElXMLEncryptionError(726033, "Unsupported Key Encryption Key (KEK) algorithm");
						}
						// The wrapped content key becomes the EncryptedKey cipher value further
						// down.
						Buf = keyWrapEncrypt(((TElXMLKeyInfoSymmetricData)FKeyData).getKey().getKey(), ((TElXMLKeyInfoSymmetricData)FKCKeyData).getKey().getKey(), getKeyWrapMethod());
					}
					else
						if (getKeyEncryptionType() == SBXMLSec.xetKeyTransport)
						{
							/* The Key Encryption Key data must be RSA public key */
							// initializing RSA KeyMaterial
							this.updateRSAKeyMaterial(false);
							// A null FRSAKeyMaterial after updateRSAKeyMaterial(false) is reported
							// as invalid KEK data.
							if (FRSAKeyMaterial == null)
								throw new EElXMLEncryptionError(726027, "Invalid Key Encryption Key (KEK) data.");
							
							// Only PKCS#1 v1.5 and OAEP URIs are written; keyTransportEncrypt
							// picks the matching RSA padding from the same method value.
							switch (getKeyTransportMethod())
							{
								case SBXMLSec.xktRSA15: 
									EncryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
									break;
								case SBXMLSec.xktRSAOAEP: 
									EncryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";
									break;
								default: 
									throw new EElXMLEncryptionError(726034, "Unsupported Key Encryption Key (KEK) algorithm");
							}
							// The RSA-encrypted content key; its length comes from the two-pass
							// size query in keyTransportEncrypt.
							Buf = keyTransportEncrypt(((TElXMLKeyInfoSymmetricData)FKeyData).getKey().getKey(), FRSAKeyMaterial, getKeyTransportMethod());
						}
						else
							throw new EElXMLEncryptionError(726032, "Unsupported Key Encryption Key (KEK) algorithm");
					
					((TElXMLEncryptedType)getEncryptedData().getEncryptedKey()).getEncryptionMethod().setAlgorithm(EncryptionMethodAlgorithm);
					/* set digest method and oaep params if needed */
					if (((getKeyEncryptionType() == SBXMLSec.xetKeyTransport) && (getKeyTransportMethod() == SBXMLSec.xktRSAOAEP)))
						if (FRSAKeyMaterial != null)
						{
							// For OAEP the DigestMethod URI follows the hash algorithm code of the
							// RSA key material. An unlisted code throws after the EncryptedKey
							// algorithm has already been set.
							switch (FRSAKeyMaterial.getHashAlgorithm())
							{
								case 28929: 
									EncryptionMethodAlgorithm = "http://www.w3.org/2000/09/xmldsig#sha1";
									break;
								case 28930: 
									EncryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#md5";
									break;
								case 28932: 
									EncryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmlenc#sha256";
									break;
								case 28933: 
									EncryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#sha384";
									break;
								case 28934: 
									EncryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmlenc#sha512";
									break;
								case 28935: 
									EncryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#sha224";
									break;
								
									/* SHA3 */
								case 28943: 
									EncryptionMethodAlgorithm = "http://www.w3.org/2007/05/xmldsig-more#sha3-224";
									break;
								case 28946: 
									EncryptionMethodAlgorithm = "http://www.w3.org/2007/05/xmldsig-more#sha3-256";
									break;
								case 28944: 
									EncryptionMethodAlgorithm = "http://www.w3.org/2007/05/xmldsig-more#sha3-384";
									break;
								case 28945: 
									EncryptionMethodAlgorithm = "http://www.w3.org/2007/05/xmldsig-more#sha3-512";
									break;
								default: 
									throw new EElXMLEncryptionError(725763, "Unsupported hash algorithm");
							}
							((TElXMLEncryptedType)getEncryptedData().getEncryptedKey()).getEncryptionMethod().setDigestMethod(EncryptionMethodAlgorithm);
							((TElXMLEncryptedType)getEncryptedData().getEncryptedKey()).getEncryptionMethod().setOAEPparams(SBUtils.bytesOfString(FRSAKeyMaterial.getStrLabel()));
						}
					((TElXMLEncryptedType)getEncryptedData().getEncryptedKey()).getCipherData().setCipherValue(Buf);
					// Only the KEK data depends on the flag; the key name on the next line is
					// written in both cases.
					if (FIncludeKeyEncryptionKey)
						((TElXMLEncryptedType)getEncryptedData().getEncryptedKey()).getKeyInfo().setKeyData(FKCKeyData);
					((TElXMLEncryptedType)getEncryptedData().getEncryptedKey()).getKeyInfo().setKeyName(FKeyName);
				}
			}
			finally
			{
				// The wrapped key buffer and the URI string are released whether encryption
				// succeeded or threw.
				SBUtils.releaseArray(new byte[][] { Buf });
				SBUtils.releaseString(new String[] { EncryptionMethodAlgorithm });
			}
		}
		else
			throw new EElXMLEncryptionError(725770, "No key data available.");
	}
	
	/**
	 * Encrypts Buf and returns a self-contained cipher value. For AES-GCM it is nonce plus
	 * ciphertext, for block ciphers IV plus ciphertext, and for stream ciphers bare ciphertext.
	 * The crypto object comes from getSymmetricCrypto for the method and the key length.
	 */
	protected final byte[] encryptData(byte[] Buf, TElSymmetricKeyMaterial KeyMaterial, short AMethod)
	{
		byte[] result = new byte[0];
		byte[] Nonce = new byte[0];
		TElSymmetricCrypto Crypto = null;
		int OutSize = 0;
		byte[][] tempResult = new byte[1][];
		result = new byte[0];
		Nonce = new byte[0];
		// A null key is passed as length 0.
		Crypto = this.getSymmetricCrypto(AMethod, KeyMaterial.getKey() != null ? KeyMaterial.getKey().length : 0);
		try
		{
			Crypto.setKeyMaterial(KeyMaterial);
			if (AMethod == SBXMLSec.xemAES_GCM)
			{
				// AES-GCM: the random nonce is placed before the ciphertext
				Nonce = new byte[12];
				// Twelve random bytes form the nonce, and the same array is later copied to the
				// front of the output.
				SBRandom.sbRndGenerate(Nonce, Nonce != null ? Nonce.length : 0);
				Crypto.setNonce(Nonce);
				tempResult[0] = result;
				// The first AEAD call, with an empty buffer and size 0, is used to learn the
				// output size in OutSize. The associated data is Buf with length 0, so no
				// associated data is supplied.
				OutSize = Crypto.encryptAEAD(Buf, 0, 0, Buf, 0, Buf != null ? Buf.length : 0, tempResult, 0, OutSize);
				// Sized so the ciphertext fits after the 12 nonce bytes; if the size call reports
				// 116 bytes, the buffer is 128 bytes.
				result = new byte[(Nonce != null ? Nonce.length : 0) + OutSize];
				tempResult[0] = result;
				OutSize = Crypto.encryptAEAD(Buf, 0, 0, Buf, 0, Buf != null ? Buf.length : 0, tempResult, Nonce != null ? Nonce.length : 0, OutSize);
				result = tempResult[0];
				// The nonce fills bytes 0 to 11 after encryption, which is why the second call
				// writes from offset 12 and not 0.
				SBUtils.sbMove(Nonce, 0, result, 0, Nonce != null ? Nonce.length : 0);
				// Trims to the nonce plus the size reported by the second call, which can be
				// smaller than the allocated buffer.
				result = Arrays.copyOf(result, (Nonce != null ? Nonce.length : 0) + OutSize);
			}
			else
			{
				// Determining output buffer size
				tempResult[0] = result;
				// Size query as in the GCM branch: an empty buffer and size 0 return the needed
				// size in OutSize.
				OutSize = Crypto.encrypt(Buf, 0, Buf != null ? Buf.length : 0, tempResult, 0, OutSize);
				if (!Crypto.getIsStreamCipher())
				{
					// The first BlockSize bytes are reserved for the IV; with a 16-byte block and
					// a reported size of 32, the buffer is 48 bytes and the ciphertext starts at
					// offset 16.
					result = new byte[Crypto.getBlockSize() + OutSize];
					tempResult[0] = result;
					OutSize = Crypto.encrypt(Buf, 0, Buf != null ? Buf.length : 0, tempResult, Crypto.getBlockSize(), OutSize);
					result = tempResult[0];
					// IV is included into the output buffer
					SBUtils.sbMove(KeyMaterial.getIV(), 0, result, 0, Crypto.getBlockSize());
					// Keeps BlockSize bytes of IV plus the ciphertext length reported by the
					// second call.
					result = Arrays.copyOf(result, Crypto.getBlockSize() + OutSize);
				}
				else
				{
					// Stream ciphers carry no IV here, so the output is the ciphertext alone,
					// trimmed to the final size.
					result = new byte[OutSize];
					tempResult[0] = result;
					OutSize = Crypto.encrypt(Buf, 0, Buf != null ? Buf.length : 0, tempResult, 0, OutSize);
					result = tempResult[0];
					result = Arrays.copyOf(result, OutSize);
				}
			}
		}
		finally
		{
			// The crypto object is freed even when encryption throws; for non-GCM methods Nonce is
			// still the empty array when released.
			Object[] tempVar = new Object[1];
			tempVar[0] = Crypto;
			SBUtils.freeAndNil(tempVar);
			Crypto = ((TElSymmetricCrypto)(tempVar[0]));
			SBUtils.releaseArray(new byte[][] { Nonce });
		}
		return result;
	}
	
	/**
	 * Wraps WrappedKey under KeyEncryptionKey with the 64-bit-block key-wrap scheme over a block
	 * cipher in ECB mode with no padding, where Algorithm selects the cipher and key size. The
	 * input must be a positive multiple of 8 bytes; in the multi-block path the output is 8 bytes
	 * longer than the input.
	 */
	protected final byte[] aesKeyWrapEncrypt(int Algorithm, byte[] WrappedKey, byte[] KeyEncryptionKey)
	{
		byte[] result = new byte[0];
		byte[] IV = new byte[0];
		byte[] Buf = new byte[0];
		byte[] AESBuf = new byte[0];
		byte[] AESOutBuf = new byte[0];
		byte[][] tempOut = new byte[1][];
		TElAESSymmetricCrypto Crypto = null;
		TElSymmetricKeyMaterial KeyMaterial = null;
		int i = 0;
		int j = 0;
		int k = 0;
		int OutSize = 0;
		// k counts 64-bit blocks: a 24-byte key gives k = 3. A 20-byte key fails the &7 test and
		// an empty or null key gives k = 0, so both are rejected.
		k = (WrappedKey != null ? (WrappedKey.length) : 0) >>> 3;
		if (((WrappedKey != null ? (WrappedKey.length) : 0) & 7) != 0 || k <= 0)
			throw new EElXMLEncryptionError(726019, "The length of the data in Key Wrap must be 8, 16, 24 and etc. bytes.");
		
		Crypto = new TElAESSymmetricCrypto(Algorithm, TSBSymmetricCryptoMode.cmECB, FCryptoProviderManager, null);
		Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
		KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
		try
		{
			KeyMaterial.setKey(KeyEncryptionKey);
			Crypto.setKeyMaterial(KeyMaterial);
			// Both work buffers are one cipher block. The code fills bytes 0 to 7 with the
			// integrity register and bytes 8 to 15 with one data block, so it relies on a 16-byte
			// block.
			OutSize = Crypto.getBlockSize();
			AESBuf = new byte[OutSize];
			AESOutBuf = new byte[OutSize];
			// a single 64-bit block is encrypted directly
			if (k != 1)
			{
				// init IV
				IV = new byte[8];
				// In Buf, bytes 0 to 7 receive the final integrity value after the loop and data
				// block i (counting from 1) sits at offset 8*i, so the key is copied in at offset
				// 8.
				Buf = new byte[8 + (WrappedKey != null ? (WrappedKey.length) : 0)];
				// IV acts as the running integrity register and starts from the fixed
				// KeyWrap_AES_IV value.
				SBUtils.sbMove(SBXMLEnc.KeyWrap_AES_IV, 0, IV, 0, 8);
				SBUtils.sbMove(WrappedKey, 0, Buf, 8, WrappedKey != null ? (WrappedKey.length) : 0);
				Crypto.initializeEncryption();
				// Six passes over all k blocks give 6*k block encryptions; for k = 3, the step
				// counter tj runs from 1 to 18.
				for (j = 0; j <= 5; j ++ )
					for (i = 1; i <= k; i ++ )
					{
						SBUtils.sbMove(IV, 0, AESBuf, 0, 8);
						SBUtils.sbMove(Buf, i << 3, AESBuf, 8, 8);
						tempOut[0] = AESOutBuf;
						OutSize = Crypto.encryptUpdate(AESBuf, 0, OutSize, tempOut, 0, OutSize);
						AESOutBuf = tempOut[0];
						for (int t = 0; t <= 3; t++ )
							IV[t] = (byte)(AESOutBuf[t] & 0xFF);
						// tj = i + j*k is the step number mixed into the register. Bytes 0 to 3
						// are copied unchanged, because a 32-bit counter has nothing to contribute
						// to the upper half of the 64-bit value.
						int tj = i + (j * k);
						// For t = 4 the shift is 24 and for t = 7 it is 0, so the counter is XORed
						// big-endian into bytes 4 to 7; with tj = 18 only byte 7 changes, by 0x12.
						for (int t = 4; t <= 7; t++ )
							IV[t] = (byte)(((tj >>> ((7 - t) << 3)) & 0xFF) ^ (AESOutBuf[t] & 0xFF));
						// The lower 8 bytes of the cipher output replace data block i in place.
						SBUtils.sbMove(AESOutBuf, 8, Buf, i << 3, 8);
					}
				SBUtils.sbMove(IV, 0, Buf, 0, 8);
				result = Buf;
			}
			else
			{
				// A single 64-bit block is wrapped by one encryption of register value and key
				// together, without the six-pass loop; the result is the whole cipher block.
				SBUtils.sbMove(SBXMLEnc.KeyWrap_AES_IV, 0, AESBuf, 0, 8);
				SBUtils.sbMove(WrappedKey, 0, AESBuf, 8, WrappedKey != null ? (WrappedKey.length) : 0);
				tempOut[0] = AESOutBuf;
				OutSize = Crypto.encrypt(AESBuf, 0, OutSize, tempOut, 0, OutSize);
				AESOutBuf = tempOut[0];
				result = AESOutBuf;
			}
		}
		finally
		{
			// The cipher and key material objects are freed on every exit, including when a size
			// check or encryption throws.
			Object[] tempVar = new Object[1];
			tempVar[0] = Crypto;
			SBUtils.freeAndNil(tempVar);
			Crypto = ((TElAESSymmetricCrypto)(tempVar[0]));
			Object[] tempVar2 = new Object[1];
			tempVar2[0] = KeyMaterial;
			SBUtils.freeAndNil(tempVar2);
			KeyMaterial = ((TElSymmetricKeyMaterial)(tempVar2[0]));
			SBUtils.releaseArray(new byte[][] { IV });
			SBUtils.releaseArray(new byte[][] { Buf });
			SBUtils.releaseArray(new byte[][] { AESBuf });
			SBUtils.releaseArray(new byte[][] { AESOutBuf });
		}
		return result;
	}
	
	/**
	 * Triple DES key wrap: it appends an 8-byte SHA-1 checksum to the key and encrypts in CBC mode
	 * under the KEK with a fresh IV. It then prepends that IV, reverses all bytes, and encrypts
	 * again in CBC mode with the fixed KeyWrap_TripleDES_IV. Only 16, 24 or 32-byte keys are
	 * accepted.
	 */
	protected final byte[] tripleDESKeyWrapEncrypt(byte[] WrappedKey, byte[] KeyEncryptionKey)
	{
		byte[] result = new byte[0];
		byte[] CKS = new byte[0];
		byte[] WKCKS = new byte[0];
		byte[] Buf = new byte[0];
		byte[][] tempOut = new byte[1][];
		TEl3DESSymmetricCrypto Crypto = null;
		TElSymmetricKeyMaterial KeyMaterial = null;
		int Size = 0;
		int i = 0;
		int k = 0;
		int Last = 0;
		short b = 0;
		if ((((WrappedKey != null ? (WrappedKey.length) : 0) == 16) || ((WrappedKey != null ? (WrappedKey.length) : 0) == 24) || ((WrappedKey != null ? (WrappedKey.length) : 0) == 32)) == false)
			throw new EElXMLEncryptionError(726035, "The length of the data in Wrapped Key is either 32, 40 or 48 bytes.");
		// wrap the key
		WKCKS = new byte[(WrappedKey != null ? (WrappedKey.length) : 0) + 8];
		try
		{
			SBUtils.sbMove(WrappedKey, 0, WKCKS, 0, WrappedKey != null ? (WrappedKey.length) : 0);
			// Only the first 8 bytes of the 20-byte SHA-1 digest of the key are used, placed
			// directly after the key bytes.
			CKS = SBUtils.digestToByteArray160(SBSHA.hashSHA1(WrappedKey));
			SBUtils.sbMove(CKS, 0, WKCKS, WrappedKey != null ? (WrappedKey.length) : 0, 8);
			Crypto = new TEl3DESSymmetricCrypto(28675, TSBSymmetricCryptoMode.cmCBC, FCryptoProviderManager, null);
			// No padding is needed because key plus checksum is always 24, 32 or 40 bytes, all
			// multiples of the 8-byte block.
			Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
			KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
			try
			{
				KeyMaterial.setKey(KeyEncryptionKey);
				// generateIV takes a size in bits, hence the shift by 3: an 8-byte block gives 64.
				KeyMaterial.generateIV(Crypto.getBlockSize() << 3);
				Crypto.setKeyMaterial(KeyMaterial);
				Size = WKCKS != null ? (WKCKS.length) : 0;
				// Worked size: a 24-byte key gives WKCKS of 32 bytes and Buf of 8 + 32 = 40 bytes,
				// with the IV first and the ciphertext from offset 8.
				Buf = new byte[Size + Crypto.getBlockSize()];
				tempOut[0] = Buf;
				Size = Crypto.encrypt(WKCKS, 0, Size, tempOut, Crypto.getBlockSize(), Size);
				Buf = tempOut[0];
				SBUtils.sbMove(KeyMaterial.getIV(), 0, Buf, 0, Crypto.getBlockSize());
				// reverse the byte order of the buffer
				k = Buf != null ? (Buf.length) : 0;
				// With k = 40, Last is 19, so bytes 0 to 19 are swapped with bytes 39 down to 20
				// and the whole buffer ends up reversed.
				Last = (k >>> 1) - 1;
				for (i = 0; i <= Last; i ++ )
				{
					k -- ;
					b = (short)(Buf[i] & 0xFF);
					Buf[i] = (byte)(Buf[k] & 0xFF);
					Buf[k] = (byte)b;
				}
				// The second pass uses the fixed wrap IV; the random first-pass IV travels inside
				// the reversed buffer.
				KeyMaterial.setIV(SBStrUtils.sbCopy(SBXMLEnc.KeyWrap_TripleDES_IV));
				Size = Buf != null ? (Buf.length) : 0;
				result = new byte[Size];
				tempOut[0] = result;
				// The output has the same length as the reversed buffer (40 bytes in the example),
				// and no IV is prepended this time.
				Size = Crypto.encrypt(Buf, 0, Size, tempOut, 0, Size);
				result = tempOut[0];
			}
			finally
			{
				Object[] tempVar = new Object[1];
				tempVar[0] = Crypto;
				SBUtils.freeAndNil(tempVar);
				Crypto = ((TEl3DESSymmetricCrypto)(tempVar[0]));
				Object[] tempVar2 = new Object[1];
				tempVar2[0] = KeyMaterial;
				SBUtils.freeAndNil(tempVar2);
				KeyMaterial = ((TElSymmetricKeyMaterial)(tempVar2[0]));
			}
		}
		finally
		{
			// The intermediate buffers are released on every exit, after the inner finally has
			// freed the crypto objects.
			SBUtils.releaseArray(new byte[][] { WKCKS });
			SBUtils.releaseArray(new byte[][] { Buf });
			SBUtils.releaseArray(new byte[][] { CKS });
		}
		return result;
	}
	
	/**
	 * Dispatches a key wrap: triple DES goes to tripleDESKeyWrapEncrypt, and every other listed
	 * method requires an exact KEK length and passes its cipher code to aesKeyWrapEncrypt.
	 */
	protected final byte[] keyWrapEncrypt(byte[] WrappedKey, byte[] KeyEncryptionKey, short AMethod)
	{
		byte[] result = new byte[0];
		int Algorithm = 0;
		switch (AMethod)
		{
			case SBXMLSec.xwm3DES: 
				result = tripleDESKeyWrapEncrypt(WrappedKey, KeyEncryptionKey);
				break;
			// Worked example: xwmAES192 with a 24-byte KEK selects 28678, while the same method
			// with a 32-byte KEK matches no branch and raises the key wrap error.
			case SBXMLSec.xwmAES128: 
			case SBXMLSec.xwmAES192: 
			case SBXMLSec.xwmAES256: 
			case SBXMLSec.xwmCamellia128: 
			case SBXMLSec.xwmCamellia192: 
			case SBXMLSec.xwmCamellia256: 
			case SBXMLSec.xwmSEED: 
				// verify the KeyEncryptionKey length
				if ((KeyEncryptionKey != null ? (KeyEncryptionKey.length) : 0) == 16 && AMethod == SBXMLSec.xwmAES128)
					Algorithm = 28677; // AES-128
				else if ((KeyEncryptionKey != null ? (KeyEncryptionKey.length) : 0) == 24 && AMethod == SBXMLSec.xwmAES192)
					Algorithm = 28678; // AES-192
				else if ((KeyEncryptionKey != null ? (KeyEncryptionKey.length) : 0) == 32 && AMethod == SBXMLSec.xwmAES256)
					Algorithm = 28679; // AES-256
				else if ((KeyEncryptionKey != null ? (KeyEncryptionKey.length) : 0) == 16 && AMethod == SBXMLSec.xwmCamellia128)
					Algorithm = 28697; // Camellia-128
				else if ((KeyEncryptionKey != null ? (KeyEncryptionKey.length) : 0) == 24 && AMethod == SBXMLSec.xwmCamellia192)
					Algorithm = 28698; // Camellia-192
				else if ((KeyEncryptionKey != null ? (KeyEncryptionKey.length) : 0) == 32 && AMethod == SBXMLSec.xwmCamellia256)
					Algorithm = 28699; // Camellia-256
				else if ((KeyEncryptionKey != null ? (KeyEncryptionKey.length) : 0) == 16 && AMethod == SBXMLSec.xwmSEED)
					Algorithm = 28704; // SEED
				else
					throw new EElXMLEncryptionError(726028, "The Key Wrap method is incorrect for the current Key Encryption Key (KEK).");
				result = aesKeyWrapEncrypt(Algorithm, WrappedKey, KeyEncryptionKey);
				break;
			default: 
				throw new EElXMLEncryptionError(726033, "The Key Wrap method is incorrect.");
		}
		return result;
	}
	
	/**
	 * Encrypts the content key with the RSA key material, using PKCS#1 v1.5 for xktRSA15 and OAEP
	 * for any other method value, with binary input and output.
	 */
	protected final byte[] keyTransportEncrypt(byte[] TransportedKey, TElRSAKeyMaterial RSAKey, short AMethod)
	{
		byte[] result = new byte[0];
		TElRSAPublicKeyCrypto PublicKeyCrypto = null;
		int Sz = 0;
		PublicKeyCrypto = new TElRSAPublicKeyCrypto(FCryptoProviderManager, null);
		try
		{
			PublicKeyCrypto.setKeyMaterial(RSAKey);
			PublicKeyCrypto.setInputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
			PublicKeyCrypto.setOutputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
			if (AMethod == SBXMLSec.xktRSA15)
				PublicKeyCrypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
			else
				PublicKeyCrypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktOAEP);
			// The call with the empty result array and Sz of 0 is used to get the required size in
			// Sz. The second call fills a buffer of that size, and the result is trimmed to the
			// size that call reports.
			Sz = PublicKeyCrypto.encrypt(TransportedKey, 0, TransportedKey != null ? (TransportedKey.length) : 0, result, 0, Sz);
			result = new byte[Sz];
			Sz = PublicKeyCrypto.encrypt(TransportedKey, 0, TransportedKey != null ? (TransportedKey.length) : 0, result, 0, Sz);
			result = Arrays.copyOf(result, Sz);
		}
		finally
		{
			// The RSA crypto object is freed even when encryption throws.
			Object[] tempVar = new Object[1];
			tempVar[0] = PublicKeyCrypto;
			SBUtils.freeAndNil(tempVar);
			PublicKeyCrypto = ((TElRSAPublicKeyCrypto)(tempVar[0]));
		}
		return result;
	}
	
	/**
	 * The event holders are created here so save and saveToDocument can test method.code without
	 * null checks; inclusion of the KEK defaults to true.
	 */
	public TElXMLEncryptor(TObject AOwner)
	{
		super(AOwner);
		FOnFormatElement = new TSBXMLFormatElementEvent();
		FOnFormatText = new TSBXMLFormatTextEvent();
		FIncludeKeyEncryptionKey = true;
	}
	
	/**
	 * Creates an encryptor with no owner.
	 */
	public TElXMLEncryptor()
	{
		this(null);
	}
	
	/**
	* Encrypts the data from XML node
	* Parameters:
	*  Data             The XML node
	* 
	*/
	public final void encrypt(TElXMLDOMNode Data)
	{
		String text = "";
		byte[] Buf = new byte[0];
		
		try
		{
			// The license is checked before the node is examined.
			SBUtils.checkLicenseKey();
			if (SBUtils.swSPackageIncluded(4) == false)
				throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
			// tickCounter is called unless the masked getTimeLen value equals exactly 1.
			if (1L - (SBUtils.getTimeLen() & 0xFFFFFFFFL) != 0L)
				SBXMLSec.tickCounter();
			if (Data == null)
				throw new EElXMLEncryptionError(725004, "No XML node available.");
			/* get node body */
			switch (getEncryptedDataType())
			{
				// Element mode needs a DOM element and encrypts its outer XML, including the
				// element's own start and end tags.
				case SBXMLSec.xedtElement: 
					if (!(Data instanceof TElXMLDOMElement))
						throw new EElXMLEncryptionError(725006, "No XML element available.");
					text = ((TElXMLDOMElement)Data).getOuterXML();
					break;
				// Content mode rejects attributes; an element contributes only its inner XML (its
				// children), and any other node contributes its outer XML.
				case SBXMLSec.xedtContent: 
					if ((Object)Data instanceof TElXMLDOMAttr)
						throw new EElXMLEncryptionError(726040, "Cann't encrypt attribute.");
					if (!(Data instanceof TElXMLDOMElement))
						text = Data.getOuterXML();
					else
						text = ((TElXMLDOMElement)Data).getInnerXML();
					break;
				// Every other data type value is refused for node input.
				default: 
					throw new EElXMLEncryptionError(726020, "xedtExternal mode not allowed for Node encryption");
			}
			/* call internal encryption procedure */
			Buf = SBStrUtils.strToUTF8(text);
			// The plaintext is the UTF-8 encoding of the collected XML text.
			internalEncrypt(Buf);
		}
		finally
		{
			// The buffer and text are released whether encryption succeeded or threw.
			SBUtils.releaseArray(new byte[][] { Buf });
			SBUtils.releaseString(new String[] { text });
		}
	}
	
	/**
	* Encrypts the data from the XML node list
	* Parameters:
	*  Data             The XML node list
	* 
	*/
	public final void encrypt(TElXMLDOMNodeList Data)
	{
		String text = "";
		byte[] Buf = new byte[0];
		int i = 0;
		try
		{
			if (Data == null)
				throw new EElXMLEncryptionError(725005, "No XML node list available.");
			// Node lists are accepted only in content mode; each other data type raises its own
			// error.
			if (getEncryptedDataType() == SBXMLSec.xedtElement)
				throw new EElXMLEncryptionError(726022, "xedtElement mode not allowed for Node list encryption");
			if (getEncryptedDataType() != SBXMLSec.xedtContent)
				throw new EElXMLEncryptionError(726021, "xedtExternal mode not allowed for Node list encryption");
			// An empty list is rejected before any text is built.
			if (Data.getLength() <= 0)
				throw new EElXMLEncryptionError(725007, "No XML node available.");
			text = "";
			// Items are concatenated in list order with no separator; for example, the nodes <a/>
			// and <b/> give "<a/><b/>".
			for (i = 0; i <= Data.getLength() - 1; i ++ )
				text += Data.getItem(i).getOuterXML();
			Buf = SBStrUtils.strToUTF8(text);
			internalEncrypt(Buf);
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { Buf });
			SBUtils.releaseString(new String[] { text });
		}
	}
	
	/**
	* Encrypts the binary buffer data.
	* Parameters:
	*  Data             The binary buffer data.
	* 
	*/
	public final void encrypt(byte[] Data)
	{
		// Binary data is accepted only for data types other than element and content;
		// internalEncrypt then records the MIME type, if set, instead of a Type URI.
		switch (getEncryptedDataType())
		{
			case SBXMLSec.xedtElement: 
				throw new EElXMLEncryptionError(726023, "xedtElement mode not allowed for Binary encryption");
			case SBXMLSec.xedtContent: 
				throw new EElXMLEncryptionError(726024, "xedtContent mode not allowed for Binary encryption");
			default: 
				break;
		}
		// The bytes are encrypted as given, with no text conversion.
		internalEncrypt(Data);
	}
	
	/**
	 * Serializes the last EncryptedData as elements owned by Document and returns the root
	 * element. Unlike saveToDocument, it does not call appendChild, so the caller inserts the
	 * element; it throws if encrypt has not produced a result.
	 */
	public final TElXMLDOMElement save(TElXMLDOMDocument Document)
	{
		TElXMLDOMElement result = null;
		TElXMLFormatter Formatter = null;
		if (FEncryptedData != null)
		{
			// With no handler on either event the object writes itself; if either has a handler,
			// the formatter is used and given both events.
			if ((FOnFormatText.method.code == null) && (FOnFormatElement.method.code == null))
				result = ((TElXMLCustomElement)FEncryptedData).saveToXML(Document);
			else
			{
				Formatter = new TElXMLFormatter();
				Formatter.setOnFormatElement(FOnFormatElement);
				Formatter.setOnFormatText(FOnFormatText);
				try
				{
					// The formatter is freed in the finally block even if building the element
					// throws.
					result = Formatter.appendElement(null, FEncryptedData, Document);
				}
				finally
				{
					Object[] tempVar = new Object[1];
					tempVar[0] = Formatter;
					SBUtils.freeAndNil(tempVar);
					Formatter = ((TElXMLFormatter)(tempVar[0]));
				}
			}
		}
		else
			throw new EElXMLEncryptionError(726025, "EncryptedData not loaded");
		return result;
	}
	
	/**
	 * Same as save, but creates a new document and appends the element as its root.
	 */
	public final TElXMLDOMDocument saveToDocument()
	{
		TElXMLDOMDocument result = null;
		TElXMLFormatter Formatter = null;
		if (FEncryptedData != null)
		{
			result = new TElXMLDOMDocument();
			// This is the same branch on the event handlers as in save.
			if ((FOnFormatText.method.code == null) && (FOnFormatElement.method.code == null))
				result.appendChild(((TElXMLCustomElement)FEncryptedData).saveToXML(result));
			else
			{
				Formatter = new TElXMLFormatter();
				Formatter.setOnFormatElement(FOnFormatElement);
				Formatter.setOnFormatText(FOnFormatText);
				try
				{
					result.appendChild(Formatter.appendElement(null, FEncryptedData, result));
				}
				finally
				{
					Object[] tempVar = new Object[1];
					tempVar[0] = Formatter;
					SBUtils.freeAndNil(tempVar);
					Formatter = ((TElXMLFormatter)(tempVar[0]));
				}
			}
		}
		else
			throw new EElXMLEncryptionError(726025, "EncryptedData not loaded");
		return result;
	}
	
	public TElXMLKeyInfoData getKeyData()
	{
		TElXMLKeyInfoData result = null;
		result = FKeyData;
		return result;
	}
	/**
	 * No check happens here; internalEncrypt rejects key data that is neither symmetric nor
	 * derived.
	 */
	public void setKeyData(TElXMLKeyInfoData value)
	{
		FKeyData = value;
	}
	
	public boolean getEncryptKey()
	{
		boolean result = false;
		result = FEncryptKey;
		return result;
	}
	/**
	 * When true, internalEncrypt wraps or transports the content key with the KEK according to the
	 * key encryption type, instead of putting the key data into KeyInfo.
	 */
	public void setEncryptKey(boolean value)
	{
		FEncryptKey = value;
	}
	
	public String getKeyName()
	{
		String result = "";
		result = FKeyName;
		return result;
	}
	/**
	 * This name is written to the KeyInfo of EncryptedData, or to that of EncryptedKey when key
	 * encryption is on.
	 */
	public void setKeyName(String value)
	{
		FKeyName = value;
	}
	
	public short getEncryptedDataType()
	{
		short result = 0;
		result = FEncryptedDataType;
		return result;
	}
	/**
	 * Decides which encrypt overload is accepted and whether a Type URI or the MIME type is
	 * recorded.
	 */
	public void setEncryptedDataType(short value)
	{
		FEncryptedDataType = value;
	}
	
	public short getEncryptionMethod()
	{
		short result = 0;
		result = FEncryptionMethod;
		return result;
	}
	/**
	 * A value that internalEncrypt does not map to a URI makes encryption end with the unsupported
	 * algorithm error.
	 */
	public void setEncryptionMethod(short value)
	{
		FEncryptionMethod = value;
	}
	
	public short getKeyEncryptionType()
	{
		short result = 0;
		result = FKeyEncryptionType;
		return result;
	}
	/**
	 * Selects key wrap or key transport; it is read only when EncryptKey is true.
	 */
	public void setKeyEncryptionType(short value)
	{
		FKeyEncryptionType = value;
	}
	
	public short getKeyTransportMethod()
	{
		short result = 0;
		result = FKeyTransportMethod;
		return result;
	}
	/**
	 * Read only for key transport; xktRSA15 selects PKCS#1 v1.5 and xktRSAOAEP selects OAEP with
	 * digest and label written out.
	 */
	public void setKeyTransportMethod(short value)
	{
		FKeyTransportMethod = value;
	}
	
	public short getKeyWrapMethod()
	{
		short result = 0;
		result = FKeyWrapMethod;
		return result;
	}
	/**
	 * Must agree with the KEK length, as checked in keyWrapEncrypt.
	 */
	public void setKeyWrapMethod(short value)
	{
		FKeyWrapMethod = value;
	}
	
	public boolean getIncludeKeyEncryptionKey()
	{
		boolean result = false;
		result = FIncludeKeyEncryptionKey;
		return result;
	}
	/**
	 * Controls whether the KEK data is written into the EncryptedKey's KeyInfo.
	 */
	public void setIncludeKeyEncryptionKey(boolean value)
	{
		FIncludeKeyEncryptionKey = value;
	}
	
	public String getMimeType()
	{
		String result = "";
		result = FMIMEType;
		return result;
	}
	/**
	 * Recorded only for data types other than element and content, and only when non-empty.
	 */
	public void setMimeType(String value)
	{
		FMIMEType = value;
	}
	
	public TSBXMLFormatElementEvent getOnFormatElement()
	{
		// Returns a new event object filled from the field with fpcDeepCopy, not the field itself.
		TSBXMLFormatElementEvent result = new TSBXMLFormatElementEvent();
		FOnFormatElement.fpcDeepCopy(result);
		return result;
	}
	public void setOnFormatElement(TSBXMLFormatElementEvent value)
	{
		// The field object from the constructor stays in place and is filled from value; value
		// must not be null.
		value.fpcDeepCopy(FOnFormatElement);
	}
	
	public TSBXMLFormatTextEvent getOnFormatText()
	{
		TSBXMLFormatTextEvent result = new TSBXMLFormatTextEvent();
		FOnFormatText.fpcDeepCopy(result);
		return result;
	}
	public void setOnFormatText(TSBXMLFormatTextEvent value)
	{
		value.fpcDeepCopy(FOnFormatText);
	}
	
	/**
	 * Empty; the static initializer calls it once.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}
	
}
