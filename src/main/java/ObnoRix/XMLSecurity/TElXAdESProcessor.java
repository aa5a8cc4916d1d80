package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNodeSet;

import java.util.Collections;
import java.util.Date;

public abstract class TElXAdESProcessor extends TSBBaseObject   
{
	protected int FIncluded;
	protected int FXAdESOptions;
	protected TElXMLSignaturePolicyId FPolicyId;
	protected TElXMLSignatureProductionPlace FProductionPlace;
	
	protected TElXMLSignatureProductionPlaceV2 FProductionPlaceV2;
	protected TElXMLSignerRole FSignerRole;
	protected TElXMLSignerRoleV2 FSignerRoleV2;
	protected Date FSigningTime;
	protected TElCustomCertStorage FSigningCertificates;
	protected boolean FOwnSigningCertificates;
	protected TElXMLQualifyingProperties FQualifyingProperties;
	protected TElXMLQualifyingPropertiesReferenceList FQualifyingPropertiesReferences;
	protected boolean FOwnQualifyingProperties;
	protected short FXAdESForm;
	protected short FXAdESVersion;
	protected TElXMLDOMElement FSignedInfoElement;
	protected TElXMLDOMElement FSignatureValueElement;
	protected TElXMLKeyInfo FKeyInfo;
	protected TElXMLReferenceList FReferences;
	protected Object FObjects;
	protected int FGracePeriod;
	protected boolean FOfflineMode;
	protected short FTimestampCanonicalizationMethod;
	protected TElCustomCertStorage FTrustedCertificates;
	
	protected TElX509Certificate FCachedSignerCertificate;
	protected TElMemoryCertStorage FCachedCertificates;
	protected TElMemoryCRLStorage FCachedCRLs;
	protected ArrayList FCachedOCSPResponses;
	protected boolean FCacheLoaded;
	
	protected Date FValidationMoment;
	protected boolean FForceCompleteChainValidation;
	protected boolean FIgnoreChainValidationErrors;
	protected TElX509CertificateValidator FCertificateValidator;
	protected TSBXAdESBeforeSaveUnsignedPropertyEvent FOnBeforeSaveUnsignedProperty;
	
	protected TSBXAdESBeforeCertificateValidateEvent FOnBeforeCertificateValidate;
	protected TSBXAdESAfterCertificateValidateEvent FOnAfterCertificateValidate;
	protected TSBXAdESCertificateNeededEvent FOnCertificateNeeded;
	protected TSBXAdESStoreCertificateEvent FOnStoreCertificate;
	protected TSBXAdESStoreCRLEvent FOnStoreCRL;
	protected TSBXAdESStoreOCSPResponseEvent FOnStoreOCSPResponse;
	protected TSBXAdESRetrieveCertificateEvent FOnRetrieveCertificate;
	protected TSBXAdESRetrieveCertificateV2Event FOnRetrieveCertificateV2;
	protected TSBXAdESRetrieveCRLEvent FOnRetrieveCRL;
	protected TSBXAdESRetrieveOCSPResponseEvent FOnRetrieveOCSPResponse;
	
	protected TElCustomCryptoProviderManager FCryptoProviderManager;
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * Builds the node set that a timestamp covers. TimestampID is a bit mask: 1 selects signature
	 * timestamps and SignatureValue, 2 and 0x40 select the two kinds of reference properties, 4
	 * selects the remaining unsigned properties, and 0x20 adds validation data for version 4. Only
	 * unsigned elements whose relative index is lower than the timestamp's own element are taken.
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
		
		if ((Timestamp == null) || (((TElXMLCustomElement)Timestamp).getXMLElement() == null))
		{
			// With no timestamp element to compare against, every existing unsigned element
			// qualifies.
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
			for (i = 0; i <= (UnsignedSigProp.getSignatureTimestamps().getCount() - 1); i++)
			{
				Node = ((TElXMLCustomElement)UnsignedSigProp.getSignatureTimestamps().getTimestamp(i)).getXMLElement();
				if (Node != null)
				{
					if (((TElXMLDOMNode)Node).getRelativeIndex() < TimestampParentIndex)
					{
						Nodes.add(Node);
					}
				}
			}
		}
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
		// CompleteRevocationRefs and AttributeRevocationRefs are read here as well as under bit 2.
		// If both bits are set, each of them is added twice.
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
			// Validation data and the V141 archive timestamps count only for version 4 with bit
			// 0x20 set.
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
		
		// Elements are collected per property type, not in document order. Sorting by relative
		// index restores document order before the signature parts are prepended.
		Collections.sort(Nodes, new TXMLElementSortByRelativeIndex());
		
		Result = new TElXMLNodeSet(false);
		for (i = 0; i <= (Nodes.getCount() - 1); i++)
		{
			Result.add((TElXMLDOMElement)Nodes.getItem(i));
		}
		
		// freeAndNil takes its argument through a one-element array, so Nodes is null after this
		// point.
		Object[] NodesRef = new Object[1];
		NodesRef[0] = Nodes;
		SBUtils.freeAndNil(NodesRef);
		Nodes = (ArrayList) NodesRef[0];
		
		// bits 1, 2 and 4 together select the whole signature
		if ((TimestampID & 7) != 7)
		{
			// Without the full 1|2|4 set, the only signature part covered is SignatureValue,
			// placed ahead of the unsigned elements.
			if ((TimestampID & 1) > 0)
			{
				Result.insert(0, FSignatureValueElement);
			}
		}
		else
		{
			// The resulting order is SignedInfo, SignatureValue, KeyInfo (if present), then the
			// sorted unsigned elements, then the ds:Object elements appended at the end.
			Result.insert(0, FSignedInfoElement);
			if (FXAdESVersion != 1)
			{
				Result.insert(1, FSignatureValueElement);
				if ((FKeyInfo != null) && (((TElXMLCustomElement)FKeyInfo).getXMLElement() != null))
				{
					Result.insert(2, ((TElXMLCustomElement)FKeyInfo).getXMLElement());
				}
				// The loop below calls lst.getCount() with no null check, so FObjects must hold a
				// TElXMLObjectList whenever this branch runs.
				lst = (FObjects instanceof TElXMLObjectList) ? (TElXMLObjectList)FObjects : null;
				for (i = 0; i <= (lst.getCount() - 1); i++)
				{
					// The Object that holds QualifyingProperties is never added here. Its unsigned
					// parts already come in through the node filtering above.
					if (((TElXMLCustomElement)lst.getObject(i)).getXMLElement() != ((TElXMLDOMNode)((TElXMLCustomElement)FQualifyingProperties).getXMLElement()).getParentNode())
					{
						// Outside version 4 with bit 0x20, an Object is skipped when a reference
						// in FReferences already points at it, either by URI node or by "#" plus
						// its ID. For example, ID "obj1" matches URI "#obj1". With version 4 and
						// bit 0x20, every Object is added.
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
								String id = lst.getObject(i).getID();
								// An empty or null ID can only match through the URI node
								// comparison.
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
				// Each of the following inserts goes to index 1 and pushes the earlier ones back.
				// The final order is SignedInfo, SignedSignatureProperties,
				// SignedDataObjectProperties, SignatureValue, then the unsigned elements. Either
				// signed part is left out when it has no XML element.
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


}
