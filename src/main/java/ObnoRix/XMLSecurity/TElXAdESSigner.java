/*
 * Builds the XAdES qualifying properties of an XML signature and adds timestamps, counter
 * signatures and validation data to it. generate() rebuilds the properties from the signer's
 * settings. Requests made before the qualifying properties have an XML element are queued in
 * per-kind lists, and requests made after that point are applied at once. After signing,
 * timestampDataObjects and addUnsignedObjects replay the queues against the finished signature in
 * a fixed order. FXAdESVersion and FXAdESForm are shared by every step, and addUnsignedObjects
 * lowers the form temporarily while it works.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import java.util.Date;

import org.freepascal.rtl.TObject;

public class TElXAdESSigner extends TElXAdESProcessor
{
    /**
     * Signers queued by addCounterSignature while the signature has no XML yet. addUnsignedObjects
     * applies them in queue order.
     */
    protected ArrayList FCounterSignatures;
    /**
     * Main timestamping client. In addUnsignedObjects it serves the signature timestamp and,
     * depending on the requested form, the sig-and-refs, refs-only and archive timestamps. Setting
     * it through setTSPClient can raise FXAdESForm.
     */
    protected TElCustomTSPClient FTSPClient;
    /**
     * Clients queued by addAllDataObjectsTimestamp. timestampDataObjects consumes them, one
     * AllDataObjectsTimeStamp per client.
     */
    protected ArrayList FAllDataObjectsTSPClients;
    protected ArrayList FSignatureTSPClients;
    protected ArrayList FRefsOnlyTSPClients;
    protected ArrayList FSigAndRefsTSPClients;
    protected ArrayList FArchiveTSPClients;
    /**
     * When true, a nonzero timestamp result does not stop the remaining steps. The failed code is
     * then not returned, so the caller gets 0.
     */
    protected boolean FIgnoreTimestampFailure;
    /**
     * Digest method code passed to each addCertificate call in generate. The constructor and clear
     * set it to 1.
     */
    protected short FSigningCertificatesDigestMethod;
    /**
     * Exposed through the SignedPropertiesReferenceDigestMethod accessors. The constructor and
     * clear set it to 1.
     */
    protected short FSigPropReferenceDigestMethod;
    
    /**
     * Adds one data-object timestamp under SignedDataObjectProperties. Only the null-ness of
     * RefURIs matters: non-null gives IndividualDataObjectsTimeStamp and null gives
     * AllDataObjectsTimeStamp. Every entry of FReferences is covered. Returns 0 when the
     * properties have no XML element or the version is outside 1 to 4. Otherwise it returns the
     * code from the TSP request.
     */
    protected final int addSignedPropertiesTimestamp(TElCustomTSPClient ATSPClient, TElStringList RefURIs, TElXMLCustomFormatter Formatter)
    {
    	 String TimestampName = "";
    	 int result = 0;
    	 TElXMLTimestamp Timestamp_v1_1_1 = null;
    	 TElXMLTimestamp_v1_2_2 Timestamp_v1_2_2 = null;
    	 TElXMLGenericTimestamp Timestamp_v1_3_2 = null;
    	 TElXMLHashDataInfo HashDataInfo = null;
    	 TElXMLInclude Include = null;
    	 TElXMLDOMDocument Document = null;
    	 TElXMLDOMNode Node = null;
    	 
    	 result = 0;
    	 if (((TElXMLCustomElement)FQualifyingProperties != null) && (((TElXMLCustomElement)FQualifyingProperties).getXMLElement() != null))
    	 {
    		 if (RefURIs != null)
    			 TimestampName = "IndividualDataObjectsTimeStamp";
    		 else
    			 TimestampName = "AllDataObjectsTimeStamp";
    		 // New nodes are created in the document that owns the qualifying properties, so they
    		 // can be attached to it.
    		 Document = ((TElXMLDOMElement)(((TElXMLCustomElement)FQualifyingProperties).getXMLElement())).getOwnerDocument();
    		 // Creates the SignedDataObjectProperties element on first use. Without a formatter it
    		 // is appended to SignedProperties directly. With a formatter, the formatter appends
    		 // it and then receives SignedProperties through push.
    		 if (((TElXMLCustomElement)FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties()).getXMLElement() == null)
    		 {
    			 if (Formatter == null)
    				 ((TElXMLDOMElement)(((TElXMLCustomElement)FQualifyingProperties.getSignedProperties()).getXMLElement())).appendChild((TElXMLDOMNode)((TElXMLCustomElement)FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties()).saveToXML(Document));
    			 else
    			 {
    				 Formatter.appendElement(((TElXMLCustomElement)FQualifyingProperties.getSignedProperties()).getXMLElement(), FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties(), Document);
    				 Formatter.push(((TElXMLCustomElement)FQualifyingProperties.getSignedProperties()).getXMLElement());
    			 }
    		 }
    		 switch (FXAdESVersion)
    		 {
    		 	case 1:
    		 		Timestamp_v1_1_1 = new TElXMLTimestamp(FXAdESVersion, TimestampName);
                    // One HashDataInfo per reference. Each carries a copy of the reference's
                    // transforms, cloned into this version's XAdES namespace, together with the
                    // URI, URI data and URI node.
                    for (int i = 0, ub = (int)(FReferences.getCount() - 1); i <= ub; i++)
                    {
                        HashDataInfo = new TElXMLHashDataInfo(FXAdESVersion);
                        // The transform chain built by the constructor is freed before the clone
                        // replaces it.
                        HashDataInfo.getTransformChain().Free();
                        HashDataInfo.setTransformChain(FReferences.getReference(i).getTransformChain().cloneTransforms(ObnoRix.XMLSecurity.SBXMLAdES.getXAdESNamespaceURI(FXAdESVersion)));
                        HashDataInfo.setURI(FReferences.getReference(i).getURI());
                        HashDataInfo.setURIData(FReferences.getReference(i).getURIData());
                        HashDataInfo.setURINode(FReferences.getReference(i).getURINode());
                        Timestamp_v1_1_1.getHashDataInfos().add(HashDataInfo);
                    }
                    // On a nonzero result the timestamp is freed and the code is returned.
                    // SignedDataObjectProperties may already have been created above and stays in
                    // place without a timestamp.
                    result = Timestamp_v1_1_1.timestamp(ATSPClient, FCryptoProviderManager, null);
                    if (result != 0)
                    {
                        Object[] TempObj=new Object[] { Timestamp_v1_1_1 }; SBUtils.freeAndNil(TempObj); Timestamp_v1_1_1=(TElXMLTimestamp)TempObj[0];
                        return result;
                    }
                    // Hook called before serialization so listeners can see or adjust the
                    // property.
                    this.doBeforeSaveUnsignedProperty(Timestamp_v1_1_1);
                    if (Formatter == null)
                        ((TElXMLDOMElement)(((TElXMLCustomElement)FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties()).getXMLElement())).appendChild((TElXMLDOMNode) ((TElXMLCustomElement)Timestamp_v1_1_1).saveToXML(Document));
                    else
                    {
                    	// If the container's last child is a text node (type 3), the timestamp is
                    	// inserted before it so that text stays last. Otherwise the timestamp is
                    	// appended.
                    	Node = ((TElXMLDOMElement)(((TElXMLCustomElement)FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties()).getXMLElement())).getLastChild();
                    	// 3 = text node
                    	if (Node != null && Node.getNodeType() == 3)
                    		Formatter.insertBefore(((TElXMLCustomElement)FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties()).getXMLElement(), (TElXMLDOMNode)(Node), Timestamp_v1_1_1, Document);
                    	else
                    		Formatter.appendElement(((TElXMLCustomElement)FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties()).getXMLElement(), Timestamp_v1_1_1, Document);
                    }
                    // The timestamp object is freed once its XML has been written.
                    Object[] TempObj = new Object[] { Timestamp_v1_1_1 }; SBUtils.freeAndNil(TempObj); Timestamp_v1_1_1 = (TElXMLTimestamp)TempObj[0];
                    break;
    		 	
    		 	case 2:
    		 		Timestamp_v1_2_2 = new TElXMLTimestamp_v1_2_2(FXAdESVersion, TimestampName);
                    for (int i = 0, ub = (int)(FReferences.getCount() - 1); i <= ub ; i++)
                    {
                        Include = new TElXMLInclude(FXAdESVersion);
                        Include.setReferencedData(true);
                        // Each Include points at a reference by its ID. For example, a reference
                        // with ID "r1" gives URI "#r1".
                        Include.setURI("#" + FReferences.getReference(i).getID());
                        Include.setURIReference(FReferences.getReference(i));
                        Timestamp_v1_2_2.getIncludes().add(Include);
                    }
                    result = Timestamp_v1_2_2.timestamp(ATSPClient, FCryptoProviderManager, null);
                    if (result != 0)
                    {
                        Object[] TempObj4=new Object[] { Timestamp_v1_2_2 }; SBUtils.freeAndNil(TempObj4); Timestamp_v1_2_2=(TElXMLTimestamp_v1_2_2)TempObj4[0];
                        return result;
                    }
                    this.doBeforeSaveUnsignedProperty(Timestamp_v1_2_2);
                    if (Formatter == null)
                        ((TElXMLDOMElement)(((TElXMLCustomElement)FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties()).getXMLElement())).appendChild((TElXMLDOMNode) ((TElXMLCustomElement)Timestamp_v1_2_2).saveToXML(Document));
                    else
                    {
                    	Node = ((TElXMLDOMElement)(((TElXMLCustomElement)FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties()).getXMLElement())).getLastChild();
                    	// Same text-node placement rule as the version 1 branch, with the test
                    	// inverted.
                    	if (Node == null || Node.getNodeType() != 3)
                    		Formatter.appendElement(((TElXMLCustomElement)FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties()).getXMLElement(), Timestamp_v1_2_2, Document);
                    	else
                    		Formatter.insertBefore(((TElXMLCustomElement)FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties()).getXMLElement(), (TElXMLDOMNode)(Node), Timestamp_v1_2_2, Document);
                    }
                    Object[] TempObj1=new Object[] { Timestamp_v1_2_2 }; SBUtils.freeAndNil(TempObj1); Timestamp_v1_2_2=(TElXMLTimestamp_v1_2_2)TempObj1[0];
                    break;
    		 	
    		 	default:
                    // Versions 3 and 4 share one generic timestamp built with version 3. Any other
                    // version falls through without adding anything.
                    if ((FXAdESVersion >= 3) && (FXAdESVersion <= 4))
                    {
                        Timestamp_v1_3_2 = new TElXMLGenericTimestamp((short)3, TimestampName);
                        Timestamp_v1_3_2.setCryptoProviderManager(FCryptoProviderManager);
                        // The client goes into the timestamp's own client list, because
                        // timestamp() here takes no arguments.
                        Timestamp_v1_3_2.getTSPClients().add(ATSPClient);
                        for (int i = 0, ub = (int)(FReferences.getCount() - 1) ; i <= ub; i++)
                            Timestamp_v1_3_2.addTimestampData(FReferences.getReference(i));
                        result = Timestamp_v1_3_2.timestamp();
                        if (result != 0)
                        {
                            Object[] TempObj3=new Object[] { Timestamp_v1_3_2 }; SBUtils.freeAndNil(TempObj3); Timestamp_v1_3_2=(TElXMLGenericTimestamp)TempObj3[0];
                            return result;
                        }
                        this.doBeforeSaveUnsignedProperty(Timestamp_v1_3_2);
                        if (Formatter == null)
                            ((TElXMLDOMElement)(((TElXMLCustomElement)FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties()).getXMLElement())).appendChild((TElXMLDOMNode) ((TElXMLCustomElement)Timestamp_v1_3_2).saveToXML(Document));
                        else
                        {
                        	Node = ((TElXMLDOMElement)(((TElXMLCustomElement)FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties()).getXMLElement())).getLastChild();
                        	if (Node == null || Node.getNodeType() != 3)
                        		Formatter.appendElement(((TElXMLCustomElement)FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties()).getXMLElement(), Timestamp_v1_3_2, Document);
                        	else
                        		Formatter.insertBefore(((TElXMLCustomElement)FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties()).getXMLElement(), (TElXMLDOMNode)(Node), Timestamp_v1_3_2, Document);
                        }
                        Object[] TempObj2 = new Object[] { Timestamp_v1_3_2 }; SBUtils.freeAndNil(TempObj2); Timestamp_v1_3_2 = (TElXMLGenericTimestamp)TempObj2[0];
                    }
                    break;
    		 }
    	 }
    	 
    	 return result;
    }
    
	 /**
	  * Sets FReferences, which addSignedPropertiesTimestamp reads, then requests one
	  * AllDataObjectsTimeStamp per queued client in order. It stops at the first nonzero code and
	  * returns it, unless FIgnoreTimestampFailure is set. An empty queue, or failures that are
	  * ignored, both give 0.
	  */
	 public final int timestampDataObjects(TElXMLReferenceList AReferences, TElXMLCustomFormatter Formatter)
	 {
		 int result = 0;
		 
		 result = 0;
         
         FReferences = AReferences;
         for (int i = 0, ub = (FAllDataObjectsTSPClients.getCount() - 1); i <= ub; i++)
         {
             // The null RefURIs selects the AllDataObjectsTimeStamp name.
             int Timestamp = addSignedPropertiesTimestamp((TElCustomTSPClient)FAllDataObjectsTSPClients.getItem(i), null, Formatter);
             if ((Timestamp != 0) && (!FIgnoreTimestampFailure))
             {
                 result = Timestamp;
                 return result;
             }
         }
         return result;
	 }
	 
	/**
	 * Completes the unsigned part of a finished signature in this order: queued counter
	 * signatures, signature timestamps, timestamp validation data (version 4), validation
	 * references (form at least 5), sig-and-refs and refs-only timestamps (at least 6), validation
	 * values (at least 7), and archive timestamps. The main client runs before the queued clients
	 * at each stage. It returns the first unignored timestamp failure. It throws if the qualifying
	 * properties have no XML element, and also when validation data is incomplete and chain errors
	 * are not ignored.
	 */
	public final int addUnsignedObjects(TElXMLDOMElement SignedInfo,
			TElXMLDOMElement SignatureValue, TElXMLKeyInfo KeyInfo,
			TElXMLReferenceList AReferences, Object AObjects,
			TElXMLCustomFormatter Formatter)
	{
		// Carries this object into the static isCompatibilityMode.
		XAdESSignerVars nestedVars = new XAdESSignerVars();
		int result = 0;
		int Timestamp = 0;
		TSBXAdESValidity Validity = TSBXAdESValidity.xsvInvalid;
		short ToDoForm = 0;
		boolean CompatibilityMode = false;
		boolean GracePeriodInvoked = false;

		nestedVars.owner = this;

		nestedVars.owner.FSignedInfoElement = SignedInfo;
		nestedVars.owner.FSignatureValueElement = SignatureValue;
		nestedVars.owner.FKeyInfo = KeyInfo;
		nestedVars.owner.FReferences = AReferences;
		nestedVars.owner.FObjects = AObjects;
		result = 0;
		// Keeps the requested form. FXAdESForm is lowered while the steps run and is restored in
		// finally, including on exceptions and early returns.
		ToDoForm = nestedVars.owner.FXAdESForm;
		// Evaluated once, before this call adds any validation data, so data added later in the
		// call does not switch modes.
		CompatibilityMode = ObnoRix.XMLSecurity.TElXAdESSigner.isCompatibilityMode(nestedVars);
		// Ensures allowGracePeriod runs at most once even when both the version 4 branch and the
		// form 5 branch apply.
		GracePeriodInvoked = false;

		try
		{
		if ((TElXMLCustomElement) nestedVars.owner.FQualifyingProperties != null && 
			((TElXMLCustomElement) nestedVars.owner.FQualifyingProperties).getXMLElement() != null )
		{
			// Counter signatures queued before the signature existed are applied now; at this
			// point addCounterSignature goes to the base class instead of queueing again. The
			// signature has no unsigned property yet, so it is checked at the EPES level and not
			// at the requested form.
			if (nestedVars.owner.FCounterSignatures.getCount() > 0)
				FXAdESForm = ObnoRix.XMLSecurity.SBXMLAdES.isExtendedXAdESForm(ToDoForm) ? (short) 10 : (short) 3;
			for (int i = 0, ub = (nestedVars.owner.FCounterSignatures.getCount()-1); i <= ub; i++)
			{
				nestedVars.owner.addCounterSignature((TElXMLSigProcessor) nestedVars.owner.FCounterSignatures.getItem(i), Formatter);
			}
            // The main client's signature timestamp is not gated by form or compatibility mode.
            if (getTSPClient() != null)
            {
                Timestamp = nestedVars.owner.addSignatureTimestamp(getTSPClient(), Formatter);
                if ((Timestamp != 0) && (!nestedVars.owner.FIgnoreTimestampFailure))
                {
                    result = Timestamp;
                    return result;
                }
            }
            
            for (int i = 0, ub = (nestedVars.owner.FSignatureTSPClients.getCount()-1); i <= ub; i++)
            {
                Timestamp = nestedVars.owner.addSignatureTimestamp((TElCustomTSPClient) nestedVars.owner.FSignatureTSPClients.getItem(i), Formatter);
                if ((Timestamp != 0) && (!nestedVars.owner.FIgnoreTimestampFailure))
                {
                    result = Timestamp;
                    return result;
                }
            }
            
            // Timestamp validation data is added only for version 4 outside compatibility mode,
            // and only when at least one SignatureTimeStamp now exists.
            if ((FXAdESVersion == 4) && !CompatibilityMode)
            {
                if (((TElXMLQualifyingProperties)nestedVars.owner.FQualifyingProperties).getUnsignedProperties().getUnsignedSignatureProperties().getSignatureTimestamps().getCount() > 0)
                {
                    nestedVars.owner.allowGracePeriod();
                    GracePeriodInvoked = true;
                    nestedVars.owner.addTimestampValidationData();
                }
            }
            // For requested forms at or above 5, the working form drops to 4 (standard) or 11
            // (extended) before references are collected.
            if (ObnoRix.XMLSecurity.SBXMLAdES.xAdESFormGreaterOrEqual(ToDoForm, (short) 5) && !CompatibilityMode)
            {
                if (!GracePeriodInvoked)
                {
                    nestedVars.owner.allowGracePeriod();
                }
                if (!ObnoRix.XMLSecurity.SBXMLAdES.isExtendedXAdESForm(ToDoForm))
                    FXAdESForm = 4;
                else
                    FXAdESForm = 11;
                Validity = nestedVars.owner.addValidationDataRefs();
                // Incomplete data aborts with an exception rather than a return code. The finally
                // block still restores the form.
                if ((Validity.fpcOrdinal() != 2) && (!nestedVars.owner.FIgnoreChainValidationErrors))
                {
                    throw new EElXMLAdESError(726286, "Collected validation information is not complete");
                }
            }
            // The main client adds a sig-and-refs timestamp only for forms at or above 6 outside
            // compatibility mode. The queued clients below run regardless of form and mode.
            if (ObnoRix.XMLSecurity.SBXMLAdES.xAdESFormGreaterOrEqual(ToDoForm, (short) 6) && (getTSPClient() != null) && (!CompatibilityMode))
            {
                Timestamp = nestedVars.owner.addSigAndRefsTimestamp(getTSPClient(), Formatter);
                if ((Timestamp != 0) && (!nestedVars.owner.FIgnoreTimestampFailure))
                {
                    result = Timestamp;
                    return result;
                }
            }
            for (int i = 0, ub = (nestedVars.owner.FSigAndRefsTSPClients.getCount()-1); i <= ub; i++)
            {
                Timestamp = nestedVars.owner.addSigAndRefsTimestamp((TElCustomTSPClient)nestedVars.owner.FSigAndRefsTSPClients.getItem(i), Formatter);
                if ((Timestamp != 0) && (!nestedVars.owner.FIgnoreTimestampFailure))
                {
                    result = Timestamp;
                    return result;
                }
            }
            // Refs-only timestamps follow the sig-and-refs ones. The same gating applies: the main
            // client is conditional and the queue is not.
            if (ObnoRix.XMLSecurity.SBXMLAdES.xAdESFormGreaterOrEqual(ToDoForm, (short) 6) && (getTSPClient() != null) && (!CompatibilityMode))
            {
                Timestamp = nestedVars.owner.addRefsOnlyTimestamp(getTSPClient(), Formatter);
                if ((Timestamp != 0) && (!nestedVars.owner.FIgnoreTimestampFailure))
                {
                    result = Timestamp;
                    return result;
                }
            }
            for (int i = 0, ub = (nestedVars.owner.FRefsOnlyTSPClients.getCount()-1); i <= ub; i++)
            {
            	Timestamp = nestedVars.owner.addRefsOnlyTimestamp((TElCustomTSPClient)nestedVars.owner.FRefsOnlyTSPClients.getItem(i), Formatter);
                if ((Timestamp != 0) && (!nestedVars.owner.FIgnoreTimestampFailure))
                {
                    result = Timestamp;
                    return result;
                }
            }
            
            // Before the values are collected, the working form drops to 6 (standard) or 13
            // (extended).
            if (ObnoRix.XMLSecurity.SBXMLAdES.xAdESFormGreaterOrEqual(ToDoForm, (short) 7) && !CompatibilityMode)
            {
                if (!ObnoRix.XMLSecurity.SBXMLAdES.isExtendedXAdESForm(ToDoForm))
                    FXAdESForm = 6;
                else  FXAdESForm = 13;
                Validity = nestedVars.owner.addValidationDataValues();
                if ((Validity.fpcOrdinal() != 2) && (!nestedVars.owner.FIgnoreChainValidationErrors))
                {
                    throw new EElXMLAdESError(726286, "Collected validation information is not complete");
                }

            }
            // The main client adds an archive timestamp (kind 7) only when the requested form is
            // exactly 8 or 16. Queued archive clients below run for any form.
            if (((ToDoForm == 8) || (ToDoForm == 16)) && (getTSPClient() != null) && (!CompatibilityMode))
            {
                Timestamp = nestedVars.owner.addUnsignedPropertiesTimestamp(getTSPClient(), 7, Formatter);
                if ((Timestamp != 0) && (!nestedVars.owner.FIgnoreTimestampFailure))
                {
                    result = Timestamp;
                    return result;
                }
            }
            for (int i = 0, ub = (nestedVars.owner.FArchiveTSPClients.getCount()-1); i <= ub; i++)
            {
                Timestamp = nestedVars.owner.addUnsignedPropertiesTimestamp((TElCustomTSPClient)nestedVars.owner.FArchiveTSPClients.getItem(i), 7, Formatter);
                if ((Timestamp != 0) && (!nestedVars.owner.FIgnoreTimestampFailure))
                {
                    result = Timestamp;
                    return result;
                }
            }
		}
		else
			throw new EElXMLAdESError (726285,"QualifyingProperties object not found (or signature is not calculated).");
		}
		finally
		{
			FXAdESForm = ToDoForm;
		}
		
        return result;
	}
	                

	/**
	 * True when the unsigned signature properties already hold any validation references or
	 * values. Attribute reference lists count only for versions other than 1, and attribute value
	 * lists only for version 3 or above. For example, version 1 with only attribute certificate
	 * refs gives false. FQualifyingProperties is dereferenced without a check, so it must be set.
	 */
	public static final boolean isCompatibilityMode(XAdESSignerVars nestedVars)
	{
		boolean result = false;
		TElXMLUnsignedSignatureProperties UnsignedSignatureProperties = null;
		
		UnsignedSignatureProperties = nestedVars.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties();
		result = !UnsignedSignatureProperties.getCompleteCertificateRefs().isEmpty() ||
				 !UnsignedSignatureProperties.getCompleteRevocationRefs().isEmpty() ||
				 (nestedVars.owner.FXAdESVersion != 1) && !UnsignedSignatureProperties.getAttributeCertificateRefs().isEmpty() ||
				 (nestedVars.owner.FXAdESVersion != 1) && !UnsignedSignatureProperties.getAttributeRevocationRefs().isEmpty() ||
				 !UnsignedSignatureProperties.getCertificateValues().isEmpty() ||
				 !UnsignedSignatureProperties.getRevocationValues().isEmpty() ||
				 (nestedVars.owner.FXAdESVersion >= 3) && !UnsignedSignatureProperties.getAttrAuthoritiesCertValues().isEmpty() ||
				 (nestedVars.owner.FXAdESVersion >= 3) && !UnsignedSignatureProperties.getAttributeRevocationValues().isEmpty();
		
		return result;
	}

	/**
	 * Frees the previous storage only if this object owned it. A newly assigned storage is never
	 * owned. Assigning the current value does nothing, so an object in use is not freed.
	 */
	public final void setSigningCertificates(TElCustomCertStorage Value)
	{
		if (FSigningCertificates != Value)
		{
			if (FOwnSigningCertificates)
			{
				Object[] TempObject = new Object[] { FSigningCertificates };
				SBUtils.freeAndNil(TempObject);
				FSigningCertificates = (TElCustomCertStorage)TempObject[0];
			}
			FOwnSigningCertificates = false;
			FSigningCertificates = Value;
		}
		
	}

	/**
	 * A non-null client raises forms 1 to 3 to 4, and forms 9 and 10 to 11. Other forms stay as
	 * they are. Clearing the client to null leaves the form unchanged.
	 */
	public final void setTSPClient(TElCustomTSPClient Value)
	{
		if (FTSPClient != Value)
		{
			 FTSPClient = Value;
			 if (FTSPClient != null)
			 {
				 switch (FXAdESForm)
				 {
				 	case 1:
				 	case 2: 
				 	case 3:
				 		FXAdESForm = 4;
				 }
			 }
			 if (FTSPClient != null)
			 {
				 switch (FXAdESForm)
				 {
				 	case 9:
				 	case 10:
				 		FXAdESForm = 11;
				 }
			 }
			 
		}
		
	}

	/**
	 * Throws 726280 in three cases: form 1 with any version other than 1, forms 2 or 3 with
	 * version 1, and extended forms with version 1 or 2. Otherwise the form is stored as given.
	 */
	public final void setXAdESForm(short Value)
	{
		if ( ((Value == 1) && (FXAdESVersion != 1)) || (((Value == 2) || (Value == 3)) && (FXAdESVersion == 1)) )
		{
			throw new EElXMLAdESError(726280, "XAdES form not supported by this XAdES version.");
		}
		else if (((FXAdESVersion == 1) || (FXAdESVersion == 2)) && (ObnoRix.XMLSecurity.SBXMLAdES.isExtendedXAdESForm(Value)))
			throw new EElXMLAdESError(726280, "XAdES form not supported by this XAdES version.");
		else
			FXAdESForm = Value;
	}

	/**
	 * Never throws; instead it adjusts the form to fit the new version. For example, version 2
	 * with form 1 gives form 3. The standard-form mapping for versions 1 and 2 runs before the
	 * last check, so under version 1 a mapped form of 2 or 3 still ends as 1.
	 */
	public final void setXAdESVersion(short Value)
	{
		FXAdESVersion = Value;
		if ((FXAdESForm == 1) && (FXAdESVersion != 1))
		        FXAdESForm = 3;
		if ((FXAdESVersion == 1) || (FXAdESVersion == 2))
		        FXAdESForm = ObnoRix.XMLSecurity.SBXMLAdES.xAdESFormToStandardForm(FXAdESForm);
		if (((FXAdESForm == 2) || (FXAdESForm == 3)) && (FXAdESVersion == 1))
	            FXAdESForm = 1;
	}

	/**
	 * Same ownership rule as setSigningCertificates: only owned properties are freed, and the new
	 * value is not owned.
	 */
	public final void setQualifyingProperties(TElXMLQualifyingProperties Value)
	{
		if (FQualifyingProperties != Value)
		{
			if (FOwnQualifyingProperties)
			{
				Object[] TempObject = new Object[] { FQualifyingProperties };
				SBUtils.freeAndNil(TempObject);
				FQualifyingProperties = (TElXMLQualifyingProperties)TempObject[0];
			}
			FOwnQualifyingProperties = false;
			FQualifyingProperties = Value;
		}
	}
	
    public TElXAdESSigner()
    {
    	this(null);
    }
    
    /**
     * Defaults are version 1, form 1 and digest methods 1. The V2 production place and signer role
     * objects are built with version 3. The queue lists start empty.
     */
    public TElXAdESSigner(TObject AOwner)
    {
    	FPolicyId = new TElXMLSignaturePolicyId((short)1);
    	FProductionPlace = new TElXMLSignatureProductionPlace((short)1);
    	FProductionPlaceV2 = new TElXMLSignatureProductionPlaceV2((short)3);
    	FSignerRole = new TElXMLSignerRole((short)1);
    	FSignerRoleV2 = new TElXMLSignerRoleV2((short)3);
    	FQualifyingPropertiesReferences = new TElXMLQualifyingPropertiesReferenceList();
    	FXAdESVersion = 1;
    	FXAdESForm = 1;
    	FCounterSignatures = new ArrayList();
    	FAllDataObjectsTSPClients = new ArrayList();
    	FSignatureTSPClients = new ArrayList();
    	FRefsOnlyTSPClients = new ArrayList();
    	FSigAndRefsTSPClients = new ArrayList();
    	FArchiveTSPClients = new ArrayList();
    	FSigningCertificatesDigestMethod = 1;
    	FSigPropReferenceDigestMethod = 1;
    }

	/**
	 * Frees the queue lists and the property templates, reusing one slot for each freeAndNil call,
	 * and then runs the base destructor.
	 */
	public void Destroy()
	{
		Object[] TempObject = new Object[] { FCounterSignatures };
		SBUtils.freeAndNil(TempObject);
		FCounterSignatures = (ArrayList)TempObject[0];
		TempObject[0] = FAllDataObjectsTSPClients;
		SBUtils.freeAndNil(TempObject);
		FAllDataObjectsTSPClients = (ArrayList)TempObject[0];
		TempObject[0] = FSignatureTSPClients;
		SBUtils.freeAndNil(TempObject);
		FSignatureTSPClients = (ArrayList)TempObject[0];
		TempObject[0] = FRefsOnlyTSPClients;
		SBUtils.freeAndNil(TempObject);
		FRefsOnlyTSPClients = (ArrayList)TempObject[0];
		TempObject[0] = FSigAndRefsTSPClients;
		SBUtils.freeAndNil(TempObject);
		FSigAndRefsTSPClients = (ArrayList)TempObject[0];
		TempObject[0] = FArchiveTSPClients;
		SBUtils.freeAndNil(TempObject);
		FArchiveTSPClients = (ArrayList)TempObject[0];
		TempObject[0] = FPolicyId;
		SBUtils.freeAndNil(TempObject);
		FPolicyId = (TElXMLSignaturePolicyId)TempObject[0];
		TempObject[0] = FProductionPlace;
		SBUtils.freeAndNil(TempObject);
		FProductionPlace = (TElXMLSignatureProductionPlace)TempObject[0];
		TempObject[0] = FProductionPlaceV2;
		SBUtils.freeAndNil(TempObject);
		FProductionPlaceV2 = (TElXMLSignatureProductionPlaceV2)TempObject[0];
		TempObject[0] = FSignerRole;
		SBUtils.freeAndNil(TempObject);
		FSignerRole = (TElXMLSignerRole)TempObject[0];
		TempObject[0] = FSignerRoleV2;
		SBUtils.freeAndNil(TempObject);
		FSignerRoleV2 = (TElXMLSignerRoleV2)TempObject[0];
		TempObject[0] = FQualifyingPropertiesReferences;
		SBUtils.freeAndNil(TempObject);
		FQualifyingPropertiesReferences = (TElXMLQualifyingPropertiesReferenceList)TempObject[0];
		super.Destroy();
	}

	/**
	 * Resets the signing settings. Qualifying properties and signing certificates are freed only
	 * when owned, and otherwise just dropped. Version, form, the TSP client and the queues are
	 * left as they are.
	 */
	public final void clear()
	{
		FIncluded = 0;
		FXAdESOptions = 0;
		FSigningTime = SBUtils.emptyDateTime();
		FPolicyId.clear();
		FProductionPlace.clear();
		FProductionPlaceV2.clear();
		FSignerRole.clear();
		FSignerRoleV2.clear();
		if (!FOwnQualifyingProperties)
			FQualifyingProperties = null;
		else
		{
			Object[] TempObject = new Object[] { FQualifyingProperties };
			SBUtils.freeAndNil(TempObject);
			FQualifyingProperties = (TElXMLQualifyingProperties)TempObject[0];
		}
		FOwnQualifyingProperties = false;
		FQualifyingPropertiesReferences.clear();
		if (!FOwnSigningCertificates)
			FSigningCertificates = null;
		else
		{
			Object[] TempObject = new Object[] { FSigningCertificates };
			SBUtils.freeAndNil(TempObject);
			FSigningCertificates = (TElCustomCertStorage)TempObject[0];
		}
		FOwnSigningCertificates = false;
		FSigningCertificatesDigestMethod = 1;
		FSigPropReferenceDigestMethod = 1;
	}

	/**
	 * Discards the current qualifying properties (freeing them only if owned) and builds new,
	 * owned ones from the signer's settings and the current form. It fills in signing time,
	 * production place, signer role, policy and signing certificates.
	 */
	public final void generate()
	{
		Object[] TempObject = new Object[1];
		TElXMLSignedSignatureProperties SigProps = null;
		
		FQualifyingPropertiesReferences.clear();
        if (!FOwnQualifyingProperties)
            FQualifyingProperties = null;
        else
        {
        	TempObject[0] = FQualifyingProperties;
        	SBUtils.freeAndNil(TempObject);
        	FQualifyingProperties = (TElXMLQualifyingProperties)TempObject[0];
        }
        FQualifyingProperties = new TElXMLQualifyingProperties(FXAdESVersion);
        FOwnQualifyingProperties = true;
        // Records the current form in the unsigned signature properties.
        FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().setXAdESForm(FXAdESForm);

        /// fill signed properties
        SigProps = FQualifyingProperties.getSignedProperties().getSignedSignatureProperties();
        // An explicitly set signing time always wins. Otherwise only version 1 gets the current
        // UTC time, and other versions leave signing time unset.
        if (!SBUtils.dateTimeEquals(FSigningTime, SBUtils.emptyDateTime()))
            SigProps.setSignedTimeUTC(FSigningTime);
        else if (FXAdESVersion == 1)
            SigProps.setSignedTimeUTC(SBUtils.utcNow());

        // FIncluded bits: 1 signer role, 2 production place, 4 signer role V2, 8 production place
        // V2. A set bit copies the template and a clear bit empties the element. For example, 3
        // copies role and place and clears both V2 elements.
        if ((FIncluded & 2) <= 0)
            SigProps.getSignatureProductionPlace().clear();
        else
            SigProps.getSignatureProductionPlace().assign(FProductionPlace);

        if ((FIncluded & 8) <= 0)
            SigProps.getSignatureProductionPlaceV2().clear();
        else
            SigProps.getSignatureProductionPlaceV2().assign(FProductionPlaceV2);
        
        if ((FIncluded & 1) <= 0)
            SigProps.getSignerRole().clear();
        else
            SigProps.getSignerRole().assign(FSignerRole);

        if ((FIncluded & 4) <= 0)
            SigProps.getSignerRoleV2().clear();
        else
            SigProps.getSignerRoleV2().assign(FSignerRoleV2);

        // A non-empty policy id is copied as an explicit policy. When it is empty, the policy is
        // marked implied for version 1, or for forms 3 and 10 under other versions. In all other
        // cases it is not touched.
        if (!FPolicyId.isEmpty())
        {
            SigProps.getSignaturePolicyIdentifier().setSignaturePolicyImplied(false);
            SigProps.getSignaturePolicyIdentifier().getSignaturePolicyId().assign(FPolicyId);
        }
        else if ((FXAdESVersion != 1) && ((FXAdESForm == 3) || (FXAdESForm == 10)))
            SigProps.getSignaturePolicyIdentifier().setSignaturePolicyImplied(true);
        else if (FXAdESVersion == 1)
            SigProps.getSignaturePolicyIdentifier().setSignaturePolicyImplied(true);
        
        // Standard forms fill SigningCertificate, passing option bit 1 as a flag. Extended forms
        // fill SigningCertificateV2. Each certificate in the storage is added in storage order.
        SigProps.getSigningCertificate().clear();
        if (FSigningCertificates != null)
        {
            if (!ObnoRix.XMLSecurity.SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
            {
            	for (int i = 0, ub = (FSigningCertificates.getCount() - 1); i <= ub; i++) 
            		SigProps.getSigningCertificate().addCertificate(FSigningCertificates.getCertificate(i), FSigningCertificatesDigestMethod, ((FXAdESOptions & 1) == 1), FXAdESVersion);
            }
            else
            	for (int i = 0, ub = (FSigningCertificates.getCount() - 1); i <= ub; i++) 
            		SigProps.getSigningCertificateV2().addCertificate(FSigningCertificates.getCertificate(i), FSigningCertificatesDigestMethod, FXAdESVersion);
        }
	}

	/**
	 * Stores the form directly, without the version checks in setXAdESForm.
	 */
	public final void generate(short AXAdESForm)
	{
		FXAdESForm = AXAdESForm;
        generate();
	}

	/**
	 * Accepts only TElXMLSigner instances, otherwise throwing 726287. If the signature XML exists,
	 * the base class applies the counter signature now. Otherwise it is queued for
	 * addUnsignedObjects.
	 */
	public void addCounterSignature(TElXMLProcessor Signer, TElXMLCustomFormatter Formatter)
	{
		if (!(Signer instanceof TElXMLSigner))
		{
			throw new EElXMLAdESError(726287, "Signer processor expected");
		}
		else if (((TElXMLCustomElement)FQualifyingProperties != null) && ((TElXMLCustomElement)FQualifyingProperties).getXMLElement() != null)
			super.addCounterSignature(Signer, Formatter);
		else
			FCounterSignatures.add(Signer);
	}


	/**
	 * Valid only before signing; afterwards it throws 726293. Clients queued here are used by
	 * timestampDataObjects.
	 */
	public final void addAllDataObjectsTimestamp(TElCustomTSPClient ATSPClient)
	{
		if (((TElXMLCustomElement)FQualifyingProperties != null) && ((TElXMLCustomElement)FQualifyingProperties).getXMLElement() != null)
		{
			throw new EElXMLAdESError(726293, "Cannot add AllDataObjectsTimeStamp to the signed xml document");
		}
		else 
			FAllDataObjectsTSPClients.add(ATSPClient);
		
	}


	/**
	 * After signing, this adds an unsigned timestamp of kind 1 immediately and returns its code.
	 * Before signing it queues the client and returns 0.
	 */
	public int addSignatureTimestamp(TElCustomTSPClient ATSPClient, TElXMLCustomFormatter Formatter)
	{
		int result = 0;
		
		result = 0;
		if (((TElXMLCustomElement)FQualifyingProperties != null) && ((TElXMLCustomElement)FQualifyingProperties).getXMLElement() != null)
		{
			result = addUnsignedPropertiesTimestamp(ATSPClient, 1, Formatter);
		}
		else
			FSignatureTSPClients.add(ATSPClient);
		
		return result;
	}


	/**
	 * Same pattern as addSignatureTimestamp, with timestamp kind 2 and the refs-only queue.
	 */
	public int addRefsOnlyTimestamp(TElCustomTSPClient ATSPClient, TElXMLCustomFormatter Formatter)
	{
		int result = 0;
		
		result = 0;
		if ( (((TElXMLCustomElement)FQualifyingProperties != null) && ((TElXMLCustomElement)FQualifyingProperties).getXMLElement() != null))
		{
			result = addUnsignedPropertiesTimestamp(ATSPClient, 2, Formatter);
		}
		else
			FRefsOnlyTSPClients.add(ATSPClient);
		return result;
	}


	/**
	 * Same pattern as addSignatureTimestamp, with timestamp kind 3 and the sig-and-refs queue.
	 */
	public int addSigAndRefsTimestamp(TElCustomTSPClient ATSPClient, TElXMLCustomFormatter Formatter)
	{
		int result = 0;
		
		result = 0;
		if (((TElXMLCustomElement)FQualifyingProperties != null) && ((TElXMLCustomElement)FQualifyingProperties).getXMLElement() != null)
		{
			result = addUnsignedPropertiesTimestamp(ATSPClient, 3, Formatter);
		}
		else
			FSigAndRefsTSPClients.add(ATSPClient);
		
		return result;
	}


	/**
	 * Valid only before signing; afterwards it throws 726294. When it returns, the result is
	 * always 0.
	 */
	public int addArchiveTimestamp(TElCustomTSPClient ATSPClient, TElXMLCustomFormatter Formatter)
	{
		int result = 0;
		
		result = 0;
		if ( (((TElXMLCustomElement)FQualifyingProperties != null) && ((TElXMLCustomElement)FQualifyingProperties).getXMLElement() != null) )
		{
			throw new EElXMLAdESError(726294, "Add ArchiveTimestamp not supported after signing completion. Use TElXAdESVerifier.AddArchiveTimestamp() method.");
		}
		else
			FArchiveTSPClients.add(ATSPClient);
		return result;
	}

	public TElXMLSignaturePolicyId getPolicyId() {
		TElXMLSignaturePolicyId result = null;
		result = FPolicyId; 
		return result;
	}

	/**
	 * Replaces the template that generate copies. Destroy frees whatever object is set here.
	 */
	public void setPolicyId (TElXMLSignaturePolicyId Value)
	{
		FPolicyId = Value;
	}

	public TElXMLSignatureProductionPlace getProductionPlace() {
		TElXMLSignatureProductionPlace result = null;
		result = FProductionPlace; 
		return result;
	}

	public void setProductionPlace (TElXMLSignatureProductionPlace Value)
	{
		FProductionPlace = Value;
	}

	public TElXMLSignatureProductionPlaceV2 getProductionPlaceV2() {
		TElXMLSignatureProductionPlaceV2 result = null;
		result = FProductionPlaceV2; 
		return result;
	}

	public void setProductionPlaceV2 (TElXMLSignatureProductionPlaceV2 Value)
	{
		FProductionPlaceV2 = Value;
	}

	public TElXMLSignerRole getSignerRole() {
		TElXMLSignerRole result = null;
		result = FSignerRole; 
		return result;
	}

	public void setSignerRole (TElXMLSignerRole Value)
	{
		FSignerRole = Value;
	}

	public TElXMLSignerRoleV2 getSignerRoleV2() {
		TElXMLSignerRoleV2 result = null;
		result = FSignerRoleV2; 
		return result;
	}

	public void setSignerRoleV2 (TElXMLSignerRoleV2 Value)
	{
		FSignerRoleV2 = Value;
	}

	public TElXMLQualifyingProperties getQualifyingProperties() {
		TElXMLQualifyingProperties result = null;
		result = FQualifyingProperties; 
		return result;
	}

	public TElXMLQualifyingPropertiesReferenceList getQualifyingPropertiesReferences() {
		TElXMLQualifyingPropertiesReferenceList result = null;
		result = FQualifyingPropertiesReferences; 
		return result;
	}

	/**
	 * Ownership flag that decides whether setSigningCertificates, clear and generate-time
	 * replacement free the current storage.
	 */
	public boolean getOwnSigningCertificates() {
		boolean result = false;
		result = FOwnSigningCertificates; 
		return result;
	}

	public void setOwnSigningCertificates (boolean Value)
	{
		FOwnSigningCertificates = Value;
	}

	public TElCustomCertStorage getSigningCertificates() {
		TElCustomCertStorage result = null;
		result = FSigningCertificates; 
		return result;
	}

	/**
	 * An empty value makes generate fill in the current time, for version 1 only.
	 */
	public Date getSigningTime() {
		Date result = null;
		result = FSigningTime; 
		return result;
	}

	public void setSigningTime (Date Value)
	{
		FSigningTime = Value;
	}

	public short getSigningCertificatesDigestMethod() {
		short result = 0;
		result = FSigningCertificatesDigestMethod; 
		return result;
	}

	public void setSigningCertificatesDigestMethod (short Value)
	{
		FSigningCertificatesDigestMethod = Value;
	}

	public short getSignedPropertiesReferenceDigestMethod() {
		short result = 0;
		result = FSigPropReferenceDigestMethod; 
		return result;
	}

	public void setSignedPropertiesReferenceDigestMethod (short Value)
	{
		FSigPropReferenceDigestMethod = Value;
	}

	/**
	 * Bitmask read by generate to choose which production place and signer role elements are
	 * copied.
	 */
	public int getIncluded() {
		int result = 0;
		result = FIncluded; 
		return result;
	}

	public void setIncluded (int Value)
	{
		FIncluded = Value;
	}

	/**
	 * Changed only through setTSPClient, which can also raise the form.
	 */
	public TElCustomTSPClient getTSPClient() {
		TElCustomTSPClient result = null;
		result = FTSPClient; 
		return result;
	}

	public boolean getIgnoreTimestampFailure() {
		boolean result = false;
		result = FIgnoreTimestampFailure; 
		return result;
	}

	public void setIgnoreTimestampFailure (boolean Value)
	{
		FIgnoreTimestampFailure = Value;
	}

	public short getXAdESForm() {
		short result = 0;
		result = FXAdESForm; 
		return result;
	}

	public short getXAdESVersion() {
		short result = 0;
		result = FXAdESVersion; 
		return result;
	}
    
	/**
	 * Runs the empty typed-constant initializer once when the class is loaded.
	 */
	static 
	{
		fpc_init_typed_consts_helper();
	}
    
	public static void fpc_init_typed_consts_helper() {}
}
