/*
 * Holds one certificate reference for XAdES-style signed properties: a digest of the certificate
 * (algorithm and value), an optional IssuerSerialV2 byte blob and an optional URI attribute.
 * loadFromXML clears the object, checks the element's name and namespace, then fills the digest
 * and serial from child elements. saveToXML rebuilds the same shape, either directly or through a
 * formatter. isMatch tests a certificate against the stored digest, and the static create path
 * builds an instance of a chosen class through its create__fpcvirtualclassmethod__ method.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

//----------------------------------------------------------------------------
// TElXMLCertIDV2 class implementation
//----------------------------------------------------------------------------
public class TElXMLCertIDV2 extends TElXMLAdESElement 
{
    //--------------------------------------------------------------------------
    // Constructor & destructor
    //--------------------------------------------------------------------------
    public TElXMLCertIDV2(short AVersion) 
    { 
    	// Defaults the element name to Cert and leaves SupportedV141 off; the digest child is
    	// always named CertDigest and shares this element's version.
    	super(AVersion, "Cert", false);
        this.FCertDigest = new TElXMLDigestAlgAndValue(AVersion, "CertDigest");
        // An empty array and the empty string are the unset state, which isEmpty and saveToXML
        // detect by length.
        this.FIssuerSerialV2 = new byte[0];
        this.FURI = SBXMLDefs.EmptyXMLString;
    }
    
    public TElXMLCertIDV2(short AVersion, String AName) 
    { 
    	super(AVersion, AName, false);
        this.FCertDigest = new TElXMLDigestAlgAndValue(AVersion, "CertDigest");
        this.FIssuerSerialV2 = new byte[0];
        this.FURI = SBXMLDefs.EmptyXMLString;
    }
    
    public TElXMLCertIDV2(short AVersion, String AName, boolean SupportedV141) 
    { 
    	super(AVersion, AName, SupportedV141);
        this.FCertDigest = new TElXMLDigestAlgAndValue(AVersion, "CertDigest");
        this.FIssuerSerialV2 = new byte[0];
        this.FURI = SBXMLDefs.EmptyXMLString;
    }
    
    @Override
    public void Destroy()
    {
       // The release helpers take a one-slot array so they can replace the reference, and copying
       // the slot back stores whatever they left there; every field is released before
       // super.Destroy runs last.
       byte[][] SerialRef = new byte[][] { this.FIssuerSerialV2 };
       SBUtils.releaseArray(SerialRef);
       this.FIssuerSerialV2 = SerialRef[0];
       Object[] DigestRef = new Object[] { this.FCertDigest };
       SBUtils.freeAndNil(DigestRef);
       this.FCertDigest = (TElXMLDigestAlgAndValue) DigestRef[0];
       String[] URIRef = new String[] { this.FURI };
       SBUtils.releaseString(URIRef);
       this.FURI = URIRef[0];
 
       super.Destroy();
    }
    	
    	
    //------------------------------------------------------------------------------
    // Common methods
    //------------------------------------------------------------------------------
    @Override
    public void  clear()
    {
    	// The existing digest object is emptied rather than replaced, so a reference obtained from
    	// getCertDigest keeps pointing at the digest this element uses.
    	super.clear();
    	this.FCertDigest.clear();
    	this.FIssuerSerialV2 = new byte[0];
    	this.FURI = SBXMLDefs.EmptyXMLString;		
    }
    
    //------------------------------------------------------------------------------
    @Override
    public  boolean  isEmpty()
    {
    	// FURI plays no part here, so an object holding only a URI counts as empty, while any
    	// serial byte or a non-empty digest makes it non-empty; a null serial counts as length 0.
    	boolean Result = false;
    	Result = 
    	  (this.FCertDigest.isEmpty()) && 
    	  ((FIssuerSerialV2 != null ?   FIssuerSerialV2.length : 0) == 0);

    	return Result;
    }
            
    //------------------------------------------------------------------------------
    @Override
    public void  loadFromXML(TElXMLDOMElement Element)
    {
    	TElXMLDOMElement ne = null;
    	// Clearing comes before validation, so a null or rejected element still leaves the object
    	// emptied and earlier content lost.
    	clear();
    	if (Element == null)
    	{
    		throw new EElXMLAdESError(725003, "No XML element available.");
    	}
    	// The local name is matched case-insensitively against FName (CERT matches Cert), while
    	// the namespace URI must equal FNamespaceURI exactly.
    	if (!(Element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(this.FName)) != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), this.FNamespaceURI) != 0)
    	{
    		throw new EElXMLAdESError(725009, "Invalid XML element.");
    	}
			
    	// Remembers the element being loaded; saveToXML replaces it with the element it creates.
    	FXMLElement = Element;
    	this.FURI = Element.getAttribStrings("URI");
                    	
    	// Both children are optional: a missing CertDigest leaves the cleared digest, and a
    	// missing IssuerSerialV2 leaves the empty array.
    	ne = SBXMLSec.findChildElementXAdES(Element, "CertDigest", this.FNamespaceURI);
    	if (ne != null)
    		this.FCertDigest.loadFromXML(ne);
                    	
    	ne = SBXMLSec.findChildElementXAdES(Element, "IssuerSerialV2", this.FNamespaceURI);
    	if (ne != null)
    		this.FIssuerSerialV2 = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement(ne));
    }
    	
    	
    //------------------------------------------------------------------------------
    @Override
    public TElXMLDOMElement  saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
    	String S = "";
    	TElXMLDOMElement ne = null;
    	TElXMLDOMElement Result = null;
                    	
    	if (Document == null)
    	{
    		throw new EElXMLAdESError(725002, "No XML document available.");
    	}
			
    	// The new element is returned to the caller rather than appended anywhere here.
    	Result = Document.createElementNS(this.FNamespaceURI, this.FName);
    	FXMLElement = Result;
                    	
    	// The URI attribute is written only when non-empty, so a null or empty URI produces no
    	// attribute.
    	if ((this.FURI == null ?   0 : this.FURI.length()) > 0)
    		Result.setAttribStrings("URI", this.FURI);

    	// CertDigest is written unconditionally, even when empty, and always before
    	// IssuerSerialV2; without a formatter its own saveToXML output is appended directly,
    	// otherwise the formatter does the appending.
    	if (Formatter == null)
    		Result.appendChild(FCertDigest.saveToXML(Document));
    	else
    		Formatter.appendElement(Result, FCertDigest, Document);

    	// IssuerSerialV2 is omitted when the array is null or empty; otherwise its bytes become
    	// base64 text, for example bytes 0x01 0x02 0x03 become AQID.
    	if ((FIssuerSerialV2 != null ?   FIssuerSerialV2.length : 0) > 0)
    	{
    		ne = Document.createElementNS(this.FNamespaceURI, "IssuerSerialV2");
    		S = SBXMLUtils.convertToBase64String(this.FIssuerSerialV2);
    		if (Formatter == null)
    		{
    			SBXMLUtils.addTextToXMLElement(S, ne);
    			Result.appendChild(ne);
    		}
    		else
    			Formatter.appendElementWithText(Result, ne, S, (short) 1);
    	}

      return Result;
    }
    
    /**
     * Returns true only when the stored digest value equals a hash of Cert computed with the
     * stored algorithm; a null Cert returns false before the digest is read.
     */
    public final boolean  isMatch( TElX509Certificate Cert)
    {
         boolean Result = false;
    	byte[] Tmp = null;
    	byte[][] TmpRef = null;
    	TElHashFunction HashFunction = null;
			
			Result = false;
      Tmp = new byte[0];
			if (Cert == null)
				return Result;

    	// The digest method URI is compared exactly: the SHA-1 and MD5 URIs reuse the
    	// certificate's own hashes converted to binary, and any other URI falls to the generic
    	// branch.
    	if (system.fpc_unicodestr_compare_equal(getCertDigest().getDigestMethod(), "http://www.w3.org/2000/09/xmldsig#sha1") == 0)
    	{
    		Tmp = SBUtils.digestToBinary160(Cert.getHashSHA1());
    		// The stored value is compared with the computed bytes, and the temporary is released
    		// only after the comparison.
    		Result = SBUtils.compareMem(getCertDigest().getDigestValue(), Tmp);
    		TmpRef = new byte[][] { Tmp };
    		SBUtils.releaseArray(TmpRef);
    		Tmp = TmpRef[0];
    	}
    	else
    		if (system.fpc_unicodestr_compare_equal(getCertDigest().getDigestMethod(), "http://www.w3.org/2001/04/xmldsig-more#md5") == 0)
    		{
    			Tmp = SBUtils.digestToBinary128(Cert.getHashMD5());
    			Result = SBUtils.compareMem(getCertDigest().getDigestValue(), Tmp);
    			TmpRef = new byte[][] { Tmp };
    			SBUtils.releaseArray(TmpRef);
    			Tmp = TmpRef[0];
    		}
    		else
    		{
    			// other digest methods: hash the certificate binary with the algorithm named by the URI
    			try
    			{
    				// The URI is mapped to a digest method and then to a hash algorithm, and the
    				// first getCertificateSize bytes of the certificate encoding are hashed.
    				HashFunction =  new TElHashFunction(SBXMLSec.digestMethodToHashAlgorithm(SBXMLSec.uriToDigestMethod(getCertDigest().getDigestMethod())), null);
    				try
    				{
    					HashFunction.update(Cert.getCertificateBinary(), 0, Cert.getCertificateSize());
    					Tmp = HashFunction.finish();
    					Result = SBUtils.compareMem(getCertDigest().getDigestValue(), Tmp);
    					TmpRef = new byte[][] { Tmp };
    					SBUtils.releaseArray(TmpRef);
    					Tmp = TmpRef[0];
    				}
    				finally
    				{
            	// Freed in finally so the hash object is released whether hashing or comparison
            	// succeeds or throws.
            	Object[] HashRef = new Object[] { HashFunction };
            	SBUtils.freeAndNil(HashRef);
            	HashFunction = (TElHashFunction) HashRef[0];
    				}
    			}
    			catch (java.lang.Exception e)
    			{
    				// An exception from the generic branch is rethrown only when
    				// defaultExceptionHandler returns true; otherwise the method returns Result as
    				// it stands, which is false if the comparison had not yet run.
    				if (SBUtils.defaultExceptionHandler(e)) throw e;
    			}
    		}

      return Result;
    }
        
    //------------------------------------------------------------------------------
    // Properties
    //------------------------------------------------------------------------------
    public  TElXMLDigestAlgAndValue getCertDigest()
    {
         TElXMLDigestAlgAndValue Result = null;
        // Returns the owned digest object itself, so changes made through it change this element's
        // saved output.
        Result = this.FCertDigest;
      return Result;
    }
    
    //------------------------------------------------------------------------------
    public  byte[] getIssuerSerialV2()
    {
         byte[] Result = null;
        Result = this.FIssuerSerialV2;
      return Result;
    }
    
    public  void setIssuerSerialV2( byte[] Value)
    {
        // Stores the caller's array without copying, so later changes to that array show up in the
        // next saveToXML.
        this.FIssuerSerialV2 = Value;
    }
    
    
    //------------------------------------------------------------------------------
    public  String getURI()
    {
         String Result = "";
        Result = this.FURI;
      return Result;
    }
    
    public  void setURI( String Value)
    {
        // A null or empty value suppresses the URI attribute on the next save.
        this.FURI = Value;
    }
    //--------------------------------------------------------------------------
    public TElXMLCertIDV2() {}


    /**
     * Digest child owned by this element, created by every versioned constructor and freed in
     * Destroy.
     */
    protected TElXMLDigestAlgAndValue FCertDigest;
    /**
     * Decoded IssuerSerialV2 bytes; an empty or null array means the child is absent.
     */
    protected byte[] FIssuerSerialV2;
    protected String  FURI;

    // Creates the object through create__fpcvirtualclassmethod__ of the given class, looked up by name
    public static TElXMLCertIDV2 create(Class<? extends TElXMLAdESElement> ClassType, final short AVersion, final String AName, final boolean SupportedV141) {
        TElXMLCertIDV2 Result = null;
        // ClassType selects whose creation method runs, so passing a subclass yields that
        // subclass; the result must still be a TElXMLCertIDV2 or the cast throws
        // ClassCastException.
        Result = (TElXMLCertIDV2) TElXMLCertIDV2.invokeVirtualCreate(ClassType, AVersion, AName, SupportedV141);
        return Result;
    }

    public static TElXMLCertIDV2 create__fpcvirtualclassmethod__(final Class<? extends TElXMLAdESElement> ClassType, final short AVersion, final String AName, final boolean SupportedV141) {
        TElXMLCertIDV2 Result = null;
        // Builds this class through the three-argument constructor; ClassType is not used here.
        Result = new TElXMLCertIDV2(AVersion, AName, SupportedV141);
        return Result;

    }

    private static Object invokeVirtualCreate(final Class<? extends TElXMLAdESElement> AClass, final short AVersion, final String AName, final boolean SupportedV141) {
        // Binds create__fpcvirtualclassmethod__ on AClass with parameter types Class, short,
        // String and boolean, deep-copies that binding into ProcVar, then calls it with the three
        // remaining arguments.
        VirtualClassMethodPv ProcVar = new VirtualClassMethodPv();
        final Class<?>[] ParamTypes = new Class[4];
        ParamTypes[0] = Class.class;
        ParamTypes[1] = short.class;
        ParamTypes[2] = String.class;
        ParamTypes[3] = boolean.class;
        (new VirtualClassMethodPv(AClass, "create__fpcvirtualclassmethod__", ParamTypes)).fpcDeepCopy(ProcVar);
        return ProcVar.invoke(AVersion, AName, SupportedV141);
    }

    private static final class VirtualClassMethodPv extends FpcBaseProcVarType {

        public VirtualClassMethodPv(final Object inst, final String methodName, final Class<?>[] params) {
            super(inst, methodName, params);
        }

        public VirtualClassMethodPv(final TMethod meth) {
            super(meth);
        }

        public VirtualClassMethodPv() {
        }

        /**
         * Forwards version, name and flag to the bound method and casts its object result back to
         * this class.
         */
        public final TElXMLCertIDV2 invoke(final short AVersion, final String AName, final boolean SupportedV141) {
            TElXMLCertIDV2 Result = null;
            Result = (TElXMLCertIDV2) invokeObjectFunc(new Object[]{AVersion, AName, SupportedV141});
            return Result;
        }

    }

    static {
        // Runs once when the class loads; the helper it calls does nothing.
        fpc_init_typed_consts_helper();
    }
    public static void fpc_init_typed_consts_helper() {
        return;
    }

}
