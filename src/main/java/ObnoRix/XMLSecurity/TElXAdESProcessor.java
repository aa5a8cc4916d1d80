package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.JNI;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBThreading;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAbstractCRL;
import ObnoRix.Base.TElCertificateLookup;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidateResult;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCACertificateNeededEvent;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBObject;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNodeSet;

import java.util.Collections;
import java.util.Date;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Most methods expect FQualifyingProperties and its signed and unsigned property objects to be
 * assigned before they run, so a subclass must set them before calling the add, extract or reload
 * methods.
 */
public abstract class TElXAdESProcessor extends TSBBaseObject
{
	protected int FIncluded;

	/**
	* <p>Contains options that control XAdES-related processing.</p>
	*/
	protected int FXAdESOptions;
	protected TElXMLSignaturePolicyId FPolicyId;
	protected TElXMLSignatureProductionPlace FProductionPlace;
	
	/**
	 * Read by reloadUnsignedSignatureProperties whenever the signed signature properties are not
	 * empty and carry no V2 signing certificate, so it must be assigned before that runs; the
	 * constructor leaves it null.
	 */
	protected TElXMLSignatureProductionPlaceV2 FProductionPlaceV2;

	/**
	 * Signer's role.
	 */
	protected TElXMLSignerRole FSignerRole;
	/**
	 * Read under the same condition as FProductionPlaceV2 when deciding whether the form becomes
	 * an extended form.
	 */
	protected TElXMLSignerRoleV2 FSignerRoleV2;
	protected Date FSigningTime;
	/**
	 * When it holds at least one certificate and one chain, getSignerCertificate takes the signer
	 * from its first chain instead of searching the signed properties; extractAllCertificates
	 * exports all of it into the target storage.
	 */
	protected TElCustomCertStorage FSigningCertificates;

    /**
     * True makes Destroy free FSigningCertificates; false only drops the reference.
     */
    protected boolean FOwnSigningCertificates;

	/**
	 * QualifyingProperties object.
	 */
	protected TElXMLQualifyingProperties FQualifyingProperties;
	protected TElXMLQualifyingPropertiesReferenceList FQualifyingPropertiesReferences;

    /**
     * True makes Destroy free FQualifyingProperties; false only drops the reference.
     */
    protected boolean FOwnQualifyingProperties;

	/**
	 * XAdES form.
	 */
	protected short FXAdESForm;

	/**
	 * XAdES version.
	 */
	protected short FXAdESVersion;
	/**
	 * Heads the node set that archive timestamps cover.
	 */
	protected TElXMLDOMElement FSignedInfoElement;
	/**
	 * Covered by signature-type timestamps; its parent element is where addCounterSignature looks
	 * up Ids of local references.
	 */
	protected TElXMLDOMElement FSignatureValueElement;
	/**
	 * Its XML element joins the archive timestamp input for versions other than 1, and its
	 * certificates feed the cache and the signer fallback of getSignerCertificate.
	 */
	protected TElXMLKeyInfo FKeyInfo;
	/**
	 * Archive timestamps cover the data of every reference; getUnsignedObjectsForTimestamping also
	 * uses them to skip ds:Object elements a reference already points at.
	 */
	protected TElXMLReferenceList FReferences;
	/**
	 * Declared as Object; the archive path of getUnsignedObjectsForTimestamping reads it through a
	 * TElXMLObjectList cast.
	 */
	protected Object FObjects;
	/**
	 * Seconds that allowGracePeriod sleeps; 0, the constructor default, means no wait.
	 */
	protected int FGracePeriod;
	/**
	 * Applied only to a validator created locally; an external FCertificateValidator keeps its own
	 * setting.
	 */
	protected boolean FOfflineMode;

	/**
	* <p>Controls the canonicalization method used for timestamp generation.</p>
	*/
	protected short FTimestampCanonicalizationMethod;
	/**
	 * Added as trusted certificates to the validator in each
	 * validateCertificateAndCollectRevocationInfo call, local or external; null adds none.
	 */
	protected TElCustomCertStorage FTrustedCertificates;
	
	/**
	 * Memoised result of getSignerCertificate, set only on the path that finds the signer in
	 * FCachedCertificates and reset by clearPKICache.
	 */
	protected TElX509Certificate FCachedSignerCertificate;
	/**
	 * Certificates from the signature, from callbacks and from validation runs; lookups return the
	 * instances held here.
	 */
	protected TElMemoryCertStorage FCachedCertificates;
	/**
	 * CRL cache; entries are compared with sameCRL so the same CRL is stored once.
	 */
	protected TElMemoryCRLStorage FCachedCRLs;

    /**
     * Owns its entries: every response placed here is a new object filled by assign, and
     * clearPKICache frees each one.
     */
    protected ArrayList FCachedOCSPResponses;
	/**
	 * Reset by clearPKICache; see loadPKICache for why it is set before extraction.
	 */
	protected boolean FCacheLoaded;
	
	/**
	 * An empty date time, the default, makes each validation use the current UTC time.
	 */
	protected Date FValidationMoment;
	/**
	 * Passed as the complete-chain flag to each validate call; true by default.
	 */
	protected boolean FForceCompleteChainValidation;

	/**
	 * Ignore errors occurred within validation functions.
	 */
	protected boolean FIgnoreChainValidationErrors;
	/**
	 * When null, each validation builds, configures and frees its own validator; when set, that
	 * validator is used with its own settings, receives only cached data, trusted certificates and
	 * the events, and is not freed here.
	 */
	protected TElX509CertificateValidator FCertificateValidator;
	/**
	 * Receives each property object before saveToXML writes it into the unsigned signature
	 * properties.
	 */
	protected TSBXAdESBeforeSaveUnsignedPropertyEvent FOnBeforeSaveUnsignedProperty;
	
	/**
	 * Receives the certificate and the validator after all known data has been added to it.
	 */
	protected TSBXAdESBeforeCertificateValidateEvent FOnBeforeCertificateValidate;
	/**
	 * Receives the outcome; on a rethrown validation error it reports cvInvalid with reason 1.
	 */
	protected TSBXAdESAfterCertificateValidateEvent FOnAfterCertificateValidate;
	/**
	 * Consulted by doCertificateNeeded when the cache has no match; a certificate it returns is
	 * added to the cache.
	 */
	protected TSBXAdESCertificateNeededEvent FOnCertificateNeeded;
	/**
	 * Returns the URI written into a certificate reference; without a handler the URI is empty.
	 */
	protected TSBXAdESStoreCertificateEvent FOnStoreCertificate;
	/**
	 * Returns the URI written into a CRL identifier.
	 */
	protected TSBXAdESStoreCRLEvent FOnStoreCRL;
	/**
	 * Returns the URI written into an OCSP identifier.
	 */
	protected TSBXAdESStoreOCSPResponseEvent FOnStoreOCSPResponse;
	/**
	 * Supplies certificates for V1 CertIDs that the cache cannot resolve.
	 */
	protected TSBXAdESRetrieveCertificateEvent FOnRetrieveCertificate;
	/**
	 * Supplies certificates for V2 CertIDs that the cache cannot resolve.
	 */
	protected TSBXAdESRetrieveCertificateV2Event FOnRetrieveCertificateV2;
	/**
	 * The only source doRetrieveCRL uses for CRL references.
	 */
	protected TSBXAdESRetrieveCRLEvent FOnRetrieveCRL;
	/**
	 * The only source doRetrieveOCSPResponse uses for OCSP references.
	 */
	protected TSBXAdESRetrieveOCSPResponseEvent FOnRetrieveOCSPResponse;
	
	/**
	 * Handed to the timestamp objects created in addUnsignedPropertiesTimestamp.
	 */
	protected TElCustomCryptoProviderManager FCryptoProviderManager;
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * Builds the ordered node set a timestamp covers. TimestampID is a bit mask: bit 1 (with an ID
	 * above 1) adds earlier signature timestamps, bit 2 the V1 reference properties, 0x40 the V2
	 * reference properties, bit 4 counter signatures, timestamps and embedded values, and 0x20 in
	 * version 4 the timestamp validation data and ArchiveTimestampsV141 entries.
	 * addUnsignedPropertiesTimestamp frees the returned set.
	 */
	protected final TElXMLNodeSet getUnsignedObjectsForTimestamping(TElXMLUnsignedSignatureProperties UnsignedSigProp, TElXMLGenericTimestamp Timestamp, int TimestampID)
	{
		
		
		TElXMLNodeSet Result = null;
		int TimestampParentIndex = 0;
		ArrayList Nodes = null;
		int i = 0;
		TElXMLDOMElement Node = null;
		TElXMLObjectList lst = null;
		boolean found = false;
		
		// With a timestamp whose XML element exists, only nodes with a smaller relative index are
		// kept, so a timestamp already in the document is matched only against properties placed
		// before it; without one, Integer.MAX_VALUE lets every present node through.
		if ((Timestamp == null) || (((TElXMLCustomElement)Timestamp).getXMLElement() == null))
		{
			TimestampParentIndex = Integer.MAX_VALUE;
		}
		else
		{
			TimestampParentIndex = ((TElXMLDOMNode)((TElXMLCustomElement)Timestamp).getXMLElement()).getRelativeIndex();
		}
		
		Nodes = new ArrayList();
		
		// Adding unsigned properties
		if (((TimestampID & 1) > 0) && (TimestampID > 1))
		{
			// Earlier signature timestamps count only for IDs above 1 with bit 1 set, such as 3 or
			// 65; ID 1, the SignatureTimeStamp, skips this loop.
			for (i = 0; i <= (UnsignedSigProp.getSignatureTimestamps().getCount() - 1); i++)
			{
				Node = ((TElXMLCustomElement)UnsignedSigProp.getSignatureTimestamps().getTimestamp(i)).getXMLElement();
				// Properties absent from the document have no XML element and are skipped; the
				// same check guards every property below.
				if (Node != null)
				{
					if (((TElXMLDOMNode)Node).getRelativeIndex() < TimestampParentIndex)
					{
						Nodes.add(Node);
					}
				}
			}
		}
		// Bit 2 selects the V1 reference properties: complete certificate and revocation refs,
		// plus the attribute refs for every version except 1. IDs 2 and 3 set it; extended forms
		// use 0x40 instead because their IDs are remapped to 64 and 65.
		if ((TimestampID & 2) > 0)
		{
			Node = ((TElXMLCustomElement)UnsignedSigProp.getCompleteCertificateRefs()).getXMLElement();
			if (Node != null)
			{
				if (((TElXMLDOMNode)Node).getRelativeIndex() < TimestampParentIndex)
				{
					Nodes.add(Node);
				}
			}
			Node = ((TElXMLCustomElement)UnsignedSigProp.getCompleteRevocationRefs()).getXMLElement();
			if (Node != null)
			{
				if (((TElXMLDOMNode)Node).getRelativeIndex() < TimestampParentIndex)
				{
					Nodes.add(Node);
				}
			}
			if (FXAdESVersion != 1)
			{
				Node = ((TElXMLCustomElement)UnsignedSigProp.getAttributeCertificateRefs()).getXMLElement();
				if (Node != null)
				{
					if (((TElXMLDOMNode)Node).getRelativeIndex() < TimestampParentIndex)
					{
						Nodes.add(Node);
					}
				}
				Node = ((TElXMLCustomElement)UnsignedSigProp.getAttributeRevocationRefs()).getXMLElement();
				if (Node != null)
				{
					if (((TElXMLDOMNode)Node).getRelativeIndex() < TimestampParentIndex)
					{
						Nodes.add(Node);
					}
				}
			}
		}
		// Bit 0x40, set by IDs 64 and 65, takes the V2 certificate refs together with the same
		// revocation refs elements bit 2 uses.
		if ((TimestampID & 0x40) > 0)
		{
			Node = ((TElXMLCustomElement)UnsignedSigProp.getCompleteCertificateRefsV2()).getXMLElement();
			if (Node != null)
			{
				if (((TElXMLDOMNode)Node).getRelativeIndex() < TimestampParentIndex)
				{
					Nodes.add(Node);
				}
			}
			Node = ((TElXMLCustomElement)UnsignedSigProp.getCompleteRevocationRefs()).getXMLElement();
			if (Node != null)
			{
				if (((TElXMLDOMNode)Node).getRelativeIndex() < TimestampParentIndex)
				{
					Nodes.add(Node);
				}
			}
			Node = ((TElXMLCustomElement)UnsignedSigProp.getAttributeCertificateRefsV2()).getXMLElement();
			if (Node != null)
			{
				if (((TElXMLDOMNode)Node).getRelativeIndex() < TimestampParentIndex)
				{
					Nodes.add(Node);
				}
			}
			Node = ((TElXMLCustomElement)UnsignedSigProp.getAttributeRevocationRefs()).getXMLElement();
			if (Node != null)
			{
				if (((TElXMLDOMNode)Node).getRelativeIndex() < TimestampParentIndex)
				{
					Nodes.add(Node);
				}
			}
		}
		// Of the IDs addUnsignedPropertiesTimestamp passes, only the archive IDs set bit 4 (7 =
		// 4+2+1, 39 = 32+4+2+1), so everything in this block goes into archive timestamps.
		if ((TimestampID & 4) > 0)
		{
			for (i = 0; i <= (UnsignedSigProp.getCounterSignatures().getCount() - 1); i++)
			{
				Node = ((TElXMLCustomElement)UnsignedSigProp.getCounterSignatures().getCounterSignature(i)).getXMLElement();
				if (Node != null)
				{
					if (((TElXMLDOMNode)Node).getRelativeIndex() < TimestampParentIndex)
					{
						Nodes.add(Node);
					}
				}
			}
			for (i = 0; i <= (UnsignedSigProp.getSigAndRefsTimestamps().getCount() - 1); i++)
			{
				Node = ((TElXMLCustomElement)UnsignedSigProp.getSigAndRefsTimestamps().getTimestamp(i)).getXMLElement();
				if (Node != null)
				{
					if (((TElXMLDOMNode)Node).getRelativeIndex() < TimestampParentIndex)
					{
						Nodes.add(Node);
					}
				}
			}
			for (i = 0; i <= (UnsignedSigProp.getRefsOnlyTimestamps().getCount() - 1); i++)
			{
				Node = ((TElXMLCustomElement)UnsignedSigProp.getRefsOnlyTimestamps().getTimestamp(i)).getXMLElement();
				if (Node != null)
				{
					if (((TElXMLDOMNode)Node).getRelativeIndex() < TimestampParentIndex)
					{
						Nodes.add(Node);
					}
				}
			}
			// The V2 sig-and-refs and refs-only timestamp lists are read only when FXAdESVersion
			// is 4.
			if (FXAdESVersion == 4)
			{
				for (i = 0; i <= (UnsignedSigProp.getSigAndRefsTimestampsV2().getCount() - 1); i++)
				{
					Node = ((TElXMLCustomElement)UnsignedSigProp.getSigAndRefsTimestampsV2().getTimestamp(i)).getXMLElement();
					if (Node != null)
					{
						if (((TElXMLDOMNode)Node).getRelativeIndex() < TimestampParentIndex)
						{
							Nodes.add(Node);
						}
					}
				}
				for (i = 0; i <= (UnsignedSigProp.getRefsOnlyTimestampsV2().getCount() - 1); i++)
				{
					Node = ((TElXMLCustomElement)UnsignedSigProp.getRefsOnlyTimestampsV2().getTimestamp(i)).getXMLElement();
					if (Node != null)
					{
						if (((TElXMLDOMNode)Node).getRelativeIndex() < TimestampParentIndex)
						{
							Nodes.add(Node);
						}
					}
				}
			}
			Node = ((TElXMLCustomElement)UnsignedSigProp.getCertificateValues()).getXMLElement();
			if (Node != null)
			{
				if (((TElXMLDOMNode)Node).getRelativeIndex() < TimestampParentIndex)
				{
					Nodes.add(Node);
				}
			}
			Node = ((TElXMLCustomElement)UnsignedSigProp.getRevocationValues()).getXMLElement();
			if (Node != null)
			{
				if (((TElXMLDOMNode)Node).getRelativeIndex() < TimestampParentIndex)
				{
					Nodes.add(Node);
				}
			}
			// Attribute authority certificate values and attribute revocation values are
			// considered only for versions 3 and 4.
			if ((FXAdESVersion == 3) || (FXAdESVersion == 4))
			{
				Node = ((TElXMLCustomElement)UnsignedSigProp.getAttrAuthoritiesCertValues()).getXMLElement();
				if (Node != null)
				{
					if (((TElXMLDOMNode)Node).getRelativeIndex() < TimestampParentIndex)
					{
						Nodes.add(Node);
					}
				}
				Node = ((TElXMLCustomElement)UnsignedSigProp.getAttributeRevocationValues()).getXMLElement();
				if (Node != null)
				{
					if (((TElXMLDOMNode)Node).getRelativeIndex() < TimestampParentIndex)
					{
						Nodes.add(Node);
					}
				}
			}
			for (i = 0; i <= (UnsignedSigProp.getArchiveTimestamps().getCount() - 1); i++)
			{
				Node = ((TElXMLCustomElement)UnsignedSigProp.getArchiveTimestamps().getTimestamp(i)).getXMLElement();
				if (Node != null)
				{
					if (((TElXMLDOMNode)Node).getRelativeIndex() < TimestampParentIndex)
					{
						Nodes.add(Node);
					}
				}
			}
			// With bit 0x20 in version 4 (ID 39) the timestamp validation data and the
			// ArchiveTimestampsV141 entries are covered too.
			if ((FXAdESVersion == 4) && ((TimestampID & 0x20) > 0))
			{
				for (i = 0; i <= (UnsignedSigProp.getTimeStampValidationDataList().getCount() - 1); i++)
				{
					Node = ((TElXMLCustomElement)UnsignedSigProp.getTimeStampValidationDataList().getTimeStampValidationData(i)).getXMLElement();
					if (Node != null)
					{
						if (((TElXMLDOMNode)Node).getRelativeIndex() < TimestampParentIndex)
						{
							Nodes.add(Node);
						}
					}
				}
				for (i = 0; i <= (UnsignedSigProp.getArchiveTimestampsV141().getCount() - 1); i++)
				{
					Node = ((TElXMLCustomElement)UnsignedSigProp.getArchiveTimestampsV141().getTimestamp(i)).getXMLElement();
					if (Node != null)
					{
						if (((TElXMLDOMNode)Node).getRelativeIndex() < TimestampParentIndex)
						{
							Nodes.add(Node);
						}
					}
				}
			}
		}
		
		// Nodes were gathered property by property, so they are sorted with
		// TXMLElementSortByRelativeIndex before being copied into the result, making the input
		// follow relative index rather than the order of the checks above.
		Collections.sort(Nodes, new TXMLElementSortByRelativeIndex());
		
		Result = new TElXMLNodeSet(false);
		for (i = 0; i <= (Nodes.getCount() - 1); i++)
		{
			Result.add((TElXMLDOMElement)Nodes.getItem(i));
		}
		
		Object[] NodesRef = new Object[1];
		NodesRef[0] = Nodes;
		SBUtils.freeAndNil(NodesRef);
		Nodes = (ArrayList) NodesRef[0];
		
		// bits 1, 2 and 4 together select the whole signature
		if ((TimestampID & 7) != 7)
		{
			// For non-archive IDs, a signature-type timestamp (bit 1: IDs 1, 3 and 65) puts
			// SignatureValue first, while refs-only IDs 2 and 64 cover the properties alone.
			if ((TimestampID & 1) > 0)
			{
				Result.insert(0, FSignatureValueElement);
			}
		}
		else
		{
			// Archive IDs 7 and 39 reach this branch, and SignedInfo heads their set.
			Result.insert(0, FSignedInfoElement);
			// Versions other than 1 yield SignedInfo, SignatureValue, KeyInfo when present, the
			// gathered properties, and then the qualifying ds:Object elements appended at the end.
			if (FXAdESVersion != 1)
			{
				Result.insert(1, FSignatureValueElement);
				if ((FKeyInfo != null) && (((TElXMLCustomElement)FKeyInfo).getXMLElement() != null))
				{
					Result.insert(2, ((TElXMLCustomElement)FKeyInfo).getXMLElement());
				}
				// The archive path reads FObjects through a TElXMLObjectList cast.
				lst = (FObjects instanceof TElXMLObjectList) ? (TElXMLObjectList)FObjects : null;
				for (i = 0; i <= (lst.getCount() - 1); i++)
				{
					// The ds:Object whose element is the parent of QualifyingProperties is never
					// added.
					if (((TElXMLCustomElement)lst.getObject(i)).getXMLElement() != ((TElXMLDOMNode)((TElXMLCustomElement)FQualifyingProperties).getXMLElement()).getParentNode())
					{
						// Outside version 4 with bit 0x20, an object is added only when no
						// reference points at it, either as its URI node or through a "#Id" URI
						// equal to the object's Id; with ID 39 in version 4 every other object is
						// added.
						if ((FXAdESVersion != 4) || ((TimestampID & 0x20) <= 0))
						{
							found = false;
							for (int l2 = 0, m2 = FReferences.getCount() - 1; l2 <= m2; l2++)
							{
								if (((TElXMLCustomElement)lst.getObject(i)).getXMLElement() == FReferences.getReference(l2).getURINode())
								{
									found = true;
									break;
								}
								// The Id test runs per reference, after the node test; an object
								// with a null or empty Id can only be matched through the URI
								// node.
								String id = lst.getObject(i).getID();
								if ((id != null) && (id.length() > 0))
								{
									if (("#" + id).equals(FReferences.getReference(l2).getURI()))
									{
										found = true;
										break;
									}
								}
							}
							if (!found)
							{
								Result.add(((TElXMLCustomElement)lst.getObject(i)).getXMLElement());
							}
						}
						else
						{
							Result.add(((TElXMLCustomElement)lst.getObject(i)).getXMLElement());
						}
					}
				}
			}
			else
			{
				// Version 1 order, traced: SignatureValue goes to index 1, then
				// SignedDataObjectProperties is inserted at 1 and SignedSignatureProperties at 1,
				// giving SignedInfo, SignedSignatureProperties, SignedDataObjectProperties,
				// SignatureValue, then the gathered properties; a part without an XML element is
				// not inserted.
				Result.insert(1, FSignatureValueElement);
				if (((TElXMLCustomElement)FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties()).getXMLElement() != null)
				{
					Result.insert(1, ((TElXMLCustomElement)FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties()).getXMLElement());
				}
				if (((TElXMLCustomElement)FQualifyingProperties.getSignedProperties().getSignedSignatureProperties()).getXMLElement() != null)
				{
					Result.insert(1, ((TElXMLCustomElement)FQualifyingProperties.getSignedProperties().getSignedSignatureProperties()).getXMLElement());
				}
			}
		}
		
		return Result;
	}

	/**
	 * Creates one timestamp of the kind TimestampID selects, hashes the nodes from
	 * getUnsignedObjectsForTimestamping (plus the reference data for archive stamps) through
	 * ATSPClient, and on success appends it as an unsigned signature property and reloads. Returns
	 * 0 on success, or the nonzero value from the timestamp call, in which case nothing is
	 * appended and no reload runs. The element class depends on FXAdESVersion: one for version 1,
	 * one for version 2, and the generic class for 3 and 4.
	 */
	protected final int addUnsignedPropertiesTimestamp(TElCustomTSPClient ATSPClient, int TimestampID, 
		TElXMLCustomFormatter Formatter)
	{
		int Result = 0;
		String TimestampName = "";
		int i = 0;
		TElXMLTimestamp Timestamp_v1_1_1 =  null; 
		TElXMLTimestamp_v1_2_2 Timestamp_v1_2_2 =  null; 
		TElXMLGenericTimestamp Timestamp_v1_3_2 =  null; 
		TElXMLHashDataInfo HashDataInfo =  null; 
		TElXMLInclude Include =  null; 
		TElXMLDOMElement Element =  null; 
		TElXMLNodeSet NodeSet =  null; 
		Result = 0;
		// Creates the UnsignedProperties and UnsignedSignatureProperties containers first so the
		// new timestamp has a parent; throws when QualifyingProperties has no XML element.
		ensureUnsignedSignatureProperties(Formatter);
		// Map the timestamp ID for XAdES version 4
		if ((FXAdESVersion == 4) && (TimestampID == 7))
			TimestampID = 39;
		// Map the timestamp IDs for extended XAdES forms
		if (SBXMLAdES.isExtendedXAdESForm(FXAdESForm) && (TimestampID == 2))
			TimestampID = 64;
		// Version 4 maps 7 to 39, adding bit 0x20; extended forms map 2 to 64 and 3 to 65, so 3 =
		// 1+2 becomes 65 = 0x40+1, keeping the SignatureValue bit but swapping V1 refs for V2
		// refs.
		if (SBXMLAdES.isExtendedXAdESForm(FXAdESForm) && (TimestampID == 3))
			TimestampID = 65;
		// Passing null as the timestamp puts no position limit on the collected properties,
		// because the new stamp is appended after all of them.
		NodeSet = getUnsignedObjectsForTimestamping(FQualifyingProperties.getUnsignedProperties().
				getUnsignedSignatureProperties(), null, TimestampID);
		try
		{	
			// IDs outside the listed cases leave TimestampName empty.
			switch (TimestampID)
			{
				case 1:
				{
					TimestampName = "SignatureTimeStamp";
					break;
				}
				case 2:
				{
					TimestampName = "RefsOnlyTimeStamp";
					break;
				}
				case 3:
				{
					TimestampName = "SigAndRefsTimeStamp";
					break;
				}
				case 7:
				case 39:  
				{
					TimestampName = "ArchiveTimeStamp";
					break;
				}
				case 64:
				{
					TimestampName = "RefsOnlyTimeStampV2";
					break;
				}
				case 65:
				{
					TimestampName = "SigAndRefsTimeStampV2";
					break;
				}
			}
			// Versions other than 1 to 4 match no case, so nothing is stamped and the method
			// returns 0 after the reload.
			switch (FXAdESVersion)
			{
				case 1:
				{
					Timestamp_v1_1_1 = new TElXMLTimestamp(FXAdESVersion, TimestampName);
					
					try
					{
					    // add references
					    if (TimestampID == 7)
					    {
					      // Only an exact 7 gets here, since the remap to 39 happens only in
					      // version 4; each reference becomes a HashDataInfo with the transforms
					      // returned by cloneTransforms for this version's XAdES namespace and the
					      // reference's URI, data and node.
					      for (i = 0; i <= (FReferences.getCount() - 1); i++)
					      {
					        HashDataInfo = new TElXMLHashDataInfo(FXAdESVersion);
					        ((TObject)HashDataInfo.getTransformChain()).Free();
					        HashDataInfo.setTransformChain(FReferences.getReference(i).getTransformChain().cloneTransforms(
					            SBXMLAdES.getXAdESNamespaceURI(FXAdESVersion)));
					        HashDataInfo.setURI(FReferences.getReference(i).getURI());
					        HashDataInfo.setURIData(FReferences.getReference(i).getURIData());
					        HashDataInfo.setURINode(FReferences.getReference(i).getURINode());
					        Timestamp_v1_1_1.getHashDataInfos().add(HashDataInfo);
					      }
					    }
					    
					    // add unsigned properties
					    for (i = 0; i <= (NodeSet.getCount() - 1); i++)
					    {
					      HashDataInfo = new TElXMLHashDataInfo(FXAdESVersion);
					      
					      Element = (TElXMLDOMElement)NodeSet.getNode(i);
					      
					      // assign Id
					      if (Element.getAttribStrings("Id") == null || Element.getAttribStrings("Id").length() == 0)
					        Element.setAttribStrings("Id", SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xffffffffL));
					      // Each covered property is addressed by a "#"+Id URI; the Id assigned
					      // above for elements lacking one is written into the document before
					      // hashing.
					      HashDataInfo.setURI("#" + Element.getAttribStrings("Id"));
					      HashDataInfo.setURINode(Element);
					      Timestamp_v1_1_1.getHashDataInfos().add(HashDataInfo);
					    }
					    
					    // The third argument is null; a nonzero Result means no timestamp was
					    // produced, and the early return skips appendUnsignedSignatureProperty and
					    // the reload while the finally blocks still free the timestamp and
					    // NodeSet.
					    Result = Timestamp_v1_1_1.timestamp(
					      ATSPClient, 
					      FCryptoProviderManager, 
					      null);
					    
					    if (Result == 0)
					    { 
					      appendUnsignedSignatureProperty(Timestamp_v1_1_1, Formatter);
					    }
					    else
					    {
					      return Result;
					    }
					}
					finally
					{
						// The timestamp object is freed on every exit; on success its content was
						// already serialised into the document by appendUnsignedSignatureProperty.
						Object[] os = new Object[] { Timestamp_v1_1_1 };
						SBUtils.freeAndNil(os);
						Timestamp_v1_1_1 = (TElXMLTimestamp)os[0];
					}
					break;
				}
				case 2:
				{
					Timestamp_v1_2_2 = new TElXMLTimestamp_v1_2_2(FXAdESVersion, TimestampName);
					try
					{
					    // From version 2 on the canonicalization method comes from
					    // FTimestampCanonicalizationMethod, 1 by default.
					    Timestamp_v1_2_2.setCanonicalizationMethod(FTimestampCanonicalizationMethod);
					    
					    // add references
					    if (TimestampID == 7)
					    {
					      for (i = 0; i <= (FReferences.getCount() - 1); i++)
					      {
					        Include = new TElXMLInclude(FXAdESVersion);
					        // Reference data goes in as Include elements with ReferencedData set
					        // and a "#"+reference Id URI; a reference without Id gives a bare "#",
					        // and the reference object itself is attached through setURIReference.
					        Include.setReferencedData(true);
					        String RefID = FReferences.getReference(i).getID();
					        Include.setURI("#" + (RefID == null ? "" : RefID));
					        Include.setURIReference(FReferences.getReference(i));
					        Timestamp_v1_2_2.getIncludes().add(Include);
					      }
					    }
					    
					    // add unsigned properties
					    for (i = 0; i <= (NodeSet.getCount() - 1); i++)
					    {
					      Include = new TElXMLInclude(FXAdESVersion);
					      
					      Element = (TElXMLDOMElement)NodeSet.getNode(i);
					      
					      // assign Id
					      if (Element.getAttribStrings("Id") == null || Element.getAttribStrings("Id").length() == 0)
					        Element.setAttribStrings("Id", SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xffffffffL));
					      Include.setURI("#" + Element.getAttribStrings("Id"));
					      Include.setURINode(Element);
					      Timestamp_v1_2_2.getIncludes().add(Include);
					    }
					    
					    // create timestamp contents
					    Result = Timestamp_v1_2_2.timestamp(ATSPClient, FCryptoProviderManager, null);
					    if (Result == 0)
					    { 
					      appendUnsignedSignatureProperty(Timestamp_v1_2_2, Formatter);
					    }
					    else
					    {
					      return Result;
					    }
					}
					finally
					{
						Object[] os = new Object[] { Timestamp_v1_2_2 };
						SBUtils.freeAndNil(os);
						Timestamp_v1_2_2 = (TElXMLTimestamp_v1_2_2)os[0];
					}
					break;
				}
				case 3:
				case 4:
				{
				    // (TimestampID & 7) == 7 holds for both archive IDs: 7 & 7 = 7 and 39 & 7 = 7.
				    // In version 4 the archive timestamps, and in any version the V2 timestamps (64
				    // and 65), are v1.4.1 elements, written and read back in the v1.4.1 namespace.
				    if (((FXAdESVersion == 4) && ((TimestampID & 7) == 7)) || (TimestampID == 64) || (TimestampID == 65))
				    {
				        Timestamp_v1_3_2 = new TElXMLGenericTimestamp((short) 4, TimestampName, true); 
				    }
				    else
				    {
				        Timestamp_v1_3_2 = new TElXMLGenericTimestamp(FXAdESVersion, TimestampName);
				    }
				    try
				    {
				        // The generic class receives the provider manager and TSP client as
				        // properties and collects its input through addTimestampData, while the
				        // older classes take them as arguments of timestamp.
				        Timestamp_v1_3_2.setCryptoProviderManager(FCryptoProviderManager);
				        Timestamp_v1_3_2.getTSPClients().add(ATSPClient);
				        Timestamp_v1_3_2.setCanonicalizationMethod(FTimestampCanonicalizationMethod);
				        
				        // Both archive IDs pass this test, so the data of every reference precedes
				        // the unsigned properties in the timestamp input.
				        if ((TimestampID & 7) == 7)
				        {
				            for (i = 0; i <= (FReferences.getCount() - 1); i++)
				            {
				                Timestamp_v1_3_2.addTimestampData(FReferences.getReference(i));
				            }
				        }
				        // add unsigned properties
				        for (i = 0; i <= (NodeSet.getCount() - 1); i++)
				        {
				            Timestamp_v1_3_2.addTimestampData(NodeSet.getNode(i));
				        }
				        // create timestamp contents
				        Result = Timestamp_v1_3_2.timestamp();
				        if (Result == 0)
				        { 
				            appendUnsignedSignatureProperty(Timestamp_v1_3_2, Formatter);
				        }
				        else
				        {
				            return Result;
				        }
				      
				    }
				    finally
				    {
				        Object[] os = new Object[] { Timestamp_v1_3_2 };
				        SBUtils.freeAndNil(os);
				        Timestamp_v1_3_2 = (TElXMLGenericTimestamp)os[0];
				    }
					break;
				}
			}
		}
		finally
		{
			// NodeSet is freed on every exit, including the early returns after a failed
			// timestamp.
			Object[] os = new Object[] { NodeSet };
			SBUtils.freeAndNil(os);
			NodeSet = (TElXMLNodeSet)os[0];
		}
		// Re-reading the XML makes the new timestamp visible in the property lists and can raise
		// FXAdESForm and FXAdESVersion.
		reloadUnsignedSignatureProperties();
		return Result;
	}

	/**
	 * Fills the cache once with the certificates, CRLs and OCSP responses the signature embeds or
	 * references.
	 */
	protected void loadPKICache()
	{
		if (!FCacheLoaded)
		{
			// The flag is set before extracting because the retrieve helpers used during
			// extraction call loadPKICache themselves; setting it afterwards would start the
			// extraction again from inside itself.
			FCacheLoaded = true;
			extractAllCertificates(FCachedCertificates);
			extractAllCRLs(FCachedCRLs);
			extractAllOCSPResponses(FCachedOCSPResponses);
		}
	}

	/**
	 * Validates the signer certificate of each timestamp token in TSPInfos and writes the
	 * certificates, CRLs and OCSP responses gathered on the way as one TimeStampValidationData
	 * property. A null list returns xsvInvalid without any checks; otherwise the result starts at
	 * xsvValid and each token's validity may turn it into xsvIncomplete or xsvInvalid. Unless
	 * chain errors are ignored, the first token that leaves the result changed stops the method
	 * before anything is written.
	 */
	protected final TSBXAdESValidity addTimestampValidationData(ArrayList TSPInfos, String URI, 
		TElXMLCustomFormatter Formatter)
	{
		TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;
		TElClientTSPInfo TSPInfo =  null; 
		TElMemoryCertStorage CertStorage =  null; 
		TElMemoryCRLStorage CRLs =  null; 
		ArrayList OCSPResponses =  null; 
		int i = 0;
		int k = 0;
		TSBXAdESValidity Validity = TSBXAdESValidity.xsvInvalid;
		if (TSPInfos != null)
		{
			// Checked only for a non-null list; the data is appended under QualifyingProperties,
			// which must already have an XML element.
			if ((FQualifyingProperties == null) || (((TElXMLCustomElement)FQualifyingProperties).getXMLElement() == null))
			{
				throw new EElXMLAdESError(726285, "QualifyingProperties object not found (or signature is not calculated).");
			}
			result = TSBXAdESValidity.xsvValid;
			// Loading the cache first lets validation use the certificates and revocation data the
			// signature already carries.
			loadPKICache();
			CertStorage = new TElMemoryCertStorage(null);
			try
			{
				CRLs = new TElMemoryCRLStorage();
				try
				{
					OCSPResponses = new ArrayList();
					try
					{
						for (i = 0; i <= (TSPInfos.getCount() - 1); i++)
						{
							TSPInfo = (TElClientTSPInfo)TSPInfos.getItem(i);
							
						
							// Certificates of all tokens accumulate in one storage, skipping those
							// indexOf already finds.
							for (k = 0; k <= (TSPInfo.getCertificates().getCount() - 1); k++)
							{
								if (((TElCustomCertStorage)CertStorage).indexOf(TSPInfo.getCertificates().getCertificate(k)) < 0)
								{
									CertStorage.add(
										TSPInfo.getCertificates().getCertificate(k), 
										true);
								}
							}
							

							// Validation adds the chain certificates, CRLs and OCSP copies it used
							// to these three collections and to the cache.
							Validity = validateCertificateAndCollectRevocationInfo(TSPInfo.getSignerCertificate(), CertStorage, CRLs, OCSPResponses);
							if ((Validity.fpcOrdinal() == 1) && (result.fpcOrdinal() == 2))
							{
								result = TSBXAdESValidity.xsvIncomplete;
							}
							else
							{
								if (Validity.fpcOrdinal() == 0)
									result = TSBXAdESValidity.xsvInvalid;
							}
							// stop without adding validation data unless chain errors are ignored
							if ((result.fpcOrdinal() != 2) && (!FIgnoreChainValidationErrors))
								return result;
							// The token's signer certificate is dropped after its validation, so
							// only the other certificates are written; if a later token's
							// validation uses it again, it is added back.
							k = ((TElCustomCertStorage)CertStorage).indexOf(TSPInfo.getSignerCertificate());
							if (k >= 0)
								CertStorage.remove(k);
						}
						
						// Reached only when every token passed or errors are ignored; if all three
						// collections are empty the overload writes nothing.
						addTimestampValidationData(CertStorage, CRLs, OCSPResponses, URI, Formatter);
					}
					finally
					{
						// The OCSP entries are copies made during validation, so each one is freed
						// before the list.
						for (i = 0; i <= (OCSPResponses.getCount() - 1); i++)
						{
							((TElOCSPResponse)OCSPResponses.getItem(i)).Free();
							OCSPResponses.setItem(i, null);
						}
						OCSPResponses.clear();
						Object[] os = new Object[] { OCSPResponses };
						SBUtils.freeAndNil(os);
						OCSPResponses = (ArrayList)os[0];
					}
				}
				finally
				{
					Object[] os = new Object[] { CRLs };
					SBUtils.freeAndNil(os);
					CRLs = (TElMemoryCRLStorage)os[0];
				}
			}
			finally
			{
				Object[] os = new Object[] { CertStorage };
				SBUtils.freeAndNil(os);
				CertStorage = (TElMemoryCertStorage)os[0];
			}
		}
		else
			result = TSBXAdESValidity.xsvInvalid;
		return result;
	}

	/**
	 * Appends the TSP info of every timestamp in Timestamps to TSPInfos; a null list adds nothing
	 * and null infos are skipped. addTimestampValidationData(Formatter) frees every entry
	 * collected here once it is done.
	 */
	protected final void loadTimestampInfos(ArrayList TSPInfos, TElXMLCustomTimestampList Timestamps)
	{
		TElXMLGenericTimestampList XAdESTimestamps =  null; 
		TElClientTSPInfo TSPInfo =  null; 
		int i = 0;
		int j = 0;
		if (Timestamps != null)
		{
			for (i = 0; i <= (Timestamps.getCount() - 1); i++)
			{
				// The list type decides between one info per timestamp through getTimestampInfo
				// and the indexed infos of each generic timestamp through getTimestamp_2.
				if (!(Timestamps instanceof TElXMLGenericTimestampList))
				{
					
					TSPInfo = Timestamps.getTimestamp(i).getTimestampInfo();
					if (TSPInfo != null)
					{
						TSPInfos.add(TSPInfo);
					}
				}
				else
				{
					
					XAdESTimestamps = (TElXMLGenericTimestampList)Timestamps;
					
					for (j = 0; j <= (XAdESTimestamps.getTimestamp_2(i).getTimestampInfoCount() - 1); j++)
					{
						TSPInfo = XAdESTimestamps.getTimestamp_2(i).getTimestampInfo(j);
						if (TSPInfo != null)
						{
							TSPInfos.add(TSPInfo);
						}
					}
				}
			}
		}
	}

   /**
    * Serialises Element into the owner document of QualifyingProperties as the last child of
    * UnsignedSignatureProperties; ensureUnsignedSignatureProperties must have run first because
    * the parent's XML element is used directly.
    */
   protected final void appendUnsignedSignatureProperty(TElXMLAdESElement Element, TElXMLCustomFormatter Formatter) {
      TElXMLDOMDocument Document = null;
      TElXMLUnsignedSignatureProperties UnsignedSignatureProperties = null;
      TElXMLDOMNode Node = null;
      // The event fires before serialisation, so changes a handler makes to Element are written.
      this.doBeforeSaveUnsignedProperty(Element);
      UnsignedSignatureProperties = this.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties();
      Document = ((TElXMLDOMNode)((TElXMLCustomElement)this.FQualifyingProperties).getXMLElement()).getOwnerDocument();
      // Without a formatter the saved element is appended as is; with one, the formatter writes
      // it.
      if (Formatter == null) {
         ((TElXMLDOMNode)((TElXMLCustomElement)UnsignedSignatureProperties).getXMLElement()).appendChild(((TElXMLCustomElement)Element).saveToXML(Document));
      } else {
         Node = ((TElXMLDOMNode)((TElXMLCustomElement)UnsignedSignatureProperties).getXMLElement()).getLastChild();
         // a trailing text node (formatting whitespace) stays after the new element
         if (Node != null && Node.getNodeType() == 3) {
            Formatter.insertBefore(((TElXMLCustomElement)UnsignedSignatureProperties).getXMLElement(), Node, Element, Document);
         } else {
            Formatter.appendElement(((TElXMLCustomElement)UnsignedSignatureProperties).getXMLElement(), Element, Document);
         }
      }

   }

   /**
    * Makes sure UnsignedProperties and UnsignedSignatureProperties have XML elements under
    * QualifyingProperties, creating only the missing ones in parent-then-child order. Throws error
    * 726285 when QualifyingProperties itself has no XML element.
    */
   protected final void ensureUnsignedSignatureProperties(TElXMLCustomFormatter Formatter) {
      TElXMLDOMDocument Document = null;
      if (this.FQualifyingProperties != null && ((TElXMLCustomElement)this.FQualifyingProperties).getXMLElement() != null) {
         // Nothing is done when UnsignedSignatureProperties already has an element.
         if (((TElXMLCustomElement)this.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties()).getXMLElement() == null) {
            Document = ((TElXMLDOMNode)((TElXMLCustomElement)this.FQualifyingProperties).getXMLElement()).getOwnerDocument();
            // The parent must exist before the child can be appended into it.
            if (((TElXMLCustomElement)this.FQualifyingProperties.getUnsignedProperties()).getXMLElement() == null) {
               if (Formatter == null) {
                  ((TElXMLDOMNode)((TElXMLCustomElement)this.FQualifyingProperties).getXMLElement()).appendChild(((TElXMLCustomElement)this.FQualifyingProperties.getUnsignedProperties()).saveToXML(Document));
               } else {
                  Formatter.appendElement(((TElXMLCustomElement)this.FQualifyingProperties).getXMLElement(), this.FQualifyingProperties.getUnsignedProperties(), Document);
                  // After appending through the formatter, the parent element is passed to
                  // Formatter.push before the next level is written.
                  Formatter.push(((TElXMLCustomElement)this.FQualifyingProperties).getXMLElement());
               }
            }

            // Checked again after the first step so the child is appended only if it is still
            // missing.
            if (((TElXMLCustomElement)this.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties()).getXMLElement() == null) {
               if (Formatter == null) {
                  ((TElXMLDOMNode)((TElXMLCustomElement)this.FQualifyingProperties.getUnsignedProperties()).getXMLElement()).appendChild(((TElXMLCustomElement)this.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties()).saveToXML(Document));
               } else {
                  Formatter.appendElement(((TElXMLCustomElement)this.FQualifyingProperties.getUnsignedProperties()).getXMLElement(), this.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties(), Document);
                  Formatter.push(((TElXMLCustomElement)this.FQualifyingProperties.getUnsignedProperties()).getXMLElement());
               }
            }
         }

      } else {
         throw new EElXMLAdESError(726285, "QualifyingProperties object not found (or signature is not calculated).");
      }
   }

   /**
    * Re-parses UnsignedSignatureProperties from its XML so the property objects match what was
    * just appended, then recomputes FXAdESForm and FXAdESVersion from the parsed content; the add
    * methods call it after each append.
    */
   protected void reloadUnsignedSignatureProperties() {
      TElXMLUnsignedSignatureProperties UnsignedSignatureProperties = null;
      TElXMLSignedSignatureProperties SigProps = null;
      this.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().loadFromXML(((TElXMLCustomElement)this.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties()).getXMLElement());
      SigProps = this.FQualifyingProperties.getSignedProperties().getSignedSignatureProperties();
      UnsignedSignatureProperties = this.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties();
      // The form comes from the parsed unsigned properties and may then be passed through
      // xAdESFormToExtendedForm.
      this.FXAdESForm = UnsignedSignatureProperties.getXAdESForm();
      // A V2 signing certificate, V2 production place or V2 signer role in non-empty signed
      // properties switches to the extended form; FProductionPlaceV2 and FSignerRoleV2 are
      // dereferenced when the V2 signing certificate is empty, so they must be assigned.
      if (!SigProps.isEmpty() && (!SigProps.getSigningCertificateV2().isEmpty() || !this.FProductionPlaceV2.isEmpty() || !this.FSignerRoleV2.isEmpty())) {
         this.FXAdESForm = SBXMLAdES.xAdESFormToExtendedForm(this.FXAdESForm);
         // Extended form 15 falls back to 14 when there are neither V2 sig-and-refs nor V2
         // refs-only timestamps.
         if (this.FXAdESForm == 15 && this.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getSigAndRefsTimestampsV2().getCount() == 0 && this.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getRefsOnlyTimestampsV2().getCount() == 0) {
            this.FXAdESForm = 14;
         }
      }

      // The version comes from QualifyingProperties and is raised from 3 to 4 when any timestamp
      // validation data, V2 refs-only, V2 sig-and-refs or ArchiveTimestampsV141 entry exists; for
      // example, adding timestamp validation data to a version 3 signature ends with version 4.
      this.FXAdESVersion = ((TElXMLAdESElement)this.FQualifyingProperties).getXAdESVersion();
      if (this.FXAdESVersion == 3 && (UnsignedSignatureProperties.getTimeStampValidationDataList() != null && UnsignedSignatureProperties.getTimeStampValidationDataList().getCount() > 0 || UnsignedSignatureProperties.getRefsOnlyTimestampsV2() != null && UnsignedSignatureProperties.getRefsOnlyTimestampsV2().getCount() > 0 || UnsignedSignatureProperties.getSigAndRefsTimestampsV2() != null && UnsignedSignatureProperties.getSigAndRefsTimestampsV2().getCount() > 0 || UnsignedSignatureProperties.getArchiveTimestampsV141() != null && UnsignedSignatureProperties.getArchiveTimestampsV141().getCount() > 0)) {
         this.FXAdESVersion = 4;
      }

   }

   /**
    * Validates Cert with no collections to fill; the cache still receives whatever the validator
    * used.
    */
   protected final TSBXAdESValidity validateCertificate(TElX509Certificate Cert) {
      TSBXAdESValidity xsvInvalid = TSBXAdESValidity.xsvInvalid;
      TSBXAdESValidity result = this.validateCertificateAndCollectRevocationInfo(Cert, (TElCustomCertStorage)null, (TElCustomCRLStorage)null, (ArrayList)null);
      return result;
   }

   /**
    * Runs chain validation for Cert and maps the outcome: certificate validity ordinal 0 gives
    * xsvValid, ordinal 2 gives xsvInvalid, and anything else keeps xsvIncomplete. Certificates,
    * CRLs and OCSP responses the validator used are merged into Certs, CRLs and OCSPResponses when
    * those are non-null, and always into the cache; any of the three may be null.
    */
   protected final TSBXAdESValidity validateCertificateAndCollectRevocationInfo(TElX509Certificate Cert, TElCustomCertStorage Certs, TElCustomCRLStorage CRLs, ArrayList OCSPResponses) {
      TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;
      TElX509CertificateValidator CertValidator = null;
      TElOCSPResponse OCSPResponse = null;
      TSBCertificateValidity Validity = TSBCertificateValidity.cvOk;
      int Reason = 0;
      Date VM = null;
      int i = 0;
      int k = 0;
      boolean Found = false;
      TElX509CertificateValidateResult Params = null;
      // These defaults are what a swallowed exception leaves behind: the after event then sees
      // cvChainUnvalidated with reason 0, and the mapping below uses that value.
      result = TSBXAdESValidity.xsvIncomplete;
      Validity = TSBCertificateValidity.cvChainUnvalidated;
      Reason = 0;
      this.loadPKICache();
      // A local validator is created when none is configured and freed in the finally block; an
      // external one is used and left alone.
      if (this.FCertificateValidator == null) {
         CertValidator = new TElX509CertificateValidator();
      } else {
         CertValidator = this.FCertificateValidator;
      }

      try {
         // Configuration, the caller's known data and the CA lookup handler are applied only to a
         // local validator; an external validator keeps its own settings and never sees the
         // caller's collections as known data.
         if (this.FCertificateValidator == null) {
            // System storages are used only when JNI is initialized on Windows.
            CertValidator.setUseSystemStorages(JNI.isInitialized() && SBUtils.isWindowsOS());
            // System trust is ignored even when system storages are used.
            CertValidator.setIgnoreSystemTrust(true);
            CertValidator.setCheckCRL(true);
            CertValidator.setCheckOCSP(true);
            CertValidator.setOfflineMode(this.FOfflineMode);
            // Ignoring chain errors relaxes the revocation, validity period, key usage,
            // complete-chain and self-signed checks on the local validator.
            if (this.FIgnoreChainValidationErrors) {
               CertValidator.setMandatoryCRLCheck(false);
               CertValidator.setMandatoryOCSPCheck(false);
               CertValidator.setMandatoryRevocationCheck(false);
               CertValidator.setCheckValidityPeriodForTrusted(false);
               CertValidator.setIgnoreCAKeyUsage(true);
               CertValidator.setValidateInvalidCertificates(true);
               CertValidator.setForceCompleteChainValidationForTrusted(false);
               CertValidator.setImplicitlyTrustSelfSignedCertificates(true);
            }

            if (Certs != null && Certs.getCount() > 0) {
               CertValidator.addKnownCertificates(Certs);
            }

            if (CRLs != null && CRLs.getCount() > 0) {
               CertValidator.addKnownCRLs(CRLs);
            }

            // The do-while loops in this method walk indexes 0 to count-1 and skip empty
            // collections.
            if (OCSPResponses != null) {
               int lastResponse = OCSPResponses.getCount() - 1;
               i = 0;
               if (lastResponse >= i) {
                  --i;
                  do {
                     ++i;
                     CertValidator.addKnownOCSPResponses((TElOCSPResponse)OCSPResponses.getItem(i));
                  } while(lastResponse > i);
               }
            }

            Class[] argTypes = new Class[2];
            argTypes[0] = TObject.class;
            argTypes[1] = TElX509Certificate.class;
            // Missing CA certificates are requested through handleCACertificateNeeded, which
            // searches the cache and then OnCertificateNeeded.
            CertValidator.setOnCACertificateNeeded(new TSBCACertificateNeededEvent(this, "handleCACertificateNeeded", argTypes));
         }

         // Data cached from the signature and from earlier validations is offered to either kind
         // of validator.
         CertValidator.addKnownCertificates(this.FCachedCertificates);
         CertValidator.addKnownCRLs(this.FCachedCRLs);
         int lastCached = this.FCachedOCSPResponses.getCount() - 1;
         i = 0;
         if (lastCached >= i) {
            --i;
            do {
               ++i;
               CertValidator.addKnownOCSPResponses((TElOCSPResponse)this.FCachedOCSPResponses.getItem(i));
            } while(lastCached > i);
         }

         if (this.FTrustedCertificates != null) {
            CertValidator.addTrustedCertificates(this.FTrustedCertificates);
         }

         // The before event sees the validator after all known and trusted data is in place.
         this.doBeforeCertificateValidate(Cert, CertValidator);

         try {
            CertValidator.setCacheValidationResults(false);
            // An empty FValidationMoment means now, in UTC.
            if (SBUtils.dateTimeEquals(this.FValidationMoment, SBUtils.emptyDateTime())) {
               VM = SBUtils.utcNow();
            } else {
               VM = this.FValidationMoment;
            }

            Params = new TElX509CertificateValidateResult();

            try {
               // Outputs come back through Params, which is freed right after Validity and Reason
               // are copied.
               CertValidator.validate(Cert, null, this.FForceCompleteChainValidation, VM, Params);
               Validity = Params.Validity;
               Reason = Params.Reason;
            } finally {
               Object[] os = new Object[]{Params};
               SBUtils.freeAndNil(os);
               Params = (TElX509CertificateValidateResult)os[0];
            }
         } catch (Exception e) {
            // The exception propagates when defaultExceptionHandler says so or chain errors are
            // not ignored, after the after event reports cvInvalid with reason 1; otherwise it is
            // swallowed and the defaults set at the start are used.
            if (SBUtils.defaultExceptionHandler(e) || !this.FIgnoreChainValidationErrors) {
               this.doAfterCertificateValidate(Cert, CertValidator, TSBCertificateValidity.cvInvalid, 1);
               throw e;
            }
         }

         this.doAfterCertificateValidate(Cert, CertValidator, Validity, Reason);
         switch(Validity.fpcOrdinal()) {
         case 0:
            result = TSBXAdESValidity.xsvValid;
            break;
         case 1:
         default:
            break;
         case 2:
            result = TSBXAdESValidity.xsvInvalid;
         }

         // remember the certificates, CRLs and OCSP responses used during validation
         int lastCert = ((TElCustomCertStorage)CertValidator.getUsedCertificates()).getCount() - 1;
         // Each certificate the validator used goes into Certs when given and into the cache,
         // skipping those indexOf already finds.
         i = 0;
         if (lastCert >= i) {
            --i;
            do {
               ++i;
               if (Certs != null && Certs.indexOf(((TElCustomCertStorage)CertValidator.getUsedCertificates()).getCertificate(i)) < 0) {
                  Certs.add(((TElCustomCertStorage)CertValidator.getUsedCertificates()).getCertificate(i), true);
               }

               if (((TElCustomCertStorage)this.FCachedCertificates).indexOf(((TElCustomCertStorage)CertValidator.getUsedCertificates()).getCertificate(i)) < 0) {
                  this.FCachedCertificates.add(((TElCustomCertStorage)CertValidator.getUsedCertificates()).getCertificate(i), true);
               }
            } while(lastCert > i);
         }

         // CRLs are matched with sameCRL rather than by identity, so the same CRL from different
         // sources is stored once.
         int lastCRL = ((TElCustomCRLStorage)CertValidator.getUsedCRLs()).getCount() - 1;
         i = 0;
         if (lastCRL >= i) {
            --i;
            do {
               ++i;
               if (CRLs != null) {
                  Found = false;
                  int lastKnownCRL = CRLs.getCount() - 1;
                  k = 0;
                  if (lastKnownCRL >= k) {
                     --k;
                     do {
                        ++k;
                        if (CRLs.getCRL(k).sameCRL(((TElCustomCRLStorage)CertValidator.getUsedCRLs()).getCRL(i), true)) {
                           Found = true;
                           break;
                        }
                     } while(lastKnownCRL > k);
                  }

                  if (!Found) {
                     CRLs.add(((TElCustomCRLStorage)CertValidator.getUsedCRLs()).getCRL(i));
                  }
               }

               Found = false;
               int lastCachedCRL = ((TElCustomCRLStorage)this.FCachedCRLs).getCount() - 1;
               k = 0;
               if (lastCachedCRL >= k) {
                  --k;
                  do {
                     ++k;
                     if (((TElCustomCRLStorage)this.FCachedCRLs).getCRL(k).sameCRL(((TElCustomCRLStorage)CertValidator.getUsedCRLs()).getCRL(i), true)) {
                        Found = true;
                        break;
                     }
                  } while(lastCachedCRL > k);
               }

               if (!Found) {
                  this.FCachedCRLs.add(((TElCustomCRLStorage)CertValidator.getUsedCRLs()).getCRL(i));
               }
            } while(lastCRL > i);
         }

         // OCSP responses are compared with equalsTo, and each new one is stored as a fresh object
         // filled by assign, so the caller's list and the cache hold separate copies that each
         // frees on its own.
         int lastUsedResponse = CertValidator.getUsedOCSPResponses().getCount() - 1;
         i = 0;
         if (lastUsedResponse >= i) {
            --i;
            do {
               ++i;
               if (OCSPResponses != null) {
                  Found = false;
                  int lastKnownResponse = OCSPResponses.getCount() - 1;
                  k = 0;
                  if (lastKnownResponse >= k) {
                     --k;
                     do {
                        ++k;
                        if (((TElOCSPResponse)CertValidator.getUsedOCSPResponses().getItem(i)).equalsTo((TElOCSPResponse)OCSPResponses.getItem(k))) {
                           Found = true;
                           break;
                        }
                     } while(lastKnownResponse > k);
                  }

                  if (!Found) {
                     OCSPResponse = new TElOCSPResponse();
                     OCSPResponses.add(OCSPResponse);
                     OCSPResponse.assign((TElOCSPResponse)CertValidator.getUsedOCSPResponses().getItem(i));
                  }
               }

               Found = false;
               int lastCachedResponse = this.FCachedOCSPResponses.getCount() - 1;
               k = 0;
               if (lastCachedResponse >= k) {
                  --k;
                  do {
                     ++k;
                     if (((TElOCSPResponse)CertValidator.getUsedOCSPResponses().getItem(i)).equalsTo((TElOCSPResponse)this.FCachedOCSPResponses.getItem(k))) {
                        Found = true;
                        break;
                     }
                  } while(lastCachedResponse > k);
               }

               if (!Found) {
                  OCSPResponse = new TElOCSPResponse();
                  this.FCachedOCSPResponses.add(OCSPResponse);
                  OCSPResponse.assign((TElOCSPResponse)CertValidator.getUsedOCSPResponses().getItem(i));
               }
            } while(lastUsedResponse > i);
         }
      } finally {
         if (this.FCertificateValidator == null) {
            Object[] os = new Object[]{CertValidator};
            SBUtils.freeAndNil(os);
            CertValidator = (TElX509CertificateValidator)os[0];
         }

      }

      return result;
   }

   /**
    * Sleeps FGracePeriod seconds, for example 5 gives 5000 ms; 0 returns at once.
    */
   protected final void allowGracePeriod() {
      if (this.FGracePeriod != 0) {
         SBThreading.sleep(this.FGracePeriod * 1000);
      }

   }

   protected final void doBeforeCertificateValidate(TElX509Certificate Cert, TElX509CertificateValidator CertValidator) {
      // A null method.code means no handler is installed; the event objects are created in the
      // constructor and the setters copy into them, so the field is never null here.
      if (this.FOnBeforeCertificateValidate.method.code != null) {
         this.FOnBeforeCertificateValidate.invoke(this, Cert, CertValidator);
      }

   }

   protected final void doAfterCertificateValidate(TElX509Certificate Cert, TElX509CertificateValidator CertValidator, TSBCertificateValidity Validity, int Reason) {
      if (this.FOnAfterCertificateValidate.method.code != null) {
         this.FOnAfterCertificateValidate.invoke(this, Cert, CertValidator, Validity, Reason);
      }

   }

   protected final void doBeforeSaveUnsignedProperty(TElXMLAdESElement Element) {
      if (this.FOnBeforeSaveUnsignedProperty.method.code != null) {
         this.FOnBeforeSaveUnsignedProperty.invoke(this, Element);
      }

   }

   /**
    * Returns through Cert[0] the certificate matching Lookup, first from the cache and otherwise
    * from OnCertificateNeeded, whose result is added to the cache; in both cases the returned
    * object is taken from the cache, and null means nothing was found.
    */
   protected final void doCertificateNeeded(TElCertificateLookup Lookup, TElX509Certificate[] Cert) {
      int k = 0;
      Cert[0] = null;
      // Loading the cache first lets a lookup match certificates the signature carries.
      this.loadPKICache();
      // A null Lookup skips the cache and goes straight to the event.
      if (Lookup != null) {
         k = this.FCachedCertificates.findFirst(Lookup);
         if (k >= 0) {
            Cert[0] = this.FCachedCertificates.getCertificate(k);
            return;
         }
      }

      if (this.FOnCertificateNeeded.method.code != null) {
         Cert[0] = this.FOnCertificateNeeded.invoke(this, Lookup);
         if (Cert[0] != null) {
            k = this.FCachedCertificates.indexOf(Cert[0]);
            if (k < 0) {
               // k is the count before adding, the index the appended certificate receives.
               k = this.FCachedCertificates.getCount();
               this.FCachedCertificates.add(Cert[0], true);
            }

            Cert[0] = this.FCachedCertificates.getCertificate(k);
         }
      }

   }

   /**
    * Callback for the local validator: builds a lookup whose subject RDN is the issuer RDN of
    * Certificate and resolves it through doCertificateNeeded, so the cache is searched before
    * OnCertificateNeeded.
    */
   protected final TElX509Certificate handleCACertificateNeeded(TObject Sender, TElX509Certificate Certificate) {
      TElX509Certificate result = null;
      TElCertificateLookup Lookup = null;
      result = null;
      Lookup = new TElCertificateLookup(null);

      try {
         Lookup.setCriteria(2);
         Lookup.setOptions((short)3);
         Lookup.getSubjectRDN().assign(Certificate.getIssuerRDN());
         // When bit 1 of the extensions' included mask is set, 128 is added to the criteria and
         // the certificate's authority key identifier is used as the subject key identifier to
         // match.
         if ((Certificate.getExtensions().getIncluded() & 1) == 1) {
            Lookup.setCriteria(Lookup.getCriteria() + 128);
            Lookup.setSubjectKeyIdentifier(Certificate.getExtensions().getAuthorityKeyIdentifier().getKeyIdentifier());
         }

         // The one-element array carries the certificate out of doCertificateNeeded.
         TElX509Certificate[] certificates = new TElX509Certificate[]{result};
         this.doCertificateNeeded(Lookup, certificates);
         result = certificates[0];
      } finally {
         Object[] os = new Object[]{Lookup};
         SBUtils.freeAndNil(os);
         Lookup = (TElCertificateLookup)os[0];
      }

      return result;
   }

    /**
     * Asks OnStoreCertificate where the certificate is kept; the returned URI is written into the
     * CertID, and without a handler the URI is the empty XML string.
     */
    protected final void doStoreCertificate(TElX509Certificate Cert, final String[] URI)
    {
        URI[0] = SBXMLDefs.EmptyXMLString;

        if (FOnStoreCertificate.method.code != null)
        {
            URI[0] = FOnStoreCertificate.invoke(this, Cert);
        }
    }

    /**
     * Same contract as doStoreCertificate for CRLs.
     */
    protected final void doStoreCRL(TElAbstractCRL CRL, final String[] URI)
    {
        URI[0] = SBXMLDefs.EmptyXMLString;

        if (FOnStoreCRL.method.code != null)
        {
            URI[0] = FOnStoreCRL.invoke(this, CRL);
        }
    }

    /**
     * Same contract as doStoreCertificate for OCSP responses.
     */
    protected final void doStoreOCSPResponse(TElOCSPResponse OCSPResponse, String[] URI)
    {
        URI[0] = SBXMLDefs.EmptyXMLString;

        if (FOnStoreOCSPResponse.method.code != null)
        {
            URI[0] = FOnStoreOCSPResponse.invoke(this, OCSPResponse);
        }
    }

    /**
     * Resolves a V1 CertID: the cache is searched by digest, issuer and serial; on a miss
     * OnRetrieveCertificate may supply a certificate, which must match CertID, is added to the
     * cache and, when the handler set ReleaseObj, is freed afterwards. doCertificateNeeded then
     * runs on every miss, so Cert[0] ends as its result: the cache, now including any supplied
     * certificate, or OnCertificateNeeded.
     */
    protected final void doRetrieveCertificate(String URI, TElXMLCertID CertID,
            TElX509Certificate[] Cert)
    {
        TSBBoolean ReleaseObj = new TSBBoolean();
        Object unusedObject = null;

        TElX509Certificate TmpCert = null;
        int index = 0;
        int status;
        TElCertificateLookup Lookup;
        TElXAdESRetrieveCertificateEventParams Params = null;
        Cert[0] = null;

        // Loading first lets certificates embedded in the signature be found before any callback
        // runs.
        loadPKICache();

        Lookup = new TElCertificateLookup(null);
        try
        {
            Lookup.setCriteria(5121);

            Lookup.setOptions((short) 7);

            // The digest algorithm comes from the CertID's digest method URI.
            Lookup.setCertificateHash(CertID.getCertDigest().getDigestValue());

            Lookup.setCertificateHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(
                    SBXMLSec.uriToDigestMethod(CertID.getCertDigest().getDigestMethod())));

            Lookup.getIssuerRDN().assign(CertID.getIssuerSerial().getIssuerRDN());
            Lookup.setSerialNumber(CertID.getIssuerSerial().getSerialNumber());

            index = ((TElCustomCertStorage) (TObject) FCachedCertificates).findFirst(Lookup);
            if (index < 0)
            {
                if (FOnRetrieveCertificate.method.code != null)
                {
                    Params = new TElXAdESRetrieveCertificateEventParams();
                    try
                    {
                        Params.Certificate = null;
                        Params.ReleaseObj = false;

                        FOnRetrieveCertificate.invoke(this, URI, CertID,
                                Params);

                        TmpCert = Params.Certificate;
                        // ReleaseObj is copied out before Params is freed in the finally block
                        // below.
                        TSBBoolean.assign(Params.ReleaseObj).fpcDeepCopy(ReleaseObj);
                        status = 0;
                    }
                    finally
                    {
                        Object[] tempObj = new Object[1];
                        tempObj[0] = Params;
                        SBUtils.freeAndNil(tempObj);
                        Params = (TElXAdESRetrieveCertificateEventParams) tempObj[0];
                    }
                    if (TmpCert != null)
                    {
                        // A supplied certificate that does not match CertID is rejected with error
                        // 726288 before it reaches the cache.
                        if (!CertID.isMatch(TmpCert))
                        {
                            throw new EElXMLAdESError(726288,
                                    "Retrieved certificate does not match specified CertID.");
                        }

                        // Stored once; index points at the cached instance that is returned.
                        index = ((TElCustomCertStorage) (TObject) FCachedCertificates).indexOf(TmpCert);
                        if (index < 0)
                        {
                            index = ((TElCustomCertStorage) (TObject) FCachedCertificates).getCount();
                            FCachedCertificates.add(TmpCert, true);
                        }

                        Cert[0] = ((TElCustomCertStorage) (TObject) FCachedCertificates).getCertificate(index);

                        // With ReleaseObj set, the handler's object is freed after it has been
                        // added to the cache.
                        if (TSBBoolean.assign(ReleaseObj))
                        {
                            Object[] tempObj = new Object[1];
                            tempObj[0] = TmpCert;
                            SBUtils.freeAndNil(tempObj);
                            TmpCert = (TElX509Certificate) tempObj[0];
                        }
                    }
                }

                // Runs on every cache miss, handler or not; a certificate cached just above can be
                // found again here through the same Lookup.
                TElX509Certificate[] tempCert = new TElX509Certificate[1];
                tempCert[0] = Cert[0];
                doCertificateNeeded(Lookup, tempCert);
                Cert[0] = tempCert[0];
                status = 0;
            }
            else
            {
                Cert[0] = ((TElCustomCertStorage) (TObject) FCachedCertificates).getCertificate(index);
                status = 2;
            }
        }
        finally
        {
            Object[] tempObj2 = new Object[1];
            tempObj2[0] = Lookup;
            SBUtils.freeAndNil(tempObj2);
            Lookup = (TElCertificateLookup) tempObj2[0];
        }
    }

    /**
     * Same flow as doRetrieveCertificate for V2 CertIDs, which are matched by digest alone.
     */
    protected final void doRetrieveCertificateV2(String URI, TElXMLCertIDV2 CertID, TElX509Certificate[] Cert)
    {
        TSBBoolean ReleaseObj = new TSBBoolean();
        Object unusedObject = null;

        TElX509Certificate TmpCert = null;
        int index = 0;
        int status;
        TElCertificateLookup Lookup;
        TElXAdESRetrieveCertificateEventParams Params = null;
        Cert[0] = null;

        loadPKICache();

        Lookup = new TElCertificateLookup(null);
        try
        {
            Lookup.setCriteria(4096);

            Lookup.setOptions((short) 7);

            Lookup.setCertificateHash(CertID.getCertDigest().getDigestValue());

            Lookup.setCertificateHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(
                    SBXMLSec.uriToDigestMethod(CertID.getCertDigest().getDigestMethod())));

            index = ((TElCustomCertStorage) (TObject) FCachedCertificates).findFirst(Lookup);
            if (index < 0)
            {
                if (FOnRetrieveCertificateV2.method.code != null)
                {
                    Params = new TElXAdESRetrieveCertificateEventParams();
                    try
                    {
                        Params.Certificate = null;
                        Params.ReleaseObj = false;

                        FOnRetrieveCertificateV2.invoke(this, URI, CertID,
                                Params);

                        TmpCert = Params.Certificate;
                        TSBBoolean.assign(Params.ReleaseObj).fpcDeepCopy(ReleaseObj);
                        status = 0;
                    }
                    finally
                    {
                        Object[] tempObj = new Object[1];
                        tempObj[0] = Params;
                        SBUtils.freeAndNil(tempObj);
                        Params = (TElXAdESRetrieveCertificateEventParams) tempObj[0];
                    }
                    if (TmpCert != null)
                    {
                        if (!CertID.isMatch(TmpCert))
                        {
                            throw new EElXMLAdESError(726288,
                                    "Retrieved certificate does not match specified CertID.");
                        }

                        index = ((TElCustomCertStorage) (TObject) FCachedCertificates).indexOf(TmpCert);
                        if (index < 0)
                        {
                            index = ((TElCustomCertStorage) (TObject) FCachedCertificates).getCount();
                            FCachedCertificates.add(TmpCert, true);
                        }

                        Cert[0] = ((TElCustomCertStorage) (TObject) FCachedCertificates).getCertificate(index);

                        if (TSBBoolean.assign(ReleaseObj))
                        {
                            Object[] tempObj = new Object[1];
                            tempObj[0] = TmpCert;
                            SBUtils.freeAndNil(tempObj);
                            TmpCert = (TElX509Certificate) tempObj[0];
                        }
                    }
                }

                TElX509Certificate[] tempCert = new TElX509Certificate[1];
                tempCert[0] = Cert[0];
                doCertificateNeeded(Lookup, tempCert);
                Cert[0] = tempCert[0];
                status = 0;
            }
            else
            {
                Cert[0] = ((TElCustomCertStorage) (TObject) FCachedCertificates).getCertificate(index);
                status = 2;
            }
        }
        finally
        {
            Object[] tempObj2 = new Object[1];
            tempObj2[0] = Lookup;
            SBUtils.freeAndNil(tempObj2);
            Lookup = (TElCertificateLookup) tempObj2[0];
        }
    }

    /**
     * Resolves a CRLRef through OnRetrieveCRL only: the cache is not searched first, so without a
     * handler CRL[0] stays null. A supplied CRL must match the reference (error 726289 otherwise),
     * is stored once by sameCRL, and the cached entry is returned.
     */
    protected final void doRetrieveCRL(String URI, TElXMLCRLRef CRLRef, TElAbstractCRL[] CRL)
    {
        TSBBoolean ReleaseObj = new TSBBoolean();

        TElAbstractCRL TmpCRL = null;
        int scan, scanend;
        int crlIndex;
        TElXAdESRetrieveCRLEventParams Params = null;
        CRL[0] = null;

        loadPKICache();

        if (FOnRetrieveCRL.method.code != null)
        {
            Params = new TElXAdESRetrieveCRLEventParams();
            try
            {
                Params.CRL = null;
                Params.ReleaseObj = false;

                FOnRetrieveCRL.invoke(this, URI, CRLRef, Params);

                TmpCRL = Params.CRL;
                TSBBoolean.assign(Params.ReleaseObj).fpcDeepCopy(ReleaseObj);
            }
            finally
            {
                Object[] tempObj = new Object[1];
                tempObj[0] = Params;
                SBUtils.freeAndNil(tempObj);
                Params = (TElXAdESRetrieveCRLEventParams) tempObj[0];
            }

            if (TmpCRL != null)
            {
                if (!CRLRef.isMatch(TmpCRL))
                {
                    throw new EElXMLAdESError(726289,
                            "Retrieved CRL does not match specified CRLRef.");
                }

                // -1 marks a CRL not yet cached; the scan stops at the first sameCRL match.
                crlIndex = -1;
                scanend = ((TElCustomCRLStorage) (TObject) FCachedCRLs).getCount() - 1;
                for (scan = 0; scan <= scanend; scan++)
                {
                    if (((TElCustomCRLStorage) (TObject) FCachedCRLs).getCRL(scan).sameCRL(TmpCRL, true))
                    {
                        crlIndex = scan;
                        break;
                    }
                }

                if (crlIndex < 0)
                {
                    crlIndex = ((TElCustomCRLStorage) (TObject) FCachedCRLs).getCount();
                    FCachedCRLs.add(TmpCRL);
                }

                CRL[0] = ((TElCustomCRLStorage) (TObject) FCachedCRLs).getCRL(crlIndex);

                if (TSBBoolean.assign(ReleaseObj))
                {
                    Object[] tempObj3 = new Object[1];
                    tempObj3[0] = TmpCRL;
                    SBUtils.freeAndNil(tempObj3);
                    TmpCRL = (TElAbstractCRL) tempObj3[0];
                }
            }
        }
    }

    /**
     * Resolves an OCSPRef through OnRetrieveOCSPResponse only. A matching response already in the
     * cache by equalsTo is returned as is; otherwise a copy made with assign is cached and
     * returned, so freeing the handler's object under ReleaseObj leaves the cached copy intact.
     */
    protected final void doRetrieveOCSPResponse(String URI,
                                          TElXMLOCSPRef OCSPRef, TElOCSPResponse[] OCSPResponse)
    {
        TSBBoolean ReleaseObj = new TSBBoolean();

        TElOCSPResponse TmpOCSPResponse = null;
        int scan, scanend;
        int ocspIndex;
        TElXAdESRetrieveOCSPResponseEventParams Params = null;
        OCSPResponse[0] = null;

        loadPKICache();

        if (FOnRetrieveOCSPResponse.method.code != null)
        {
            Params = new TElXAdESRetrieveOCSPResponseEventParams();
            try
            {
                Params.OCSPResponse = null;
                Params.ReleaseObj = false;

                FOnRetrieveOCSPResponse.invoke(this, URI, OCSPRef,
                        Params);

                TmpOCSPResponse = Params.OCSPResponse;
                TSBBoolean.assign(Params.ReleaseObj).fpcDeepCopy(ReleaseObj);
            }
            finally
            {
                Object[] tempObj = new Object[1];
                tempObj[0] = Params;
                SBUtils.freeAndNil(tempObj);
                Params = (TElXAdESRetrieveOCSPResponseEventParams) tempObj[0];
            }

            if (TmpOCSPResponse != null)
            {
                if (!OCSPRef.isMatch(TmpOCSPResponse))
                {
                    throw new EElXMLAdESError(726290,
                            "Retrieved OCSP response does not match specified OCSPRef.");
                }

                ocspIndex = -1;
                scanend = FCachedOCSPResponses.getCount() - 1;
                for (scan = 0; scan <= scanend; scan++)
                {
                    if (TmpOCSPResponse.equalsTo((TElOCSPResponse) (TObject) FCachedOCSPResponses.getItem(
                            scan)))
                    {
                        ocspIndex = scan;
                        break;
                    }
                }

                if (ocspIndex >= 0)
                {
                    OCSPResponse[0] = (TElOCSPResponse) (TObject) FCachedOCSPResponses.getItem(ocspIndex);
                }
                else
                {
                    OCSPResponse[0] = new TElOCSPResponse();
                    FCachedOCSPResponses.add(OCSPResponse[0]);

                    OCSPResponse[0].assign(TmpOCSPResponse);
                }

                if (TSBBoolean.assign(ReleaseObj))
                {
                    Object[] tempObj3 = new Object[1];
                    tempObj3[0] = TmpOCSPResponse;
                    SBUtils.freeAndNil(tempObj3);
                    TmpOCSPResponse = (TElOCSPResponse) tempObj3[0];
                }
            }
        }
    }

    /**
     * Returns null when FQualifyingProperties is null; the extract methods call it only after
     * checking that field.
     */
    protected TElXMLTimeStampValidationDataList getTimeStampValidationDataList()
    {
        TElXMLTimeStampValidationDataList result = null;

        if (FQualifyingProperties == null)
        {
            result = null;
        }
        else
        {
            result = FQualifyingProperties.getUnsignedProperties()
                    .getUnsignedSignatureProperties()
                    .getTimeStampValidationDataList();
        }

        return result;
    }

    /**
     * A non-null validator is used without this class's configuration and is never freed here;
     * null brings back the local validator.
     */
    public final void setCertificateValidator(
            TElX509CertificateValidator Value)
    {
        FCertificateValidator = Value;
    }

    /**
     * Passed to every timestamp object created by addUnsignedPropertiesTimestamp.
     */
    public final void setCryptoProviderManager(
            TElCustomCryptoProviderManager Value)
    {
        FCryptoProviderManager = Value;
    }

    /**
     * Only referenced; Destroy does not free it.
     */
    public final void setTrustedCertificates(TElCustomCertStorage Value)
    {
        FTrustedCertificates = Value;
    }

    /**
     * Sets defaults: version 1, form 1, empty signing time and validation moment (the latter
     * meaning now during validation), forced complete chain validation, no grace period, timestamp
     * canonicalization method 1, and no signature parts.
     */
    public TElXAdESProcessor(TObject AOwner)
    {
        super();
        // Every event field gets an object with no handler so the dispatchers can test method.code
        // directly, and the setters copy into these objects rather than replacing them.
        FOnBeforeSaveUnsignedProperty = new TSBXAdESBeforeSaveUnsignedPropertyEvent();
        FOnBeforeCertificateValidate = new TSBXAdESBeforeCertificateValidateEvent();
        FOnAfterCertificateValidate = new TSBXAdESAfterCertificateValidateEvent();
        FOnCertificateNeeded = new TSBXAdESCertificateNeededEvent();
        FOnStoreCertificate = new TSBXAdESStoreCertificateEvent();
        FOnStoreCRL = new TSBXAdESStoreCRLEvent();
        FOnStoreOCSPResponse = new TSBXAdESStoreOCSPResponseEvent();
        FOnRetrieveCertificate = new TSBXAdESRetrieveCertificateEvent();
        FOnRetrieveCertificateV2 = new TSBXAdESRetrieveCertificateV2Event();
        FOnRetrieveCRL = new TSBXAdESRetrieveCRLEvent();
        FOnRetrieveOCSPResponse = new TSBXAdESRetrieveOCSPResponseEvent();
        FTrustedCertificates = null;
        FCachedSignerCertificate = null;
        // The cache containers live as long as the object: clearPKICache only empties them and
        // Destroy frees them.
        FCachedCertificates = new TElMemoryCertStorage(null);
        FCachedCRLs = new TElMemoryCRLStorage();
        FCachedOCSPResponses = new ArrayList();
        FCacheLoaded = false;
        FValidationMoment = SBUtils.emptyDateTime();
        FForceCompleteChainValidation = true;
        FIgnoreChainValidationErrors = false;
        FOfflineMode = false;
        FGracePeriod = 0;
        FTimestampCanonicalizationMethod = 1;
        FIncluded = 0;
        FXAdESOptions = 0;
        FSigningTime = SBUtils.emptyDateTime();
        FXAdESVersion = 1;
        FXAdESForm = 1;
        FCertificateValidator = null;
        FPolicyId = null;
        FProductionPlace = null;
        FProductionPlaceV2 = null;
        FSignerRole = null;
        FSignerRoleV2 = null;
        FSigningCertificates = null;
        FOwnSigningCertificates = false;
        FQualifyingProperties = null;
        FOwnQualifyingProperties = false;
        FQualifyingPropertiesReferences = null;
        FSignedInfoElement = null;
        FSignatureValueElement = null;
        FKeyInfo = null;
        FReferences = null;
        FObjects = null;
    }

    public TElXAdESProcessor()
    {
        this(null);
    }

    /**
     * Frees the cache, including each OCSP response, and its containers, then frees the signing
     * certificates and qualifying properties only when this object owns them; otherwise those
     * references are just dropped.
     */
    @Override
    public void Destroy()
    {
        // Must run before the containers are freed, because it frees the OCSP responses held in
        // the list.
        clearPKICache();

        Object[] tempObj = new Object[1];
        tempObj[0] = FCachedOCSPResponses;
        SBUtils.freeAndNil(tempObj);
        FCachedOCSPResponses = (ArrayList) tempObj[0];

        Object[] tempObj2 = new Object[1];
        tempObj2[0] = FCachedCRLs;
        SBUtils.freeAndNil(tempObj2);
        FCachedCRLs = (TElMemoryCRLStorage) tempObj2[0];

        Object[] tempObj3 = new Object[1];
        tempObj3[0] = FCachedCertificates;
        SBUtils.freeAndNil(tempObj3);
        FCachedCertificates = (TElMemoryCertStorage) tempObj3[0];

        if (!FOwnSigningCertificates)
        {
            FSigningCertificates = null;
        }
        else
        {
            Object[] tempObj4 = new Object[1];
            tempObj4[0] = FSigningCertificates;
            SBUtils.freeAndNil(tempObj4);
            FSigningCertificates = (TElCustomCertStorage) tempObj4[0];
        }

        if (!FOwnQualifyingProperties)
        {
            FQualifyingProperties = null;
        }
        else
        {
            Object[] tempObj5 = new Object[1];
            tempObj5[0] = FQualifyingProperties;
            SBUtils.freeAndNil(tempObj5);
            FQualifyingProperties = (TElXMLQualifyingProperties) tempObj5[0];
        }

        super.Destroy();
    }

    /**
     * Counter-signs with Signer and appends the result without a formatter.
     */
    public final void addCounterSignature(TElXMLProcessor Signer)
    {
        addCounterSignature(Signer, null);
    }

	/**
	 * Adds Signer's signature as a counter signature, allowed only while the form is not above 3.
	 * Unresolved references without a digest are resolved against this signature's elements, the
	 * CounterSignature element is appended first, and the signer then saves an enveloped signature
	 * into it; if signing or saving throws, the appended element is removed before the exception
	 * is rethrown.
	 */
	public void addCounterSignature(TElXMLProcessor Signer, TElXMLCustomFormatter Formatter) {
		TSBObject NodeRef = new TSBObject();
		String s = "";
		TElXMLSigner Sig = null;
		TElXMLDOMNode Node = null;
		TElXMLReference Ref = null;
		int i = 0;
		if (!SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short)3))
			{
				ensureUnsignedSignatureProperties(Formatter);
				// The cast throws ClassCastException for any processor that is not a TElXMLSigner.
				Sig = (TElXMLSigner)(Signer);
				int stop = Sig.getReferences().getCount() - 1;
				i = 0;
				if (stop >= i)
				{
					i--;
					do
					{
						i++;
						Ref = Sig.getReferences().getReference(i);
						// resolve local references that have no digest yet against the signature's parent element
						if (!Ref.isURIResolved())
						{
							// Only references that are not resolved and still have an empty digest
							// are handled; others are left as they are.
							byte[] digest = Ref.getDigestValue();
							int digestLen = (digest == null) ? 0 : digest.length;
							if (digestLen == 0)
							{
								// The Id is extracted from a local URI and looked up below
								// SignatureValue's parent element; a URI that is not local or has
								// an empty Id gives no node.
								String uri = Ref.getURI();
								String[] idArr = new String[1];
								system.fpc_initialize_array_unicodestring(idArr, 0);
								boolean extracted = SBXMLUtils.extractIdFromLocalURI(uri, idArr);
								s = idArr[0];
								if (extracted)
								{
									int idLen = (s == null) ? 0 : s.length();
									if (idLen > 0)
										Node = SBXMLUtils.findElementById((TElXMLDOMElement)FSignatureValueElement.getParentNode(), s);
									else
										Node = null;
								}
								else
									Node = null;
								// When found, the node becomes the reference target and its digest
								// is computed now; an unknown Id leaves the reference untouched.
								if (Node != null)
								{
									Ref.setURINode(Node);
									Ref.updateDigestValue();
								}
							}
						}
						String[] releaseArr = new String[1];
						system.fpc_initialize_array_unicodestring(releaseArr, 0);
						releaseArr[0] = s;
						SBUtils.releaseString(releaseArr);
						s = releaseArr[0];
					}
					while (!(stop <= i));
				}
				TElXMLCounterSignature CounterSignature = new TElXMLCounterSignature(FXAdESVersion);
				try
				{
					// Appending first gives the counter signature an XML element in the document,
					// which the signer's save then fills.
					appendUnsignedSignatureProperty(CounterSignature, Formatter);
					Node = ((TElXMLCustomElement)CounterSignature).getXMLElement();
					try
					{
						// The signature type is set to enveloped, and generateSignature runs only
						// when the signed info has no canonicalization method yet.
						Sig.setSignatureType(SBXMLSec.xstEnveloped);
						String canonMethod = Sig.getSignature().getSignedInfo().getCanonicalizationMethod();
						int canonLen = (canonMethod == null) ? 0 : canonMethod.length();
						if (canonLen == 0)
							Sig.generateSignature();
						// NodeRef carries the counter signature's element into save, and Node
						// takes whatever value save leaves in it.
						TSBObject.assign(Node).fpcDeepCopy(NodeRef);
						Sig.save(NodeRef);
						Node = (TElXMLDOMNode)(NodeRef.value);
					}
					catch (Throwable e)
					{
						((TElXMLDOMElement)FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getXMLElement()).removeChild(Node);
						throw e;
					}
				}
				finally
				{
					// The wrapper object is freed in all cases; on success its XML element stays
					// in the document.
					Object[] os = new Object[1];
					os[0] = CounterSignature;
					SBUtils.freeAndNil(os);
					CounterSignature = (TElXMLCounterSignature)(os[0]);
				}
				// Reached only on success; the reload picks up the new counter signature.
				reloadUnsignedSignatureProperties();
			}
		else
			throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");
	}

	/**
	 * These public overloads pass a null formatter to the abstract versions that subclasses
	 * implement.
	 */
	public final int addSignatureTimestamp(TElCustomTSPClient ATSPClient) {
		return addSignatureTimestamp(ATSPClient, null);
	}

	public abstract int addSignatureTimestamp(TElCustomTSPClient ATSPClient, TElXMLCustomFormatter Formatter);

	public final int addRefsOnlyTimestamp(TElCustomTSPClient ATSPClient) {
		return addRefsOnlyTimestamp(ATSPClient, null);
	}

	public abstract int addRefsOnlyTimestamp(TElCustomTSPClient ATSPClient, TElXMLCustomFormatter Formatter);

	public final int addSigAndRefsTimestamp(TElCustomTSPClient ATSPClient) {
		return addSigAndRefsTimestamp(ATSPClient, null);
	}

	public abstract int addSigAndRefsTimestamp(TElCustomTSPClient ATSPClient, TElXMLCustomFormatter Formatter);

	public final int addArchiveTimestamp(TElCustomTSPClient ATSPClient) {
		return addArchiveTimestamp(ATSPClient, null);
	}

	public abstract int addArchiveTimestamp(TElCustomTSPClient ATSPClient, TElXMLCustomFormatter Formatter);

	/**
	 * Defaults to SHA-1 digests and no formatter.
	 */
	public final void addAttributeCertificateRefs(TElCustomCertStorage Certs) {
		addAttributeCertificateRefs(Certs, SBXMLSec.xdmSHA1, null);
	}

	/**
	 * Writes references to the certificates in Certs as attribute certificate refs. Null or empty
	 * input does nothing; forms above 5 raise 726291 and an existing property raises 726292.
	 * Non-extended forms write the V1 AttributeCertificateRefs, extended forms the V2 list, and
	 * each entry gets the URI OnStoreCertificate returns.
	 */
	public void addAttributeCertificateRefs(TElCustomCertStorage Certs, short DigestMethod, TElXMLCustomFormatter Formatter) {
		String s = "";
		TElXMLCompleteCertificateRefs CompleteCertificateRefs = null;
		TElXMLCertIDListV2 CompleteCertificateRefsV2 = null;
		int i = 0;
		int l = 0;
		if ((Certs == null) || (Certs.getCount() == 0))
			return;
		if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short)5))
			throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");
		ensureUnsignedSignatureProperties(Formatter);
		if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
		{
			CompleteCertificateRefsV2 = null;
			CompleteCertificateRefs = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeCertificateRefs();
			if (((TElXMLCustomElement)CompleteCertificateRefs).getXMLElement() != null)
				throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");
		}
		else
		{
			CompleteCertificateRefs = null;
			CompleteCertificateRefsV2 = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeCertificateRefsV2();
			if (((TElXMLCustomElement)CompleteCertificateRefsV2).getXMLElement() != null)
				throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");
		}
		int stop = Certs.getCount() - 1;
		i = 0;
		if (stop >= i)
		{
			i--;
			do
			{
				i++;
				s = "";
				String[] uriArr = new String[1];
				system.fpc_initialize_array_unicodestring(uriArr, 0);
				uriArr[0] = s;
				doStoreCertificate(Certs.getCertificate(i), uriArr);
				s = uriArr[0];
				if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
				{
					// Bit 1 of FXAdESOptions goes to addCertificate as its third argument; the
					// returned index l locates the new CertID so its URI can be set.
					l = CompleteCertificateRefs.getCertRefs().addCertificate(Certs.getCertificate(i), DigestMethod, ((FXAdESOptions & 1) == 1), FXAdESVersion);
					CompleteCertificateRefs.getCertRefs().getCertID(l).setURI(s);
				}
				else
				{
					l = CompleteCertificateRefsV2.addCertificate(Certs.getCertificate(i), DigestMethod, FXAdESVersion);
					CompleteCertificateRefsV2.getCertID(l).setURI(s);
				}
			}
			while (!(stop <= i));
		}
		String[] __arg1 = new String[1];
		system.fpc_initialize_array_unicodestring(__arg1, 0);
		__arg1[0] = s;
		SBUtils.releaseString(__arg1);
		s = __arg1[0];
		// The filled object is serialised only now, after all entries are added, and the reload
		// refreshes form and version.
		if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
			appendUnsignedSignatureProperty(CompleteCertificateRefs, Formatter);
		else
			appendUnsignedSignatureProperty(CompleteCertificateRefsV2, Formatter);
		reloadUnsignedSignatureProperties();
	}

	public final void addCompleteCertificateRefs(TElCustomCertStorage Certs) {
		addCompleteCertificateRefs(Certs, SBXMLSec.xdmSHA1, null);
	}

	/**
	 * Same structure as addAttributeCertificateRefs for the complete certificate refs, except that
	 * the URI is set only for versions other than 1.
	 */
	public void addCompleteCertificateRefs(TElCustomCertStorage Certs, short DigestMethod, TElXMLCustomFormatter Formatter) {
		String s = "";
		TElXMLCompleteCertificateRefs CompleteCertificateRefs = null;
		TElXMLCertIDListV2 CompleteCertificateRefsV2 = null;
		int i = 0;
		int l = 0;
		if ((Certs == null) || (Certs.getCount() == 0))
			return;
		if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short)5))
			throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");
		ensureUnsignedSignatureProperties(Formatter);
		if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
		{
			CompleteCertificateRefsV2 = null;
			CompleteCertificateRefs = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteCertificateRefs();
			if (((TElXMLCustomElement)CompleteCertificateRefs).getXMLElement() != null)
				throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");
		}
		else
		{
			CompleteCertificateRefs = null;
			CompleteCertificateRefsV2 = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteCertificateRefsV2();
			if (((TElXMLCustomElement)CompleteCertificateRefsV2).getXMLElement() != null)
				throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");
		}
		int stop = Certs.getCount() - 1;
		i = 0;
		if (stop >= i)
		{
			i--;
			do
			{
				i++;
				s = "";
				String[] uriArr = new String[1];
				system.fpc_initialize_array_unicodestring(uriArr, 0);
				uriArr[0] = s;
				doStoreCertificate(Certs.getCertificate(i), uriArr);
				s = uriArr[0];
				if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
				{
					l = CompleteCertificateRefs.getCertRefs().addCertificate(Certs.getCertificate(i), DigestMethod, ((FXAdESOptions & 1) == 1), FXAdESVersion);
					if (FXAdESVersion != 1)
						CompleteCertificateRefs.getCertRefs().getCertID(l).setURI(s);
				}
				else
				{
					l = CompleteCertificateRefsV2.addCertificate(Certs.getCertificate(i), DigestMethod, FXAdESVersion);
					if (FXAdESVersion != 1)
						CompleteCertificateRefsV2.getCertID(l).setURI(s);
				}
			}
			while (!(stop <= i));
		}
		String[] __arg1 = new String[1];
		system.fpc_initialize_array_unicodestring(__arg1, 0);
		__arg1[0] = s;
		SBUtils.releaseString(__arg1);
		s = __arg1[0];
		if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
			appendUnsignedSignatureProperty(CompleteCertificateRefs, Formatter);
		else
			appendUnsignedSignatureProperty(CompleteCertificateRefsV2, Formatter);
		reloadUnsignedSignatureProperties();
	}

	public final void addAttributeRevocationRefs(TElCustomCRLStorage CRLs, ArrayList OCSPResponses) {
		addAttributeRevocationRefs(CRLs, OCSPResponses, SBXMLSec.xdmSHA1, true, null);
	}

	/**
	 * Writes references to CRLs and OCSP responses as attribute revocation refs. Returns at once
	 * when both inputs are null or empty; forms above 5 raise 726291 and an existing property
	 * raises 726292. Unlike the certificate refs, the V1 element is used for every form.
	 */
	public final void addAttributeRevocationRefs(TElCustomCRLStorage CRLs, ArrayList OCSPResponses, short DigestMethod, boolean ResponderIdByKey, TElXMLCustomFormatter Formatter) {
		String s = "";
		TElOCSPResponse OCSPResponse = null;
		int i = 0;
		int l = 0;
		if (((CRLs == null) || (CRLs.getCount() == 0)) && ((OCSPResponses == null) || (OCSPResponses.getCount() == 0)))
			return;
		if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short)5))
			throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");
		ensureUnsignedSignatureProperties(Formatter);
		TElXMLCompleteRevocationRefs CompleteRevocationRefs = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationRefs();
		if (((TElXMLCustomElement)CompleteRevocationRefs).getXMLElement() != null)
			throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");
		if (CRLs != null)
		{
			int stop = CRLs.getCount() - 1;
			i = 0;
			if (stop >= i)
			{
				i--;
				do
				{
					i++;
					s = "";
					String[] uriArr = new String[1];
					system.fpc_initialize_array_unicodestring(uriArr, 0);
					uriArr[0] = s;
					// The URI OnStoreCRL returns becomes the URI of the new CRL identifier.
					doStoreCRL(CRLs.getCRL(i), uriArr);
					s = uriArr[0];
					l = CompleteRevocationRefs.getCRLRefs().addCRL(CRLs.getCRL(i), DigestMethod, FXAdESVersion);
					CompleteRevocationRefs.getCRLRefs().getCRLRef(l).getCRLIdentifier().setURI(s);
				}
				while (!(stop <= i));
			}
		}
		if (OCSPResponses != null)
		{
			int stop = OCSPResponses.getCount() - 1;
			i = 0;
			if (stop >= i)
			{
				i--;
				do
				{
					i++;
					s = "";
					OCSPResponse = (TElOCSPResponse)OCSPResponses.getItem(i);
					String[] uriArr = new String[1];
					system.fpc_initialize_array_unicodestring(uriArr, 0);
					uriArr[0] = s;
					doStoreOCSPResponse(OCSPResponse, uriArr);
					s = uriArr[0];
					// ResponderIdByKey, the digest method and the version go to addOCSP; the URI
					// from OnStoreOCSPResponse goes to the OCSP identifier.
					l = CompleteRevocationRefs.getOCSPRefs().addOCSP(OCSPResponse, ResponderIdByKey, DigestMethod, FXAdESVersion);
					CompleteRevocationRefs.getOCSPRefs().getOCSPRef(l).getOCSPIdentifier().setURI(s);
				}
				while (!(stop <= i));
			}
		}
		String[] __arg1 = new String[1];
		system.fpc_initialize_array_unicodestring(__arg1, 0);
		__arg1[0] = s;
		SBUtils.releaseString(__arg1);
		s = __arg1[0];
		appendUnsignedSignatureProperty(CompleteRevocationRefs, Formatter);
		reloadUnsignedSignatureProperties();
	}

	public final void addCompleteRevocationRefs(TElCustomCRLStorage CRLs, ArrayList OCSPResponses) {
		addCompleteRevocationRefs(CRLs, OCSPResponses, SBXMLSec.xdmSHA1, true, null);
	}

	/**
	 * Same as addAttributeRevocationRefs, writing the CompleteRevocationRefs property instead.
	 */
	public final void addCompleteRevocationRefs(TElCustomCRLStorage CRLs, ArrayList OCSPResponses, short DigestMethod, boolean ResponderIdByKey, TElXMLCustomFormatter Formatter) {
		String s = "";
		TElOCSPResponse OCSPResponse = null;
		int i = 0;
		int l = 0;
		if (((CRLs == null) || (CRLs.getCount() == 0)) && ((OCSPResponses == null) || (OCSPResponses.getCount() == 0)))
			return;
		if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short)5))
			throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");
		ensureUnsignedSignatureProperties(Formatter);
		TElXMLCompleteRevocationRefs CompleteRevocationRefs = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteRevocationRefs();
		if (((TElXMLCustomElement)CompleteRevocationRefs).getXMLElement() != null)
			throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");
		if (CRLs != null)
		{
			int stop = CRLs.getCount() - 1;
			i = 0;
			if (stop >= i)
			{
				i--;
				do
				{
					i++;
					s = "";
					String[] uriArr = new String[1];
					system.fpc_initialize_array_unicodestring(uriArr, 0);
					uriArr[0] = s;
					doStoreCRL(CRLs.getCRL(i), uriArr);
					s = uriArr[0];
					l = CompleteRevocationRefs.getCRLRefs().addCRL(CRLs.getCRL(i), DigestMethod, FXAdESVersion);
					CompleteRevocationRefs.getCRLRefs().getCRLRef(l).getCRLIdentifier().setURI(s);
				}
				while (!(stop <= i));
			}
		}
		if (OCSPResponses != null)
		{
			int stop = OCSPResponses.getCount() - 1;
			i = 0;
			if (stop >= i)
			{
				i--;
				do
				{
					i++;
					s = "";
					OCSPResponse = (TElOCSPResponse)OCSPResponses.getItem(i);
					String[] uriArr = new String[1];
					system.fpc_initialize_array_unicodestring(uriArr, 0);
					uriArr[0] = s;
					doStoreOCSPResponse(OCSPResponse, uriArr);
					s = uriArr[0];
					l = CompleteRevocationRefs.getOCSPRefs().addOCSP(OCSPResponse, ResponderIdByKey, DigestMethod, FXAdESVersion);
					CompleteRevocationRefs.getOCSPRefs().getOCSPRef(l).getOCSPIdentifier().setURI(s);
				}
				while (!(stop <= i));
			}
		}
		String[] __arg1 = new String[1];
		system.fpc_initialize_array_unicodestring(__arg1, 0);
		__arg1[0] = s;
		SBUtils.releaseString(__arg1);
		s = __arg1[0];
		appendUnsignedSignatureProperty(CompleteRevocationRefs, Formatter);
		reloadUnsignedSignatureProperties();
	}

	/**
	 * Defaults: signer taken from the signature, CRLs and OCSP responses both included, SHA-1
	 * digests, responder id by key, no formatter.
	 */
	public final TSBXAdESValidity addValidationDataRefs() {
		TSBXAdESValidity xsvInvalid = TSBXAdESValidity.xsvInvalid;
		return addValidationDataRefs(null, true, true, SBXMLSec.xdmSHA1, true, null);
	}

	/**
	 * Includes both CRLs and OCSP responses.
	 */
	public TSBXAdESValidity addValidationDataRefs(TElX509Certificate SigningCertificate, short DigestMethod, boolean ResponderIdByKey, TElXMLCustomFormatter Formatter) {
		TSBXAdESValidity xsvInvalid = TSBXAdESValidity.xsvInvalid;
		return addValidationDataRefs(SigningCertificate, true, true, DigestMethod, ResponderIdByKey, Formatter);
	}

	/**
	 * Validates the signing certificate (and the certified role certificates)
	 * and adds references to the collected certificates and revocation info.
	 */
	public TSBXAdESValidity addValidationDataRefs(TElX509Certificate SigningCertificate, boolean IncludeCRL, boolean IncludeOCSP, short DigestMethod, boolean ResponderIdByKey, TElXMLCustomFormatter Formatter)
	{
		TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;
		TElMemoryCertStorage CertStorage = null;
		TElMemoryCRLStorage CRLs = null;
		ArrayList OCSPResponses = null;
		int I = 0;
		int K = 0;
		TSBXAdESValidity Validity = TSBXAdESValidity.xsvInvalid;

		// Refs can be added only up to form 5, and the qualifying properties must already have an
		// XML element.
		if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 5))
			throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");

		if ((FQualifyingProperties == null) || (((TElXMLCustomElement)(FQualifyingProperties)).getXMLElement() == null))
			throw new EElXMLAdESError(726285, "QualifyingProperties object not found (or signature is not calculated).");
		
		// refresh certificate and CRL cache
		loadPKICache();
		
		// Without an explicit certificate the signer comes from getSignerCertificate; error 726284
		// when none is found.
		if (SigningCertificate == null)
		{
			SigningCertificate = getSignerCertificate();
			
			if (SigningCertificate == null)
				throw new EElXMLAdESError(726284, "Signing certificate not found");
		}
		
		CertStorage = new TElMemoryCertStorage(null);
		
		try
		{
			CRLs = null;
			OCSPResponses = null;
			// A kind that is not included passes null to validation, so nothing of that kind is
			// collected and no refs of that kind are written.
			if (IncludeCRL)
				CRLs = new TElMemoryCRLStorage();
			if (IncludeOCSP)
				OCSPResponses = new ArrayList();
			
			try
			{
				// Afterwards the collections hold the chain certificates, CRLs and OCSP copies the
				// validator used.
				result = validateCertificateAndCollectRevocationInfo(SigningCertificate, CertStorage, CRLs, OCSPResponses);

				// After a failed validation nothing is written unless chain errors are ignored;
				// the result is returned either way.
				if ((result == TSBXAdESValidity.xsvValid) || (FIgnoreChainValidationErrors))
				{
					// first process the signing certificate
					I = CertStorage.indexOf(SigningCertificate);
					// The signing certificate itself is left out of CompleteCertificateRefs, so
					// only the rest of its chain is referenced.
					if (I >= 0)
						CertStorage.remove(I);

					addCompleteCertificateRefs(CertStorage, DigestMethod, Formatter);

					addCompleteRevocationRefs(CRLs, OCSPResponses, DigestMethod, ResponderIdByKey, Formatter);

					// Attribute refs are written only for versions other than 1 with a non-empty
					// signer role that has certified roles; the collections are emptied first so
					// they hold only the role certificates' data.
					if ((FXAdESVersion != 1) && (!FSignerRole.isEmpty()))
					{
						
						if (FSignerRole.getCertifiedRoles().getCount() > 0)
						{
							CertStorage.clear();

							if (CRLs != null)
								CRLs.clear();

							// These OCSP entries are copies owned by this method, so each is freed
							// before the list is cleared.
							if (OCSPResponses != null)
							{
								for(I = 0; I <= (OCSPResponses.getCount() - 1); I++)
								{
									((TElOCSPResponse)OCSPResponses.getItem(I)).Free();
									OCSPResponses.setItem(I, null);
								}
								OCSPResponses.clear();
							}

							// collect validation data for the certified role certificates
							for(I = 0; I <= (FSignerRole.getCertifiedRoles().getCount() - 1); I++)
							{
								// Trace: starting from xsvValid, a role returning xsvIncomplete
								// turns the result into xsvIncomplete; a later xsvInvalid role
								// turns it into xsvInvalid and, unless errors are ignored, returns
								// at once with the complete refs already written but no attribute
								// refs.
								Validity = validateCertificateAndCollectRevocationInfo(((TElXMLEncapsulatedX509Certificates)(FSignerRole.getCertifiedRoles())).getCertificate(I), CertStorage, CRLs, OCSPResponses);

								if ((Validity == TSBXAdESValidity.xsvIncomplete) && (result == TSBXAdESValidity.xsvValid))
									result = TSBXAdESValidity.xsvIncomplete;
								else if (Validity == TSBXAdESValidity.xsvInvalid)
									result = TSBXAdESValidity.xsvInvalid;

								// Each role certificate is removed after its validation, as the
								// signing certificate was above.
								if ((result == TSBXAdESValidity.xsvValid) || (FIgnoreChainValidationErrors))
								{
									K = CertStorage.indexOf(((TElXMLEncapsulatedX509Certificates)(FSignerRole.getCertifiedRoles())).getCertificate(I));
									if (K >= 0)
										CertStorage.remove(K);
								}
								else
									// validation failed: no attribute refs are added
									return result;
							}

							// These calls reject forms above 5 and existing properties just as the
							// complete refs calls do.
							addAttributeCertificateRefs(CertStorage, DigestMethod, Formatter);
							addAttributeRevocationRefs(CRLs, OCSPResponses, DigestMethod, ResponderIdByKey, Formatter);
						}
					}
				}
			}
			finally
			{
				// Cleanup runs on every exit, including the early return: the OCSP copies are
				// freed, then both lists, then the certificate storage.
				if (OCSPResponses != null)
				{
					for(I = 0; I <= (OCSPResponses.getCount() - 1); I++)
					{
						((TElOCSPResponse)OCSPResponses.getItem(I)).Free();
						OCSPResponses.setItem(I, null);
					}
					OCSPResponses.clear();
				}
				Object[] stubVarOCSPResponses__Object0 = new Object[] { OCSPResponses };
				SBUtils.freeAndNil(stubVarOCSPResponses__Object0);
				OCSPResponses = (ArrayList)stubVarOCSPResponses__Object0[0];
				Object[] stubVarCRLs__Object1 = new Object[] { CRLs };
				SBUtils.freeAndNil(stubVarCRLs__Object1);
				CRLs = (TElMemoryCRLStorage)stubVarCRLs__Object1[0];
			}
		}
		finally
		{
			Object[] stubVarCertStorage__Object2 = new Object[] { CertStorage };
			SBUtils.freeAndNil(stubVarCertStorage__Object2);
			CertStorage = (TElMemoryCertStorage)stubVarCertStorage__Object2[0];
		}
		return result;
	}

	/**
	 * Adds the certificates of attribute authorities as the AttrAuthoritiesCertValues
	 * unsigned signature property.
	 * 
	 * @param Certs
	 */
	public final void addAttrAuthoritiesCertValues(TElCustomCertStorage Certs)
	{
		addAttrAuthoritiesCertValues(Certs, null);
	}

	/**
	 * Adds the certificates of attribute authorities as the AttrAuthoritiesCertValues
	 * unsigned signature property.
	 * 
	 * @param Certs
	 * @param Formatter
	 */
	public final void addAttrAuthoritiesCertValues(TElCustomCertStorage Certs, TElXMLCustomFormatter Formatter)
	{
		TElXMLCertificateValues AttrCertValues = null;
		int I = 0;

		if ((Certs == null) || (Certs.getCount() == 0))
			return;

		// Values are accepted up to form 7, while refs stop at form 5.
		if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 7))
			throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");

		ensureUnsignedSignatureProperties(Formatter);

		AttrCertValues = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttrAuthoritiesCertValues();

		if (((TElXMLCustomElement)(AttrCertValues)).getXMLElement() != null)
			throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

		// Each certificate is encapsulated with the current version; duplicates inside Certs are
		// not filtered.
		for(I = 0; I <= (Certs.getCount() - 1); I++)
			AttrCertValues.getEncapsulatedX509Certificates().addCertificate(Certs.getCertificate(I), FXAdESVersion);

		appendUnsignedSignatureProperty(AttrCertValues, Formatter);
		reloadUnsignedSignatureProperties();
	}

	/**
	 * Adds certificates contained in the Certs collection as the CertificateValues
	 * unsigned signature property.
	 * 
	 * @param Certs
	 */
	public final void addCertificateValues(TElCustomCertStorage Certs)
	{
		addCertificateValues(Certs, null);
	}

	/**
	 * Adds certificates contained in the Certs collection as the CertificateValues
	 * unsigned signature property.
	 * 
	 * @param Certs
	 * @param Formatter
	 */
	public final void addCertificateValues(TElCustomCertStorage Certs, TElXMLCustomFormatter Formatter)
	{
		TElXMLCertificateValues CertValues = null;
		int I = 0;

		if ((Certs == null) || (Certs.getCount() == 0))
			return;

		if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 7))
			throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");

		ensureUnsignedSignatureProperties(Formatter);

		CertValues = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCertificateValues();

		if (((TElXMLCustomElement)(CertValues)).getXMLElement() != null)
			throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

		for(I = 0; I <= (Certs.getCount() - 1); I++)
			CertValues.getEncapsulatedX509Certificates().addCertificate(Certs.getCertificate(I), FXAdESVersion);

		appendUnsignedSignatureProperty(CertValues, Formatter);
		reloadUnsignedSignatureProperties();
	}

	/**
	 * Adds CRLs and OCSP responses contained in the CRLs and OCSPResponses collections
	 * as the AttributeRevocationValues unsigned signature property.
	 * 
	 * @param CRLs
	 * @param OCSPResponses
	 */
	public final void addAttributeRevocationValues(TElCustomCRLStorage CRLs, ArrayList OCSPResponses)
	{
		addAttributeRevocationValues(CRLs, OCSPResponses, null);
	}

	/**
	 * Adds CRLs and OCSP responses contained in the CRLs and OCSPResponses collections
	 * as the AttributeRevocationValues unsigned signature property.
	 * 
	 * @param CRLs
	 * @param OCSPResponses
	 * @param Formatter
	 */
	public final void addAttributeRevocationValues(TElCustomCRLStorage CRLs, ArrayList OCSPResponses, TElXMLCustomFormatter Formatter)
	{
		TElXMLRevocationValues AttrRevValues = null;
		int I = 0;
		TElOCSPResponse OCSPResponse = null;

		if (((CRLs == null) || (CRLs.getCount() == 0)) && ((OCSPResponses == null) || (OCSPResponses.getCount() == 0)))
			return;

		if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 7))
			throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");

		ensureUnsignedSignatureProperties(Formatter);

		AttrRevValues = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationValues();

		if (((TElXMLCustomElement)(AttrRevValues)).getXMLElement() != null)
			throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

		// CRLs and OCSP responses may be given separately; a null side is skipped.
		if (CRLs != null)
			for(I = 0; I <= (CRLs.getCount() - 1); I++)
				AttrRevValues.getCRLValues().addCRL(CRLs.getCRL(I), FXAdESVersion);

		if (OCSPResponses != null)
			for(I = 0; I <= (OCSPResponses.getCount() - 1); I++)
			{
				OCSPResponse = (TElOCSPResponse)(OCSPResponses.getItem(I));
				AttrRevValues.getOCSPValues().addOCSPResponse(OCSPResponse, FXAdESVersion);
			}
		appendUnsignedSignatureProperty(AttrRevValues, Formatter);
		reloadUnsignedSignatureProperties();
	}

	/**
	 * Adds CRLs and OCSP responses contained in the CRLs and OCSPResponses collections
	 * as the RevocationValues unsigned signature property.
	 * 
	 * @param CRLs
	 * @param OCSPResponses
	 */
	public final void addRevocationValues(TElCustomCRLStorage CRLs, ArrayList OCSPResponses)
	{
		addRevocationValues(CRLs, OCSPResponses, null);
	}

	/**
	 * Adds CRLs and OCSP responses contained in the CRLs and OCSPResponses collections
	 * as the RevocationValues unsigned signature property.
	 * 
	 * @param CRLs
	 * @param OCSPResponses
	 * @param Formatter
	 */
	public final void addRevocationValues(TElCustomCRLStorage CRLs, ArrayList OCSPResponses, TElXMLCustomFormatter Formatter)
	{
		TElXMLRevocationValues RevValues = null;
		int I = 0;
		TElOCSPResponse OCSPResponse = null;

		if (((CRLs == null) || (CRLs.getCount() == 0)) && ((OCSPResponses == null) || (OCSPResponses.getCount() == 0)))
			return;

		if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 7))
			throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");

		ensureUnsignedSignatureProperties(Formatter);

		RevValues = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getRevocationValues();

		if (((TElXMLCustomElement)(RevValues)).getXMLElement() != null)
			throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

		if (CRLs != null)
			for(I = 0; I <= (CRLs.getCount() - 1); I++)
				RevValues.getCRLValues().addCRL(CRLs.getCRL(I), FXAdESVersion);

		if (OCSPResponses != null)
			for(I = 0; I <= (OCSPResponses.getCount() - 1); I++)
			{
				OCSPResponse = (TElOCSPResponse)(OCSPResponses.getItem(I));
				RevValues.getOCSPValues().addOCSPResponse(OCSPResponse, FXAdESVersion);
			}
		appendUnsignedSignatureProperty(RevValues, Formatter);
		reloadUnsignedSignatureProperties();
	}

	/**
	 * Validates the signing certificate and embeds the collected certificates
	 * and revocation info as unsigned signature properties.
	 * The certificate from the signature structure is being used as signing certificate.
	 */
	public final TSBXAdESValidity addValidationDataValues()
	{
		TSBXAdESValidity xsvInvalid = TSBXAdESValidity.xsvInvalid;
		// Defaults: signer taken from the signature, CRLs and OCSP responses both included, no
		// formatter.
		return addValidationDataValues(null, true, true, null);
	}

	/**
	 * Validates the signing certificate and embeds the collected certificates
	 * and revocation info as unsigned signature properties.
	 * 
	 * @param SigningCertificate
	 * @param Formatter
	 */
	public TSBXAdESValidity addValidationDataValues(TElX509Certificate SigningCertificate, TElXMLCustomFormatter Formatter)
	{
		TSBXAdESValidity xsvInvalid = TSBXAdESValidity.xsvInvalid;
		return addValidationDataValues(SigningCertificate, true, true, Formatter);
	}

	/**
	 * Validates the signing certificate and embeds the collected certificates
	 * and revocation info as unsigned signature properties.
	 * 
	 * @param SigningCertificate
	 * @param IncludeCRL
	 * @param IncludeOCSP
	 * @param Formatter
	 */
	public TSBXAdESValidity addValidationDataValues(TElX509Certificate SigningCertificate, boolean IncludeCRL, boolean IncludeOCSP, TElXMLCustomFormatter Formatter)
	{
		// Works like addValidationDataRefs but embeds the data itself through addCertificateValues
		// and addRevocationValues, accepts forms up to 7 and writes attribute values only from
		// version 3 on.
		TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;
		TElMemoryCertStorage CertStorage = null;
		TElMemoryCRLStorage CRLs = null;
		ArrayList OCSPResponses = null;
		int I = 0;
		int K = 0;
		TSBXAdESValidity Validity = TSBXAdESValidity.xsvInvalid;

		if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 7))
			throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");

		if ((FQualifyingProperties == null) || (((TElXMLCustomElement)(FQualifyingProperties)).getXMLElement() == null))
			throw new EElXMLAdESError(726285, "QualifyingProperties object not found (or signature is not calculated).");

		// refresh certificate and CRL cache
		loadPKICache();

		// check whether the SigningCertificate exists
		if (SigningCertificate == null)
		{
			SigningCertificate = getSignerCertificate();

			if (SigningCertificate == null)
				throw new EElXMLAdESError(726284, "Signing certificate not found");
		}

		CertStorage = new TElMemoryCertStorage(null);

		try
		{
			CRLs = null;
			OCSPResponses = null;
			if (IncludeCRL)
				CRLs = new TElMemoryCRLStorage();
			if (IncludeOCSP)
				OCSPResponses = new ArrayList();
			try
			{
				result = validateCertificateAndCollectRevocationInfo(SigningCertificate, CertStorage, CRLs, OCSPResponses);

				if ((result == TSBXAdESValidity.xsvValid) || (FIgnoreChainValidationErrors))
				{
					// Unlike the refs variant, the signing certificate stays in the storage and is
					// embedded along with its chain.
					addCertificateValues(CertStorage, Formatter);

					addRevocationValues(CRLs, OCSPResponses, Formatter);

					// Role data needs version 3 or later here, while the refs variant accepts any
					// version except 1.
					if ((FXAdESVersion >= 3) && (!FSignerRole.isEmpty()))
					{
						// signer role is present, so adding additional certificate references and revocation info for signer role
						if (FSignerRole.getCertifiedRoles().getCount() > 0)
						{
							CertStorage.clear();

							if (CRLs != null)
								CRLs.clear();

							if (OCSPResponses != null)
							{
								for(I = 0; I <= (OCSPResponses.getCount() - 1); I++)
								{
									((TElOCSPResponse)OCSPResponses.getItem(I)).Free();
									OCSPResponses.setItem(I, null);
								}
								OCSPResponses.clear();
							}

							I = 0;
							while (I <= (FSignerRole.getCertifiedRoles().getCount() - 1))
							{
								// Same merge as in addValidationDataRefs: incomplete downgrades
								// only a valid result, invalid always replaces it, and an
								// unignored failure returns before any attribute values are
								// written.
								Validity = validateCertificateAndCollectRevocationInfo(((TElXMLEncapsulatedX509Certificates)(FSignerRole.getCertifiedRoles())).getCertificate(I), CertStorage, CRLs, OCSPResponses);
								if ((Validity == TSBXAdESValidity.xsvIncomplete) && (result == TSBXAdESValidity.xsvValid))
									result = TSBXAdESValidity.xsvIncomplete;
								else if (Validity == TSBXAdESValidity.xsvInvalid)
									result = TSBXAdESValidity.xsvInvalid;

								if ((result == TSBXAdESValidity.xsvValid) || (FIgnoreChainValidationErrors))
								{
									K = CertStorage.indexOf(((TElXMLEncapsulatedX509Certificates)(FSignerRole.getCertifiedRoles())).getCertificate(I));
									if (K >= 0)
										CertStorage.remove(K);
								}
								else
									// validation failed: no attribute values are added
									return result;

								I++;
							}

							addAttrAuthoritiesCertValues(CertStorage, Formatter);
							addAttributeRevocationValues(CRLs, OCSPResponses, Formatter);
						}
					}
				}
			}
			finally
			{
				// Same cleanup as in addValidationDataRefs, run on every exit.
				if (OCSPResponses != null)
				{
					for(I = 0; I <= (OCSPResponses.getCount() - 1); I++)
					{
						((TElOCSPResponse)OCSPResponses.getItem(I)).Free();
						OCSPResponses.setItem(I, null);
					}
					OCSPResponses.clear();
				}
				Object[] stubVarOCSPResponses__Object0 = new Object[] { OCSPResponses };
				SBUtils.freeAndNil(stubVarOCSPResponses__Object0);
				OCSPResponses = (ArrayList)stubVarOCSPResponses__Object0[0];
				Object[] stubVarCRLs__Object1 = new Object[] { CRLs };
				SBUtils.freeAndNil(stubVarCRLs__Object1);
				CRLs = (TElMemoryCRLStorage)stubVarCRLs__Object1[0];
			}
		}
		finally
		{
			Object[] stubVarCertStorage__Object2 = new Object[] { CertStorage };
			SBUtils.freeAndNil(stubVarCertStorage__Object2);
			CertStorage = (TElMemoryCertStorage)stubVarCertStorage__Object2[0];
		}
		return result;
	}

	public final TSBXAdESValidity addTimestampValidationData()
	{
		TSBXAdESValidity xsvInvalid = TSBXAdESValidity.xsvInvalid;
		TSBXAdESValidity result;
		result = addTimestampValidationData((TElXMLCustomFormatter)null);
		return result;
	}

	/**
	 * Collects the TSP info of the data object timestamps and of every unsigned timestamp list,
	 * validates their signers and writes one TimeStampValidationData property with the gathered
	 * data; every collected info is freed afterwards.
	 */
	public TSBXAdESValidity addTimestampValidationData(TElXMLCustomFormatter Formatter)
	{
		TSBXAdESValidity result;
		TElXMLUnsignedSignatureProperties UnsignedSigProps;
		int i;
		ArrayList TSPInfos;
		result = TSBXAdESValidity.xsvInvalid;
		UnsignedSigProps = null;
		i = 0;
		TSPInfos = new ArrayList();
		try
		{
			UnsignedSigProps = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties();
			loadTimestampInfos(TSPInfos, FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties().getIndividualDataObjectsTimestamps());
			loadTimestampInfos(TSPInfos, FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties().getAllDataObjectsTimestamps());
			loadTimestampInfos(TSPInfos, UnsignedSigProps.getSignatureTimestamps());
			loadTimestampInfos(TSPInfos, UnsignedSigProps.getRefsOnlyTimestamps());
			loadTimestampInfos(TSPInfos, UnsignedSigProps.getRefsOnlyTimestampsV2());
			loadTimestampInfos(TSPInfos, UnsignedSigProps.getSigAndRefsTimestamps());
			loadTimestampInfos(TSPInfos, UnsignedSigProps.getSigAndRefsTimestampsV2());
			loadTimestampInfos(TSPInfos, UnsignedSigProps.getArchiveTimestamps());
			loadTimestampInfos(TSPInfos, UnsignedSigProps.getArchiveTimestampsV141());
			// An empty URI means no URI attribute is set on the written element.
			result = addTimestampValidationData(TSPInfos, "", Formatter);
		}
		finally
		{
			// Runs even when validation throws, so the collected infos do not outlive the call.
			for (i = 0; i <= (TSPInfos.getCount() -  1); i++)
			{
				((TElClientTSPInfo)TSPInfos.getItem(i)).Free();
				TSPInfos.setItem(i, null);
			}
			Object[] TempObjects = new Object[1];
			TempObjects[0] = TSPInfos;
			SBUtils.freeAndNil(TempObjects);
			TSPInfos = (ArrayList)TempObjects[0];
		}
		return result;
	}

	/**
	 * Single-info variant: the list only wraps TSPInfo and is freed afterwards, while TSPInfo
	 * itself stays with the caller.
	 */
	public final TSBXAdESValidity addTimestampValidationData(TElClientTSPInfo TSPInfo, String URI, TElXMLCustomFormatter Formatter)
	{
		TSBXAdESValidity result;
		ArrayList TSPInfos;
		result = TSBXAdESValidity.xsvInvalid;
		TSPInfos = new ArrayList();
		try
		{
			TSPInfos.add(TSPInfo);
			result = addTimestampValidationData(TSPInfos, URI, Formatter);
		}
		finally
		{
			Object[] TempObjects = new Object[1];
			TempObjects[0] = TSPInfos;
			SBUtils.freeAndNil(TempObjects);
			TSPInfos = (ArrayList)TempObjects[0];
		}
		return result;
	}

	/**
	 * Writes the data without a URI.
	 */
	public final void addTimestampValidationData(TElCustomCertStorage Certs, TElCustomCRLStorage CRLs, ArrayList OCSPResponses, TElXMLCustomFormatter Formatter)
	{
		addTimestampValidationData(Certs, CRLs, OCSPResponses, "", Formatter);
	}

	/**
	 * Writes a TimeStampValidationData property with the given certificates, CRLs and OCSP
	 * responses, tagged with URI when it is not empty. Nothing happens when all three are null or
	 * empty; a version below 3 raises 726273, and version 3 is raised to 4 before writing.
	 */
	public final void addTimestampValidationData(TElCustomCertStorage Certs, TElCustomCRLStorage CRLs, ArrayList OCSPResponses, String URI, TElXMLCustomFormatter Formatter)
	{
		TElXMLTimeStampValidationData TimestampValidationData;
		TElXMLCertificateValues CertValues;
		int i;
		TElXMLRevocationValues RevValues;
		TElOCSPResponse OCSPResponse;
		TimestampValidationData = null;
		CertValues = null;
		OCSPResponse = null;
		i = 0;
		if (((Certs != null) && (Certs.getCount() != 0)) || ((CRLs != null) && (CRLs.getCount() != 0)) || ((OCSPResponses != null) && (OCSPResponses.getCount() != 0)))
		{
			if (FXAdESVersion < 3)
			{
				throw new EElXMLAdESError(726273, "Invalid XAdES version");
			}
			// The reload at the end keeps the version at 4, because the validation data list is
			// then no longer empty.
			if (FXAdESVersion == 3)
			{
				FXAdESVersion = 4;
			}
			ensureUnsignedSignatureProperties(Formatter);
			TimestampValidationData = new TElXMLTimeStampValidationData(FXAdESVersion);
			// The object is added to the in-memory list before it is filled and appended; the
			// reload afterwards re-reads the properties from XML.
			FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getTimeStampValidationDataList().add(TimestampValidationData);
			int uriLength = 0;
			uriLength = URI == null ? 0 : URI.length();
			if (uriLength > 0)
			{
				TimestampValidationData.setURI(URI);
			}
			if (Certs != null)
			{
				CertValues = TimestampValidationData.getCertificateValues();
				for (i = 0; i <= (Certs.getCount() -  1); i++)
				{
					CertValues.getEncapsulatedX509Certificates().addCertificate(Certs.getCertificate(i), FXAdESVersion);
				}
			}
			// RevocationValues is fetched even when no CRLs or OCSP responses are given, and is
			// then left empty.
			RevValues = TimestampValidationData.getRevocationValues();
			if (CRLs != null)
			{
				for (i = 0; i <= (CRLs.getCount() -  1); i++)
				{
					RevValues.getCRLValues().addCRL(CRLs.getCRL(i), FXAdESVersion);
				}
			}
			if (OCSPResponses != null)
			{
				for (i = 0; i <= (OCSPResponses.getCount() -  1); i++)
				{
					OCSPResponse = (TElOCSPResponse)(TObject)OCSPResponses.getItem(i);
					RevValues.getOCSPValues().addOCSPResponse(OCSPResponse, FXAdESVersion);
				}
			}
			appendUnsignedSignatureProperty(TimestampValidationData, Formatter);
			reloadUnsignedSignatureProperties();
		}
	}

	/**
	 * Finds the signing certificate. Order: the memoised result; then the first chain of
	 * FSigningCertificates; then certificates resolved from the V1 and V2 SigningCertificate
	 * CertIDs; and, only when the signature lists no CertIDs, the verifier's signer certificate
	 * and the KeyInfo certificates. A certificate found through the signed properties or the
	 * fallback is returned only if the cache holds one with the same SHA-1 hash, and that cached
	 * instance is returned and memoised.
	 */
	public final TElX509Certificate getSignerCertificate()
	{
		TElX509Certificate result;
		TElMemoryCertStorage Storage;
		int i;
		TElCertificateLookup Lookup;
		TElX509Certificate Cert;
		TElXMLCertIDList CertIDList;
		TElXMLCertIDListV2 CertIDListV2;
		TElXMLVerifier Verifier;
		result = null;
		Storage = null;
		i = 0;
		Lookup = null;
		result = null;
		Cert = null;
		Verifier = null;
		if (FCachedSignerCertificate == null)
		{
			// FSigningCertificates is used only when it holds certificates and at least one chain,
			// and its result is not memoised.
			if ((FSigningCertificates == null) || (FSigningCertificates.getCount() <= 0) || (FSigningCertificates.getChainCount() <= 0))
			{
				if (FQualifyingProperties != null)
				{
					CertIDList = FQualifyingProperties.getSignedProperties().getSignedSignatureProperties().getSigningCertificate();
					CertIDListV2 = FQualifyingProperties.getSignedProperties().getSignedSignatureProperties().getSigningCertificateV2();
					Storage = new TElMemoryCertStorage(null);
					try
					{
						for (i = 0; i <= (CertIDList.getCount() -  1); i++)
						{
							try
							{
								Lookup = new TElCertificateLookup(null);
								try
								{
									// Each V1 CertID is tried by digest, issuer and serial; when
									// that finds nothing, the lookup is repeated with criteria
									// 4096, the value doRetrieveCertificateV2 uses when only a
									// digest is set.
									Lookup.setCriteria(5121);
									Lookup.setOptions((short)7);
									Lookup.setCertificateHash(CertIDList.getCertID(i).getCertDigest().getDigestValue());
									Lookup.setCertificateHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(SBXMLSec.uriToDigestMethod(CertIDList.getCertID(i).getCertDigest().getDigestMethod())));
									Lookup.getIssuerRDN().assign(CertIDList.getCertID(i).getIssuerSerial().getIssuerRDN());
									Lookup.setSerialNumber(CertIDList.getCertID(i).getIssuerSerial().getSerialNumber());
									TElX509Certificate[] Certificates = new TElX509Certificate[1];
									Certificates[0] = Cert;
									doCertificateNeeded(Lookup, Certificates);
									Cert = Certificates[0];
									if (Cert == null)
									{
										Lookup.setCriteria(4096);
										TElX509Certificate[] Certificates1 = new TElX509Certificate[1];
										Certificates1[0] = Cert;
										doCertificateNeeded(Lookup, Certificates1);
										Cert = Certificates1[0];
									}
									if (Cert != null)
									{
										Storage.add(Cert, true);
									}
								}
								finally
								{
									Object[] TempObjects = new Object[1];
									TempObjects[0] = Lookup;
									SBUtils.freeAndNil(TempObjects);
									Lookup = (TElCertificateLookup)TempObjects[0];
								}
							}
							catch (Exception __dummyException0)
							{
								// A failure for one CertID is swallowed unless
								// defaultExceptionHandler asks for a rethrow, so the next CertID
								// is still tried.
								if (SBUtils.defaultExceptionHandler(__dummyException0))
								{
									throw __dummyException0;
								}
							}
						}
						for (i = 0; i <= (CertIDListV2.getCount() -  1); i++)
						{
							try
							{
								Lookup = new TElCertificateLookup(null);
								try
								{
									Lookup.setCriteria(4096);
									Lookup.setOptions((short)7);
									Lookup.setCertificateHash(CertIDListV2.getCertID(i).getCertDigest().getDigestValue());
									Lookup.setCertificateHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(SBXMLSec.uriToDigestMethod(CertIDListV2.getCertID(i).getCertDigest().getDigestMethod())));
									TElX509Certificate[] Certificates = new TElX509Certificate[1];
									Certificates[0] = Cert;
									doCertificateNeeded(Lookup, Certificates);
									Cert = Certificates[0];
									if (Cert != null)
									{
										Storage.add(Cert, true);
									}
								}
								finally
								{
									Object[] TempObjects2 = new Object[1];
									TempObjects2[0] = Lookup;
									SBUtils.freeAndNil(TempObjects2);
									Lookup = (TElCertificateLookup)TempObjects2[0];
								}
							}
							catch (Exception __dummyException1)
							{
								if (SBUtils.defaultExceptionHandler(__dummyException1))
								{
									throw __dummyException1;
								}
							}
						}
						// The fallback runs only when both CertID lists are empty and nothing
						// usable was found; the verifier's certificate is added only if the cache
						// does not already contain it.
						if ((CertIDList.getCount() == 0) && (CertIDListV2.getCount() == 0) && ((Storage.getCount() == 0) || (Storage.getChainCount() == 0)))
						{
							Storage.clear();
							if ((this instanceof TElXAdESVerifier) && (((TElXAdESVerifier)this).FVerifier != null) && (((TElXAdESVerifier)this).FVerifier instanceof TElXMLVerifier))
							{
								Verifier = (TElXMLVerifier)((TElXAdESVerifier)this).FVerifier;
								if ((Verifier.getSignerCertificate() != null) && !FCachedCertificates.contains(Verifier.getSignerCertificate()))
								{
									Storage.add(Verifier.getSignerCertificate(), true);
								}
							}
							if (FKeyInfo != null)
							{
								FKeyInfo.extractAllCertificates(Storage);
							}
						}
						if ((Storage.getCount() > 0) && (Storage.getChainCount() > 0))
						{
							// The first chain's certificate is matched in the cache by SHA-1 hash;
							// with no match the result stays null and nothing is memoised.
							Cert = Storage.getCertificate(Storage.getChain(0));
							i = FCachedCertificates.findByHashSHA1(Cert.getHashSHA1());
							if (i >= 0)
							{
								result = FCachedCertificates.getCertificate(i);
								FCachedSignerCertificate = result;
							}
						}
					}
					finally
					{
						Object[] TempObjects3 = new Object[1];
						TempObjects3[0] = Storage;
						SBUtils.freeAndNil(TempObjects3);
						Storage = (TElMemoryCertStorage)TempObjects3[0];
					}
				}
			}
			else
			{
				result = FSigningCertificates.getCertificate(FSigningCertificates.getChain(0));
			}
		}
		else
		{
			result = FCachedSignerCertificate;
		}
		return result;
	}

	/**
	 * Frees each cached OCSP response, empties the three caches and forgets the signer, so the
	 * next loadPKICache re-extracts from the current signature.
	 */
	public final void clearPKICache()
	{
		int i;
		i = 0;
		if (FCachedOCSPResponses != null)
		{
			for (i = 0; i <= (FCachedOCSPResponses.getCount() -  1); i++)
			{
				((TElOCSPResponse)FCachedOCSPResponses.getItem(i)).Free();
				FCachedOCSPResponses.setItem(i, null);
			}
		}
		((java.util.ArrayList)FCachedOCSPResponses).clear();
		FCachedCRLs.clear();
		FCachedCertificates.clear();
		FCachedSignerCertificate = null;
		FCacheLoaded = false;
	}

	/**
	 * Adds to Certs every certificate the signature carries or references: KeyInfo,
	 * FSigningCertificates, the certified roles and, depending on form and version, embedded
	 * values, resolved refs and timestamp validation data. nestedVars hands Certs and this object
	 * to the static helpers.
	 */
	public void extractAllCertificates(TElCustomCertStorage Certs)
	{
		XAdESProcessorCertsVars nestedVars = new XAdESProcessorCertsVars();
		TElXMLTimeStampValidationData TSPValidationData;
		TElXMLTimeStampValidationDataList TSPValidationDataList;
		int i;
		TElX509Certificate Cert;
		nestedVars.Certs = Certs;
		nestedVars.owner = this;
		TSPValidationData = null;
		TSPValidationDataList = null;
		i = 0;
		Cert = null;
		if (nestedVars.owner.FKeyInfo != null)
		{
			nestedVars.owner.FKeyInfo.extractAllCertificates(nestedVars.Certs);
		}
		if (nestedVars.owner.FSigningCertificates != null)
		{
			nestedVars.owner.FSigningCertificates.exportTo(nestedVars.Certs);
		}
		// FSignerRole must be assigned; an error while reading the certified roles is swallowed
		// unless defaultExceptionHandler asks for a rethrow.
		if (!nestedVars.owner.FSignerRole.isEmpty())
		{
			try
			{
				for (i = 0; i <= (nestedVars.owner.FSignerRole.getCertifiedRoles().getCount() -  1); i++)
				{
					Cert = nestedVars.owner.FSignerRole.getCertifiedRoles().getCertificate(i);
					if (nestedVars.Certs.indexOf(Cert) < 0)
					{
						nestedVars.Certs.add(Cert, true);
					}
				}
			}
			catch (Exception __dummyException0)
			{
				if (SBUtils.defaultExceptionHandler(__dummyException0))
				{
					throw __dummyException0;
				}
			}
		}
		if (nestedVars.owner.FQualifyingProperties != null)
		{
			// From form 7 on the embedded CertificateValues are read, and the attribute authority
			// values too from version 3.
			if (SBXMLAdES.xAdESFormGreaterOrEqual(nestedVars.owner.FXAdESForm, (short)7))
			{
				extractCertificateValues(nestedVars, nestedVars.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCertificateValues());
				if (nestedVars.owner.FXAdESVersion >= 3)
				{
					extractCertificateValues(nestedVars, nestedVars.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttrAuthoritiesCertValues());
				}
			}
			// From form 5 on the certificate refs are resolved through doRetrieveCertificate or
			// doRetrieveCertificateV2, picking the V1 or V2 list by extended form; attribute refs
			// are resolved only for versions other than 1.
			if (SBXMLAdES.xAdESFormGreaterOrEqual(nestedVars.owner.FXAdESForm, (short)5))
			{
				if (!SBXMLAdES.isExtendedXAdESForm(nestedVars.owner.FXAdESForm))
				{
					extractCertificateRefs(nestedVars, nestedVars.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteCertificateRefs());
				}
				else
				{
					extractCertificateRefsV2(nestedVars, nestedVars.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteCertificateRefsV2());
				}
				if (nestedVars.owner.FXAdESVersion != 1)
				{
					if (!SBXMLAdES.isExtendedXAdESForm(nestedVars.owner.FXAdESForm))
					{
						extractCertificateRefs(nestedVars, nestedVars.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeCertificateRefs());
					}
					else
					{
						extractCertificateRefsV2(nestedVars, nestedVars.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeCertificateRefsV2());
					}
				}
			}
			// From version 4 on, each TimeStampValidationData element contributes its certificate
			// values.
			if (nestedVars.owner.FXAdESVersion >= 4)
			{
				TSPValidationDataList = nestedVars.owner.getTimeStampValidationDataList();
				for (i = 0; i <= (TSPValidationDataList.getCount() -  1); i++)
				{
					TSPValidationData = TSPValidationDataList.getTimeStampValidationData(i);
					extractCertificateValues(nestedVars, TSPValidationData.getCertificateValues());
				}
			}
		}
	}

	/**
	 * Resolves each V1 CertID through the owner's doRetrieveCertificate with the CertID's URI and
	 * adds each new result to the target storage; unresolved CertIDs add nothing.
	 */
	public static final void extractCertificateRefs(XAdESProcessorCertsVars parentFp, TElXMLCompleteCertificateRefs CertRefs)
	{
		TElXMLCertID CertID;
		TElX509Certificate Cert;
		int i;
		CertID = null;
		Cert = null;
		i = 0;
		if (!CertRefs.isEmpty())
		{
			for (i = 0; i <= (CertRefs.getCertRefs().getCount() -  1); i++)
			{
				CertID = CertRefs.getCertRefs().getCertID(i);
				TElX509Certificate[] Certificates = new TElX509Certificate[1];
				Certificates[0] = Cert;
				parentFp.owner.doRetrieveCertificate(CertID.getURI(), CertID, Certificates);
				Cert = Certificates[0];
				if ((Cert != null) && (parentFp.Certs.indexOf(Cert) < 0))
				{
					parentFp.Certs.add(Cert, true);
				}
			}
		}
	}

	/**
	 * V2 counterpart of extractCertificateRefs, resolving through doRetrieveCertificateV2.
	 */
	public static final void extractCertificateRefsV2(XAdESProcessorCertsVars parentFp, TElXMLCertIDListV2 CertRefs)
	{
		TElXMLCertIDV2 CertID;
		TElX509Certificate Cert;
		int i;
		CertID = null;
		Cert = null;
		i = 0;
		if (!CertRefs.isEmpty())
		{
			for (i = 0; i <= (CertRefs.getCount() -  1); i++)
			{
				CertID = CertRefs.getCertID(i);
				TElX509Certificate[] Certificates = new TElX509Certificate[1];
				Certificates[0] = Cert;
				parentFp.owner.doRetrieveCertificateV2(CertID.getURI(), CertID, Certificates);
				Cert = Certificates[0];
				if ((Cert != null) && (parentFp.Certs.indexOf(Cert) < 0))
				{
					parentFp.Certs.add(Cert, true);
				}
			}
		}
	}

	/**
	 * Copies each embedded certificate into the target unless indexOf already finds it; an empty
	 * property adds nothing.
	 */
	public static final void extractCertificateValues(XAdESProcessorCertsVars parent, TElXMLCertificateValues CertValues)
	{
		TElX509Certificate Cert = null;
		int i = 0;
		if (CertValues.isEmpty())
			return;
		for (i = 0; i <= ((TElXMLEncapsulatedPKIDataList) CertValues.getEncapsulatedX509Certificates()).getCount() - 1; i++)
		{
			Cert = CertValues.getEncapsulatedX509Certificates().getCertificate(i);
			if (parent.Certs.indexOf(Cert) < 0)
			    parent.Certs.add(Cert, true);
		}
	}

	/**
	 * CRL counterpart of extractAllCertificates: embedded revocation values from form 7, resolved
	 * revocation refs from form 5, timestamp validation data from version 4. Returns without
	 * changes when there are no qualifying properties.
	 */
	public final void extractAllCRLs(TElCustomCRLStorage CRLs)
	{
		XAdESProcessorCRLVars nestedVars = new XAdESProcessorCRLVars();
		TElXMLTimeStampValidationDataList TSPValidationDataList = null;
		int i = 0;
		nestedVars.owner = this;
		nestedVars.CRLs = CRLs;
		if (nestedVars.owner.FQualifyingProperties == null)
			return;
		if (SBXMLAdES.xAdESFormGreaterOrEqual(nestedVars.owner.FXAdESForm, (short) 7))
		{
			extractCRLRevocationValues(nestedVars, nestedVars.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getRevocationValues());
			if (nestedVars.owner.FXAdESVersion >= 3)
				extractCRLRevocationValues(nestedVars, nestedVars.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationValues());
		}
		if (SBXMLAdES.xAdESFormGreaterOrEqual(nestedVars.owner.FXAdESForm, (short) 5))
		{
			extractCRLRevocationRefs(nestedVars, nestedVars.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteRevocationRefs());
			if (nestedVars.owner.FXAdESVersion != 1)
				extractCRLRevocationRefs(nestedVars, nestedVars.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationRefs());
		}
		if (nestedVars.owner.FXAdESVersion >= 4)
		{
			TSPValidationDataList = nestedVars.owner.getTimeStampValidationDataList();
			for (i = 0; i <= TSPValidationDataList.getCount() - 1; i++)
				extractCRLRevocationValues(nestedVars, TSPValidationDataList.getTimeStampValidationData(i).getRevocationValues());
		}
	}

	/**
	 * Linear search using sameCRL, the same comparison the cache uses.
	 */
	public static final boolean containCRL(XAdESProcessorCRLVars parent, TElAbstractCRL CRL)
	{
		boolean result = false;
		int i = 0;
		result = false;
		for (i = 0; i <= parent.CRLs.getCount() - 1; i++)
		{
			if (parent.CRLs.getCRL(i).sameCRL(CRL, true))
			{
				result = true;
				return result;
			}
		}
		return result;
	}

	/**
	 * Resolves each CRLRef through doRetrieveCRL, which asks only OnRetrieveCRL; references the
	 * handler cannot supply add nothing.
	 */
	public static final void extractCRLRevocationRefs(XAdESProcessorCRLVars parent, TElXMLCompleteRevocationRefs RevRefs)
	{
		TElXMLCRLRef CRLRef = null;
		TElAbstractCRL CRL = null;
		int i = 0;
		CRL = null;
		if (RevRefs.isEmpty())
			return;
		for (i = 0; i <= RevRefs.getCRLRefs().getCount() - 1; i++)
		{
			CRLRef = RevRefs.getCRLRefs().getCRLRef(i);
			
			// one-element array carries the CRL in and out of the call
			TElAbstractCRL[] crlHolder = new TElAbstractCRL[1];
			crlHolder[0]= CRL;
			parent.owner.doRetrieveCRL((CRLRef.getCRLIdentifier().getURI()), CRLRef, crlHolder);
			CRL = crlHolder[0];
			
			// The returned CRL is the cache's instance, so when the target is the cache itself
			// containCRL keeps it from being added twice.
			if ((CRL != null) && (!containCRL(parent, CRL)))
			    parent.CRLs.add(CRL);
		}
	}

	/**
	 * Copies each embedded CRL into the target unless sameCRL finds it already there.
	 */
	public static final void extractCRLRevocationValues(XAdESProcessorCRLVars parent, TElXMLRevocationValues RevValues)
	{
		TElAbstractCRL CRL = null;
		int i = 0;
		if (RevValues.isEmpty())
			return;
		for (i = 0; i <= ((TElXMLEncapsulatedPKIDataList) RevValues.getCRLValues()).getCount() - 1; i++)
		{
			CRL = RevValues.getCRLValues().getCRL(i);
			if (!containCRL(parent, CRL))
			    parent.CRLs.add(CRL);
		}
	}

	/**
	 * OCSP counterpart of extractAllCRLs; every response added to the target is a new copy made
	 * with assign.
	 */
	public final void extractAllOCSPResponses(ArrayList OCSPResponses)
	{
		XAdESProcessorOCSPVars nestedVars = new XAdESProcessorOCSPVars();
		TElXMLTimeStampValidationDataList TSPValidationDataList = null;
		int i = 0;
		nestedVars.owner = this;
		nestedVars.OCSPResponses = OCSPResponses;
		if (nestedVars.owner.FQualifyingProperties == null)
			return;
		if (SBXMLAdES.xAdESFormGreaterOrEqual(nestedVars.owner.FXAdESForm, (short) 7))
		{
			extractOCSPRevocationValues(nestedVars, nestedVars.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getRevocationValues());
			if (nestedVars.owner.FXAdESVersion >= 3)
				extractOCSPRevocationValues(nestedVars, nestedVars.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationValues());
		}
		if (SBXMLAdES.xAdESFormGreaterOrEqual(nestedVars.owner.FXAdESForm, (short) 5))
		{
			extractOCSPRevocationRefs(nestedVars, nestedVars.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteRevocationRefs());
			if (nestedVars.owner.FXAdESVersion != 1)
				extractOCSPRevocationRefs(nestedVars, nestedVars.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationRefs());
		}
		if (nestedVars.owner.FXAdESVersion >= 4)
		{
			TSPValidationDataList = nestedVars.owner.getTimeStampValidationDataList();
			for (i = 0; i <= TSPValidationDataList.getCount() - 1; i++)
				extractOCSPRevocationValues(nestedVars, TSPValidationDataList.getTimeStampValidationData(i).getRevocationValues());
		}
	}

	/**
	 * Linear search using equalsTo.
	 */
	public static final boolean containOCSPResponse(XAdESProcessorOCSPVars parent, TElOCSPResponse OCSPResponse)
	{
		boolean result = false;
		int i = 0;
		result = false;
		for (i = 0; i <= parent.OCSPResponses.getCount() - 1; i++)
		{
			if (OCSPResponse.equalsTo((TElOCSPResponse) (TObject)parent.OCSPResponses.getItem(i)))
			{
				result = true;
				return result;
			}
		}
		return result;
	}

	public static final void extractOCSPRevocationRefs(XAdESProcessorOCSPVars parent, TElXMLCompleteRevocationRefs RevRefs)
	{
		TElXMLOCSPRef OCSPRef = null;
		TElOCSPResponse OCSPResponse = null;
		TElOCSPResponse TmpOCSPResponse = null;
		int i = 0;
		TmpOCSPResponse = null;
		if (RevRefs.isEmpty())
			return;
		for (i = 0; i <= RevRefs.getOCSPRefs().getCount() - 1; i++)
		{
			OCSPRef = RevRefs.getOCSPRefs().getOCSPRef(i);
			
			// one-element array carries the response in and out of the call
			TElOCSPResponse[] responseHolder = new TElOCSPResponse[1];
			responseHolder[0]= TmpOCSPResponse;
			parent.owner.doRetrieveOCSPResponse((OCSPRef.getOCSPIdentifier().getURI()), OCSPRef, responseHolder);
			TmpOCSPResponse = responseHolder[0];
			
			if ((TmpOCSPResponse != null) && (!containOCSPResponse(parent, TmpOCSPResponse)))
			{
				// The target gets its own copy because it owns and later frees its entries; when
				// the target is the cache, doRetrieveOCSPResponse already stored the response
				// there, so containOCSPResponse skips it.
				OCSPResponse = new TElOCSPResponse();
				parent.OCSPResponses.add(OCSPResponse);
				OCSPResponse.assign(TmpOCSPResponse);
			}
		}
	}

	public static final void extractOCSPRevocationValues(XAdESProcessorOCSPVars parent, TElXMLRevocationValues RevValues)
	{
		TElOCSPResponse OCSPResponse = null;
		int i = 0;
		if (RevValues.isEmpty())
			return;
		for (i = 0; i <= ((TElXMLEncapsulatedPKIDataList) RevValues.getOCSPValues()).getCount() - 1; i++)
		{
			if (!containOCSPResponse(parent, RevValues.getOCSPValues().getOCSPResponse(i)))
			{
				// Copied before adding, for the same ownership reason as in
				// extractOCSPRevocationRefs.
				OCSPResponse = new TElOCSPResponse();
				parent.OCSPResponses.add(OCSPResponse);
				OCSPResponse.assign(RevValues.getOCSPValues().getOCSPResponse(i));
			}
		}
	}

	/**
	 * Grace period in seconds, used by allowGracePeriod.
	 */
	public int getGracePeriod()
	{
		int result = 0;
		result = FGracePeriod;
		return result;
	}

	public void setGracePeriod(int Value)
	{
		FGracePeriod = Value;
	}

	public boolean getOfflineMode()
	{
		boolean result = false;
		result = FOfflineMode;
		return result;
	}

	public void setOfflineMode(boolean Value)
	{
		FOfflineMode = Value;
	}

	/**
	 * Default 1; applied to timestamps from version 2 on.
	 */
	public short getTimestampCanonicalizationMethod()
	{
		short result = 0;
		result = FTimestampCanonicalizationMethod;
		return result;
	}

	public void setTimestampCanonicalizationMethod(short Value)
	{
		FTimestampCanonicalizationMethod = Value;
	}

	/**
	 * Bit 1 is passed to addCertificate whenever certificate refs are written.
	 */
	public int getXAdESOptions()
	{
		int result = 0;
		result = FXAdESOptions;
		return result;
	}

	public void setXAdESOptions(int Value)
	{
		FXAdESOptions = Value;
	}

	/**
	 * An empty date time, the default, means validation uses the current UTC time.
	 */
	public java.util.Date getValidationMoment()
	{
		java.util.Date result = null;
		result = FValidationMoment;
		return result;
	}

	public void setValidationMoment(java.util.Date Value)
	{
		FValidationMoment = Value;
	}

	public boolean getForceCompleteChainValidation()
	{
		boolean result = false;
		result = FForceCompleteChainValidation;
		return result;
	}

	public void setForceCompleteChainValidation(boolean Value)
	{
		FForceCompleteChainValidation = Value;
	}

	/**
	 * When true, validation failures no longer stop the add methods and a local validator relaxes
	 * its checks.
	 */
	public boolean getIgnoreChainValidationErrors()
	{
		boolean result = false;
		result = FIgnoreChainValidationErrors;
		return result;
	}

	public void setIgnoreChainValidationErrors(boolean Value)
	{
		FIgnoreChainValidationErrors = Value;
	}

	public TElCustomCertStorage getTrustedCertificates()
	{
		TElCustomCertStorage result = null;
		result = FTrustedCertificates;
		return result;
	}

	public TElCustomCryptoProviderManager getCryptoProviderManager()
	{
		TElCustomCryptoProviderManager result = null;
		result = FCryptoProviderManager;
		return result;
	}

	public TElX509CertificateValidator getCertificateValidator()
	{
		TElX509CertificateValidator result = null;
		result = FCertificateValidator;
		return result;
	}

	/**
	 * Event getters return a new object holding a deep copy of the handler, so changing it leaves
	 * the installed handler alone; the setters copy into the existing field object instead of
	 * replacing it.
	 */
	public TSBXAdESBeforeSaveUnsignedPropertyEvent getOnBeforeSaveUnsignedProperty()
	{
		TSBXAdESBeforeSaveUnsignedPropertyEvent result = new TSBXAdESBeforeSaveUnsignedPropertyEvent();
		((FpcBaseProcVarType) FOnBeforeSaveUnsignedProperty).fpcDeepCopy(result);
		return result;
	}

	public void setOnBeforeSaveUnsignedProperty(TSBXAdESBeforeSaveUnsignedPropertyEvent Value)
	{
		((FpcBaseProcVarType) Value).fpcDeepCopy(FOnBeforeSaveUnsignedProperty);
	}

	public TSBXAdESBeforeCertificateValidateEvent getOnBeforeCertificateValidate()
	{
		TSBXAdESBeforeCertificateValidateEvent result = new TSBXAdESBeforeCertificateValidateEvent();
		((FpcBaseProcVarType) FOnBeforeCertificateValidate).fpcDeepCopy(result);
		return result;
	}

	public void setOnBeforeCertificateValidate(TSBXAdESBeforeCertificateValidateEvent Value)
	{
		((FpcBaseProcVarType) Value).fpcDeepCopy(FOnBeforeCertificateValidate);
	}

	public TSBXAdESAfterCertificateValidateEvent getOnAfterCertificateValidate()
	{
		TSBXAdESAfterCertificateValidateEvent result = new TSBXAdESAfterCertificateValidateEvent();
		((FpcBaseProcVarType) FOnAfterCertificateValidate).fpcDeepCopy(result);
		return result;
	}

	public void setOnAfterCertificateValidate(TSBXAdESAfterCertificateValidateEvent Value)
	{
		((FpcBaseProcVarType) Value).fpcDeepCopy(FOnAfterCertificateValidate);
	}

	public TSBXAdESCertificateNeededEvent getOnCertificateNeeded()
	{
		TSBXAdESCertificateNeededEvent result = new TSBXAdESCertificateNeededEvent();
		((FpcBaseProcVarType) FOnCertificateNeeded).fpcDeepCopy(result);
		return result;
	}

	public void setOnCertificateNeeded(TSBXAdESCertificateNeededEvent Value)
	{
		((FpcBaseProcVarType) Value).fpcDeepCopy(FOnCertificateNeeded);
	}

	public TSBXAdESStoreCertificateEvent getOnStoreCertificate()
	{
		TSBXAdESStoreCertificateEvent result = new TSBXAdESStoreCertificateEvent();
		((FpcBaseProcVarType) FOnStoreCertificate).fpcDeepCopy(result);
		return result;
	}

	public void setOnStoreCertificate(TSBXAdESStoreCertificateEvent Value)
	{
		((FpcBaseProcVarType) Value).fpcDeepCopy(FOnStoreCertificate);
	}

	public TSBXAdESStoreCRLEvent getOnStoreCRL()
	{
		TSBXAdESStoreCRLEvent result = new TSBXAdESStoreCRLEvent();
		((FpcBaseProcVarType) FOnStoreCRL).fpcDeepCopy(result);
		return result;
	}

	public void setOnStoreCRL(TSBXAdESStoreCRLEvent Value)
	{
		((FpcBaseProcVarType) Value).fpcDeepCopy(FOnStoreCRL);
	}

	public TSBXAdESStoreOCSPResponseEvent getOnStoreOCSPResponse()
	{
		TSBXAdESStoreOCSPResponseEvent result = new TSBXAdESStoreOCSPResponseEvent();
		((FpcBaseProcVarType) FOnStoreOCSPResponse).fpcDeepCopy(result);
		return result;
	}

	public void setOnStoreOCSPResponse(TSBXAdESStoreOCSPResponseEvent Value)
	{
		((FpcBaseProcVarType) Value).fpcDeepCopy(FOnStoreOCSPResponse);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
