/*
 * Models the X509Data child of an XML-DSig KeyInfo element. loadFromXML reads issuer/serial pairs,
 * subject names, subject key identifiers, certificates and a CRL from a DOM element, and saveToXML
 * writes them back in a fixed order. FIncludeDataParams is shared by both: loading sets a bit for
 * each kind of entry it finds, and saving writes only the kinds whose bits are set. Certificates
 * live either in FCertificate alone or all together in FCertStorage. The lists are filled only by
 * loadFromXML or update, so after setting a certificate or storage, update must run before
 * saveToXML for issuer, subject and key-identifier entries to appear.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

/**
 * The class for all X509Data key info classes.
 */
public class TElXMLKeyInfoX509Data extends TElXMLKeyInfoAsymmetricData
{
    /**
     * Holds the single certificate when no storage is used; Destroy frees it only when the object
     * owns its resources.
     */
    protected TElX509Certificate FCertificate;

    /**
     * When set, holds every certificate; saveToXML and update then read certificates from here and
     * not from FCertificate.
     */
    protected TElCustomCertStorage FCertStorage;

    // Bit set: 1 issuer/serial, 2 SKI, 4 subject name, 8 certificate, 0x10 CRL
    protected short FIncludeDataParams;

    /**
     * Read by generateKeyValue; when false, no key value is produced.
     */
    protected boolean FIncludeKeyValue;

    /**
     * TElXMLIssuerSerial objects owned by this instance and freed by clearIssuerSerials.
     */
    protected ArrayList FIssuerSerials;

    /**
     * TElRelativeDistinguishedName objects owned by this instance and freed by clearSubjectRDNs.
     */
    protected ArrayList FSubjectRDNs;

    /**
     * Raw subject key identifier bytes, one entry per X509SKI element.
     */
    protected TElByteArrayList FSKIs;

    /**
     * Raw CRL bytes; an empty array means no CRL is written.
     */
    protected byte[] FCRLData;

    /**
     * Set by generateKeyValue and reset to null by clear; Destroy only drops the reference.
     */
    protected TElXMLKeyInfoData FGeneratedKeyValue;

    /**
     * Copied onto each issuer serial just before it is written, so the setting applies at save
     * time, not at load time.
     */
    protected boolean FHexSerialNumber;

    /**
     * Frees every issuer serial and nulls its slot before emptying the list, so no freed object
     * stays reachable through the list.
     */
    protected final void clearIssuerSerials()
    {
        int i = 0;
        for (i = 0; i <= FIssuerSerials.getCount() - 1; i++)
        {
            ((TElXMLIssuerSerial)FIssuerSerials.getItem(i)).Free();
            FIssuerSerials.setItem(i, null);
        }

        FIssuerSerials.clear();

    }

    /**
     * Same pattern as clearIssuerSerials, applied to the subject name list.
     */
    protected final void clearSubjectRDNs()
    {
        int i = 0;
        for (i = 0; i <= FSubjectRDNs.getCount() - 1; i++)
        {
            ((TElRelativeDistinguishedName)FSubjectRDNs.getItem(i)).Free();
            FSubjectRDNs.setItem(i, null);
        }

        FSubjectRDNs.clear();

    }

    /**
     * Resets the parsed and derived data only; FCertificate, FCertStorage, FIncludeDataParams and
     * the flags are left as they are.
     */
    protected final void clear()
    {
        clearIssuerSerials();
        clearSubjectRDNs();
        FSKIs.clear();
        FCRLData = new byte[0];
        FGeneratedKeyValue = null;

    }

    /**
     * Reads an X509Data element, rejecting null or wrongly named input with an EElXMLError.
     * Because clear() keeps the certificate and storage, certificates read here join any that are
     * already held.
     */
    protected void loadFromXML(TElXMLDOMNode Element)
    {
        byte[] Buf;
        Buf = new byte[0];
        try
        {
            TElXMLDOMNode Node = null;
            TElRelativeDistinguishedName RDN = null;
            TElXMLIssuerSerial IssuerSerial = null;
            TElX509Certificate Cert = null;
            // Runs before the element is checked, so the lists are emptied even when the call then
            // throws.
            clear();
            if (Element != null)
            {
                // The element is accepted by its xmldsig namespace or, failing that, by a "ds"
                // prefix alone.
                if (Element instanceof TElXMLDOMElement && 
                    (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "X509Data") == 0 && (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0 || system.fpc_unicodestr_compare_equal(Element.getPrefix(), "ds") == 0)))
                {
                    // Starts from no bits so the mask reports only the kinds actually found in
                    // this element.
                    FIncludeDataParams = 0;
                    Node = Element.getFirstChild();
                    while (Node != null)
                    {
                        // Node type 1 is the DOM element type; text, comments and elements from
                        // other namespaces are skipped, as are unknown local names below.
                        if (Node.getNodeType() == 1 && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0 || system.fpc_unicodestr_compare_equal(Node.getPrefix(), "ds") == 0))
                        {
                            if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "X509IssuerSerial") == 0)
                            {
                                IssuerSerial = new TElXMLIssuerSerial();
                                IssuerSerial.loadFromXML((TElXMLDOMElement)Node);
                                // An issuer serial is kept only if it has at least one issuer RDN
                                // entry or a non-empty serial; otherwise it is freed and its bit
                                // is not set.
                                if (IssuerSerial.getIssuerRDN().getCount() > 0 || (IssuerSerial.getSerialNumber() != null?IssuerSerial.getSerialNumber().length:0) > 0)
                                {
                                    FIssuerSerials.add(IssuerSerial);
                                    FIncludeDataParams |= SBXMLSec.xkidX509IssuerSerial;
                                }
                                else
                                {
                                    SBUtils.freeAndNil(new Object[]{IssuerSerial});
                                    IssuerSerial = null;
                                }
                            }
                            else
                            {
                                if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "X509SubjectName") == 0)
                                {
                                    RDN = new TElRelativeDistinguishedName();
                                    // Parses the element text into RDN pairs; a subject name that
                                    // yields no pairs is discarded.
                                    SBXMLSec.extractRDN(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement)Node), RDN);
                                    if (RDN.getCount() <= 0)
                                    {
                                        SBUtils.freeAndNil(new Object[]{RDN});
                                        RDN = null;
                                    }
                                    else
                                    {
                                        FSubjectRDNs.add(RDN);
                                        FIncludeDataParams |= SBXMLSec.xkidX509SubjectName;
                                    }
                                }
                                else
                                {
                                    if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "X509SKI") == 0)
                                    {
                                        Buf = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement)Node));
                                        // An SKI that decodes to zero bytes is ignored and sets no
                                        // bit.
                                        if ((Buf != null?Buf.length:0) > 0)
                                        {
                                            FSKIs.add(Buf);
                                            FIncludeDataParams |= SBXMLSec.xkidX509SKI;
                                        }
                                    }
                                    else
                                    {
                                        if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "X509Certificate") == 0)
                                        {
                                            Buf = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement)Node));
                                            // Empty certificate content is skipped silently; only
                                            // non-empty content is parsed.
                                            if ((Buf != null?Buf.length:0) > 0)
                                            {
                                                Cert = new TElX509Certificate(null);
                                                Cert.setCryptoProviderManager(FCryptoProviderManager);
                                                // If parsing fails the new certificate is freed and
                                                // the exception propagates, leaving entries read
                                                // from earlier children in place.
                                                try
                                                {
                                                    Cert.loadFromBuffer(Buf, 0, (Buf != null?Buf.length:0));
                                                    // Set only after a successful parse, so a failed
                                                    // certificate never marks the mask.
                                                    FIncludeDataParams |= SBXMLSec.xkidX509Certificate;
                                                }
                                                catch (java.lang.Throwable __exception)
                                                {
                                                    SBUtils.freeAndNil(new Object[]{Cert});
                                                    throw __exception;
                                                }
                                                // Marks the object as owning its certificate and
                                                // storage, so Destroy frees them.
                                                FOwnResources = true;
                                                // Example with three certificates and no storage:
                                                // the first goes to FCertificate; on the second both
                                                // are moved into a new memory storage and
                                                // FCertificate becomes null; the third is added
                                                // straight to that storage. A storage present from
                                                // the start receives every certificate directly.
                                                if (FCertificate == null)
                                                {
                                                    if (FCertStorage != null)
                                                    {
                                                        FCertStorage.add(Cert, true);
                                                        SBUtils.freeAndNil(new Object[]{Cert});
                                                        Cert = null;
                                                    }
                                                    else
                                                    {
                                                        FCertificate = Cert;
                                                    }

                                                }
                                                else
                                                {
                                                    // more than one certificate: move them all into a storage
                                                    if (FCertStorage == null)
                                                    {
                                                        // The new storage uses the same crypto provider
                                                        // manager as the certificates.
                                                        FCertStorage = new TElMemoryCertStorage(null);
                                                        FCertStorage.setCryptoProviderManager(FCryptoProviderManager);
                                                    }

                                                    FCertStorage.add(FCertificate, true);
                                                    SBUtils.freeAndNil(new Object[]{FCertificate});
                                                    FCertificate = null;
                                                    FCertStorage.add(Cert, true);
                                                    SBUtils.freeAndNil(new Object[]{Cert});
                                                    Cert = null;
                                                }

                                            }

                                        }
                                        else
                                        {
                                            if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "X509CRL") == 0)
                                            {
                                                // Each X509CRL element overwrites FCRLData, so the
                                                // last one wins; the bit is set even when the
                                                // content decodes to nothing.
                                                FCRLData = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement)Node));
                                                FIncludeDataParams |= SBXMLSec.xkidX509CRL;
                                            }

                                        }

                                    }

                                }

                            }

                        }

                        // Advances through the direct children only; nested elements are not
                        // searched.
                        Node = Node.getNextSibling();
                    }

                }
                else
                {
                    throw new EElXMLError(725009, "Invalid XML element.");
                }

            }
            else
            {
                throw new EElXMLError(725003, "No XML element available.");
            }

        }
        finally
        {
            // Releases Buf however the loop ended, including when a parse error is thrown.
            SBUtils.releaseArray(new byte[][]{Buf});
        }

    }

    /**
     * Builds a new X509Data element from the lists; Document must not be null. With no Formatter,
     * children are appended directly; otherwise the Formatter inserts each one.
     */
    protected TElXMLDOMNode saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMNode result;
        byte[] Buf;
        Buf = new byte[0];
        try
        {
            String S;
            S = "";
            TElXMLDOMElement T = null;
            int I = 0;
            if (Document != null)
            {
                // The element is always created in the xmldsig namespace, whatever prefix the
                // input used.
                result = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "X509Data");
                try
                {
                    // Sections are written in a fixed order (issuer serials, subject names, SKIs,
                    // certificates, CRL), independent of the order they were read in, and each
                    // only when its bit is set.
                    if ((getIncludeDataParams() & SBXMLSec.xkidX509IssuerSerial) > 0)
                    {
                        // The HexSerialNumber setting of this object is pushed onto each issuer
                        // serial before it renders itself.
                        for (I = 0; I <= FIssuerSerials.getCount() - 1; I++)
                        {
                            ((TElXMLIssuerSerial)FIssuerSerials.getItem(I)).setHexSerialNumber(getHexSerialNumber());
                            if (Formatter == null)
                            {
                                T = ((TElXMLIssuerSerial)FIssuerSerials.getItem(I)).saveToXML(Document);
                                result.appendChild(T);
                            }
                            else
                            {
                                Formatter.appendElement((TElXMLDOMElement)result, (TElXMLIssuerSerial)FIssuerSerials.getItem(I), Document);
                            }

                        }

                    }

                    if ((getIncludeDataParams() & SBXMLSec.xkidX509SubjectName) > 0)
                    {
                        for (I = 0; I <= FSubjectRDNs.getCount() - 1; I++)
                        {
                            T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "X509SubjectName");
                            // Each subject RDN is turned back into text with formatRDN before
                            // being placed in its element.
                            S = SBXMLSec.formatRDN((TElRelativeDistinguishedName)FSubjectRDNs.getItem(I));
                            if (Formatter == null)
                            {
                                SBXMLUtils.addTextToXMLElement(S, T);
                                result.appendChild(T);
                            }
                            else
                            {
                                Formatter.appendElementWithText((TElXMLDOMElement)result, T, S, (short) 0);
                            }

                        }

                    }

                    if ((getIncludeDataParams() & SBXMLSec.xkidX509SKI) > 0)
                    {
                        for (I = 0; I <= FSKIs.getCount() - 1; I++)
                        {
                            T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "X509SKI");
                            // Each SKI entry is written as Base64 text.
                            S = SBXMLUtils.convertToBase64String(FSKIs.getItem(I));
                            if (Formatter == null)
                            {
                                SBXMLUtils.addTextToXMLElement(S, T);
                                result.appendChild(T);
                            }
                            else
                            {
                                Formatter.appendElementWithText((TElXMLDOMElement)result, T, S, (short) 1);
                            }

                        }

                    }

                    if ((getIncludeDataParams() & SBXMLSec.xkidX509Certificate) > 0)
                    {
                        // With no storage at most one certificate is written; with a storage,
                        // every stored certificate is written and FCertificate is not written
                        // separately.
                        if (FCertStorage == null)
                        {
                            if (FCertificate != null)
                            {
                                T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
                                // Copies exactly getCertificateSize bytes of the binary before
                                // Base64 encoding.
                                Buf = new byte[getCertificate().getCertificateSize()];
                                SBUtils.sbMove(getCertificate().getCertificateBinary(), 0, Buf, 0, getCertificate().getCertificateSize());
                                S = SBXMLUtils.convertToBase64String(Buf);
                                if (Formatter == null)
                                {
                                    SBXMLUtils.addTextToXMLElement(S, T);
                                    result.appendChild(T);
                                }
                                else
                                {
                                    Formatter.appendElementWithText((TElXMLDOMElement)result, T, S, (short) 1);
                                }

                            }

                        }
                        else
                        {
                            // One X509Certificate element per stored certificate, in storage
                            // order.
                            for (I = 0; I <= FCertStorage.getCount() - 1; I++)
                            {
                                T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
                                Buf = new byte[FCertStorage.getCertificate(I).getCertificateSize()];
                                SBUtils.sbMove(FCertStorage.getCertificate(I).getCertificateBinary(), 0, Buf, 0, FCertStorage.getCertificate(I).getCertificateSize());
                                S = SBXMLUtils.convertToBase64String(Buf);
                                if (Formatter == null)
                                {
                                    SBXMLUtils.addTextToXMLElement(S, T);
                                    result.appendChild(T);
                                }
                                else
                                {
                                    Formatter.appendElementWithText((TElXMLDOMElement)result, T, S, (short) 1);
                                }

                            }

                        }

                    }

                    if ((getIncludeDataParams() & SBXMLSec.xkidX509CRL) > 0)
                    {
                        // An empty CRL is skipped even when its bit is set.
                        if ((getCRLData() != null?getCRLData().length:0) > 0)
                        {
                            T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "X509CRL");
                            S = SBXMLUtils.convertToBase64String(FCRLData);
                            if (Formatter == null)
                            {
                                SBXMLUtils.addTextToXMLElement(S, T);
                                result.appendChild(T);
                            }
                            else
                            {
                                Formatter.appendElementWithText((TElXMLDOMElement)result, T, S, (short) 1);
                            }

                        }

                    }

                }
                finally
                {
                    // Runs whether or not writing succeeds, releasing the last buffer and string
                    // used.
                    SBUtils.releaseArray(new byte[][]{Buf});
                    SBUtils.releaseString(new String[]{S});
                }

            }
            else
            {
                throw new EElXMLError(725002, "No XML document available.");
            }

        }
        finally
        {
        }

        // Only reached when Document was non-null, since the other branch throws.
        return result;
    }

    /**
     * Number of issuer/serial pairs; the bounds checks below use it.
     */
    public final int getIssuerSerialCount()
    {
        int result = 0;
        result = FIssuerSerials.getCount();
        return result;
    }

    public final int getSubjectRDNCount()
    {
        int result = 0;
        result = FSubjectRDNs.getCount();
        return result;
    }

    public final int getSKICount()
    {
        int result = 0;
        result = FSKIs.getCount();
        return result;
    }

    /**
     * Valid indexes run from 0 to count minus 1; with 2 pairs, index 2 or -1 throws an
     * EElXMLError.
     */
    public final TElRelativeDistinguishedName getIssuerRDN(int Index)
    {
        TElRelativeDistinguishedName result;
        result = null;
        if (Index < 0 || getIssuerSerialCount() <= Index)
        {
            throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
        }

        // Returns the issuer RDN held by the stored issuer serial.
        result = ((TElXMLIssuerSerial)FIssuerSerials.getItem(Index)).getIssuerRDN();
        return result;
    }

    public final byte[] getSerialNumber(int Index)
    {
        byte[] result;
        result = new byte[0];
        if (Index < 0 || getIssuerSerialCount() <= Index)
        {
            throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
        }

        // Returns the serial number of the pair at Index, after the same bounds check.
        result = ((TElXMLIssuerSerial)FIssuerSerials.getItem(Index)).getSerialNumber();
        return result;
    }

    /**
     * Same bounds rule as getIssuerRDN, checked against the subject list.
     */
    public final TElRelativeDistinguishedName getSubjectRDN(int Index)
    {
        TElRelativeDistinguishedName result;
        result = null;
        if (Index < 0 || getSubjectRDNCount() <= Index)
        {
            throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
        }

        // Returns the object the list owns, so it becomes invalid once clearSubjectRDNs frees it.
        result = (TElRelativeDistinguishedName)FSubjectRDNs.getItem(Index);
        return result;
    }

    /**
     * Same bounds rule, checked against the SKI list.
     */
    public final byte[] getSKI(int Index)
    {
        byte[] result;
        result = new byte[0];
        if (Index < 0 || getSKICount() <= Index)
        {
            throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
        }

        result = FSKIs.getItem(Index);
        return result;
    }

    /**
     * Sets defaults: key value enabled, decimal serial numbers, empty lists and no certificate or
     * storage.
     */
    public TElXMLKeyInfoX509Data(boolean OwnResources)
    {
        super(OwnResources);
        // 13 is binary 1101; by the bit layout noted on FIncludeDataParams this selects
        // issuer/serial, subject name and certificate, leaving SKI and CRL off.
        FIncludeDataParams = 13;
        FIncludeKeyValue = true;
        FIssuerSerials = new ArrayList();
        FSubjectRDNs = new ArrayList();
        FSKIs = new TElByteArrayList();
        FCRLData = new byte[0];
        FHexSerialNumber = false;
        FCertificate = null;
        FCertStorage = null;
        FGeneratedKeyValue = null;

    }

    /**
     * Same defaults as the other constructor, with the crypto provider manager and provider handed
     * to the base class.
     */
    public TElXMLKeyInfoX509Data(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
    {
        super(AOwnResources, Manager, Prov);
        FIncludeDataParams = 13;
        FIncludeKeyValue = true;
        FIssuerSerials = new ArrayList();
        FSubjectRDNs = new ArrayList();
        FSKIs = new TElByteArrayList();
        FCRLData = new byte[0];
        FHexSerialNumber = false;
        FCertificate = null;
        FCertStorage = null;
        FGeneratedKeyValue = null;

    }

    /**
     * Frees owned data and then calls the base destructor.
     */
    @Override
	public void Destroy()
    {
        // Without ownership the certificate and storage are only dropped, not freed, because the
        // caller still holds them.
        if (!getOwnResources())
        {
            FCertificate = null;
            FCertStorage = null;
        }
        else
        {
            SBUtils.freeAndNil(new Object[]{FCertificate});
            FCertificate = null;
            SBUtils.freeAndNil(new Object[]{FCertStorage});
            FCertStorage = null;
        }

        // Issuer serials and subject RDNs are always freed, whatever the ownership flag says.
        clearIssuerSerials();
        SBUtils.freeAndNil(new Object[]{FIssuerSerials});
        FIssuerSerials = null;
        clearSubjectRDNs();
        SBUtils.freeAndNil(new Object[]{FSubjectRDNs});
        FSubjectRDNs = null;
        SBUtils.freeAndNil(new Object[]{FSKIs});
        FSKIs = null;
        // Passes FCRLData through a one-element array and reads it back, so whatever releaseArray
        // leaves in the slot becomes the field's value.
        byte[][] crlDataRef = new byte[][]{FCRLData};
        SBUtils.releaseArray(crlDataRef);
        FCRLData = crlDataRef[0];
        FGeneratedKeyValue = null;
        super.Destroy();

    }

    /**
     * Rebuilds the issuer/serial, subject and SKI lists from the current certificate or storage.
     * Through clear() it also drops loaded CRL data and the generated key value, but leaves
     * FIncludeDataParams unchanged.
     */
    public final void update()
    {
        int I = 0;
        TElXMLIssuerSerial IssuerSerial = null;
        TElRelativeDistinguishedName RDN = null;
        clear();
        // With neither a certificate nor a storage, the lists simply stay empty.
        if (FCertStorage == null)
        {
            if (FCertificate != null)
            {
                IssuerSerial = new TElXMLIssuerSerial();
                IssuerSerial.getIssuerRDN().assign(getCertificate().getIssuerRDN());
                IssuerSerial.setSerialNumber(SBUtils.cloneArray(getCertificate().getSerialNumber()));
                FIssuerSerials.add(IssuerSerial);
                RDN = new TElRelativeDistinguishedName();
                RDN.assign(getCertificate().getSubjectRDN());
                FSubjectRDNs.add(RDN);
                // A subject key identifier is added only when the included-extensions mask has the
                // 2 bit set, so the SKI list can be shorter than the other two.
                if (((getCertificate().getExtensions().getIncluded()) & 2) > 0)
                {
                    FSKIs.add(getCertificate().getExtensions().getSubjectKeyIdentifier().getKeyIdentifier());
                }

            }

        }
        else
        {
            // When both are set, FCertificate must be one of the stored certificates, otherwise
            // EElXMLSecurityError is thrown after the lists were already cleared.
            if (FCertificate != null && FCertStorage.indexOf(FCertificate) < 0)
            {
                throw new EElXMLSecurityError(725762, "Signing Certificate not present in the Certificate Storage");
                
            }

            // One issuer serial and one subject RDN per stored certificate, in storage order;
            // FCertificate is covered by its storage entry.
            for (I = 0; I <= FCertStorage.getCount() - 1; I++)
            {
                IssuerSerial = new TElXMLIssuerSerial();
                IssuerSerial.getIssuerRDN().assign(FCertStorage.getCertificate(I).getIssuerRDN());
                IssuerSerial.setSerialNumber(SBUtils.cloneArray(FCertStorage.getCertificate(I).getSerialNumber()));
                FIssuerSerials.add(IssuerSerial);
                RDN = new TElRelativeDistinguishedName();
                RDN.assign(FCertStorage.getCertificate(I).getSubjectRDN());
                FSubjectRDNs.add(RDN);
                if (((FCertStorage.getCertificate(I).getExtensions().getIncluded()) & 2) > 0)
                {
                    FSKIs.add(FCertStorage.getCertificate(I).getExtensions().getSubjectKeyIdentifier().getKeyIdentifier());
                }

            }

        }

    }

    public short getIncludeDataParams()
    {
        short result = 0;
        result = FIncludeDataParams;
        return result;
    }

    /**
     * No check is made on the value; saveToXML reads it, and loadFromXML overwrites it with the
     * bits it finds.
     */
    public void setIncludeDataParams(short value)
    {
        FIncludeDataParams = value;
    }

    public boolean getIncludeKeyValue()
    {
        boolean result = false;
        result = FIncludeKeyValue;
        return result;
    }

    /**
     * Takes effect on the next generateKeyValue call.
     */
    public void setIncludeKeyValue(boolean value)
    {
        FIncludeKeyValue = value;
    }

    public TElX509Certificate getCertificate()
    {
        TElX509Certificate result = null;
        result = FCertificate;
        return result;
    }

    /**
     * Stores the reference only; the lists are not refreshed until update runs, and ownership
     * follows the OwnResources flag in Destroy.
     */
    public void setCertificate(TElX509Certificate value)
    {
        FCertificate = value;
    }

    public TElCustomCertStorage getCertStorage()
    {
        TElCustomCertStorage result = null;
        result = FCertStorage;
        return result;
    }

    /**
     * Stores the reference only; once set, saveToXML and update take every certificate from it.
     */
    public void setCertStorage(TElCustomCertStorage value)
    {
        FCertStorage = value;
    }

    public boolean getHexSerialNumber()
    {
        boolean result = false;
        result = FHexSerialNumber;
        return result;
    }

    /**
     * Applied to the issuer serials only when saveToXML runs.
     */
    public void setHexSerialNumber(boolean value)
    {
        FHexSerialNumber = value;
    }

    /**
     * Returns the field itself; an empty array means no CRL.
     */
    public byte[] getCRLData()
    {
        byte[] result = new byte[0];
        result = FCRLData;
        return result;
    }

    /**
     * With IncludeKeyValue set, keeps the key value of the certificate's public key (RSA, DSA or
     * EC) in FGeneratedKeyValue, for KeyInfo to write beside this X509Data; otherwise none.
     */
    public final TElXMLKeyInfoData generateKeyValue()
    {
        TElPublicKeyMaterial KeyMaterial = null;
        // Cleared first so a stale key value is never returned when the flag is off or the key
        // type is not handled.
        FGeneratedKeyValue = null;
        if (FIncludeKeyValue && (FCertificate != null))
        {
            // Only FCertificate is used; certificates held in the storage are not considered.
            KeyMaterial = FCertificate.getKeyMaterial();
            if (KeyMaterial instanceof TElRSAKeyMaterial)
            {
                TElXMLKeyInfoRSAData RSAData = new TElXMLKeyInfoRSAData(true);
                RSAData.FModulus = ((TElRSAKeyMaterial)KeyMaterial).getPublicModulus();
                RSAData.FExponent = ((TElRSAKeyMaterial)KeyMaterial).getPublicExponent();
                FGeneratedKeyValue = RSAData;
            }
            else if (KeyMaterial instanceof TElDSAKeyMaterial)
            {
                TElXMLKeyInfoDSAData DSAData = new TElXMLKeyInfoDSAData(true);
                DSAData.FP = ((TElDSAKeyMaterial)KeyMaterial).getP();
                DSAData.FQ = ((TElDSAKeyMaterial)KeyMaterial).getQ();
                DSAData.FG = ((TElDSAKeyMaterial)KeyMaterial).getG();
                DSAData.FY = ((TElDSAKeyMaterial)KeyMaterial).getY();
                FGeneratedKeyValue = DSAData;
            }
            else if (KeyMaterial instanceof TElECKeyMaterial)
            {
                TElXMLKeyInfoECData ECData = new TElXMLKeyInfoECData(true);
                ECData.getECKeyMaterial().setCurveOID(((TElECKeyMaterial)KeyMaterial).getCurveOID());
                ECData.getECKeyMaterial().setQX(((TElECKeyMaterial)KeyMaterial).getQX());
                ECData.getECKeyMaterial().setQY(((TElECKeyMaterial)KeyMaterial).getQY());
                FGeneratedKeyValue = ECData;
            }
        }
        // Null unless the key material is RSA, DSA or EC.
        return FGeneratedKeyValue;
    }

    /**
     * Returns the last result of generateKeyValue without generating a new one.
     */
    public TElXMLKeyInfoData getGeneratedKeyValue()
    {
        TElXMLKeyInfoData result = null;
        result = FGeneratedKeyValue;
        return result;
    }

    /**
     * Runs the typed-constant initializer once when the class loads; it does nothing here.
     */
    static
    {
        fpc_init_typed_consts_helper();
    }

    /**
     * Leaves every field at its Java default, with no lists allocated and no defaults applied.
     */
    public TElXMLKeyInfoX509Data()
    {
    }

    /**
     * Ignores cls and always builds a TElXMLKeyInfoX509Data with the given ownership flag.
     */
    public static TElXMLKeyInfoX509Data create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> cls, boolean OwnResources)
    {
        TElXMLKeyInfoX509Data result;
        result = null;
        result = new TElXMLKeyInfoX509Data(OwnResources);
        return result;
    }

    /**
     * Binds a procedure variable to cls, the method name create__fpcvirtualclassmethod__ and its
     * parameter types, copies it into procVar and invokes it with OwnResources.
     */
    public static TElXMLKeyInfoX509Data create(Class<? extends TElXMLKeyInfoData> cls, boolean OwnResources)
    {
        TElXMLKeyInfoX509Data.CreateWithResourcesProcVar procVar = new TElXMLKeyInfoX509Data.CreateWithResourcesProcVar();
        TElXMLKeyInfoX509Data result;
        result = null;
        (new TElXMLKeyInfoX509Data.CreateWithResourcesProcVar(cls, "create__fpcvirtualclassmethod__", new Class[] {Class.class, boolean.class})).fpcDeepCopy(procVar);
        result = procVar.invoke(OwnResources);
        return result;
    }

    /**
     * Ignores cls and passes the ownership flag, manager and provider to the matching constructor.
     */
    public static TElXMLKeyInfoX509Data create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> cls, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
    {
        TElXMLKeyInfoX509Data result;
        result = null;
        result = new TElXMLKeyInfoX509Data(AOwnResources, Manager, Prov);
        return result;
    }

    /**
     * Same dispatch as the two-argument create, with the longer parameter list so the provider
     * overload is picked.
     */
    public static TElXMLKeyInfoX509Data create(Class<? extends TElXMLKeyInfoData> cls, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
    {
        TElXMLKeyInfoX509Data.CreateWithProvidersProcVar procVar = new TElXMLKeyInfoX509Data.CreateWithProvidersProcVar();
        TElXMLKeyInfoX509Data result;
        result = null;
        (new TElXMLKeyInfoX509Data.CreateWithProvidersProcVar(cls, "create__fpcvirtualclassmethod__", new Class[] {Class.class, boolean.class, TElCustomCryptoProviderManager.class, TElCustomCryptoProvider.class})).fpcDeepCopy(procVar);
        result = procVar.invoke(AOwnResources, Manager, Prov);
        return result;
    }

    /**
     * Empty; present only to be called from the static initializer.
     */
    public static void fpc_init_typed_consts_helper()
    {
    }

    /**
     * Procedure variable whose invoke takes an ownership flag and returns a TElXMLKeyInfoX509Data.
     */
    private static final class CreateWithResourcesProcVar extends FpcBaseProcVarType
    {
        public CreateWithResourcesProcVar(Object inst, String methodName, Class<?>[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public CreateWithResourcesProcVar(TMethod meth)
        {
            super(meth);
        }

        public CreateWithResourcesProcVar()
        {
        }

        /**
         * Boxes the flag into an argument array and casts the returned object.
         */
        public final TElXMLKeyInfoX509Data invoke(boolean OwnResources)
        {
            TElXMLKeyInfoX509Data result = null;
            result = (TElXMLKeyInfoX509Data)invokeObjectFunc(new Object[] {Boolean.valueOf(OwnResources)});
            return result;
        }
    }

    /**
     * Procedure variable for the factory that also takes a crypto provider manager and provider.
     */
    private static final class CreateWithProvidersProcVar extends FpcBaseProcVarType
    {
        public CreateWithProvidersProcVar(Object inst, String methodName, Class<?>[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public CreateWithProvidersProcVar(TMethod meth)
        {
            super(meth);
        }

        public CreateWithProvidersProcVar()
        {
        }

        /**
         * Passes the three arguments in declaration order and casts the returned object.
         */
        public final TElXMLKeyInfoX509Data invoke(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
        {
            TElXMLKeyInfoX509Data result = null;
            result = (TElXMLKeyInfoX509Data)invokeObjectFunc(new Object[] {Boolean.valueOf(AOwnResources), Manager, Prov});
            return result;
        }
    }
}
