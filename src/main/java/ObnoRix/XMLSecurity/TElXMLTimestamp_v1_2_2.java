/*
 * Models a generic timestamp element that holds a list of include references, a canonicalization
 * method, and an optional encapsulated (binary) timestamp and XML timestamp child. loadFromXML
 * resets the object and fills these fields from a DOM element. saveToXML writes them back in a
 * fixed order: includes, then CanonicalizationMethod, then each timestamp child that is non-empty.
 * timestamp hashes every include's data, canonicalized with the stored method, through one hash
 * function, sends the digest to a TSP client and keeps the reply CMS in the encapsulated
 * timestamp. checkTimestamp repeats the same hashing and compares the result with the message
 * imprint, so the include list and method must be unchanged between stamping and checking.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElTSPReply;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLTimestamp_v1_2_2 extends TElXMLCustomTimestamp
{
    /**
     * Value of the Id attribute; when it is null or empty, no attribute is written on save, and it
     * counts as empty in isEmpty.
     */
    protected String FID;
    /**
     * Canonicalization method code passed to every include while hashing; constructors and clear
     * reset it to 1, and so does loading when no CanonicalizationMethod child exists.
     */
    protected short FCanonicalizationMethod;
    /**
     * Stays null until its getter, loadFromXML or timestamp creates it; saveToXML skips it while
     * it is null or empty.
     */
    protected TElXMLEncapsulatedPKIData FEncapsulatedTimestamp;
    protected TElXMLAnyType FXMLTimestamp;
    protected TElXMLIncludeList FIncludes;

    /**
     * Creates the child on first call, so after any call the field is non-null; an untouched new
     * child is still left out by saveToXML because it is empty.
     */
    public final TElXMLEncapsulatedPKIData getEncapsulatedTimestamp()
    {
        TElXMLEncapsulatedPKIData result = null;
        if (FEncapsulatedTimestamp == null)
            FEncapsulatedTimestamp = new TElXMLEncapsulatedPKIData(FVersion, "EncapsulatedTimeStamp");
        result = FEncapsulatedTimestamp;
        return result;
    }
    /**
     * Same lazy creation as the encapsulated getter, under the element name XMLTimeStamp.
     */
    public final TElXMLAnyType getXMLTimestamp()
    {
        TElXMLAnyType result = null;
        if (FXMLTimestamp == null)
            FXMLTimestamp = new TElXMLAnyType(FVersion, "XMLTimeStamp");
        result = FXMLTimestamp;
        return result;
    }
    /**
     * Uses the element name GenericTimeStamp and passes false for SupportedV141; the include list
     * is created here and kept for the object's life.
     */
    public TElXMLTimestamp_v1_2_2(short AVersion)
    {
        super(AVersion, "GenericTimeStamp", false);
        FID = SBXMLDefs.EmptyXMLString;
		FCanonicalizationMethod = 1;
        FIncludes = new TElXMLIncludeList();
        FEncapsulatedTimestamp = null;
        FXMLTimestamp = null;
    }
    public TElXMLTimestamp_v1_2_2(short AVersion, String AName)
    {
        super(AVersion, AName, false);
        FID = SBXMLDefs.EmptyXMLString;
		FCanonicalizationMethod = 1;
        FIncludes = new TElXMLIncludeList();
        FEncapsulatedTimestamp = null;
        FXMLTimestamp = null;
    }
    /**
     * Both timestamp children start null and are created only when needed.
     */
    public TElXMLTimestamp_v1_2_2(short AVersion, String AName, boolean SupportedV141)
    {
        super(AVersion, AName, SupportedV141);
        FID = SBXMLDefs.EmptyXMLString;
		FCanonicalizationMethod = 1;
        FIncludes = new TElXMLIncludeList();
        FEncapsulatedTimestamp = null;
        FXMLTimestamp = null;
    }
    /**
     * Frees the children and the include list this object owns, then releases the Id string; the
     * base Destroy runs last, after the fields are cleared.
     */
    public void Destroy()
    {
        // freeAndNil/releaseString take a one-element array so they can clear the reference
        Object[] Holder = new Object[] {FEncapsulatedTimestamp};
        SBUtils.freeAndNil(Holder);
        FEncapsulatedTimestamp = (TElXMLEncapsulatedPKIData) Holder[0];
        Holder = new Object[] {FXMLTimestamp};
        SBUtils.freeAndNil(Holder);
        FXMLTimestamp = (TElXMLAnyType) Holder[0];
        Holder = new Object[] {FIncludes};
        SBUtils.freeAndNil(Holder);
        FIncludes = (TElXMLIncludeList) Holder[0];
		
		String[] IDHolder = new String[] {FID};
		SBUtils.releaseString(IDHolder);
		FID = IDHolder[0];
		
        super.Destroy();
    }
    /**
     * Unlike Destroy, keeps the include list object and only empties it, so a list obtained
     * earlier from getIncludes stays usable; both timestamp children are freed and set to null.
     */
    public void clear()
    {
        super.clear();
        FID = SBXMLDefs.EmptyXMLString;
        FCanonicalizationMethod = 1;
        FIncludes.clear();
        Object[] Holder = new Object[] {FEncapsulatedTimestamp};
        SBUtils.freeAndNil(Holder);
        FEncapsulatedTimestamp = (TElXMLEncapsulatedPKIData) Holder[0];
        Holder = new Object[] {FXMLTimestamp};
        SBUtils.freeAndNil(Holder);
        FXMLTimestamp = (TElXMLAnyType) Holder[0];
    }
    /**
     * True only when Id is null or empty, each timestamp child is absent or empty, and there are
     * no includes; a null FID is treated as length 0.
     */
    public boolean isEmpty()
    {
        boolean result = false;
        result = (FID == null ? 0 : FID.length()) == 0 && (FEncapsulatedTimestamp == null || 
            FEncapsulatedTimestamp.isEmpty()) && (FXMLTimestamp == null || FXMLTimestamp.isEmpty()) && FIncludes.getCount() == 0;
        return result;
    }
    /**
     * Clears first, so a load that throws leaves the object empty or only partly filled, never
     * mixed with older content.
     */
    public void loadFromXML(TElXMLDOMElement Element)
    {
        TElXMLDOMNode T = null;
        TElXMLDOMNode N = null;
        TElXMLInclude Include = null;
        clear();
        if (Element == null)
            throw new EElXMLAdESError(725003, "No XML element available.");
        // Local names are compared after lowercasing both sides, so an element named
        // generictimestamp matches the name GenericTimeStamp; the namespace check below is exact.
        if (!(Element instanceof TElXMLDOMElement)
			|| system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName())
			, SBStrUtils.lowerCase(FName)) != 0)
            throw new EElXMLAdESError(725009, "Invalid XML element.");
		if (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0)
			throw new EElXMLAdESError(725009, "Invalid XML element.");
        // Recorded before the children are read, so it points at the element even if a child load
        // later throws.
        FXMLElement = Element;
        FID = ((TElXMLDOMElement)FXMLElement).getAttribStrings("Id");
        // CanonicalizationMethod is looked up with the signature-namespace helper, matching
        // saveToXML, which writes it in the xmldsig namespace; the timestamp children are looked
        // up in this element's own namespace.
        T = SBXMLSec.findChildElementSig(Element, "CanonicalizationMethod");
        if (T == null)
            FCanonicalizationMethod = 1;
        else
        	FCanonicalizationMethod = SBXMLUtils.uriToCanonicalizationMethod(((TElXMLDOMElement)T).getAttribStrings("Algorithm"));

        N = SBXMLSec.findChildElementXAdES(Element, "EncapsulatedTimeStamp", FNamespaceURI);
        if (N != null)
            getEncapsulatedTimestamp().loadFromXML( (TElXMLDOMElement) N);

        T = SBXMLSec.findChildElementXAdES(Element, "XMLTimeStamp", FNamespaceURI);

        if (T != null)
            getXMLTimestamp().loadFromXML( (TElXMLDOMElement) T);

        // Every element child whose lowercased local name is include is loaded, in any namespace,
        // and added in document order; that order later sets the order of hashing.
        N = Element.getFirstChild();
        while (N != null)
        {
            // node type 1 is an element node
            if (N.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(N.getLocalName())
				, "include") == 0)
            {
                Include = new TElXMLInclude(FVersion);
                // When one include fails to load, it is freed and the error is rethrown; includes
                // added before it stay in the list.
                try
                {
                    Include.loadFromXML( (TElXMLDOMElement) N);
                    FIncludes.add(Include);
                }
                catch (java.lang.Throwable __exception)
				{
                    Object[] IncludeHolder = new Object[] {Include};
                    SBUtils.freeAndNil(IncludeHolder);
                    Include = (TElXMLInclude) IncludeHolder[0];
                    throw __exception;
                }
            }
            N = N.getNextSibling();
        }
    }
    /**
     * With a Formatter, children are added through Formatter.appendElement; without one, each
     * child builds its own node, which is appended directly.
     */
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement Result = null;
        TElXMLDOMElement T = null;
        TElXMLDOMNode N = null;
        int I = 0;
        
        if (Document == null)
            throw new EElXMLAdESError(725002, "No XML document available.");
        // The new element replaces any earlier FXMLElement reference.
        Result = Document.createElementNS(FNamespaceURI, FName);
        FXMLElement = Result;
        if ((FID == null ? 0 : FID.length()) > 0)
            ((TElXMLDOMElement)Result).setAttribStrings("Id", FID);
        for(int Index = 0, Last = FIncludes.getCount() - 1; Index <= Last; Index++)
        {
            I = Index;
            if (Formatter == null)
            {
                N = ((TElXMLCustomElement) FIncludes.getInclude(I)).saveToXML(Document);
                Result.appendChild(N);
            }
            else
                Formatter.appendElement(Result, FIncludes.getInclude(I), Document);
        }
        // Always written, even when the method still has its default value, so a reader sees which
        // method the hashing used.
        T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod");
        ((TElXMLDOMElement)T).setAttribStrings("Algorithm", SBXMLUtils.canonicalizationMethodToURI(FCanonicalizationMethod));
        if (Formatter == null)
            Result.appendChild(T);
        else
            Formatter.appendElement(Result, T);
        // A child that exists but is empty, such as one with empty data after a failed timestamp
        // call, is omitted.
        if (FEncapsulatedTimestamp != null && !FEncapsulatedTimestamp.isEmpty())
        {
            if (Formatter == null)
            {
                N = ((TElXMLCustomElement) FEncapsulatedTimestamp).saveToXML(Document);
                Result.appendChild(N);
            }
            else
                Formatter.appendElement(Result, FEncapsulatedTimestamp, Document);
        }
        if (FXMLTimestamp != null && !FXMLTimestamp.isEmpty())
        {
            if (Formatter == null)
            {
                N = ((TElXMLCustomElement) FXMLTimestamp).saveToXML(Document);
                Result.appendChild(N);
            }
            else
                Formatter.appendElement(Result, FXMLTimestamp, Document);
        }
        return Result;
    }
    /**
     * Reads the field directly rather than through the getter, so no child is created; it returns
     * null when there is no encapsulated timestamp.
     */
    public TElClientTSPInfo getTimestampInfo()
    {
        TElClientTSPInfo result = null;
        result = null;
        if (FEncapsulatedTimestamp != null)
            result = SBXMLAdES.parseTimestampInfo(FEncapsulatedTimestamp.getData());
        return result;
    }
    /**
     * Returns false when Info is null or when no hash algorithm can be taken from its message
     * imprint, which is reported as 0.
     */
    public boolean checkTimestamp(TElClientTSPInfo Info, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
    {
        boolean result = false;
        byte [] SrcDigest = new byte [0];
        byte [] Digest = new byte [0];
        TElHashFunction HashFunc = null;
        int I = 0;
        int HashAlgorithm = 0;
        result = false;
        if (Info != null)
        {
            byte[][] SrcDigestHolder = new byte[][] {SrcDigest};
            HashAlgorithm = SBXMLAdES.parseTimestampMessageImprint(Info, SrcDigestHolder);
            SrcDigest = SrcDigestHolder[0];
            if (HashAlgorithm != 0)
            {
                HashFunc = new TElHashFunction(HashAlgorithm, (TElCPParameters)null, Manager, Prov);
                try
                {
                    // All includes feed one running digest in list order, with the same method
                    // that timestamp uses, so reordering the list changes the digest.
                    for(int Index = 0, Last = FIncludes.getCount() - 1; Index <= Last; Index++)
                    {
                        I = Index;
                        FIncludes.getInclude(I).processIncludeData(FCanonicalizationMethod, HashFunc);
                    }
                    Digest = HashFunc.finish();
                    // Length is checked before content; for example, a 32-byte imprint against a
                    // 20-byte digest fails here without any byte comparison.
                    if ((SrcDigest != null ? SrcDigest.length : 0) == (Digest != null ? Digest.length : 0) && SBUtils.compareContent(SrcDigest, Digest))
                        result = true;
                    else
                        result = false;
                }
                finally
				{
                    Object[] HashFuncHolder = new Object[] {HashFunc};
                    SBUtils.freeAndNil(HashFuncHolder);
                    HashFunc = (TElHashFunction) HashFuncHolder[0];
                    byte[][] ArrayHolder = new byte[][] {SrcDigest};
                    SBUtils.releaseArray(ArrayHolder);
                    SrcDigest = ArrayHolder[0];
                    ArrayHolder = new byte[][] {Digest};
                    SBUtils.releaseArray(ArrayHolder);
                    Digest = ArrayHolder[0];
                }
            }
        }
        return result;
    }
    /**
     * Makes sure the encapsulated child exists and empties its data before stamping, so a missing
     * client or a failed request leaves empty data, which saveToXML then omits. It returns 0 when
     * TSPClient is null.
     */
    public int timestamp(TElCustomTSPClient TSPClient, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
    {
        int result = 0;
        TElTSPReply TSPReply = new TElTSPReply();
        byte [] Buf = new byte [0];
        TElHashFunction HashFunc = null;
        int I = 0;
        if (FEncapsulatedTimestamp == null)
            FEncapsulatedTimestamp = new TElXMLEncapsulatedPKIData(FVersion, "EncapsulatedTimeStamp");
        FEncapsulatedTimestamp.FData = new byte [0];
        result = 0;
        if (TSPClient != null)
        {
            try
            {
                // The digest algorithm comes from the TSP client, so the imprint sent matches what
                // the client declares.
                HashFunc = new TElHashFunction(TSPClient.getHashAlgorithm(), (TElCPParameters)null, Manager, Prov);
                try
                {
                    for(int Index = 0, Last = FIncludes.getCount() - 1; Index <= Last; Index++)
                    {
                        I = Index;
                        FIncludes.getInclude(I).processIncludeData(FCanonicalizationMethod, HashFunc);
                    }
                    Buf = HashFunc.finish();
                }
                finally
				{
                    Object[] HashFuncHolder = new Object[] {HashFunc};
                    SBUtils.freeAndNil(HashFuncHolder);
                    HashFunc = (TElHashFunction) HashFuncHolder[0];
                }
                // Only a result of 0 stores the reply CMS; any other code is returned to the
                // caller and the data stays empty.
                result = TSPClient.timestamp(Buf, TSPReply);
                if (result == 0)
                    FEncapsulatedTimestamp.FData = TSPReply.ReplyCMS;
            }
            finally
			{
                byte[][] BufHolder = new byte[][] {Buf};
                SBUtils.releaseArray(BufHolder);
                Buf = BufHolder[0];
            }
        }
        return result;
    }
    public String getID()
    {
        String result = "";
        result = FID;
        return result;
    }
    public void setID(String value)
    {
        FID = value;
    }
    public short getCanonicalizationMethod()
    {
        short result = 0;
        result = FCanonicalizationMethod;
        return result;
    }
    public void setCanonicalizationMethod(short value)
    {
        FCanonicalizationMethod = value;
    }
    /**
     * Stores the given reference directly, replacing any existing child without freeing it.
     */
    public void setEncapsulatedTimestamp(TElXMLEncapsulatedPKIData value)
    {
        FEncapsulatedTimestamp = value;
    }
    public void setXMLTimestamp(TElXMLAnyType value)
    {
        FXMLTimestamp = value;
    }
    public TElXMLIncludeList getIncludes()
    {
        TElXMLIncludeList result = null;
        result = FIncludes;
        return result;
    }
    /**
     * Wraps the static method create__fpcvirtualclassmethod__, resolved by name and parameter
     * types against cls, in a procedure-variable object, then invokes it with the three arguments
     * and casts the result to this type.
     */
    public static TElXMLTimestamp_v1_2_2 create(Class<? extends TElXMLAdESElement> cls, short AVersion, String AName, boolean SupportedV141)
    {
        TElXMLTimestamp_v1_2_2 result = null;
        __fpc_virtualclassmethod_pv_t384 pv = new __fpc_virtualclassmethod_pv_t384();
        ((__fpc_virtualclassmethod_pv_t384)new __fpc_virtualclassmethod_pv_t384(cls, "create__fpcvirtualclassmethod__", new Class[] {Class.class, Short.TYPE, String.class, Boolean.TYPE})).fpcDeepCopy(pv);
        result = pv.invoke(AVersion, AName, SupportedV141);
        return result;
    }
    /**
     * Ignores cls and always builds this class with the given version, name and flag.
     */
    public static TElXMLTimestamp_v1_2_2 create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> cls, short AVersion, String AName, boolean SupportedV141)
    {
        TElXMLTimestamp_v1_2_2 result = null;
        result = new TElXMLTimestamp_v1_2_2(AVersion, AName, SupportedV141);
        return result;
    }
	
	/**
	 * Leaves every field at its Java default, including a null include list; the other
	 * constructors are the ones that set the fields up.
	 */
	public TElXMLTimestamp_v1_2_2()
	{
	
	}
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * Boxes the three arguments into an object array, passes them to the wrapped method and casts
	 * the result to TElXMLTimestamp_v1_2_2.
	 */
	private static final class __fpc_virtualclassmethod_pv_t384 extends FpcBaseProcVarType
	{
		public final TElXMLTimestamp_v1_2_2 invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLTimestamp_v1_2_2 result = null;
			result = (TElXMLTimestamp_v1_2_2) invokeObjectFunc(new java.lang.Object[] {AVersion, AName, SupportedV141}); 
			return result;
		}
		
		public __fpc_virtualclassmethod_pv_t384(java.lang.Object inst, String methodName, java.lang.Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public __fpc_virtualclassmethod_pv_t384(TMethod meth)
		{
			super(meth);
		}
		
		public __fpc_virtualclassmethod_pv_t384()
		{
		}
	}
	
	/**
	 * Called from the static initializer and has no body, so loading the class does no extra
	 * setup.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}
	
}
