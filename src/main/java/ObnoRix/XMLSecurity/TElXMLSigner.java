/*
 * Builds XML signatures in two stages. internalGenerateSignature fills the in-memory signature
 * structure from the configured fields: method URI, references, key info and XAdES IDs. save then
 * places that structure in a detached, enveloped or enveloping target, refreshes reference
 * digests, canonicalizes SignedInfo, signs it with HMAC, RSA, DSA, ECDSA or GOST (locally or
 * through the remote-sign handler) and writes the SignatureValue back. The asynchronous path
 * splits this work: initiateAsyncSign saves the pre-signed structure and returns a sign request
 * over the SignedInfo hash, and completeAsyncSign later finds the Signature with an empty value
 * and fills it in. The steps share FSignature, FReferences, FKeyMaterial and FSignedInfo, so
 * generation must come before saving. An optional formatter built from the format events is passed
 * through every XML write.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBDCDef;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElDCOperationResponseMessage;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElGOST2001KeyMaterial;
import ObnoRix.Base.TElGOST2001PublicKeyCrypto;
import ObnoRix.Base.TElGOST94KeyMaterial;
import ObnoRix.Base.TElGOST94PublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElRemoteSigningParams;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBPublicKeyCryptoEncoding;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.Base.TSBString;
import ObnoRix.DC.TElDCParameters;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Only the signer's own settings are declared here; the method, references, key material,
 * canonicalization settings and the signature object are fields not declared in this class, so
 * they come from the superclass chain, and methods below read and write them directly.
 */
public class TElXMLSigner extends TElXMLSigProcessor
{
	/**
	 * Optional XAdES helper. When set, its qualifying properties are attached during generation,
	 * and it timestamps data objects while saving and adds unsigned objects in internalTimestamp.
	 */
	protected TElXAdESSigner FXAdESProcessor;
	/**
	 * Decides in internalSaveSignature where the Signature element goes. The constructor sets
	 * enveloped, and the saveDetached, saveEnveloped and saveEnveloping methods overwrite it
	 * before saving.
	 */
	protected short /*TSBSignatureType*/ FSignatureType;
	/**
	 * When true and key data exists, the key data is written into KeyInfo, both during generation
	 * and when completeAsyncSign finishes a pre-signed signature; the constructor sets it to true.
	 */
	protected boolean FIncludeKey;
	protected TSBXMLFormatElementEvent FOnFormatElement;
	protected TSBXMLFormatTextEvent FOnFormatText;
	/**
	 * An assigned handler (method.code not null) makes every sign method pass the computed hash to
	 * this callback instead of using local crypto, and it relaxes the key material checks.
	 */
	protected TSBXMLRemoteSignEvent FOnRemoteSign;
	/**
	 * Created lazily by getRemoteSigningParams and freed in Destroy. It supplies the DSA Q size or
	 * ECDSA field size when a remote signature must be reformatted without local key material, and
	 * it is passed to updateKeyMaterial on the remote path.
	 */
	protected TElRemoteSigningParams FRemoteSigningParams;
	/**
	 * ID given to the Object element that wraps the target content in an enveloping signature.
	 */
	protected String FEnvelopingObjectID;

	static
	{
		fpc_init_typed_consts_helper();
	}

	/**
	 * This method replaces the saved SignatureValue element with one holding the current signature value.
	 */
	protected final void replaceSignatureValue(TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement T;
		// Takes the SignatureValue element written by the last save; the new element is created in
		// the same owner document so it can replace this one in place.
		T = (TElXMLDOMElement) ((TElXMLCustomElement)FSignature.getSignatureValue()).getXMLElement();
		if (T != null)
		{
			// Without a formatter the value is serialized plainly. With one, the formatter first
			// receives a null marker and then the Signature element as context, and it is cleared
			// afterwards so those entries do not affect later writes.
			if (Formatter == null)
				((TElXMLCustomElement)FSignature).getXMLElement().replaceChild((TElXMLDOMNode) ((TElXMLCustomElement)FSignature.getSignatureValue()).saveToXML(T.getOwnerDocument()), (TElXMLDOMNode) T);
			else
			{
				Formatter.push(null);
				Formatter.push((TElXMLDOMElement) ((TElXMLCustomElement)FSignature).getXMLElement());
				((TElXMLCustomElement)FSignature).getXMLElement().replaceChild((TElXMLDOMNode) FSignature.getSignatureValue().saveToXML(T.getOwnerDocument(), Formatter), (TElXMLDOMNode) T);
				Formatter.clear();
			}
		}
		else
		{
			// Reached when the signature has no written SignatureValue element, for example when
			// the value is replaced before any save.
			throw new EElXMLSecurityError(724993, "Internal error");
		}
	}

	protected final void clear()
	{
		// freeAndNil takes an array holder so it can null the slot, and reading the slot back
		// leaves FSignature null. FSignedInfo is also reset, so no canonical bytes from an earlier
		// run survive.
		Object[] os = new Object[] { FSignature };
		SBUtils.freeAndNil(os);
		FSignature = (TElXMLSignature) os[0];
		FSignedInfo = new byte[0];
	}

	/**
	 * This method generates XML Signature.
	 */
	protected final void internalGenerateSignature(boolean AsyncMode)
	{
		String SigURI;
		TElXMLReference Ref;
		int i;
		SigURI = "";
		Ref = null;
		i = 0;
		// Both checks run before clear(), so a rejected call leaves an earlier signature in place.
		SBUtils.checkLicenseKey();
		if (!(SBUtils.swSPackageIncluded(4)))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		if ((1 - (SBUtils.getTimeLen() & 0xFFFFFFFFL)) != 0)
			SBXMLSec.tickCounter();
		try
		{
			// Discards any previous signature and SignedInfo bytes so that no part of an earlier
			// run is reused.
			clear();
			if (AsyncMode)
			{
				/* Asynchronous signing is not available for HMAC, DSA and GOST methods */
				if ((FSignatureMethodType != SBXMLSec.xmtSig)
					|| (FSignatureMethod == SBXMLSec.xsmGOST1994)
					|| (FSignatureMethod == SBXMLSec.xsmGOST2001)
					|| (FSignatureMethod == SBXMLSec.xsmDSS)
					|| (FSignatureMethod == SBXMLSec.xsmDSA_SHA256))
				{
					throw new EElXMLSecurityError(725783, "Async mode is not supported for this signature method type.");
				}
			}
			// The synchronous path needs either a remote-sign handler or key data. Async mode
			// needs neither, because the signature value arrives later through completeAsyncSign.
			if (!AsyncMode)
			{
				if ((FOnRemoteSign.method.code == null) && (FKeyData == null))
				{
					throw new EElXMLSecurityError(725770, "No key data available.");
				}
			}
			getSignature().getSignedInfo().setCanonicalizationMethod(SBXMLUtils.canonicalizationMethodToURI(FCanonicalizationMethod));
			getSignature().getSignedInfo().setInclusiveNamespacesPrefixList(FInclNSPrefixList);
			getSignature().setSignatureCompliance(FSignatureCompliance);
			// EBICS compliance writes the signature elements with an empty prefix.
			if (FSignatureCompliance == SBXMLSec.xscEBICS)
			{
				getSignature().setSignaturePrefix("");
			}
			// Public-key methods map FSignatureMethod to its algorithm URI. Any value not listed,
			// including an unset one, throws 725779.
			if (FSignatureMethodType != SBXMLSec.xmtMAC)
			{
				switch ((int)FSignatureMethod)
				{
				    case SBXMLSec.xsmDSS :
				    {
				        SigURI = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
				        break;
				    
				    }case SBXMLSec.xsmRSA_MD5 :
				    {
				        SigURI = "http://www.w3.org/2001/04/xmldsig-more#rsa-md5";
				        break;
				    
				    }case SBXMLSec.xsmRSA_SHA1 :
				    {
				        SigURI = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
				        break;
				    
				    }case SBXMLSec.xsmRSA_SHA256 :
				    {
				        SigURI = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
				        break;
				    
				    }case SBXMLSec.xsmRSA_SHA384 :
				    {
				        SigURI = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";
				        break;
				    
				    }case SBXMLSec.xsmRSA_SHA512 :
				    {
				        SigURI = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
				        break;
				    
				    }case SBXMLSec.xsmRSA_RIPEMD160 :
				    {
				        SigURI = "http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160";
				        break;
				    
				    }case SBXMLSec.xsmECDSA_SHA1 :
				    {
				        SigURI = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1";
				        break;
				    
				    }case SBXMLSec.xsmGOST1994 :
				    {
				        // The GOST URIs come from definitions that can hold more than one version;
				        // the default version is written.
				        SigURI = SBXMLDefs.xmlSignatureAlgorithmGOSTR341094_GOSTR3411.getDefaultVersion();
				        break;
				    
				    }case SBXMLSec.xsmGOST2001 :
				    {
				        SigURI = SBXMLDefs.xmlSignatureAlgorithmGOSTR34102001_GOSTR3411.getDefaultVersion();
				        break;
				    
				    }case SBXMLSec.xsmRSA_SHA224 :
				    {
				        SigURI = "http://www.w3.org/2007/05/xmldsig-more#rsa-sha224";
				        break;
				    
				    }case SBXMLSec.xsmRSA_Whirlpool :
				    {
				        SigURI = "http://www.w3.org/2007/05/xmldsig-more#rsa-whirlpool";
				        break;
				    
				    }case SBXMLSec.xsmDSA_SHA256 :
				    {
				        SigURI = "http://www.w3.org/2009/xmldsig11#dsa-sha256";
				        break;
				    
				    }case SBXMLSec.xsmECDSA_SHA224 :
				    {
				        SigURI = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224";
				        break;
				    
				    }case SBXMLSec.xsmECDSA_SHA256 :
				    {
				        SigURI = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256";
				        break;
				    
				    }case SBXMLSec.xsmECDSA_SHA384 :
				    {
				        SigURI = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384";
				        break;
				    
				    }case SBXMLSec.xsmECDSA_SHA512 :
				    {
				        SigURI = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512";
				        break;
				    
				    }case SBXMLSec.xsmECDSA_RIPEMD160 :
				    {
				        SigURI = "http://www.w3.org/2007/05/xmldsig-more#ecdsa-ripemd160";
				        break;
				    
				    }case SBXMLSec.xsmECDSA_Whirlpool :
				    {
				        SigURI = "http://www.w3.org/2007/05/xmldsig-more#ecdsa-whirlpool";
				        break;
				    
				    }case SBXMLSec.xsmRSA_PSS :
				    {
				        SigURI = "http://www.w3.org/2007/05/xmldsig-more#rsa-pss";
				        break;
				    
				    }case SBXMLSec.xsmRSA_PSS_MD5_MGF1 :
				    {
				        SigURI = "http://www.w3.org/2007/05/xmldsig-more#md5-rsa-MGF1";
				        break;
				    
				    }case SBXMLSec.xsmRSA_PSS_SHA1_MGF1 :
				    {
				        SigURI = "http://www.w3.org/2007/05/xmldsig-more#sha1-rsa-MGF1";
				        break;
				    
				    }case SBXMLSec.xsmRSA_PSS_SHA224_MGF1 :
				    {
				        SigURI = "http://www.w3.org/2007/05/xmldsig-more#sha224-rsa-MGF1";
				        break;
				    
				    }case SBXMLSec.xsmRSA_PSS_SHA256_MGF1 :
				    {
				        SigURI = "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1";
				        break;
				    
				    }case SBXMLSec.xsmRSA_PSS_SHA384_MGF1 :
				    {
				        SigURI = "http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1";
				        break;
				    
				    }case SBXMLSec.xsmRSA_PSS_SHA512_MGF1 :
				    {
				        SigURI = "http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1";
				        break;
				    
				    }case SBXMLSec.xsmRSA_PSS_RIPEMD160_MGF1 :
				    {
				        SigURI = "http://www.w3.org/2007/05/xmldsig-more#ripemd160-rsa-MGF1";
				        break;
				    
				    }case SBXMLSec.xsmRSA_PSS_Whirlpool_MGF1 :
				    {
				        SigURI = "http://www.w3.org/2007/05/xmldsig-more#whirlpool-rsa-MGF1";
				        break;
				    
				    }default :
				    {
				        throw new EElXMLSecurityError(725779, "Signature method not supported.");
				    
				    }
				}
				getSignature().getSignedInfo().getSignatureMethod().setAlgorithm(SigURI);
			}
			else
			{
				/* mtHMAC */
				switch ((int)FMACMethod)
				{
				    case SBXMLSec.xmmHMAC_MD5 :
				    {
				        SigURI = "http://www.w3.org/2001/04/xmldsig-more#hmac-md5";
				        break;
				    
				    }case SBXMLSec.xmmHMAC_SHA1 :
				    {
				        SigURI = "http://www.w3.org/2000/09/xmldsig#hmac-sha1";
				        break;
				    
				    }case SBXMLSec.xmmHMAC_SHA224 :
				    {
				        SigURI = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha224";
				        break;
				    
				    }case SBXMLSec.xmmHMAC_SHA256 :
				    {
				        SigURI = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256";
				        break;
				    
				    }case SBXMLSec.xmmHMAC_SHA384 :
				    {
				        SigURI = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha384";
				        break;
				    
				    }case SBXMLSec.xmmHMAC_SHA512 :
				    {
				        SigURI = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha512";
				        break;
				    
				    }case SBXMLSec.xmmHMAC_RIPEMD160 :
				    {
				        SigURI = "http://www.w3.org/2001/04/xmldsig-more#hmac-ripemd160";
				        break;
				    
				    }default :
				    {
				        throw new EElXMLSecurityError(725778, "HMAC method not supported.");
				    
				    }
				}
				getSignature().getSignedInfo().getSignatureMethod().setAlgorithm(SigURI);
				// HMAC methods get a URI in the same way and also record an output length. The
				// length is read from a table indexed by the method value masked to 16 bits, so
				// the table order must match the HMAC method constants.
				getSignature().getSignedInfo().getSignatureMethod().setHMACOutputLength(SBXMLSig.HMACOutputLengthes[FMACMethod & 0xFFFF]);
			}
			if (FSignatureMethodParameters != null)
			{
				// A clone of the configured parameters is stored in the signature rather than the
				// configured object itself.
				getSignature().getSignedInfo().getSignatureMethod().setParameters(FSignatureMethodParameters.clone_2());
			}
			getSignature().getSignedInfo().setReferences(FReferences);
			if (FXAdESProcessor != null)
			{
				// For XAdES, the qualifying properties and their references are taken from the
				// processor and a SignedProperties reference is set up. When that reference
				// exists, its digest method is the one the processor specifies.
				getSignature().setQualifyingProperties(FXAdESProcessor.getQualifyingProperties());
				getSignature().setQualifyingPropertiesReferences(FXAdESProcessor.getQualifyingPropertiesReferences());
				getSignature().setSignaturePropertiesReference();
				if (getSignature().getSignedInfo().getSigPropRef() != null)
				{
					getSignature().getSignedInfo().getSigPropRef().setDigestMethod(FXAdESProcessor.getSignedPropertiesReferenceDigestMethod());
				}
			}
			// Remote and async signing call updateKeyMaterial with false and the remote
			// parameters. The local path calls it with true and no parameters, and only the local
			// path runs canSign to check that the key type fits the method.
			if ((AsyncMode) || (FOnRemoteSign.method.code != null))
			{
				if (FSignatureMethodType == SBXMLSec.xmtSig)
				{
					updateKeyMaterial(false,FRemoteSigningParams);
				}
			}
			else
			{
				if (FSignatureMethodType == SBXMLSec.xmtSig)
				{
					updateKeyMaterial(true,null);
				}
				canSign();
			}
			// KeyInfo receives the key data only when inclusion is on and key data exists; the key
			// name is set in every case, even when it is empty.
			if (FIncludeKey && (getKeyData() != null))
			{
				getSignature().getKeyInfo().setKeyData(getKeyData());
			}
			getSignature().getKeyInfo().setKeyName(FKeyName);
			/* XAdES: assign random IDs to the signature parts that have none */
			if (FSignature.FQualifyingProperties != null)
			{
				if ((FSignature.FQualifyingProperties.getXAdESVersion() == 1) || (FSignature.FQualifyingProperties.getXAdESVersion() == 2))
				{
					String ID = FSignature.getSignedInfo().getID();
					if ((ID == null) || (ID.length() == 0))
					{
						// The random number is masked to a non-negative value, giving IDs such as
						// SignedInfo-123456789. Only empty IDs are replaced, so IDs chosen by the
						// caller are kept.
						FSignature.getSignedInfo().setID("SignedInfo-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 4294967295L));
					}
					if (FReferences != null)
					{
						for (i = 0; i < FReferences.getCount(); i++)
						{
							Ref = FReferences.getReference(i);
							ID = Ref.getID();
							if ((ID == null) || (ID.length() == 0))
							{
								Ref.setID("Ref-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 4294967295L));
							}
						}
					}
					// The SignedProperties reference gets an ID only when there are signed
					// properties for it to point at.
					if (!(FSignature.getQualifyingProperties().getSignedProperties().isEmpty()))
					{
						ID = FSignature.getSignedInfo().FSigPropRef.getID();
						if ((ID == null) || (ID.length() == 0))
						{
							FSignature.getSignedInfo().FSigPropRef.setID("Ref-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 4294967295L));
						}
					}
				}
			}
			if (FSignature.FQualifyingProperties != null)
			{
				if (!(FSignature.getQualifyingProperties().getSignedProperties().isEmpty()))
				{
					// These two IDs are assigned only for XAdES version 1, while the SignedInfo
					// and Reference IDs above are assigned for versions 1 and 2.
					if (FSignature.FQualifyingProperties.getXAdESVersion() == 1)
					{
						if (!(FSignature.FQualifyingProperties.getSignedProperties().getSignedSignatureProperties().isEmpty()))
						{
							String ID = FSignature.FQualifyingProperties.getSignedProperties().getSignedSignatureProperties().getID();
							if ((ID == null) || (ID.length() == 0))
							{
								FSignature.FQualifyingProperties.getSignedProperties().getSignedSignatureProperties().setID("SignedSignatureProperties-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 4294967295L));
							}
						}
					}
					if (FSignature.FQualifyingProperties.getXAdESVersion() == 1)
					{
						if (!(FSignature.FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties().isEmpty()))
						{
							String ID = FSignature.FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties().getID();
							if ((ID == null) || (ID.length() == 0))
							{
								FSignature.FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties().setID("SignedDataObjectProperties-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 4294967295L));
							}
						}
					}
				}
			}
			if (FXAdESProcessor != null)
			{
				// When the XAdES processor has a timestamp client, SignatureValue must carry an
				// ID, so an empty one is replaced with a random one.
				if (FXAdESProcessor.getTSPClient() != null)
				{
					String ID = FSignature.getSignatureValue().getID();
					if ((ID == null) || (ID.length() == 0))
					{
						FSignature.getSignatureValue().setID("SignatureValue-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 4294967295L));
					}
				}
			}
		}
		finally
		{
			// Runs on every exit, including the exceptions thrown above.
			SBUtils.releaseString(new String[] { SigURI });
		}
	}

	/**
	 * This method saves XML Signature.
	 */
	protected final void internalSaveSignature(TSBObject Node, TElXMLCustomFormatter Formatter)
	{
		byte[] Buf = new byte[0];
		String Prefix;
		TElXMLDOMDocument Document;
		TElXMLDOMElement T, T2;
		TElXMLDOMElement SigNode;
		TElXMLObject AObject;
		String UriID;
		int i;
		TElXMLReference Ref;
		int k = 0;
		int Res = 0;
		Buf = new byte[0];
		Prefix = "";
		Document = null;
		T = null;
		T2 = null;
		SigNode = null;
		AObject = null;
		UriID = "";
		Ref = null;
		i = 0;
		try
		{
			// Chooses the document to build in: the owner document when Node holds a fragment,
			// Node itself when it is a document, or a new document when Node has no value.
			if ((TSBObject.not_equal(Node, null)) && (Node.value != null))
			{
				if (!(Node.value instanceof TElXMLDOMDocument))
				{
					/* XML DOM fragment assumed */
					Document = ((TElXMLDOMNode)Node.value).getOwnerDocument();
				}
				else
				{
					Document = ((TElXMLDOMDocument)Node.value);
				}
			}
			else
			{
				/* No target node: create a new document */
				Document = new TElXMLDOMDocument();
			}
			// The created Signature becomes the root of the new document, and Node is made to
			// refer to it so the caller gets the element back.
			if (Node.value == null)
			{
				/* Without a target node only a detached signature can be created */
				if ((getSignatureType() == SBXMLSec.xstEnveloping) || (getSignatureType() == SBXMLSec.xstEnveloped))
				{
					throw new EElXMLSecurityError(725006, "No XML element available.");
				}
				if (Formatter == null)
				{
					SigNode = (TElXMLDOMElement) ((TElXMLCustomElement)getSignature()).saveToXML(Document);
				}
				else
				{
					SigNode = (TElXMLDOMElement) Formatter.appendElement(null, (TElXMLCustomElement)getSignature(), Document);
				}
				((TElXMLDOMNode)Document).appendChild((TElXMLDOMNode) SigNode);
				// Node now refers to the new Signature element.
				TSBObject.assign(SigNode).fpcDeepCopy(Node);
			}
			else
			{
				// Enveloped and detached signatures are placed inside the target node.
				if (getSignatureType() != SBXMLSec.xstEnveloping)
				{
					if (Formatter == null)
					{
						SigNode = (TElXMLDOMElement) ((TElXMLCustomElement)getSignature()).saveToXML(Document);
					}
					else
					{
						SigNode = (TElXMLDOMElement) Formatter.appendElement(null, (TElXMLCustomElement)getSignature(), Document);
					}
					// If the target's last child has node type 3 and trims to empty text, the
					// signature is inserted before that child so the trailing text stays last. A
					// non-blank last child, or any other kind of node, leads to a plain append.
					if ((((TElXMLDOMNode)Node.value).getLastChild() != null) && (((TElXMLDOMNode)Node.value).getLastChild().getNodeType() == 3))
					{
						Prefix = SBStrUtils.stringTrim(((TElXMLDOMNode)Node.value).getLastChild().getNodeValue());
						if (((Prefix == null) ? 0 : Prefix.length()) == 0)
						{
							((TElXMLDOMNode)Node.value).insertBefore((TElXMLDOMNode) SigNode, ((TElXMLDOMNode)Node.value).getLastChild());
						}
						else
						{
							((TElXMLDOMNode)Node.value).appendChild((TElXMLDOMNode) SigNode);
						}
					}
					else
					{
						((TElXMLDOMNode)Node.value).appendChild((TElXMLDOMNode) SigNode);
					}
				}
				else
				{
					/* Check for stEnveloping case. */
					if (Node.value instanceof TElXMLDOMDocument)
					{
						// A whole document cannot be wrapped in an Object, so only a node can be
						// the content of an enveloping signature.
						throw new EElXMLSecurityError(725009, "Invalid XML element.");
					}
					// The target content is wrapped in an Object with FEnvelopingObjectID. A
					// parentless node is added as it is; a node that is still in a tree is
					// deep-cloned, so the original can be replaced below.
					AObject = new TElXMLObject();
					AObject.setID(FEnvelopingObjectID);
					if (((TElXMLDOMNode)Node.value).getParentNode() == null)
					{
						AObject.getDataList().add((TElXMLDOMNode) Node.value);
					}
					else
					{
						AObject.getDataList().add(((TElXMLDOMNode)Node.value).cloneNode(true));
					}
					// k records the Object's index so it can be removed from the signature after
					// the XML is written.
					k = getSignature().getObjects().add(AObject);
					if (Formatter == null)
					{
						SigNode = (TElXMLDOMElement) ((TElXMLCustomElement)getSignature()).saveToXML(Document);
					}
					else
					{
						SigNode = (TElXMLDOMElement) Formatter.appendElement(null, (TElXMLCustomElement)getSignature(), Document);
					}
					// In its parent, the original node is replaced by the Signature, which now
					// carries the content inside its Object.
					if (((TElXMLDOMNode)Node.value).getParentNode() != null)
					{
						((TElXMLDOMNode)Node.value).getParentNode().replaceChild((TElXMLDOMNode) SigNode, (TElXMLDOMNode) ((TElXMLDOMNode)Node.value));
					}
					TSBObject.assign(SigNode).fpcDeepCopy(Node);
					// Removing the Object restores the signature's object list to what it was
					// before this call; the written XML still contains it.
					getSignature().getObjects().delete(k);
				}
			}
			// Every following step works inside the freshly written SignedInfo, so the save cannot
			// continue without it.
			T = SBXMLSec.findChildElementSig(SigNode, "SignedInfo");
			if (T != null)
			{
				/* Update hashes in references. */
				if (FReferences != null)
				{
					// Digests are refreshed for references that have no digest yet, and for
					// local-URI references (such as #obj1) whose target is found inside the new
					// Signature, such as the enveloping Object, because that content only exists
					// now.
					for (i = 0; i < FReferences.getCount(); i++)
					{
						Ref = FReferences.getReference(i);
						String[] IdHolder = new String[1];
						boolean IsLocalURI = SBXMLUtils.extractIdFromLocalURI(Ref.getURI(), IdHolder);
						UriID = IdHolder[0];
						T2 = null;
						if (IsLocalURI && ((UriID == null) ? 0 : UriID.length()) > 0)
						{
							T2 = SBXMLUtils.findElementById(SigNode, UriID);
						}
						if (((Ref.getDigestValue() != null) ? Ref.getDigestValue().length : 0) == 0 || (T2 != null))
						{
							if (T2 != null)
							{
								Ref.setURINode(T2);
							}
							// SignedInfo was written before the new digest existed, so the old
							// Reference element is replaced with a freshly serialized one.
							Ref.updateDigestValue(FCryptoProviderManager, null);
							/* Replace the old Reference element with the updated one */
							T2 = (TElXMLDOMElement) ((TElXMLCustomElement)Ref).getXMLElement();
							if (Formatter == null)
							{
								((TElXMLDOMNode)T).replaceChild(((TElXMLCustomElement)Ref).saveToXML(Document), (TElXMLDOMNode) T2);
							}
							else
							{
								// The formatter receives the Signature and SignedInfo elements,
								// outermost first, as context for the new Reference element.
								Formatter.push(SigNode);
								Formatter.push((TElXMLDOMElement) T);
								((TElXMLDOMNode)T).replaceChild((TElXMLDOMNode) Formatter.appendElement(null, (TElXMLCustomElement)Ref, Document), (TElXMLDOMNode) T2);
								Formatter.clear();
							}
						}
					}
				}
				// Data objects are timestamped only when a XAdES processor is set and the
				// qualifying properties were written to XML. A non-zero result aborts the save and
				// reports its code.
				if ((FXAdESProcessor != null) && (FSignature.getQualifyingProperties() != null) && (((TElXMLCustomElement)FSignature.getQualifyingProperties()).getXMLElement() != null))
				{
					if (Formatter != null)
					{
						// The formatter context runs from the Signature through the parent of the
						// qualifying properties and that element itself, plus the unsigned
						// properties and unsigned signature properties elements when they exist.
						Formatter.push((TElXMLDOMElement) ((TElXMLCustomElement)FSignature).getXMLElement());
						Formatter.push((TElXMLDOMElement) ((TElXMLDOMNode)((TElXMLCustomElement)FSignature.getQualifyingProperties()).getXMLElement()).getParentNode());
						Formatter.push((TElXMLDOMElement) ((TElXMLCustomElement)FSignature.getQualifyingProperties()).getXMLElement());
						if (((TElXMLCustomElement)FSignature.getQualifyingProperties().getUnsignedProperties()).getXMLElement() != null)
						{
							Formatter.push((TElXMLDOMElement) ((TElXMLCustomElement)FSignature.getQualifyingProperties().getUnsignedProperties()).getXMLElement());
						}
						if (((TElXMLCustomElement)FSignature.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties()).getXMLElement() != null)
						{
							Formatter.push((TElXMLDOMElement) ((TElXMLCustomElement)FSignature.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties()).getXMLElement());
						}
					}
					Res = FXAdESProcessor.timestampDataObjects(FReferences, Formatter);
					if (Res != 0)
					{
						throw new EElXMLSecurityError(725784, Res, "Timestamp failed (%d).", Res);
					}
					if (Formatter != null)
					{
						Formatter.clear();
					}
				}
				/* Update SignedProperties reference */
				if (FSignature.FQualifyingProperties != null)
				{
					// The SignedProperties digest is recomputed. The old value is kept in Buf, and
					// the DigestValue text is rewritten only when the new digest differs.
					if (!(FSignature.getQualifyingProperties().getSignedProperties().isEmpty()))
					{
						Buf = FSignature.getSignedInfo().FSigPropRef.getDigestValue();
						FSignature.getSignedInfo().FSigPropRef.updateDigestValue(FCryptoProviderManager, null);
						if (!(SBUtils.compareMem(Buf, FSignature.getSignedInfo().FSigPropRef.getDigestValue())))
						{
							T2 = FSignature.getSignedInfo().FSigPropRefDigestElement;
							// The old digest text is removed child by child before the new Base64
							// value is added, so the element holds only the new digest.
							while (((TElXMLDOMNode)T2).getLastChild() != null)
							{
								((TElXMLDOMNode)T2).removeChild(((TElXMLDOMNode)T2).getLastChild());
							}
							Prefix = SBXMLUtils.convertToBase64String(FSignature.getSignedInfo().FSigPropRef.getDigestValue());
							if (Formatter == null)
							{
								SBXMLUtils.addTextToXMLElement(Prefix, T2);
							}
							else
							{
								// With a formatter, the whole path from a null marker down to the
								// DigestValue element is pushed before the text is written, and
								// cleared afterwards.
								Formatter.push(null);
								Formatter.push((TElXMLDOMElement) SigNode);
								Formatter.push((TElXMLDOMElement) T);
								Formatter.push((TElXMLDOMElement) ((TElXMLDOMNode)T2).getParentNode());
								Formatter.push((TElXMLDOMElement) T2);
								Formatter.appendText(T2, Prefix, (short) 1);
								Formatter.clear();
							}
						}
					}
				}
			}
			else
			{
				// The written Signature has no SignedInfo child.
				throw new EElXMLSecurityError(724993, "Internal error");
			}
		}
		finally
		{
			// Scratch buffers and strings are released on every exit.
			SBUtils.releaseArray(new byte[][] { Buf });
			SBUtils.releaseString(new String[] { Prefix });
			SBUtils.releaseString(new String[] { UriID });
		}
	}

	/**
	 * Adds XAdES unsigned objects to an already written signature, and is called by save and
	 * completeAsyncSign once SignatureValue holds its value. It throws 725784 with code 0 when the
	 * Signature element does not exist, and it does nothing when there is no XAdES processor or no
	 * written qualifying properties.
	 */
	protected final void internalTimestamp(TElXMLCustomFormatter Formatter)
	{
		int Res = 0;
		if ((FSignature == null) || (((TElXMLCustomElement)FSignature).getXMLElement() == null))
		{
			throw new EElXMLSecurityError(725784, "Timestamp failed (%d).", 0);
		}
		if ((FXAdESProcessor != null) && (FSignature.getQualifyingProperties() != null) && (((TElXMLCustomElement)FSignature.getQualifyingProperties()).getXMLElement() != null))
		{
			if (Formatter != null)
			{
				Formatter.push((TElXMLDOMElement) ((TElXMLCustomElement)FSignature).getXMLElement());
				Formatter.push((TElXMLDOMElement) ((TElXMLDOMNode)((TElXMLCustomElement)FSignature.getQualifyingProperties()).getXMLElement()).getParentNode());
				Formatter.push((TElXMLDOMElement) ((TElXMLCustomElement)FSignature.getQualifyingProperties()).getXMLElement());
				if (((TElXMLCustomElement)FSignature.getQualifyingProperties().getUnsignedProperties()).getXMLElement() != null)
				{
					Formatter.push((TElXMLDOMElement) ((TElXMLCustomElement)FSignature.getQualifyingProperties().getUnsignedProperties()).getXMLElement());
				}
				if (((TElXMLCustomElement)FSignature.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties()).getXMLElement() != null)
				{
					Formatter.push((TElXMLDOMElement) ((TElXMLCustomElement)FSignature.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties()).getXMLElement());
				}
			}
			/* Temporarily include the SignedProperties reference */
			if (FSignature.getSignedInfo().FSigPropRef != null)
			{
				// The clone is appended at the end so that the finally block can remove it by
				// deleting the last entry. addUnsignedObjects therefore sees the SignedProperties
				// reference, and FReferences gets back its previous contents even when that call
				// throws.
				FReferences.add(FSignature.getSignedInfo().FSigPropRef.clone_2());
			}
			try
			{
				// The processor receives the written SignedInfo and SignatureValue elements, the
				// KeyInfo, the references and the objects. Any non-zero result is raised as a
				// timestamp failure.
				Res = FXAdESProcessor.addUnsignedObjects((TElXMLDOMElement) ((TElXMLCustomElement)FSignature.getSignedInfo()).getXMLElement(), (TElXMLDOMElement) ((TElXMLCustomElement)FSignature.getSignatureValue()).getXMLElement(), FSignature.getKeyInfo(), FReferences, FSignature.getObjects(),Formatter);
			}
			finally
			{
				/* Remove the temporary SignedProperties reference again */
				if (FSignature.getSignedInfo().FSigPropRef != null)
					FReferences.delete(FReferences.getCount() - 1);
			}
			if (Res != 0)
			{
				throw new EElXMLSecurityError(725784, Res, "Timestamp failed (%d).", Res);
			}
			if (Formatter != null)
			{
				Formatter.clear();
			}
		}
	}

	/**
	 * A null result makes every write path use plain saveToXML. Each caller frees the formatter it
	 * receives in its own finally block.
	 */
	protected final TElXMLCustomFormatter createFormatter()
	{
		/* Returns a formatter when a formatting event handler is assigned, otherwise null */
		TElXMLCustomFormatter result = null;
		if ((FOnFormatText.method.code == null) && (FOnFormatElement.method.code == null))
		{
		    result = null;
		}
		else
		{
			result = new TElXMLFormatter();
			((TElXMLFormatter)result).setOnFormatElement(FOnFormatElement);
			((TElXMLFormatter)result).setOnFormatText(FOnFormatText);
		}
		return result;
	}

	/**
	 * Hashes Buf with SHA-1 or SHA-256 according to the method, then signs the hash locally or
	 * through the remote handler. It splits the signature into R and S and rewrites it as R
	 * followed by S, each left-padded with zeros to the Q size in bytes.
	 */
	protected final byte[] signDSA(byte[] Buf, TElDSAKeyMaterial KeyMaterial, short /*TSBXMLSigSignatureMethod*/ AMethod)
	{
		byte[] result = new byte[0];
		byte[] R = new byte[0];
		byte[] S = new byte[0];
		TElDSAPublicKeyCrypto Crypto;
		int SigLen, RSize, SSize, m;
		byte[] HashBuf = new byte[0];
		int HashAlg;
		short /*TSBHashMethod*/ DigestMethod;
		boolean Decoded;
		result = new byte[0];
		Crypto = null;
		SigLen = 0;
		RSize = 0;
		SSize = 0;
		m = 0;
		HashAlg = 0;
		DigestMethod = 0;
		/* Check signature method. */
		if ((AMethod == SBXMLSec.xsmDSS) || (AMethod == SBXMLSec.xsmDSA_SHA256))
		{
			// HashAlg and DigestMethod must name the same hash, because the digest is computed
			// here and the crypto object is told that its input is already a hash.
			switch ((int)AMethod)
			{
			    case SBXMLSec.xsmDSS :
			    {
			        /* DSA with SHA-1 */
			        HashAlg = 28929;
			        DigestMethod = SBXMLSec.xdmSHA1;
			        break;
			    
			    }case SBXMLSec.xsmDSA_SHA256 :
			    {
			        /* DSA with SHA-256 */
			        HashAlg = 28932;
			        DigestMethod = SBXMLSec.xdmSHA256;
			        break;
			    
			    }
			}
		}
		else
		{
		    throw new EElXMLSecurityError(725779, "Signature method not supported for this type of the certificate.");
		}
		
		HashBuf = SBXMLSec.calculateDigest(Buf, DigestMethod, FCryptoProviderManager, null);
		try
		{
			if (FOnRemoteSign.method.code == null)
			{
				Crypto = new TElDSAPublicKeyCrypto(4, FCryptoProviderManager, null);
				try
				{
					Crypto.setKeyMaterial((TElPublicKeyMaterial) KeyMaterial);
					Crypto.setInputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
					Crypto.setOutputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
					Crypto.setInputIsHash(true);
					Crypto.setHashAlgorithm(HashAlg);
					// Two-pass call: with an empty buffer and length 0, the first signDetached
					// returns the size needed. The buffer is sized to that, the second call fills
					// it, and the result is trimmed to the length actually written.
					SigLen = 0;
					SigLen = Crypto.signDetached(HashBuf, 0, (HashBuf != null ? HashBuf.length : 0), result, 0, SigLen);
					result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[SigLen], false, true);
					SigLen = Crypto.signDetached(HashBuf, 0, (HashBuf != null ? HashBuf.length : 0), result, 0, SigLen);
					result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[SigLen], false, true);
				}
				finally
				{
					// The crypto object is freed even when signing throws.
					SBUtils.freeAndNil(new Object[] { Crypto });
				}
			}
			else
			{
				// The remote handler receives the hash, not the canonical bytes, and its result is
				// then split like a locally made signature.
				result = FOnRemoteSign.invoke(this, HashBuf);
				SigLen = (result != null ? result.length : 0);
			}
			RSize = 0;
			SSize = 0;
			byte[][] RHolder = new byte[][] { R };
			int[] RSizeHolder = new int[] { RSize };
			byte[][] SHolder = new byte[][] { S };
			int[] SSizeHolder = new int[] { SSize };
			/* The first pass only retrieves the sizes of R and S */
			SBUtils.decodeDSASignature(result, RHolder, RSizeHolder, SHolder, SSizeHolder);
			R = RHolder[0];
			RSize = RSizeHolder[0];
			S = SHolder[0];
			SSize = SSizeHolder[0];
			// Buffers are sized from the first pass, and the signature is then decoded into them.
			R = (byte[]) system.fpc_setlength_dynarr_generic(R, new byte[RSize], false, true);
			S = (byte[]) system.fpc_setlength_dynarr_generic(S, new byte[SSize], false, true);
			RHolder[0] = R;
			RSizeHolder[0] = RSize;
			SHolder[0] = S;
			SSizeHolder[0] = SSize;
			Decoded = SBUtils.decodeDSASignature(result, RHolder, RSizeHolder, SHolder, SSizeHolder);
			R = RHolder[0];
			RSize = RSizeHolder[0];
			S = SHolder[0];
			SSize = SSizeHolder[0];
			// If decoding fails, the signature is returned exactly as it was produced.
			if (Decoded)
			{
				R = (byte[]) system.fpc_setlength_dynarr_generic(R, new byte[RSize], false, true);
				S = (byte[]) system.fpc_setlength_dynarr_generic(S, new byte[SSize], false, true);
				/* Store R and S as two right-aligned halves of equal size */
				R = SBXMLSec.toCryptoBinary(R, false);
				S = SBXMLSec.toCryptoBinary(S, false);
				// The half width comes from the key's Q size, or from RemoteSigningParams when
				// signing remotely without key material. For example, a 160-bit Q gives (160 + 7)
				// >>> 3 = 20 bytes per half, 40 in total; a 256-bit Q gives 32 per half.
				if (KeyMaterial != null && KeyMaterial.getQBits() > 0)
				{
					RSize = (KeyMaterial.getQBits() + 7) >>> 3;
				}
				else
				{
					if ((FRemoteSigningParams != null) && (FRemoteSigningParams.getDSAQBits() > 0))
					{
						RSize = (FRemoteSigningParams.getDSAQBits() + 7) >>> 3;
					}
					else
					{
						throw new EElXMLSecurityError(724993, "Unknown Q prime size for DSA signature method. Use RemoteSigningParams.DSAQBits property.");
					}
				}
				system.fillchar(result, (RSize << 1), (byte)0);
				// m is the zero padding placed before R, and an R longer than the half width is an
				// error. For example, with RSize 20 a 19-byte R is placed at offset 1.
				m = (int)(RSize - (R != null ? R.length : 0));
				if (m < 0)
				{
					throw new EElXMLSecurityError(724993, "Internal error: TElXMLSigner.SignDSA.1");
				}
				SBUtils.sbMove(R, 0, result, m, (R != null ? R.length : 0));
				if ((S != null ? S.length : 0) > RSize)
				{
					throw new EElXMLSecurityError(724993, "Internal error: TElXMLSigner.SignDSA.2");
				}
				// S is placed so that it ends at 2 * RSize. Continuing the example with a 20-byte
				// S: m = 1 + 19 + 20 - 20 = 20, and the final length is 20 + 20 = 40.
				m = m + (R != null ? R.length : 0) + RSize - (S != null ? S.length : 0);
				SBUtils.sbMove(S, 0, result, m, (S != null ? S.length : 0));
				result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[m + (S != null ? S.length : 0)], false, true);
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { HashBuf });
			SBUtils.releaseArray(new byte[][] { R });
			SBUtils.releaseArray(new byte[][] { S });
		}
		return result;
	}

	/**
	 * Digests Buf with the GOST hash, using the signature method parameters. It signs locally with
	 * GOST 2001 crypto for any method other than GOST1994, or uses the handler's result. Unlike
	 * the DSA and ECDSA paths, the output is not rearranged.
	 */
	protected final byte[] signGOST(byte[] Buf, TElPublicKeyMaterial KeyMaterial, short /*TSBXMLSigSignatureMethod*/ AMethod, TElXMLAlgorithmParameters Parameters)
	{
		byte[] result = new byte[0];
		TElPublicKeyCrypto Crypto;
		int SigLen;
		byte[] HashBuf = new byte[0];
		result = new byte[0];
		Crypto = null;
		SigLen = 0;
		HashBuf = SBXMLSec.calculateDigest(Buf, SBXMLSec.xdmGOST, Parameters, FCryptoProviderManager, null);
		try
		{
			if (FOnRemoteSign.method.code == null)
			{
				if (AMethod != SBXMLSec.xsmGOST1994)
				{
					Crypto = new TElGOST2001PublicKeyCrypto(FCryptoProviderManager, null);
				}
				else
				{
					Crypto = new TElGOST94PublicKeyCrypto(FCryptoProviderManager, null);
				}
				try
				{
					Crypto.setKeyMaterial(KeyMaterial);
					Crypto.setInputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
					Crypto.setOutputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
					Crypto.setInputIsHash(true);
					Crypto.setHashAlgorithm(28940);
					SigLen = 0;
					SigLen = Crypto.signDetached(HashBuf, 0, (HashBuf != null ? HashBuf.length : 0), result, 0, SigLen);
					result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[SigLen], false, true);
					SigLen = Crypto.signDetached(HashBuf, 0, (HashBuf != null ? HashBuf.length : 0), result, 0, SigLen);
					result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[SigLen], false, true);
				}
				finally
				{
					SBUtils.freeAndNil(new Object[] { Crypto });
				}
			}
			else
			{
				result = FOnRemoteSign.invoke(this, HashBuf);
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { HashBuf });
		}
		return result;
	}

	/**
	 * This procedure signs byte[]
	  to be used inside XML Sig operations.
	  It takes binary message on input and signs its digest according to
	  method, specifier and signature algorithm parameters.
	 */
	protected final byte[] signRSA(byte[] Buf, TElRSAKeyMaterial KeyMaterial, short /*TSBXMLSigSignatureMethod*/ AMethod)
	{
		byte[] result = new byte[0];
		TElRSAPublicKeyCrypto Crypto;
		int SigLen;
		byte[] HashBuf = new byte[0];

		int Algorithm = 0;
		int HashAlg = 0;
		short /*TSBHashMethod*/ DigestMethod;
		result = new byte[0];
		Crypto = null;
		SigLen = 0;
		// The digest is derived from the method. For plain RSA-PSS it is replaced below by the
		// key's hash algorithm, so the digest that is computed and the hash the crypto object is
		// told about agree.
		DigestMethod = SBXMLSec.getDigestMethodFromSignatureMethod(AMethod);
		HashAlg = SBXMLSec.digestMethodToHashAlgorithm(DigestMethod);
		// These range checks rely on the ordering of the method constants: RSA_MD5 through
		// RSA_RIPEMD160, and RSA_PSS through RSA_PSS_Whirlpool_MGF1, must stay contiguous.
		if (((AMethod >= SBXMLSec.xsmRSA_MD5) && (AMethod <= SBXMLSec.xsmRSA_RIPEMD160)) || (AMethod == SBXMLSec.xsmRSA_SHA224) || (AMethod == SBXMLSec.xsmRSA_Whirlpool))
		{
			/* PKCS#1 methods */
			Algorithm = 0;
		}
		else
		{
			if ((AMethod >= SBXMLSec.xsmRSA_PSS) && (AMethod <= SBXMLSec.xsmRSA_PSS_Whirlpool_MGF1))
			{
				/* PSS methods; plain RSA-PSS takes its hash from the key */
				Algorithm = 11;
				if (AMethod == SBXMLSec.xsmRSA_PSS)
				{
					HashAlg = KeyMaterial.getHashAlgorithm();
					DigestMethod = SBXMLSec.hashAlgorithmToDigestMethod(HashAlg);
				}
			}
			else
			{
				throw new EElXMLSecurityError(725779, "Signature method not supported for this type of the certificate.");
			}
		}

		HashBuf = SBXMLSec.calculateDigest(Buf, DigestMethod, FCryptoProviderManager, null);
		try
		{
			if (FOnRemoteSign.method.code == null)
			{
				Crypto = new TElRSAPublicKeyCrypto(Algorithm, FCryptoProviderManager, null);
				try
				{
					Crypto.setKeyMaterial((TElPublicKeyMaterial) KeyMaterial);
					Crypto.setInputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
					Crypto.setOutputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
					Crypto.setInputIsHash(true);
					Crypto.setHashAlgorithm(HashAlg);
					// The crypto type follows Algorithm, which is 11 only for the PSS range, so
					// PKCS#1 and PSS padding cannot be mixed with the wrong method.
					Crypto.setUseAlgorithmPrefix(true);
					if (Algorithm != 11)
					{
						Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
					}
					else
					{
						Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPSS);
					}
					SigLen = 0;
					SigLen = Crypto.signDetached(HashBuf, 0, (HashBuf != null ? HashBuf.length : 0), result, 0, SigLen);
					result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[SigLen], false, true);
					SigLen = Crypto.signDetached(HashBuf, 0, (HashBuf != null ? HashBuf.length : 0), result, 0, SigLen);
					result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[SigLen], false, true);
				}
				finally
				{
					SBUtils.freeAndNil(new Object[] { Crypto });
				}
			}
			else
			{
				// The handler's bytes become the signature value unchanged.
				result = FOnRemoteSign.invoke(this, HashBuf);
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { HashBuf });
		}
		return result;
	}

	/**
	 * Hashes Buf with the digest the method implies, then signs locally or remotely. It rewrites
	 * the signature as R followed by S, each left-padded to the curve field size in bytes.
	 */
	protected final byte[] signECDSA(byte[] Buf, TElECKeyMaterial KeyMaterial, short /*TSBXMLSigSignatureMethod*/ AMethod)
	{
		byte[] result = new byte[0];
		byte[] R = new byte[0];
		byte[] S = new byte[0];
		/*TElECDSAPublicKeyCrypto*/ Object Crypto;
		int SigSize, RSize, SSize, m;
		byte[] Hash = new byte[0];
		short /*TSBHashMethod*/ DigestMethod;
		result = new byte[0];
		DigestMethod = SBXMLSec.getDigestMethodFromSignatureMethod(AMethod);
		R = new byte[0];
		S = new byte[0];
		Hash = SBXMLSec.calculateDigest(Buf, DigestMethod, FCryptoProviderManager, null);
		// The crypto object is created even on the remote path, because its decodeSignature is
		// also used to split the handler's result into R and S.
		Crypto = new TElECDSAPublicKeyCrypto(21, FCryptoProviderManager, null);
		try
		{
			if (FOnRemoteSign.method.code == null)
			{
				((TElPublicKeyCrypto)Crypto).setKeyMaterial(KeyMaterial);
				((TElPublicKeyCrypto)Crypto).setInputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
				((TElPublicKeyCrypto)Crypto).setOutputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
				((TElPublicKeyCrypto)Crypto).setInputIsHash(true);
				((TElPublicKeyCrypto)Crypto).setHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm((short) DigestMethod));
				m = 0;
				m = ((TElPublicKeyCrypto)Crypto).signDetached(Hash, 0, (Hash != null ? Hash.length : 0), result, 0, m);
				result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[m], false, true);
				m = ((TElPublicKeyCrypto)Crypto).signDetached(Hash, 0, (Hash != null ? Hash.length : 0), result, 0, m);
				result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[m], false, true);
				SigSize = m;
			}
			else
			{
				result = FOnRemoteSign.invoke(this, Hash);
				SigSize = (result != null ? result.length : 0);
			}
			RSize = 0;
			SSize = 0;
			byte[][] RHolder = new byte[][] { R };
			int[] RSizeHolder = new int[] { RSize };
			byte[][] SHolder = new byte[][] { S };
			int[] SSizeHolder = new int[] { SSize };
			/* The first pass only retrieves the sizes of R and S */
			((TElECDSAPublicKeyCrypto)Crypto).decodeSignature(result, 0, (result != null ? result.length : 0), RHolder, 0, RSizeHolder, SHolder, 0, SSizeHolder);
			R = RHolder[0];
			RSize = RSizeHolder[0];
			S = SHolder[0];
			SSize = SSizeHolder[0];
			R = (byte[]) system.fpc_setlength_dynarr_generic(R, new byte[RSize], false, true);
			S = (byte[]) system.fpc_setlength_dynarr_generic(S, new byte[SSize], false, true);
			RHolder[0] = R;
			RSizeHolder[0] = RSize;
			SHolder[0] = S;
			SSizeHolder[0] = SSize;
			((TElECDSAPublicKeyCrypto)Crypto).decodeSignature(result, 0, (result != null ? result.length : 0), RHolder, 0, RSizeHolder, SHolder, 0, SSizeHolder);
			R = RHolder[0];
			RSize = RSizeHolder[0];
			S = SHolder[0];
			SSize = SSizeHolder[0];
			// If either part decodes to size zero, the signature is returned unchanged.
			if (RSize > 0 && SSize > 0)
			{
				R = (byte[]) system.fpc_setlength_dynarr_generic(R, new byte[RSize], false, true);
				S = (byte[]) system.fpc_setlength_dynarr_generic(S, new byte[SSize], false, true);
				/* Store R and S as two right-aligned halves of the field size */
				R = SBXMLSec.toCryptoBinary(R, false);
				S = SBXMLSec.toCryptoBinary(S, false);
				// For example, a 521-bit field gives (521 + 7) >>> 3 = 66 bytes per half, 132 in
				// total; a 256-bit field gives 32 and 64.
				if (KeyMaterial != null && KeyMaterial.getFieldBits() > 0)
				{
					RSize = (KeyMaterial.getFieldBits() + 7) >>> 3;
				}
				else
				{
					if ((FRemoteSigningParams != null) && FRemoteSigningParams.getECDSAFieldBits() > 0)
					{
						RSize = (FRemoteSigningParams.getECDSAFieldBits() + 7) >>> 3;
					}
					else
					{
						throw new EElXMLSecurityError(724993, "Unknown elliptic curve field size for ECDSA signature method. Use RemoteSigningParams.ECDSAFieldBits property.");
					}
				}
				system.fillchar(result, (RSize << 1), (byte)0);
				// Same layout as signDSA: R is right-aligned in the first half and S ends at 2 *
				// RSize, so the final length of m plus the S length equals 2 * RSize.
				m = (int)(RSize - (R != null ? R.length : 0));
				SBUtils.sbMove(R, 0, result, m, (R != null ? R.length : 0));
				m = m + (R != null ? R.length : 0) + RSize - (S != null ? S.length : 0);
				SBUtils.sbMove(S, 0, result, m, (S != null ? S.length : 0));
				result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[m + (S != null ? S.length : 0)], false, true);
			}
		}
		finally
		{
			SBUtils.freeAndNil(new Object[] { Crypto });
			SBUtils.releaseArray(new byte[][] { Hash });
			SBUtils.releaseArray(new byte[][] { R });
			SBUtils.releaseArray(new byte[][] { S });
		}
		return result;

	}

	/**
	 * Signs the canonical SignedInfo bytes with the configured method and stores the result in
	 * SignatureValue; save calls it after internalSaveSignature.
	 */
	protected final void calculateSignatureValue(byte[] Buf)
	{
		if (FSignatureMethodType == SBXMLSec.xmtMAC)
		{
			/* mtHMAC */
			if (getKeyData() instanceof TElXMLKeyInfoHMACData)
			{
				// HMAC uses the key bytes held in the HMAC key data, and FMACMethod selects the
				// hash.
				getSignature().getSignatureValue().setValue(calculateHMAC(Buf, ((TElXMLKeyInfoHMACData)getKeyData()).getKey(), FMACMethod));
			}
			else
			{
				throw new EElXMLSecurityError(725771, "HMAC key data expected.");
			}
		}
		else
		{
			/* mtPublicKey */
			switch ((int)FSignatureMethod) {
			    case SBXMLSec.xsmDSS :
			    case SBXMLSec.xsmDSA_SHA256 :
			    {
			        // Locally, the key material must be DSA. With a remote handler it may be null,
			        // but material that is present must still be DSA. The RSA and ECDSA branches
			        // apply the same rule.
			        if ((FOnRemoteSign.method.code == null) && !(FKeyMaterial instanceof TElDSAKeyMaterial) || (FOnRemoteSign.method.code != null) && (FKeyMaterial != null) && !(FKeyMaterial instanceof TElDSAKeyMaterial))
			        {
			            throw new EElXMLSecurityError(725772, "DSA key data expected.");
			        }
			        getSignature().getSignatureValue().setValue(signDSA(Buf, (TElDSAKeyMaterial) FKeyMaterial, FSignatureMethod));
			        break;
			    
			    }default :
			    {
			        /* Remaining methods are treated as RSA */
			        if ((FOnRemoteSign.method.code == null) && !(FKeyMaterial instanceof TElRSAKeyMaterial) || (FOnRemoteSign.method.code != null) && (FKeyMaterial != null) && !(FKeyMaterial instanceof TElRSAKeyMaterial))
			        {
			            throw new EElXMLSecurityError(725773, "RSA key data expected.");
			        }
			        // Java matches case labels regardless of their order, so the ECDSA and GOST
			        // values listed after default still reach their own branches, and only methods
			        // that are not listed end up here.
			        getSignature().getSignatureValue().setValue(signRSA(Buf, (TElRSAKeyMaterial) FKeyMaterial, FSignatureMethod));
			        break;
			    
			    }case SBXMLSec.xsmECDSA_SHA1 :
			    case SBXMLSec.xsmECDSA_SHA224 :
			    case SBXMLSec.xsmECDSA_SHA256 :
			    case SBXMLSec.xsmECDSA_SHA384 :
			    case SBXMLSec.xsmECDSA_SHA512 :
			    case SBXMLSec.xsmECDSA_RIPEMD160 :
			    case SBXMLSec.xsmECDSA_Whirlpool :
			    {
			        if (((FOnRemoteSign.method.code == null) && !(FKeyMaterial instanceof TElECKeyMaterial)) || ((FOnRemoteSign.method.code != null) && (FKeyMaterial != null) && !(FKeyMaterial instanceof TElECKeyMaterial)))
			        {
			            throw new EElXMLSecurityError(725774, "ECDSA key data expected");
			        }
			        getSignature().getSignatureValue().setValue(signECDSA(Buf, (TElECKeyMaterial) FKeyMaterial, FSignatureMethod));
			        break;
			    
			    }case SBXMLSec.xsmGOST1994 :
			    case SBXMLSec.xsmGOST2001 :
			    {
			        /* Check that the key material matches the GOST method */
			        if (FOnRemoteSign.method.code != null)
			        {
			            // With a remote handler, missing key material is accepted; locally, the
			            // material must match the GOST variant that was chosen.
			            if ((FSignatureMethod == SBXMLSec.xsmGOST1994) && (FKeyMaterial != null) && !(FKeyMaterial instanceof TElGOST94KeyMaterial))
			            {
			                throw new EElXMLSecurityError(725775, "GOST R 34.10-94 key data expected.");
			            }
			            if ((FSignatureMethod == SBXMLSec.xsmGOST2001) && (FKeyMaterial != null) && !(FKeyMaterial instanceof TElGOST2001KeyMaterial))
			            {
			                throw new EElXMLSecurityError(725776, "GOST R 34.10-2001 key data expected.");
			            }
			        }
			        else
			        {
			            if ((FSignatureMethod == SBXMLSec.xsmGOST1994) && !(FKeyMaterial instanceof TElGOST94KeyMaterial))
			            {
			                throw new EElXMLSecurityError(725775, "GOST R 34.10-94 key data expected.");
			            }
			            if ((FSignatureMethod == SBXMLSec.xsmGOST2001) && !(FKeyMaterial instanceof TElGOST2001KeyMaterial))
			            {
			                throw new EElXMLSecurityError(725776, "GOST R 34.10-2001 key data expected.");
			            }
			        }
			        // The method parameters are passed on because signGOST needs them for the GOST
			        // digest.
			        getSignature().getSignatureValue().setValue(signGOST(Buf, FKeyMaterial, FSignatureMethod, FSignatureMethodParameters));
			        break;
			    
			    }
			}
		}
	}

	/**
	 * Checks that the key fits the method before anything is written. Only the local synchronous
	 * path of internalGenerateSignature runs it; remote and async signing rely on the checks in
	 * calculateSignatureValue instead.
	 */
	protected final void canSign()
	{
		if (FSignatureMethodType == SBXMLSec.xmtMAC)
		{
			/* mtHMAC */
			if (!(getKeyData() instanceof TElXMLKeyInfoHMACData))
			{
				throw new EElXMLSecurityError(725771, "HMAC key data expected.");
			}
			// This list of HMAC methods matches the URI mapping in internalGenerateSignature, and
			// the two must be kept in step.
			switch ((int)FMACMethod)
			{
			    case SBXMLSec.xmmHMAC_MD5 :
			    case SBXMLSec.xmmHMAC_SHA1 :
			    case SBXMLSec.xmmHMAC_SHA224 :
			    case SBXMLSec.xmmHMAC_SHA256 :
			    case SBXMLSec.xmmHMAC_SHA384 :
			    case SBXMLSec.xmmHMAC_SHA512 :
			    case SBXMLSec.xmmHMAC_RIPEMD160 :
			    {
			        break;
			    
			    }default :
			    {
			        throw new EElXMLSecurityError(725778, "HMAC method not supported.");
			    
			    }
			}
		}
		else
		{
			/* mtPublicKey */
			if (FSignatureMethod == SBXMLSec.xsmDSS || FSignatureMethod == SBXMLSec.xsmDSA_SHA256)
			{
				if ((FKeyMaterial == null) || !(FKeyMaterial instanceof TElDSAKeyMaterial))
				{
					throw new EElXMLSecurityError(725772, "DSA key data expected.");
				}
			}
			else if (FSignatureMethod == SBXMLSec.xsmECDSA_SHA1 || 
                ((FSignatureMethod >= SBXMLSec.xsmECDSA_SHA224) && (FSignatureMethod <= SBXMLSec.xsmECDSA_Whirlpool)))
			{
				// ECDSA_SHA1 is tested on its own, and ECDSA_SHA224 through ECDSA_Whirlpool are
				// tested as a range that relies on the order of the constants.
				if ((FKeyMaterial == null) || !(FKeyMaterial instanceof TElECKeyMaterial))
				{
					throw new EElXMLSecurityError(725774, "ECDSA key data expected");
				}
			}
			else if (FSignatureMethod == SBXMLSec.xsmGOST1994)
			{
				if ((FKeyMaterial == null) || !(FKeyMaterial instanceof TElGOST94KeyMaterial))
				{
					throw new EElXMLSecurityError(725775, "GOST R 34.10-94 key data expected.");
				}
			}
			else if (FSignatureMethod == SBXMLSec.xsmGOST2001)
			{
				if ((FKeyMaterial == null) || !(FKeyMaterial instanceof TElGOST2001KeyMaterial))
				{
					throw new EElXMLSecurityError(725776, "GOST R 34.10-2001 key data expected.");
				}
			}
			else
			{
				/* Remaining signature methods are RSA-oriented */
				if ((FKeyMaterial == null) || !(FKeyMaterial instanceof TElRSAKeyMaterial))
				{
					throw new EElXMLSecurityError(725773, "RSA key data expected.");
				}
				
				/* Check if signature method fits to certificate. */
				if ((FSignerCertificate != null) && (FSignerCertificate.getPublicKeyAlgorithm() == 11))
				{
					/* RSA-PSS certificate: only PSS methods */
					if (!((FSignatureMethod >= SBXMLSec.xsmRSA_PSS) && (FSignatureMethod <= SBXMLSec.xsmRSA_PSS_Whirlpool_MGF1)))
					{
						throw new EElXMLSecurityError(725779, "Signature method not supported for this type of the certificate.");
					}
				}
				else
				{
					// Otherwise, any PKCS#1 or PSS RSA method is accepted. For example, RSA_SHA256
					// is rejected above for a certificate whose public key algorithm is 11, but
					// accepted here.
					if (!(((FSignatureMethod >= SBXMLSec.xsmRSA_MD5) && (FSignatureMethod <= SBXMLSec.xsmRSA_RIPEMD160)) || (FSignatureMethod == SBXMLSec.xsmRSA_SHA224) || (FSignatureMethod == SBXMLSec.xsmRSA_Whirlpool) || ((FSignatureMethod >= SBXMLSec.xsmRSA_PSS) && (FSignatureMethod <= SBXMLSec.xsmRSA_PSS_Whirlpool_MGF1))))
					{
						throw new EElXMLSecurityError(725779, "Signature method not supported for this type of the certificate.");
					}
				}
			}
		}
	}

	/**
	 * This method updates the digests of resolved references and of references whose type is not
	 * a signature Object, Manifest, SignatureProperties or SignatureProperty.
	 */
	public final void updateReferencesDigest()
	{
		int i;
		TElXMLReference Ref;
		i = 0;
		Ref = null;
		if (FReferences != null)
		{
			for (i = 0; i < FReferences.getCount(); i++)
			{
				Ref = FReferences.getReference(i);
				// A typed reference whose type is one of the four listed URIs is skipped unless
				// its URI is already resolved. References with any other type, or no type, are
				// updated every time.
				if (Ref.isURIResolved()
					|| ((!("http://www.w3.org/2000/09/xmldsig#Object".equals(Ref.getRefType())))
					&& (!("http://www.w3.org/2000/09/xmldsig#Manifest".equals(Ref.getRefType())))
					&& (!("http://www.w3.org/2000/09/xmldsig#SignatureProperties".equals(Ref.getRefType())))
					&& (!("http://www.w3.org/2000/02/xmldsig#SignatureProperty".equals(Ref.getRefType())))))
				{
					Ref.updateDigestValue(FCryptoProviderManager, null);
				}
			}
		}
	}

	/**
	 * Second half of asynchronous signing: Document should be the one written by
	 * initiateAsyncSign, and State must contain an operation response message, otherwise 725781 is
	 * thrown.
	 */
	public final void completeAsyncSign(TElXMLDOMDocument Document, TElDCAsyncState State)
	{
		byte[] SigBuf = new byte[0];
		TElXMLNodeSet NodeSet = null;
		TElXMLNamespaceMap NSMap = null;
		TElXMLCustomFormatter Formatter = null;
		int i;
		boolean Found;
		TElXMLDOMNode T = null;
		TElDCOperationResponseMessage Msg;

		/* Find response message */
		Msg = (TElDCOperationResponseMessage) State.findMessageByType(TElDCOperationResponseMessage.class);

		if (Msg == null)
		{
		    throw new EElXMLSecurityError(725781, "Bad asynchronous operation state");
		}

		// The operation result is used as the SignatureValue bytes unchanged.
		SigBuf = Msg.getOperationResult();

		/* Find pre-signed signature in the document */
		NodeSet = null;
		Formatter = createFormatter();
		try
		{
			NSMap = new TElXMLNamespaceMap();
			NSMap.addNamespace("ds", "http://www.w3.org/2000/09/xmldsig#");
			try
			{
				// Searches the whole document, with the ds prefix bound to the signature
				// namespace.
				NodeSet = Document.selectNodes("//ds:Signature", NSMap);
			}
			finally
			{
				SBUtils.freeAndNil(new Object[] { NSMap });
			}
			Found = false;
			for (i = 0; i < NodeSet.getCount(); i++)
			{
				if (NodeSet.getNode(i) instanceof TElXMLDOMElement)
				{
					// Candidates are loaded into the signature object one at a time, so the first
					// one with an empty SignatureValue is the one left loaded, and later
					// candidates are not examined.
					getSignature().loadFromXML((TElXMLDOMElement) NodeSet.getNode(i));
					if ((getSignature().getSignatureValue().getValue() != null ? getSignature().getSignatureValue().getValue().length : 0) <= 0)
					{
						/* This is the one */
						Found = true;
						break;
					}
				}
			}
			if (!Found)
			{
				/* No pre-signed signature in the document */
				throw new EElXMLSecurityError(725782, "Pre-signed Signature element not found");
			}
			/* Set signature value */
			getSignature().getSignatureValue().setValue(SigBuf);
			/* Replace signature value */
			replaceSignatureValue(Formatter);
			/* Replace KeyInfo */
			if (getIncludeKey() && (getKeyData() != null))
			{
				// KeyInfo is added only when the loaded signature has none and setting the key
				// data actually produced content.
				if (getSignature().getKeyInfo().isEmpty())
				{
					getSignature().getKeyInfo().setKeyData(getKeyData());
					if (!(getSignature().getKeyInfo().isEmpty()))
					{
						// The insertion point is the first sibling after SignatureValue with node
						// type 1, skipping other nodes; if there is none, KeyInfo is appended to
						// the Signature.
						T = ((TElXMLCustomElement)FSignature.getSignatureValue()).getXMLElement();
						while ((T.getNextSibling() != null) && (T.getNextSibling().getNodeType() != 1))
							T = T.getNextSibling();
						T = T.getNextSibling();
						if (Formatter == null)
						{
							if (T == null)
								((TElXMLDOMNode)((TElXMLCustomElement)FSignature).getXMLElement()).appendChild((TElXMLDOMNode) ((TElXMLCustomElement)FSignature.getKeyInfo()).saveToXML(Document));
							else
								((TElXMLDOMNode)((TElXMLCustomElement)FSignature).getXMLElement()).insertBefore((TElXMLDOMNode) ((TElXMLCustomElement)FSignature.getKeyInfo()).saveToXML(Document), T);
						}
						else
						{
							Formatter.push(null);
							if (T == null)
								Formatter.appendElement((TElXMLDOMElement) ((TElXMLCustomElement)FSignature).getXMLElement(), FSignature.getKeyInfo(), Document);
							else
							{
								Formatter.push((TElXMLDOMElement) ((TElXMLCustomElement)FSignature).getXMLElement());
								((TElXMLDOMNode)((TElXMLCustomElement)FSignature).getXMLElement()).insertBefore((TElXMLDOMNode) FSignature.getKeyInfo().saveToXML(Document, Formatter), T);
							}
							Formatter.clear();
						}
					}
				}
			}
			// The XAdES processor is pointed at the loaded qualifying properties and their
			// version, so that internalTimestamp adds unsigned objects to this signature.
			if ((getXAdESProcessor() != null) && (getSignature().getQualifyingProperties() != null))
			{
				getXAdESProcessor().setQualifyingProperties(getSignature().getQualifyingProperties());
				getXAdESProcessor().setXAdESVersion(getSignature().getQualifyingProperties().getXAdESVersion());
				internalTimestamp(Formatter);
			}
		}
		finally
		{
			SBUtils.freeAndNil(new Object[] { Formatter });
			SBUtils.freeAndNil(new Object[] { NodeSet });
			SBUtils.releaseArray(new byte[][] { SigBuf });
		}
	}

	/**
	 * The shorter overloads pass null parameters and/or empty additional data to the full version.
	 */
	public final TElDCAsyncState initiateAsyncSign(TSBObject Node)
	{
		TElDCAsyncState result = null;
		TElDCParameters tmpPars = null;
		result = initiateAsyncSign(tmpPars, Node, SBUtils.emptyArray());
		return result;
	}

	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TSBObject Node)
	{
		TElDCAsyncState result = null;
		result = initiateAsyncSign(Pars, Node, SBUtils.emptyArray());
		return result;
	}

	public final TElDCAsyncState initiateAsyncSign(TSBObject Node, byte[] AdditionalData)
	{
		TElDCAsyncState result = null;
		TElDCParameters Pars = null;
		result = initiateAsyncSign(Pars, Node, AdditionalData);
		return result;
	}

	/**
	 * Writes the pre-signed signature into Node, canonicalizes SignedInfo and returns a request
	 * carrying its hash. SignatureValue stays empty in the document until completeAsyncSign fills
	 * it.
	 */
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TSBObject Node, byte[] AdditionalData)
	{
		TElDCAsyncState result = null;
		TElXMLCustomFormatter Formatter = null;
		TSBString TransactionID;
		byte[] Buf = new byte[0];
		byte[] HashBuf = new byte[0];
		String CanNamespaceList;
		short /*TSBHashMethod*/ DigestMethod;
		TransactionID = new TSBString();
		result = null;
		Buf = new byte[0];
		HashBuf = new byte[0];
		CanNamespaceList = "";
		DigestMethod = 0;
		/* Generate signature parts */
		if (FSignature == null)
		{
			// Generation in async mode happens only when no signature exists; a signature left by
			// an earlier generate call is used as it is.
			generateSignatureAsync();
		}
		Formatter = createFormatter();
		try
		{
			/* Save it to XML in memory (prepare all references as well) */
			internalSaveSignature(Node, Formatter);
			/* Canonicalize it. */
			CanNamespaceList = ((TElXMLCustomElement)FSignature.getSignedInfo()).getXMLElement().getOuterXMLCanonical(FCanonicalizationMethod, FInclNSPrefixList);
			/* Hash SignedInfo and build the remote signing request. */
			Buf = SBStrUtils.strToUTF8(CanNamespaceList);
			// FSignedInfo keeps the canonical UTF-8 bytes that are hashed.
			FSignedInfo = Buf;
			DigestMethod = SBXMLSec.getDigestMethodFromSignatureMethod(FSignatureMethod);
			HashBuf = SBXMLSec.calculateDigest(Buf, DigestMethod, FCryptoProviderManager, null);
			// The digest and its hash algorithm come from FSignatureMethod, so they match the
			// SignatureMethod URI written during generation. The transaction ID holder is created
			// here and not read afterwards.
			result = SBDCDef.defaultDCRequestFactory().createPKCS1SignRequest("MainOperation", HashBuf, SBXMLSec.digestMethodToHashAlgorithm((short) DigestMethod), FIncludeKey, AdditionalData, Pars, TransactionID);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[] { Formatter });
			SBUtils.releaseArray(new byte[][] { Buf });
			SBUtils.releaseArray(new byte[][] { HashBuf });
			SBUtils.releaseString(new String[] { CanNamespaceList });
		}
		return result;
	}

	public final void generateSignature()
	{
		internalGenerateSignature(false);
	}

	public final void generateSignatureAsync()
	{
		internalGenerateSignature(true);
	}

	/**
	 * Builds the structure if needed, writes it, signs the canonical SignedInfo, then timestamps.
	 * Signing follows internalSaveSignature because the canonical form is taken from the written
	 * SignedInfo with its final digests.
	 */
	public final void save(TSBObject Node)
	{
		byte[] Buf = new byte[0];
		String CanNamespaceList = "";
		TElXMLCustomFormatter Formatter;
		Buf = new byte[0];
		CanNamespaceList = "";
		Formatter = null;
		/* Generate signature parts */
		if (FSignature == null)
		{
			// An existing signature is kept; generateSignature runs only when none exists.
			generateSignature();
		}
		Formatter = createFormatter();
		try
		{
			/* Save it to XML in memory (prepare all references as well) */
			internalSaveSignature(Node, Formatter);
			/* Canonicalize it. */
			CanNamespaceList = ((TElXMLCustomElement)FSignature.getSignedInfo()).getXMLElement().getOuterXMLCanonical(FCanonicalizationMethod, FInclNSPrefixList);
			/* Generate and compute SignatureValue. */
			Buf = SBStrUtils.strToUTF8(CanNamespaceList);
			FSignedInfo = Buf;
			// The value must be computed before replaceSignatureValue writes it, and
			// internalTimestamp runs only once the SignatureValue element holds that value.
			calculateSignatureValue(FSignedInfo);
			/* Now we have to update SignatureValueElement content with the new signature value */
			replaceSignatureValue(Formatter);
			/* Timestamping */
			internalTimestamp(Formatter);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[] { Formatter });
			SBUtils.releaseString(new String[] { CanNamespaceList });
		}
	}

	/**
	 * Same as generateSignature: it only builds the structure, and save writes and signs it.
	 */
	public final void sign()
	{
		internalGenerateSignature(false);
	}

	/**
	 * Creates the document that will hold a detached signature. On any failure the document is
	 * freed and the error rethrown, so the caller only receives a completed document.
	 */
	public final TElXMLDOMDocument saveDetached()
	{
		TElXMLDOMDocument result = null;
		TSBObject Node = new TSBObject();
		result = new TElXMLDOMDocument();
		try
		{
			TSBObject.assign(result).fpcDeepCopy(Node);
			// The type must be set before save, because internalSaveSignature decides placement
			// from it; with a document as the node, the signature is appended as its child.
			FSignatureType = SBXMLSec.xstDetached;
			/* Save it to XML in memory (prepare all references as well) */
			save(Node);
		}
		catch (java.lang.Throwable e_0)
		{
			SBUtils.freeAndNil(new Object[] { result });
			throw e_0;
		}
		return result;
	}

	/**
	 * Places the signature inside ParentElement and returns the written Signature element.
	 */
	public final TElXMLDOMElement saveEnveloped(TElXMLDOMElement ParentElement)
	{
		TElXMLDOMElement result = null;
		TSBObject Node = new TSBObject();
		TSBObject.assign(ParentElement).fpcDeepCopy(Node);
		FSignatureType = SBXMLSec.xstEnveloped;
		/* Save it to XML in memory (prepare all references as well) */
		save(Node);
		result = (TElXMLDOMElement) ((TElXMLCustomElement)FSignature).getXMLElement();
		return result;
	}

	/**
	 * Replaces EnvelopingNode in its parent with a Signature that carries the node inside an
	 * Object; a document node is rejected with 725009.
	 */
	public final TElXMLDOMElement saveEnveloping(TElXMLDOMNode EnvelopingNode)
	{
		TElXMLDOMElement result = null;
		TSBObject Node = new TSBObject();
		FSignatureType = SBXMLSec.xstEnveloping;
		TSBObject.assign(EnvelopingNode).fpcDeepCopy(Node);
		/* Save it to XML in memory (prepare all references as well) */
		save(Node);
		result = (TElXMLDOMElement) ((TElXMLCustomElement)FSignature).getXMLElement();
		return result;
	}

	public TElXMLReferenceList getReferences()
	{
		TElXMLReferenceList result = null;
		result = FReferences;
		return result;
	}
	
	/**
	 * An owned list is freed before the switch. After any change the signer no longer owns its
	 * list, so the caller remains responsible for freeing Value.
	 */
	public final void setReferences(TElXMLReferenceList Value)
	{
		if (FReferences != Value)
		{
			if (FOwnReferences)
			{
				Object[] os = new Object[] { FReferences };
				SBUtils.freeAndNil(os);
				FReferences = (TElXMLReferenceList) os[0];
			}
			FOwnReferences = false;
			FReferences = Value;
		}
	}

	public TElXAdESSigner getXAdESProcessor()
	{
		TElXAdESSigner result = null;
		result = FXAdESProcessor;
		return result;
	}
	
	public void setXAdESProcessor(TElXAdESSigner value)
	{
		FXAdESProcessor = value;
	}

	public short /*TSBXMLCanonicalizationMethod*/ getCanonicalizationMethod()
	{
		short result = 0;
		result = FCanonicalizationMethod;
		return result;
	}
	
	/**
	 * Zero is rejected. Switching to a method other than 3 or 4 clears the inclusive namespaces
	 * prefix list.
	 */
	public final void setCanonicalizationMethod(short Value)
	{
		if (Value != 0)
		{
			FCanonicalizationMethod = Value;
			/* Only exclusive canonicalization methods keep the prefix list */
			if ((FCanonicalizationMethod != 3) && (FCanonicalizationMethod != 4))
			{
				FInclNSPrefixList = "";
			}
		}
		else
		{
			throw new EElXMLSecurityError(725058, "No canonicalization method used.");
		}
	}

	public String getInclusiveNamespacesPrefixList()
	{
		String result = "";
		result = FInclNSPrefixList;
		return result;
	}
	
	/**
	 * Accepted only while the canonicalization method is 3 or 4, so set the method first;
	 * otherwise EElXMLError 724996 is thrown.
	 */
	public final void setInclusiveNamespacesPrefixList(String Value)
	{
		if ((getCanonicalizationMethod() == 3) || (getCanonicalizationMethod() == 4))
		{
			FInclNSPrefixList = Value;
			return;
		}
		throw new EElXMLError(724996, "Canonicalization method doesn't support InclusiveNamespaces PrefixList.");
	}

	public short /*TSBSignatureType*/ getSignatureType()
	{
		short result = 0;
		result = FSignatureType;
		return result;
	}
	
	public void setSignatureType(short value)
	{
		FSignatureType = value;
	}

	public short /*TSBXMLSigOutputCompliance*/ getSignatureCompliance()
	{
		short result = 0;
		result = FSignatureCompliance;
		return result;
	}

	public void setSignatureCompliance(short value)
	{
		FSignatureCompliance = value;
	}

	public short /*TSBXMLSigSignatureMethodType*/ getSignatureMethodType()
	{
		short result = 0;
		result = FSignatureMethodType;
		return result;
	}
	
	public void setSignatureMethodType(short value)
	{
		FSignatureMethodType = value;
	}

	public short /*THMACMethod*/ getMACMethod()
	{
		short result = 0;
		result = FMACMethod;
		return result;
	}

	public void setMACMethod(short value)
	{
		FMACMethod = value;
	}

	public short /*TSBXMLSigSignatureMethod*/ getSignatureMethod()
	{
		short result = 0;
		result = FSignatureMethod;
		return result;
	}
	
	public void setSignatureMethod(short value)
	{
		FSignatureMethod = value;
	}

	public boolean getIncludeKey()
	{
		boolean result = false;
		result = FIncludeKey;
		return result;
	}
	
	public void setIncludeKey(boolean value)
	{
		FIncludeKey = value;
	}

	public String getKeyName()
	{
		String result = "";
		result = FKeyName;
		return result;
	}
	
	public void setKeyName(String value) 
	{
		FKeyName = value;
	}

	public String getEnvelopingObjectID()
	{
		String result = "";
		result = FEnvelopingObjectID;
		return result;
	}
	
	public void setEnvelopingObjectID(String value)
	{
		FEnvelopingObjectID = value;
	}

	/**
	 * The getters build a new event and copy the stored one into it, and the setters copy into the
	 * held event, so a returned event is a separate object from the stored one.
	 */
	public TSBXMLFormatElementEvent getOnFormatElement()
	{
		TSBXMLFormatElementEvent result = new TSBXMLFormatElementEvent();
		FOnFormatElement.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnFormatElement(TSBXMLFormatElementEvent value)
	{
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

	public TSBXMLRemoteSignEvent getOnRemoteSign()
	{
		TSBXMLRemoteSignEvent result = new TSBXMLRemoteSignEvent();
		FOnRemoteSign.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnRemoteSign(TSBXMLRemoteSignEvent value)
	{
		value.fpcDeepCopy(FOnRemoteSign);
	}
	
	/**
	 * Defaults: enveloped type, key included, an owned empty reference list, an empty enveloping
	 * Object ID, and no XAdES processor or remote parameters.
	 */
	public TElXMLSigner(TObject AOwner)
	{
		super(AOwner);
		FOnFormatElement = new TSBXMLFormatElementEvent();
		FOnFormatText = new TSBXMLFormatTextEvent();
		FOnRemoteSign = new TSBXMLRemoteSignEvent();
		FSignatureType = SBXMLSec.xstEnveloped;
		FIncludeKey = true;
		FReferences = new TElXMLReferenceList();
		FOwnReferences = true;
		FRemoteSigningParams = null;
		FEnvelopingObjectID = SBXMLDefs.EmptyXMLString;
		FXAdESProcessor = null;
	}

	public TElXMLSigner()
	{
		this(null);
	}

	/**
	 * Releases the signature, the enveloping ID and the remote parameters. The XAdES processor
	 * reference is only dropped, not freed, because it is supplied through the setter.
	 */
	@Override
	public void Destroy()
	{
		clear();
		String[] ss = new String[] { FEnvelopingObjectID };
		SBUtils.releaseString(ss);
		FEnvelopingObjectID = ss[0];
		Object[] os = new Object[] { FRemoteSigningParams };
		SBUtils.freeAndNil(os);
		FRemoteSigningParams = (TElRemoteSigningParams) os[0];
		FXAdESProcessor = null;
		super.Destroy();
	}
	
	/**
	 * Created on first access, so callers can set the remote DSA or ECDSA sizes before signing;
	 * Destroy frees it.
	 */
	public final TElRemoteSigningParams getRemoteSigningParams()
	{
		TElRemoteSigningParams result = null;
		if (FRemoteSigningParams == null)
		{
			FRemoteSigningParams = new TElRemoteSigningParams();
		}
		result = FRemoteSigningParams;
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
