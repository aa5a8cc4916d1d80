/*
 * Models the unsigned signature properties element of a XAdES signature. It holds counter
 * signatures, timestamp lists, certificate and revocation references, and certificate and
 * revocation values. The version passed to a constructor decides which timestamp lists exist, and
 * the other property objects are built later by their getters or by loading. loadFromXML wipes the
 * object, reads the children of a DOM element, and then works out a form code from which
 * properties turned up. isEmpty and saveToXML both branch on that form code, so the form must be
 * set to match the data before saving, or some properties are silently left out. Destroy frees
 * every owned property object, including any passed in through the setters.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLUnsignedSignatureProperties extends TElXMLAdESElement
{
    /**
     * Id attribute value; set to the empty XML string by the constructors and clear, read from XML
     * and written back only for versions other than 1 and 2.
     */
    protected String FID;
    /**
     * Form code that decides which groups isEmpty checks and saveToXML writes. Within this class
     * only setXAdESForm assigns it, so every value passes that method's version checks.
     */
    protected short FXAdESForm;
    /**
     * Created by every constructor that takes a version, and kept for the object's lifetime: clear
     * empties it in place instead of replacing it.
     */
    protected TElXMLCounterSignatureList FCounterSignatures;
    /**
     * The plain timestamp lists are built by the constructors for versions 1 to 4 only and have no
     * lazy getter, so for any other version they stay null; every use below checks for null first.
     */
    protected TElXMLCustomTimestampList FSignatureTimestamps;
    /**
     * Null until its getter or loadFromXML creates it. A setter may also replace it, in which case
     * Destroy frees the passed object.
     */
    protected TElXMLCompleteCertificateRefs FCompleteCertificateRefs;
    /**
     * List type is built with version 4 whatever FVersion is; only reachable when the version is
     * neither 1 nor 2.
     */
    protected TElXMLCertIDListV2 FCompleteCertificateRefsV2;
    protected TElXMLCompleteRevocationRefs FCompleteRevocationRefs;
    /**
     * Reuses the complete-refs class under a different element name; the getter rejects version 1.
     */
    protected TElXMLCompleteCertificateRefs FAttributeCertificateRefs;
    protected TElXMLCertIDListV2 FAttributeCertificateRefsV2;
    protected TElXMLCompleteRevocationRefs FAttributeRevocationRefs;
    /**
     * The V2 reference timestamp lists below exist only when the constructor saw version 3 or 4.
     */
    protected TElXMLCustomTimestampList FRefsOnlyTimestamps;
    protected TElXMLCustomTimestampList FRefsOnlyTimestampsV2;
    protected TElXMLCustomTimestampList FSigAndRefsTimestamps;
    protected TElXMLCustomTimestampList FSigAndRefsTimestampsV2;
    protected TElXMLCertificateValues FCertificateValues;
    protected TElXMLRevocationValues FRevocationValues;
    protected TElXMLCertificateValues FAttrAuthoritiesCertValues;
    protected TElXMLRevocationValues FAttributeRevocationValues;
    /**
     * Holds archive timestamps found in the element's own namespace; the V141 list holds those
     * found in the fixed 1.4.1 namespace.
     */
    protected TElXMLCustomTimestampList FArchiveTimestamps;
    protected TElXMLCustomTimestampList FArchiveTimestampsV141;
    /**
     * Only created for versions 3 and 4; filled by loadFromXML from TimeStampValidationData
     * children in the 1.4.1 namespace.
     */
    protected TElXMLTimeStampValidationDataList FTimeStampValidationDataList;

    static {
        // The helper called here has an empty body, so class loading does nothing more.
        fpc_init_typed_consts_helper();
    }

    /**
     * Lazily creates the property on first access and returns the same instance afterwards, so
     * callers can fill it in place.
     */
    public final TElXMLCertificateValues getAttrAuthoritiesCertValues() {
        TElXMLCertificateValues result = null;
        // Versions 1 and 2 are rejected before the lazy creation, so no empty object is ever left
        // behind for them.
        if (FVersion == 1 || FVersion == 2)
        {
            throw new EElXMLAdESError(726279, "Property not supported in specified XAdES version.");
        }
        if (FAttrAuthoritiesCertValues == null)
        {
            // The element name is passed explicitly because the same values class also backs the
            // CertificateValues element.
            FAttrAuthoritiesCertValues = new TElXMLCertificateValues(FVersion, "AttrAuthoritiesCertValues");
        }
        result = FAttrAuthoritiesCertValues;
        return result;
    }

    /**
     * Same lazy pattern, but only version 1 is rejected, so version 2 objects may carry attribute
     * certificate references.
     */
    public final TElXMLCompleteCertificateRefs getAttributeCertificateRefs() {
        TElXMLCompleteCertificateRefs result = null;
        if (FVersion == 1)
        {
            throw new EElXMLAdESError(726278, "Property not supported in specified XAdES version.");
        }
        if (FAttributeCertificateRefs == null)
        {
            FAttributeCertificateRefs = new TElXMLCompleteCertificateRefs(FVersion, "AttributeCertificateRefs");
        }
        result = FAttributeCertificateRefs;
        return result;
    }

    /**
     * Rejects versions 1 and 2; once past that check the list is always built with version 4 and
     * the V2 element name.
     */
    public final TElXMLCertIDListV2 getAttributeCertificateRefsV2() {
        TElXMLCertIDListV2 result = null;
        if (FVersion == 1 || FVersion == 2)
        {
            throw new EElXMLAdESError(726279, "Property not supported in specified XAdES version.");
        }
        if (FAttributeCertificateRefsV2 == null)
        {
            FAttributeCertificateRefsV2 = new TElXMLCertIDListV2((short) 4, "AttributeCertificateRefsV2", true);
        }
        result = FAttributeCertificateRefsV2;
        return result;
    }

    /**
     * Lazy creation guarded only against version 1, in line with AttributeCertificateRefs.
     */
    public final TElXMLCompleteRevocationRefs getAttributeRevocationRefs() {
        TElXMLCompleteRevocationRefs result = null;
        if (FVersion == 1)
        {
            throw new EElXMLAdESError(726278, "Property not supported in specified XAdES version.");
        }
        if (FAttributeRevocationRefs == null)
        {
            FAttributeRevocationRefs = new TElXMLCompleteRevocationRefs(FVersion, "AttributeRevocationRefs");
        }
        result = FAttributeRevocationRefs;
        return result;
    }

    /**
     * Like AttrAuthoritiesCertValues, this property is refused for versions 1 and 2.
     */
    public final TElXMLRevocationValues getAttributeRevocationValues() {
        TElXMLRevocationValues result = null;
        if (FVersion == 1 || FVersion == 2)
        {
            throw new EElXMLAdESError(726279, "Property not supported in specified XAdES version.");
        }
        if (FAttributeRevocationValues == null)
        {
            FAttributeRevocationValues = new TElXMLRevocationValues(FVersion, "AttributeRevocationValues");
        }
        result = FAttributeRevocationValues;
        return result;
    }

    /**
     * No version check: certificate values exist for every version, so this getter never throws.
     */
    public final TElXMLCertificateValues getCertificateValues() {
        TElXMLCertificateValues result = null;
        if (FCertificateValues == null)
        {
            FCertificateValues = new TElXMLCertificateValues(FVersion);
        }
        result = FCertificateValues;
        return result;
    }

    /**
     * Available for every version; the instance is created with FVersion and the default element
     * name.
     */
    public final TElXMLCompleteCertificateRefs getCompleteCertificateRefs() {
        TElXMLCompleteCertificateRefs result = null;
        if (FCompleteCertificateRefs == null)
        {
            FCompleteCertificateRefs = new TElXMLCompleteCertificateRefs(FVersion);
        }
        result = FCompleteCertificateRefs;
        return result;
    }

    /**
     * Refused for versions 1 and 2; otherwise built once with version 4, as in the attribute
     * variant.
     */
    public final TElXMLCertIDListV2 getCompleteCertificateRefsV2() {
        TElXMLCertIDListV2 result = null;
        if (FVersion == 1 || FVersion == 2)
        {
            throw new EElXMLAdESError(726279, "Property not supported in specified XAdES version.");
        }
        if (FCompleteCertificateRefsV2 == null)
        {
            FCompleteCertificateRefsV2 = new TElXMLCertIDListV2((short) 4, "CompleteCertificateRefsV2", true);
        }
        result = FCompleteCertificateRefsV2;
        return result;
    }

    /**
     * Available for every version and created on first access.
     */
    public final TElXMLCompleteRevocationRefs getCompleteRevocationRefs() {
        TElXMLCompleteRevocationRefs result = null;
        if (FCompleteRevocationRefs == null)
        {
            FCompleteRevocationRefs = new TElXMLCompleteRevocationRefs(FVersion);
        }
        result = FCompleteRevocationRefs;
        return result;
    }

    /**
     * Available for every version and created on first access.
     */
    public final TElXMLRevocationValues getRevocationValues() {
        TElXMLRevocationValues result = null;
        if (FRevocationValues == null)
        {
            FRevocationValues = new TElXMLRevocationValues(FVersion);
        }
        result = FRevocationValues;
        return result;
    }


    /**
     * <p><b>Note:</b> not supported for XAdES versions 1 and 2; setting it
     * then raises an EElXMLAdESError.</p>
     *
     */
    public final void setID(String Value) {
        // The check runs before the assignment, so a rejected call leaves the previous Id in
        // place.
        if (FVersion == 1 || FVersion == 2)
        {
            throw new EElXMLAdESError(726279, "Property not supported in specified XAdES version.");
        }
        FID = Value;
    }

    /**
     * Validates the form against the version before storing it, and throws EElXMLAdESError with
     * the same code for each rejected combination.
     */
    public final void setXAdESForm(short Value) {
        // Form 1 is accepted only when the version is 1; for example version 3 with form 1 throws
        // here.
        if (Value == 1 && FVersion != 1)
        {
            throw new EElXMLAdESError(726280, "XAdES form not supported by this XAdES version.");
        }
        // Forms 2 and 3 are refused for version 1, the inverse of the rule above.
        if ((Value == 2 || Value == 3) && FVersion == 1)
        {
            throw new EElXMLAdESError(726280, "XAdES form not supported by this XAdES version.");
        }
        // Whatever SBXMLAdES.isExtendedXAdESForm reports as extended is refused for versions 1 and
        // 2.
        if ((FVersion == 1 || FVersion == 2) && SBXMLAdES.isExtendedXAdESForm(Value))
        {
            throw new EElXMLAdESError(726280, "XAdES form not supported by this XAdES version.");
        }

        // Reached only after all three checks pass, so a failed call never changes the stored
        // form.
        FXAdESForm = Value;
    }

    /**
     * Sets up the counter signature list and the version-specific timestamp lists, then sets the
     * starting form to 8.
     */
    public TElXMLUnsignedSignatureProperties(short AVersion) {
        super(AVersion, "UnsignedSignatureProperties", false);

        // Starts with the empty XML string rather than null, which isEmpty and saveToXML both
        // treat as having no Id.
        FID = SBXMLDefs.EmptyXMLString;
        FCounterSignatures = new TElXMLCounterSignatureList();
        // Versions below 1 and above 4 match no case, so every timestamp list stays null.
        if (FVersion >= 1)
        {
            // Version 2 gets the v1_2_2 list type and version 1 the older type; versions 3 and 4
            // share generic lists and also get the V2, V141 and validation-data lists.
            switch (FVersion)
            {
                case 2:
                    FSignatureTimestamps = new TElXMLTimestampList_v1_2_2();
                    FSigAndRefsTimestamps = new TElXMLTimestampList_v1_2_2();
                    FRefsOnlyTimestamps = new TElXMLTimestampList_v1_2_2();
                    FArchiveTimestamps = new TElXMLTimestampList_v1_2_2();
                    break;
                case 1:
                    FSignatureTimestamps = new TElXMLTimestampList();
                    FSigAndRefsTimestamps = new TElXMLTimestampList();
                    FRefsOnlyTimestamps = new TElXMLTimestampList();
                    FArchiveTimestamps = new TElXMLTimestampList();
                    break;
                case 3:
                case 4:
                    FSignatureTimestamps = new TElXMLGenericTimestampList();
                    FSigAndRefsTimestamps = new TElXMLGenericTimestampList();
                    FRefsOnlyTimestamps = new TElXMLGenericTimestampList();
                    FArchiveTimestamps = new TElXMLGenericTimestampList();
                    FArchiveTimestampsV141 = new TElXMLGenericTimestampList();
                    FTimeStampValidationDataList = new TElXMLTimeStampValidationDataList();
                    FSigAndRefsTimestampsV2 = new TElXMLGenericTimestampList();
                    FRefsOnlyTimestampsV2 = new TElXMLGenericTimestampList();
                    break;
            }
        }
        // Goes through the validating setter rather than the field, so a version that form 8 is
        // not allowed for fails at construction.
        setXAdESForm((short) 8);
    }

    /**
     * Same setup as the one-argument constructor, but with a caller-chosen element name and with
     * 1.4.1 support passed as false.
     */
    public TElXMLUnsignedSignatureProperties(short AVersion, String AName) {
        super(AVersion, AName, false);

        FID = SBXMLDefs.EmptyXMLString;
        FCounterSignatures = new TElXMLCounterSignatureList();
        if (FVersion >= 1)
        {
            switch (FVersion)
            {
                case 2:
                    FSignatureTimestamps = new TElXMLTimestampList_v1_2_2();
                    FSigAndRefsTimestamps = new TElXMLTimestampList_v1_2_2();
                    FRefsOnlyTimestamps = new TElXMLTimestampList_v1_2_2();
                    FArchiveTimestamps = new TElXMLTimestampList_v1_2_2();
                    break;
                case 1:
                    FSignatureTimestamps = new TElXMLTimestampList();
                    FSigAndRefsTimestamps = new TElXMLTimestampList();
                    FRefsOnlyTimestamps = new TElXMLTimestampList();
                    FArchiveTimestamps = new TElXMLTimestampList();
                    break;
                case 3:
                case 4:
                    FSignatureTimestamps = new TElXMLGenericTimestampList();
                    FSigAndRefsTimestamps = new TElXMLGenericTimestampList();
                    FRefsOnlyTimestamps = new TElXMLGenericTimestampList();
                    FArchiveTimestamps = new TElXMLGenericTimestampList();
                    FArchiveTimestampsV141 = new TElXMLGenericTimestampList();
                    FTimeStampValidationDataList = new TElXMLTimeStampValidationDataList();
                    FSigAndRefsTimestampsV2 = new TElXMLGenericTimestampList();
                    FRefsOnlyTimestampsV2 = new TElXMLGenericTimestampList();
                    break;
            }
        }
        setXAdESForm((short) 8);
    }

    /**
     * Same setup again, passing the 1.4.1 support flag on to the base class.
     */
    public TElXMLUnsignedSignatureProperties(short AVersion, String AName, boolean SupportedV141) {
        super(AVersion, AName, SupportedV141);

        FID = SBXMLDefs.EmptyXMLString;
        FCounterSignatures = new TElXMLCounterSignatureList();
        if (FVersion >= 1)
        {
            switch (FVersion)
            {
                case 2:
                    FSignatureTimestamps = new TElXMLTimestampList_v1_2_2();
                    FSigAndRefsTimestamps = new TElXMLTimestampList_v1_2_2();
                    FRefsOnlyTimestamps = new TElXMLTimestampList_v1_2_2();
                    FArchiveTimestamps = new TElXMLTimestampList_v1_2_2();
                    break;
                case 1:
                    FSignatureTimestamps = new TElXMLTimestampList();
                    FSigAndRefsTimestamps = new TElXMLTimestampList();
                    FRefsOnlyTimestamps = new TElXMLTimestampList();
                    FArchiveTimestamps = new TElXMLTimestampList();
                    break;
                case 3:
                case 4:
                    FSignatureTimestamps = new TElXMLGenericTimestampList();
                    FSigAndRefsTimestamps = new TElXMLGenericTimestampList();
                    FRefsOnlyTimestamps = new TElXMLGenericTimestampList();
                    FArchiveTimestamps = new TElXMLGenericTimestampList();
                    FArchiveTimestampsV141 = new TElXMLGenericTimestampList();
                    FTimeStampValidationDataList = new TElXMLTimeStampValidationDataList();
                    FSigAndRefsTimestampsV2 = new TElXMLGenericTimestampList();
                    FRefsOnlyTimestampsV2 = new TElXMLGenericTimestampList();
                    break;
            }
        }
        setXAdESForm((short) 8);
    }

    /**
     * Frees each owned object through SBUtils.freeAndNil, using a one-element array so the helper
     * can set the reference to null, and writes the result back into the field.
     */
    @Override
    public void Destroy() {
        Object[] ref;
        // Lazily created and setter-supplied objects are freed alike, so an object given to a
        // setter belongs to this instance from then on.
        ref = new Object[] { FCounterSignatures };
        SBUtils.freeAndNil(ref);
        FCounterSignatures = (TElXMLCounterSignatureList) ref[0];
        ref = new Object[] { FAttrAuthoritiesCertValues };
        SBUtils.freeAndNil(ref);
        FAttrAuthoritiesCertValues = (TElXMLCertificateValues) ref[0];
        ref = new Object[] { FAttributeCertificateRefs };
        SBUtils.freeAndNil(ref);
        FAttributeCertificateRefs = (TElXMLCompleteCertificateRefs) ref[0];
        ref = new Object[] { FAttributeCertificateRefsV2 };
        SBUtils.freeAndNil(ref);
        FAttributeCertificateRefsV2 = (TElXMLCertIDListV2) ref[0];
        ref = new Object[] { FAttributeRevocationRefs };
        SBUtils.freeAndNil(ref);
        FAttributeRevocationRefs = (TElXMLCompleteRevocationRefs) ref[0];
        ref = new Object[] { FAttributeRevocationValues };
        SBUtils.freeAndNil(ref);
        FAttributeRevocationValues = (TElXMLRevocationValues) ref[0];
        ref = new Object[] { FCompleteCertificateRefs };
        SBUtils.freeAndNil(ref);
        FCompleteCertificateRefs = (TElXMLCompleteCertificateRefs) ref[0];
        ref = new Object[] { FCompleteCertificateRefsV2 };
        SBUtils.freeAndNil(ref);
        FCompleteCertificateRefsV2 = (TElXMLCertIDListV2) ref[0];
        ref = new Object[] { FCompleteRevocationRefs };
        SBUtils.freeAndNil(ref);
        FCompleteRevocationRefs = (TElXMLCompleteRevocationRefs) ref[0];
        ref = new Object[] { FCertificateValues };
        SBUtils.freeAndNil(ref);
        FCertificateValues = (TElXMLCertificateValues) ref[0];
        ref = new Object[] { FRevocationValues };
        SBUtils.freeAndNil(ref);
        FRevocationValues = (TElXMLRevocationValues) ref[0];
        ref = new Object[] { FSignatureTimestamps };
        SBUtils.freeAndNil(ref);
        FSignatureTimestamps = (TElXMLCustomTimestampList) ref[0];
        ref = new Object[] { FSigAndRefsTimestamps };
        SBUtils.freeAndNil(ref);
        FSigAndRefsTimestamps = (TElXMLCustomTimestampList) ref[0];
        ref = new Object[] { FSigAndRefsTimestampsV2 };
        SBUtils.freeAndNil(ref);
        FSigAndRefsTimestampsV2 = (TElXMLCustomTimestampList) ref[0];
        ref = new Object[] { FRefsOnlyTimestamps };
        SBUtils.freeAndNil(ref);
        FRefsOnlyTimestamps = (TElXMLCustomTimestampList) ref[0];
        ref = new Object[] { FRefsOnlyTimestampsV2 };
        SBUtils.freeAndNil(ref);
        FRefsOnlyTimestampsV2 = (TElXMLCustomTimestampList) ref[0];
        ref = new Object[] { FArchiveTimestamps };
        SBUtils.freeAndNil(ref);
        FArchiveTimestamps = (TElXMLCustomTimestampList) ref[0];
        ref = new Object[] { FArchiveTimestampsV141 };
        SBUtils.freeAndNil(ref);
        FArchiveTimestampsV141 = (TElXMLCustomTimestampList) ref[0];
        ref = new Object[] { FTimeStampValidationDataList };
        SBUtils.freeAndNil(ref);
        FTimeStampValidationDataList = (TElXMLTimeStampValidationDataList) ref[0];

        // The Id string is released through the same array-reference pattern before the base class
        // is torn down.
        String[] idRef = new String[] { FID };
        SBUtils.releaseString(idRef);
        FID = idRef[0];
        // Runs last, after every field here has been released.
        super.Destroy();
    }

    /**
     * Resets the object for reuse instead of freeing it: the base class is cleared first, then
     * this class's own state.
     */
    @Override
    public void clear() {
        // Runs before the local reset, so base-class state is already cleared when the fields here
        // are touched.
        super.clear();

        FID = SBXMLDefs.EmptyXMLString;
        // Cleared in place, because the list was built once by the constructor and no getter
        // recreates it.
        FCounterSignatures.clear();

        Object[] ref;
        // Single-value properties are freed and nulled, so the next getter call or load builds a
        // fresh empty one.
        ref = new Object[] { FAttrAuthoritiesCertValues };
        SBUtils.freeAndNil(ref);
        FAttrAuthoritiesCertValues = (TElXMLCertificateValues) ref[0];
        ref = new Object[] { FAttributeCertificateRefs };
        SBUtils.freeAndNil(ref);
        FAttributeCertificateRefs = (TElXMLCompleteCertificateRefs) ref[0];
        ref = new Object[] { FAttributeCertificateRefsV2 };
        SBUtils.freeAndNil(ref);
        FAttributeCertificateRefsV2 = (TElXMLCertIDListV2) ref[0];
        ref = new Object[] { FAttributeRevocationRefs };
        SBUtils.freeAndNil(ref);
        FAttributeRevocationRefs = (TElXMLCompleteRevocationRefs) ref[0];
        ref = new Object[] { FAttributeRevocationValues };
        SBUtils.freeAndNil(ref);
        FAttributeRevocationValues = (TElXMLRevocationValues) ref[0];

        ref = new Object[] { FCompleteCertificateRefs };
        SBUtils.freeAndNil(ref);
        FCompleteCertificateRefs = (TElXMLCompleteCertificateRefs) ref[0];
        ref = new Object[] { FCompleteCertificateRefsV2 };
        SBUtils.freeAndNil(ref);
        FCompleteCertificateRefsV2 = (TElXMLCertIDListV2) ref[0];
        ref = new Object[] { FCompleteRevocationRefs };
        SBUtils.freeAndNil(ref);
        FCompleteRevocationRefs = (TElXMLCompleteRevocationRefs) ref[0];
        ref = new Object[] { FCertificateValues };
        SBUtils.freeAndNil(ref);
        FCertificateValues = (TElXMLCertificateValues) ref[0];
        ref = new Object[] { FRevocationValues };
        SBUtils.freeAndNil(ref);
        FRevocationValues = (TElXMLRevocationValues) ref[0];
        {
            // Timestamp lists are only emptied, because they have no lazy getter; freeing them
            // would leave the plain getters returning null.
            if (FSignatureTimestamps != null)
                FSignatureTimestamps.clear();
        }
        {
            if (FSigAndRefsTimestamps != null)
                FSigAndRefsTimestamps.clear();
        }
        {
            if (FSigAndRefsTimestampsV2 != null)
                FSigAndRefsTimestampsV2.clear();
        }
        {
            if (FRefsOnlyTimestamps != null)
                FRefsOnlyTimestamps.clear();
        }
        {
            if (FRefsOnlyTimestampsV2 != null)
                FRefsOnlyTimestampsV2.clear();
        }
        {
            if (FArchiveTimestamps != null)
                FArchiveTimestamps.clear();
        }
        {
            if (FArchiveTimestampsV141 != null)
                FArchiveTimestampsV141.clear();
        }
        {
            if (FTimeStampValidationDataList != null)
                FTimeStampValidationDataList.clear();
        }

        // Resets to the constructor's starting form through the validating setter.
        setXAdESForm((short) 8);
    }

    /**
     * Returns true when no Id is set, no counter signature exists, and every property group that
     * the current form covers is null or empty; groups outside the form are not inspected.
     */
    @Override
    public boolean isEmpty() {
        boolean result = false;
        short Form;
        Form = getXAdESForm();
        // A null or zero-length Id counts as empty; any Id makes the whole result false, because
        // every later step keeps false once it is false.
        if ((FID == null) || (FID.length() == 0))
        {
            result = true;
        }
        else
        {
            result = false;
        }

        // Each form also applies the checks of the forms below it
        if (Form == 8)
        {
            if (!result || 
                ((FArchiveTimestamps != null) && (FArchiveTimestamps.getCount() != 0)) || 
                ((FArchiveTimestampsV141 != null) && (FArchiveTimestampsV141.getCount() != 0)))
            {
                result = false;
            }
            else
            {
                result = true;
            }
            // Lowering Form here is what lets the form-7 block run next.
            Form = 7;
        }

        if (Form == 7)
        {
            if (!result || 
                ((FCertificateValues != null) && (!FCertificateValues.isEmpty())) || 
                ((FRevocationValues != null) && (!FRevocationValues.isEmpty())) || 
                ((FAttrAuthoritiesCertValues != null) && (!FAttrAuthoritiesCertValues.isEmpty())) || 
                ((FAttributeRevocationValues != null) && (!FAttributeRevocationValues.isEmpty())))
            {
                result = false;
            }
            else
            {
                result = true;
            }
            Form = 6;
        }

        if (Form == 6)
        {
            if (!result || 
                ((FSigAndRefsTimestamps != null) && (FSigAndRefsTimestamps.getCount() != 0)) || 
                ((FRefsOnlyTimestamps != null) && (FRefsOnlyTimestamps.getCount() != 0)))
            {
                result = false;
            }
            else
            {
                result = true;
            }
            Form = 5;
        }

        if (Form == 5)
        {
            if (!result || 
                ((FCompleteCertificateRefs != null) && (!FCompleteCertificateRefs.isEmpty())) || 
                ((FCompleteRevocationRefs != null) && (!FCompleteRevocationRefs.isEmpty())) || 
                ((FAttributeCertificateRefs != null) && (!FAttributeCertificateRefs.isEmpty())) || 
                ((FAttributeRevocationRefs != null) && (!FAttributeRevocationRefs.isEmpty())))
            {
                result = false;
            }
            else
            {
                result = true;
            }
            Form = 4;
        }

        // End of the first chain; Form stays 4, so none of the blocks for the higher codes below
        // match.
        if (Form == 4)
        {
            if (!result || 
                ((FSignatureTimestamps != null) && (FSignatureTimestamps.getCount() != 0)))
            {
                result = false;
            }
            else
            {
                result = true;
            }
        }

        // Second chain for codes 16 down to 11, which checks the V2 reference timestamps and V2
        // certificate reference lists in place of the V1 groups.
        if (Form == 16)
        {
            if (!result || 
                ((FArchiveTimestamps != null) && (FArchiveTimestamps.getCount() != 0)) || 
                ((FArchiveTimestampsV141 != null) && (FArchiveTimestampsV141.getCount() != 0)))
            {
                result = false;
            }
            else
            {
                result = true;
            }
            Form = 15;
        }

        // Codes 15 and 14 both enter here, so form 14 checks values and then continues down to 13,
        // 12 and 11.
        if ((Form == 15) || (Form == 14))
        {
            if (!result || 
                ((FCertificateValues != null) && (!FCertificateValues.isEmpty())) || 
                ((FRevocationValues != null) && (!FRevocationValues.isEmpty())) || 
                ((FAttrAuthoritiesCertValues != null) && (!FAttrAuthoritiesCertValues.isEmpty())) || 
                ((FAttributeRevocationValues != null) && (!FAttributeRevocationValues.isEmpty())))
            {
                result = false;
            }
            else
            {
                result = true;
            }
            Form = 13;
        }

        if (Form == 13)
        {
            if (!result || 
                ((FSigAndRefsTimestampsV2 != null) && (FSigAndRefsTimestampsV2.getCount() != 0)) || 
                ((FRefsOnlyTimestampsV2 != null) && (FRefsOnlyTimestampsV2.getCount() != 0)))
            {
                result = false;
            }
            else
            {
                result = true;
            }
            Form = 12;
        }

        // The V2 certificate reference lists are tested by count while the revocation references
        // use isEmpty, in line with how their classes are queried elsewhere in this file.
        if (Form == 12)
        {
            if (!result || 
                ((FCompleteCertificateRefsV2 != null) && (FCompleteCertificateRefsV2.getCount() != 0)) || 
                ((FCompleteRevocationRefs != null) && (!FCompleteRevocationRefs.isEmpty())) || 
                ((FAttributeCertificateRefsV2 != null) && (FAttributeCertificateRefsV2.getCount() != 0)) || 
                ((FAttributeRevocationRefs != null) && (!FAttributeRevocationRefs.isEmpty())))
            {
                result = false;
            }
            else
            {
                result = true;
            }
            Form = 11;
        }

        if (Form == 11)
        {
            if (!result || 
                ((FSignatureTimestamps != null) && (FSignatureTimestamps.getCount() != 0)))
            {
                result = false;
            }
            else
            {
                result = true;
            }
        }

        // Applied to every form, including those such as 1, 2, 3, 9 and 10 that match no block
        // above, where only the Id and counter signatures decide the result.
        if (!result || (FCounterSignatures.getCount() != 0))
        {
            result = false;
        }
        else
        {
            result = true;
        }
        return result;
    }

    /**
     * Replaces this object's contents with those read from a DOM element, then works out and
     * stores a form code from what was found.
     */
    @Override
    public void loadFromXML(TElXMLDOMElement Element) {
        String localName = "";
        TElXMLDOMElement T = null;
        TElXMLDOMNode Node = null;
        TElXMLCounterSignature CounterSignature = null;
        TElXMLTimeStampValidationData TSPValidationData = null;

        // Clears first, so even a call that throws on an invalid element leaves the object
        // emptied.
        clear();

        // Null is checked before the name and namespace test, so a missing element gets its own
        // error code.
        if (Element == null)
        {
            throw new EElXMLAdESError(725003, "No XML element available.");
        }
        // The local name is compared case-insensitively with FName, but the namespace must match
        // FNamespaceURI exactly.
        if (!(Element instanceof TElXMLDOMElement)
                || system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(FName)) != 0
                || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0)
        {
            throw new EElXMLAdESError(725009, "Invalid XML element.");
        }

        // Remembers the source element before any child is parsed.
        FXMLElement = Element;

        // Load the Id attribute
        if ((FVersion == 1) || (FVersion == 2))
        {
            // Versions 1 and 2 never keep an Id, even if the element carries one.
            FID = "";
        }
        else
        {
            FID = Element.getAttribStrings("Id");
        }

        // Single-occurrence children are looked up by name and namespace; the getter is only
        // called when the child exists, so absent properties stay null.
        T = SBXMLSec.findChildElementXAdES(Element, "CompleteCertificateRefs", FNamespaceURI);
        if (T != null)
        {
            getCompleteCertificateRefs().loadFromXML(T);
        }

        if ((FVersion != 1) && (FVersion != 2))
        {
            // V2 reference lists are always searched in the fixed 1.4.1 namespace, not in
            // FNamespaceURI.
            T = SBXMLSec.findChildElementXAdES(Element, "CompleteCertificateRefsV2", "http://uri.etsi.org/01903/v1.4.1#");
            if (T != null)
            {
                getCompleteCertificateRefsV2().loadFromXML(T);
            }
        }

        T = SBXMLSec.findChildElementXAdES(Element, "CompleteRevocationRefs", FNamespaceURI);
        if (T != null)
        {
            getCompleteRevocationRefs().loadFromXML(T);
        }

        // Attribute references are skipped for version 1, which matches the getters that throw for
        // that version.
        if (FVersion != 1)
        {
            T = SBXMLSec.findChildElementXAdES(Element, "AttributeCertificateRefs", FNamespaceURI);
            if (T != null)
            {
                getAttributeCertificateRefs().loadFromXML(T);
            }

            if (FVersion != 2)
            {
                T = SBXMLSec.findChildElementXAdES(Element, "AttributeCertificateRefsV2", "http://uri.etsi.org/01903/v1.4.1#");
                if (T != null)
                {
                    getAttributeCertificateRefsV2().loadFromXML(T);
                }
            }

            T = SBXMLSec.findChildElementXAdES(Element, "AttributeRevocationRefs", FNamespaceURI);
            if (T != null)
            {
                getAttributeRevocationRefs().loadFromXML(T);
            }
        }

        T = SBXMLSec.findChildElementXAdES(Element, "CertificateValues", FNamespaceURI);
        if (T != null)
        {
            getCertificateValues().loadFromXML(T);
        }

        T = SBXMLSec.findChildElementXAdES(Element, "RevocationValues", FNamespaceURI);
        if (T != null)
        {
            getRevocationValues().loadFromXML(T);
        }

        if ((FVersion != 1) && (FVersion != 2))
        {
            T = SBXMLSec.findChildElementXAdES(Element, "AttrAuthoritiesCertValues", FNamespaceURI);
            if (T != null)
            {
                getAttrAuthoritiesCertValues().loadFromXML(T);
            }

            T = SBXMLSec.findChildElementXAdES(Element, "AttributeRevocationValues", FNamespaceURI);
            if (T != null)
            {
                getAttributeRevocationValues().loadFromXML(T);
            }
        }
		// Repeated children are read in one pass in document order; the finally block releases the
		// scratch name string whether the loop ends normally or throws.
		try {
        Node = Element.getFirstChild();
        while (Node != null)
        {
            // Node type 1 is the DOM element node type, so text, comment and other nodes are
            // passed over.
            if (Node.getNodeType() == 1)
            {
                localName = SBStrUtils.lowerCase(Node.getLocalName());
                // Names are compared in lower case, so the child lookup here does not depend on
                // letter case.
                if (localName.equals("countersignature"))
                {
                    CounterSignature = new TElXMLCounterSignature(FVersion);
                    // A counter signature is only added to the list after it loads fully; on
                    // failure it is freed and the exception is rethrown, stopping the whole load.
                    try
                    {
                        CounterSignature.loadFromXML((TElXMLDOMElement)Node);
                        FCounterSignatures.add(CounterSignature);
                    }
                    catch (Throwable E)
                    {
                        Object[] ref = new Object[] { CounterSignature };
                        SBUtils.freeAndNil(ref);
                        CounterSignature = (TElXMLCounterSignature) ref[0];
                        throw E;
                    }
                }
                else if (localName.equals("signaturetimestamp"))
                {
                    SBXMLAdES.loadTimestamp(FSignatureTimestamps, (TElXMLDOMElement)Node, FVersion, "SignatureTimeStamp");
                }
                else if (localName.equals("sigandrefstimestamp"))
                {
                    SBXMLAdES.loadTimestamp(FSigAndRefsTimestamps, (TElXMLDOMElement)Node, FVersion, "SigAndRefsTimeStamp");
                }
                else if ((FSigAndRefsTimestampsV2 != null) && localName.equals("sigandrefstimestampv2") && system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://uri.etsi.org/01903/v1.4.1#") == 0)
                {
                    // V2 reference timestamps are loaded as version 4 whatever FVersion is, and
                    // only when the list exists and the child is in the 1.4.1 namespace.
                    SBXMLAdES.loadTimestamp(FSigAndRefsTimestampsV2, (TElXMLDOMElement)Node, (short) 4, "SigAndRefsTimeStampV2");
                }
                else if (localName.equals("refsonlytimestamp"))
                {
                    SBXMLAdES.loadTimestamp(FRefsOnlyTimestamps, (TElXMLDOMElement)Node, FVersion, "RefsOnlyTimeStamp");
                }
                else if ((FRefsOnlyTimestampsV2 != null) && localName.equals("refsonlytimestampv2") && system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://uri.etsi.org/01903/v1.4.1#") == 0)
                {
                    SBXMLAdES.loadTimestamp(FRefsOnlyTimestampsV2, (TElXMLDOMElement)Node, (short) 4, "RefsOnlyTimeStampV2");
                }
                else if (localName.equals("archivetimestamp"))
                {
                    // Archive timestamps share a local name; the namespace decides the list.
                    // Children in FNamespaceURI go to the main list, while children in the 1.4.1
                    // namespace go to the V141 list.
                    if (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), FNamespaceURI) == 0)
                    {
                        SBXMLAdES.loadTimestamp(FArchiveTimestamps, (TElXMLDOMElement)Node, FVersion, "ArchiveTimeStamp");
                    }

                    else
                        if ((FArchiveTimestampsV141 != null) &&
                        system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://uri.etsi.org/01903/v1.4.1#") == 0)
                    {
                        // An ArchiveTimeStamp in a namespace other than these two is skipped.
                        SBXMLAdES.loadTimestamp(FArchiveTimestampsV141, (TElXMLDOMElement)Node, (short) 4, "ArchiveTimeStamp");
                    }
                }
                else if (localName.equals("timestampvalidationdata") &&
                    system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://uri.etsi.org/01903/v1.4.1#") == 0 && (FTimeStampValidationDataList != null))
                {
                    // Validation data is created as version 4 and freed on a load error, following
                    // the same pattern as counter signatures.
                    TSPValidationData = new TElXMLTimeStampValidationData((short) 4);

                    try
                    {
                        TSPValidationData.loadFromXML((TElXMLDOMElement)Node);
                        FTimeStampValidationDataList.add(TSPValidationData);
                    }
                    catch (Throwable E)
                    {
                        Object[] ref = new Object[] { TSPValidationData };
                        SBUtils.freeAndNil(ref);
                        TSPValidationData = (TElXMLTimeStampValidationData) ref[0];
                        throw E;
                    }
                }
            }

            Node = Node.getNextSibling();
        }
		} finally {
            // Releases the last lower-cased child name through the reference-array helper.
            String[] nameRef = new String[] { localName };
            SBUtils.releaseString(nameRef);
            localName = nameRef[0];
        }

        // Picks a base form from the highest group that holds data. Archive timestamps give 8,
        // certificate or revocation values 7, reference timestamps 6, complete references 5, a
        // signature timestamp 4, and nothing gives 3, or 1 for version 1.
        if ((FArchiveTimestampsV141 != null) && (FArchiveTimestampsV141.getCount() > 0))
        {
            setXAdESForm((short) 8);
        }
        else if ((FArchiveTimestamps != null) && (FArchiveTimestamps.getCount() > 0))
        {
            setXAdESForm((short) 8);
        }
        else if (((FCertificateValues != null) && (!FCertificateValues.isEmpty())) || 
            ((FRevocationValues != null) && (!FRevocationValues.isEmpty())))
        {
            setXAdESForm((short) 7);
        }
        else if (((FSigAndRefsTimestamps != null) && (FSigAndRefsTimestamps.getCount() > 0)) || 
            ((FRefsOnlyTimestamps != null) && (FRefsOnlyTimestamps.getCount() > 0)))
        {
            setXAdESForm((short) 6);
        }
        else if (((FCompleteCertificateRefs != null) && (!FCompleteCertificateRefs.isEmpty())) || 
            ((FCompleteRevocationRefs != null) && (!FCompleteRevocationRefs.isEmpty())))
        {
            setXAdESForm((short) 5);
        }
        else if ((FSignatureTimestamps != null) && (FSignatureTimestamps.getCount() > 0))
        {
            setXAdESForm((short) 4);
        }
        else
        {
            // The empty case depends on the version because setXAdESForm accepts form 1 only for
            // version 1 and refuses 3 for it.
            if (FVersion != 1)
            {
                setXAdESForm((short) 3);
            }
            else
            {
                setXAdESForm((short) 1);
            }
        }

        // Extended forms are only considered for versions 3 and 4 and beyond, since setXAdESForm
        // refuses them for versions 1 and 2.
        if ((FVersion != 1) && (FVersion != 2))
        {
            if ((FCompleteCertificateRefsV2 != null) && !FCompleteCertificateRefsV2.isEmpty())
            {
                // Non-empty V2 certificate references turn the base form into its extended form
                // through SBXMLAdES.xAdESFormToExtendedForm.
                setXAdESForm(SBXMLAdES.xAdESFormToExtendedForm(getXAdESForm()));
            }

            if (((FSigAndRefsTimestampsV2 != null) && (FSigAndRefsTimestampsV2.getCount() > 0)) || 
                ((FRefsOnlyTimestampsV2 != null) && (FRefsOnlyTimestampsV2.getCount() > 0)))
            {
                // With V2 reference timestamps present the form is converted again, and any result
                // other than 16, 15 or 14 is raised to 13.
                setXAdESForm(SBXMLAdES.xAdESFormToExtendedForm(getXAdESForm()));
                if ((getXAdESForm() != 16) && (getXAdESForm() != 15) 
                    && (getXAdESForm() != 14))
                {
                    setXAdESForm((short) 13);
                }
            }
            else if (getXAdESForm() == 15)
            {
                // Without V2 reference timestamps, a form of 15 is lowered to 14.
                setXAdESForm((short) 14);
            }
        }
    }

    /**
     * Builds a new DOM element for this object and appends children in a fixed order, stopping at
     * the group boundary set by the current form code.
     */
    @Override
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
        int i = 0;
        TElXMLDOMElement T = null;
        TElXMLDOMElement result = null;

        if (Document == null)
        {
            throw new EElXMLAdESError(725002, "No XML document available.");
        }
        // The element is created with this object's name and namespace and recorded as FXMLElement
        // before any child is added.
        result = Document.createElementNS( FNamespaceURI, FName);
        FXMLElement = result;

        // The Id attribute is written only when the version allows it and the Id is non-empty.
        if ((FVersion != 1) && (FVersion != 2) && (FID != null) && (FID.length() > 0))
        {
            result.setAttribStrings("Id", FID);
        }
		//Store child elements
		for(i = 0;i < FCounterSignatures.getCount(); i++)
		{
			// Without a formatter each child is saved and appended directly; with one, the
			// formatter appends it, so layout such as whitespace is left to the formatter.
			if (Formatter == null) 
        	{ 
        		T = FCounterSignatures.getCounterSignature(i).saveToXML(Document);
        		result.appendChild((TElXMLDOMNode)T);
        	}
        	else 
        	{	Formatter.appendElement(result, FCounterSignatures.getCounterSignature(i), Document);}
        }

        // Forms 1, 2, 3, 9 and 10 store nothing beyond the counter signatures
        if ((FXAdESForm != 1) && (FXAdESForm != 2) && (FXAdESForm != 3) && (FXAdESForm != 9) && (FXAdESForm != 10))
        {
        // Before each timestamp is saved, its FName is overwritten so that the element name
        // matches the list it sits in, whatever name it was created with.
        if (FSignatureTimestamps != null)
        {
            	int myindex;
				for(myindex = 0; myindex < FSignatureTimestamps.getCount(); myindex++)
				{
                   	((TElXMLAdESElement)FSignatureTimestamps.getTimestamp(myindex)).FName = "SignatureTimeStamp";
                	if (Formatter == null) 
                	{ 
                		T = FSignatureTimestamps.getTimestamp(myindex).saveToXML(Document);
                		result.appendChild((TElXMLDOMNode)T);
                	}
                	else 
                	{	Formatter.appendElement(result, FSignatureTimestamps.getTimestamp(myindex), Document);}
                }
        }

        // Validation data for timestamps goes beside the signature timestamps, where the signer
        // writes it.
        if (FTimeStampValidationDataList != null)
        {
            	int myindex;
				for(myindex = 0; myindex < FTimeStampValidationDataList.getCount(); myindex++)
				{
                	if (Formatter == null) 
                	{ 
                		T = FTimeStampValidationDataList.getTimeStampValidationData(myindex).saveToXML(Document);
                		result.appendChild((TElXMLDOMNode)T);
                	}
                	else 
                	{	Formatter.appendElement(result, FTimeStampValidationDataList.getTimeStampValidationData(myindex), Document);}
                }
        }

        // Forms 4 and 11 stop after signature timestamps and validation data; every higher form
        // continues with the reference groups.
        if ((getXAdESForm() != 4) && (getXAdESForm() != 11))
        {
            if ((FCompleteCertificateRefs != null) && (!FCompleteCertificateRefs.isEmpty()))
            {
                if (Formatter == null) 
            	{ 
            		T = FCompleteCertificateRefs.saveToXML(Document);
            		result.appendChild((TElXMLDOMNode)T);
            	}
            	else 
            	{	Formatter.appendElement(result, FCompleteCertificateRefs, Document);}
            }

            if ((FCompleteCertificateRefsV2 != null) && (!FCompleteCertificateRefsV2.isEmpty()))
            {
                if (Formatter == null) 
            	{ 
            		T = FCompleteCertificateRefsV2.saveToXML(Document);
            		result.appendChild((TElXMLDOMNode)T);
            	}
            	else 
            	{	Formatter.appendElement(result, FCompleteCertificateRefsV2, Document);}
            }

            if ((FCompleteRevocationRefs != null) && (!FCompleteRevocationRefs.isEmpty()))
            {
                if (Formatter == null) 
            	{ 
            		T = FCompleteRevocationRefs.saveToXML(Document);
            		result.appendChild((TElXMLDOMNode)T);
            	}
            	else 
            	{	Formatter.appendElement(result, FCompleteRevocationRefs, Document);}
            }

            // Attribute references are written for every version except 1.
            if (FVersion != 1)
            {
                if ((FAttributeCertificateRefs != null) && (!FAttributeCertificateRefs.isEmpty()))
                {
                    if (Formatter == null) 
                	{ 
                		T = FAttributeCertificateRefs.saveToXML(Document);
                		result.appendChild((TElXMLDOMNode)T);
                	}
                	else 
                	{	Formatter.appendElement(result, FAttributeCertificateRefs, Document);}
                }

                if ((FAttributeCertificateRefsV2 != null) && (!FAttributeCertificateRefsV2.isEmpty()))
                {
                    if (Formatter == null) 
                	{ 
                		T = FAttributeCertificateRefsV2.saveToXML(Document);
                		result.appendChild((TElXMLDOMNode)T);
                	}
                	else 
                	{	Formatter.appendElement(result, FAttributeCertificateRefsV2, Document);}
                }

                if ((FAttributeRevocationRefs != null) && (!FAttributeRevocationRefs.isEmpty()))
                {
                    if (Formatter == null) 
                	{ 
                		T = FAttributeRevocationRefs.saveToXML(Document);
                		result.appendChild((TElXMLDOMNode)T);
                	}
                	else 
                	{	Formatter.appendElement(result, FAttributeRevocationRefs, Document);}
                }
            }

            // Forms 5 and 12 stop after the references; otherwise all four reference timestamp
            // lists follow, each renamed before saving.
            if ((getXAdESForm() != 5) && (getXAdESForm() != 12))
            {
                {
                    if (FSigAndRefsTimestamps != null)
                    {
                    	int myindex;
						for(myindex = 0; myindex < FSigAndRefsTimestamps.getCount(); myindex++)
						{
                            ((TElXMLAdESElement)FSigAndRefsTimestamps.getTimestamp(myindex)).FName = "SigAndRefsTimeStamp";
                            if (Formatter == null) 
                        	{ 
                        		T = FSigAndRefsTimestamps.getTimestamp(myindex).saveToXML(Document);
                        		result.appendChild((TElXMLDOMNode)T);
                        	}
                        	else 
                        	{	Formatter.appendElement(result, FSigAndRefsTimestamps.getTimestamp(myindex), Document);}
                        }
                	}
				}

                {
                    if (FSigAndRefsTimestampsV2 != null)
                    {
                    	int myindex;
						for(myindex = 0; myindex < FSigAndRefsTimestampsV2.getCount(); myindex++)
						{
	                        ((TElXMLAdESElement)FSigAndRefsTimestampsV2.getTimestamp(myindex)).FName = "SigAndRefsTimeStampV2";
	                        if (Formatter == null) 
	                    	{ 
	                    		T = FSigAndRefsTimestampsV2.getTimestamp(myindex).saveToXML(Document);
	                    		result.appendChild((TElXMLDOMNode)T);
	                    	}
	                    	else 
	                    	{	Formatter.appendElement(result, FSigAndRefsTimestampsV2.getTimestamp(myindex), Document);}
						}
					}
                }

                {
                    if (FRefsOnlyTimestamps != null)
                    {
                    	int myindex;
						for(myindex = 0; myindex < FRefsOnlyTimestamps.getCount(); myindex++)
						{
                           	((TElXMLAdESElement)FRefsOnlyTimestamps.getTimestamp(myindex)).FName = "RefsOnlyTimeStamp";
                            if (Formatter == null) 
                        	{ 
                        		T = FRefsOnlyTimestamps.getTimestamp(myindex).saveToXML(Document);
                        		result.appendChild((TElXMLDOMNode)T);
                        	}
                        	else 
                        	{	Formatter.appendElement(result, FRefsOnlyTimestamps.getTimestamp(myindex), Document);}
                        }
					}
				}

                {
                    if (FRefsOnlyTimestampsV2 != null)
                    {
                    	int myindex;
						for(myindex = 0; myindex < FRefsOnlyTimestampsV2.getCount(); myindex++)
						{
                          	((TElXMLAdESElement)FRefsOnlyTimestampsV2.getTimestamp(myindex)).FName = "RefsOnlyTimeStampV2";
                            if (Formatter == null) 
                        	{ 
                        		T = FRefsOnlyTimestampsV2.getTimestamp(myindex).saveToXML(Document);
                        		result.appendChild((TElXMLDOMNode)T);
                        	}
                        	else 
                        	{	Formatter.appendElement(result, FRefsOnlyTimestampsV2.getTimestamp(myindex), Document);}
                        }
					}
				}

                // Forms 6 and 13 stop after the reference timestamps; otherwise certificate and
                // revocation values follow.
                if ((getXAdESForm() != 6) && (getXAdESForm() != 13))
                {
                    if ((FCertificateValues != null) && (!FCertificateValues.isEmpty()))
                    {
                        if (Formatter == null) 
                    	{ 
                    		T = FCertificateValues.saveToXML(Document);
                    		result.appendChild((TElXMLDOMNode)T);
                    	}
                    	else 
                    	{	Formatter.appendElement(result, FCertificateValues, Document);}
                    }

                    if ((FRevocationValues != null) && (!FRevocationValues.isEmpty()))
                    {
                        if (Formatter == null) 
                    	{ 
                    		T = FRevocationValues.saveToXML(Document);
                    		result.appendChild((TElXMLDOMNode)T);
                    	}
                    	else 
                    	{	Formatter.appendElement(result, FRevocationValues, Document);}
                    }

                    // Attribute values are written only for versions other than 1 and 2, in line
                    // with their getters.
                    if ((FVersion != 1) && (FVersion != 2))
                    {
                        if ((FAttrAuthoritiesCertValues != null) && (!FAttrAuthoritiesCertValues.isEmpty()))
                        {
                            if (Formatter == null) 
	                    	{ 
	                    		T = FAttrAuthoritiesCertValues.saveToXML(Document);
	                    		result.appendChild((TElXMLDOMNode)T);
	                    	}
	                    	else 
	                    	{	Formatter.appendElement(result, FAttrAuthoritiesCertValues, Document);}
                        }

                        if ((FAttributeRevocationValues != null) && (!FAttributeRevocationValues.isEmpty()))
                        {
                            if (Formatter == null) 
                        	{ 
                        		T = FAttributeRevocationValues.saveToXML(Document);
                        		result.appendChild((TElXMLDOMNode)T);
                        	}
                        	else 
                        	{	Formatter.appendElement(result, FAttributeRevocationValues, Document);}
                        }
                    }

                    // Forms 7, 14 and 15 stop after the values; other forms, such as 8 and 16, go
                    // on to write both archive timestamp lists.
                    if ((getXAdESForm() != 7) && (getXAdESForm() != 14) && (getXAdESForm() != 15))
                    {
                        if (FArchiveTimestamps != null)
                        {
                        	int myindex;
							for(myindex = 0; myindex < FArchiveTimestamps.getCount(); myindex++)
							{
                                ((TElXMLAdESElement)FArchiveTimestamps.getTimestamp(myindex)).FName = "ArchiveTimeStamp";
                                if (Formatter == null) 
	                        	{ 
	                        		T = FArchiveTimestamps.getTimestamp(myindex).saveToXML(Document);
	                        		result.appendChild((TElXMLDOMNode)T);
	                        	}
	                        	else 
	                        	{	Formatter.appendElement(result, FArchiveTimestamps.getTimestamp(myindex), Document);}	
                            }
						}

                        // V141 archive timestamps are also written under the ArchiveTimeStamp
                        // name, after those of the main list.
                        if (FArchiveTimestampsV141 != null)
                        {
                        	int myindex;
							for(myindex = 0; myindex < FArchiveTimestampsV141.getCount(); myindex++)
							{
                                ((TElXMLAdESElement)FArchiveTimestampsV141.getTimestamp(myindex)).FName = "ArchiveTimeStamp";
                                if (Formatter == null) 
	                        	{ 
	                        		T = FArchiveTimestampsV141.getTimestamp(myindex).saveToXML(Document);
	                        		result.appendChild((TElXMLDOMNode)T);
	                        	}
	                        	else 
	                        	{	Formatter.appendElement(result, FArchiveTimestampsV141.getTimestamp(myindex), Document);}	
                            }
						}
					}
				}
            }
        }
        }
        // Returns the element without inserting it anywhere, so the caller must attach it to the
        // document.
        return result;
    }

    /**
     * Returns the stored code unchanged; after loadFromXML it is the code worked out from the
     * loaded data.
     */
    public short getXAdESForm() {
        short result = 0;
        result = FXAdESForm;
        return result;
    }

    public String getID() {
        String result = "";
        result = FID;
        return result;
    }

    /**
     * Returns the live list, so changes made by the caller count in isEmpty and are written by
     * saveToXML.
     */
    public TElXMLCounterSignatureList getCounterSignatures() {
        TElXMLCounterSignatureList result = null;
        result = FCounterSignatures;
        return result;
    }

    /**
     * Returns the live list created by the constructor, or null for a version outside 1 to 4.
     */
    public TElXMLCustomTimestampList getSignatureTimestamps() {
        TElXMLCustomTimestampList result = null;
        result = FSignatureTimestamps;
        return result;
    }

    /**
     * These setters store the reference without any version check or freeing of the old value, and
     * Destroy or clear will free the new object later.
     */
    public void setCompleteCertificateRefs(TElXMLCompleteCertificateRefs value) {
        FCompleteCertificateRefs = value;
    }

    public void setCompleteRevocationRefs(TElXMLCompleteRevocationRefs value) {
        FCompleteRevocationRefs = value;
    }

    public void setAttributeCertificateRefs(TElXMLCompleteCertificateRefs value) {
        FAttributeCertificateRefs = value;
    }

    public void setAttributeRevocationRefs(TElXMLCompleteRevocationRefs value) {
        FAttributeRevocationRefs = value;
    }

    public TElXMLCustomTimestampList getSigAndRefsTimestamps() {
        TElXMLCustomTimestampList result = null;
        result = FSigAndRefsTimestamps;
        return result;
    }

    public TElXMLCustomTimestampList getRefsOnlyTimestamps() {
        TElXMLCustomTimestampList result = null;
        result = FRefsOnlyTimestamps;
        return result;
    }

    /**
     * Replaces the lazily created certificate values; the getter returns this object from now on.
     */
    public void setCertificateValues(TElXMLCertificateValues value) {
        FCertificateValues = value;
    }

    public void setRevocationValues(TElXMLRevocationValues value) {
        FRevocationValues = value;
    }

    /**
     * Unlike the getter, this setter applies no version check, so the value can be set for
     * versions 1 and 2.
     */
    public void setAttrAuthoritiesCertValues(TElXMLCertificateValues value) {
        FAttrAuthoritiesCertValues = value;
    }

    public void setAttributeRevocationValues(TElXMLRevocationValues value) {
        FAttributeRevocationValues = value;
    }

    public TElXMLCustomTimestampList getArchiveTimestamps() {
        TElXMLCustomTimestampList result = null;
        result = FArchiveTimestamps;
        return result;
    }

    public TElXMLCustomTimestampList getArchiveTimestampsV141() {
        TElXMLCustomTimestampList result = null;
        result = FArchiveTimestampsV141;
        return result;
    }

    public TElXMLTimeStampValidationDataList getTimeStampValidationDataList() {
        TElXMLTimeStampValidationDataList result = null;
        result = FTimeStampValidationDataList;
        return result;
    }

    /**
     * Stores the list directly, bypassing the version check in the getter.
     */
    public void setCompleteCertificateRefsV2(TElXMLCertIDListV2 value) {
        FCompleteCertificateRefsV2 = value;
    }

    public void setAttributeCertificateRefsV2(TElXMLCertIDListV2 value) {
        FAttributeCertificateRefsV2 = value;
    }

    /**
     * Null unless the constructor saw version 3 or 4.
     */
    public TElXMLCustomTimestampList getSigAndRefsTimestampsV2() {
        TElXMLCustomTimestampList result = null;
        result = FSigAndRefsTimestampsV2;
        return result;
    }

    public TElXMLCustomTimestampList getRefsOnlyTimestampsV2() {
        TElXMLCustomTimestampList result = null;
        result = FRefsOnlyTimestampsV2;
        return result;
    }

    /**
     * Runs none of the setup of the other constructors, so every field keeps its Java default,
     * including a null counter signature list and form 0.
     */
    public TElXMLUnsignedSignatureProperties() {

    }

    /**
     * Static target that create finds by name; it ignores the class argument and always builds
     * this class with the three-argument constructor.
     */
    public static TElXMLUnsignedSignatureProperties create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> cls, short AVersion, String AName, boolean SupportedV141) {
        TElXMLUnsignedSignatureProperties result = new TElXMLUnsignedSignatureProperties(AVersion, AName, SupportedV141);
        return result;
    }

    /**
     * Builds an instance by looking up the static factory method named on the given class and
     * calling it with the version, name and 1.4.1 flag.
     */
    public static TElXMLUnsignedSignatureProperties create(Class<? extends TElXMLAdESElement> cls, short AVersion, String AName, boolean SupportedV141)
    {
        // An empty procedure variable receives a deep copy of the one bound to the factory, and
        // the call then goes through that copy.
        __fpc_virtualclassmethod_pv_t1881 pv = new __fpc_virtualclassmethod_pv_t1881();
        // The factory method is resolved by name on the given class
        new __fpc_virtualclassmethod_pv_t1881(cls, "create__fpcvirtualclassmethod__", new Class[]{ Class.class , short.class , String.class , boolean.class }).fpcDeepCopy(pv);
        // The result comes back through invokeObjectFunc and is cast to this class.
        TElXMLUnsignedSignatureProperties result = pv.invoke(AVersion, AName, SupportedV141);
        return result;
    }

    /**
     * Procedure-variable wrapper whose only job is to call the factory with boxed arguments and
     * cast the result.
     */
    private static final class __fpc_virtualclassmethod_pv_t1881  extends FpcBaseProcVarType
    {
        public __fpc_virtualclassmethod_pv_t1881(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public __fpc_virtualclassmethod_pv_t1881(TMethod meth) {
            super(meth);
        }

        public __fpc_virtualclassmethod_pv_t1881() {
        }

        /**
         * Boxes the short and boolean into an Object array in parameter order before handing them
         * to the base invoker.
         */
        public final TElXMLUnsignedSignatureProperties invoke(short AVersion, String AName, boolean SupportedV141) {
            TElXMLUnsignedSignatureProperties result = null;
            Object[] args = new Object[3];
            args[0] = AVersion;
            args[1] = AName;
            args[2] = SupportedV141;
            result = (TElXMLUnsignedSignatureProperties) invokeObjectFunc(args);
            return result;
        }

    }

    /**
     * Has an empty body; the static initializer above calls it when the class loads.
     */
    public static void fpc_init_typed_consts_helper()
    {
    }

}
