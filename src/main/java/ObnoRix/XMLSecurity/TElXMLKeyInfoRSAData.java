/*
 * Holds an RSA public key as raw modulus and exponent bytes alongside a TElRSAKeyMaterial, and
 * converts between it and an XML-DSig KeyValue/RSAKeyValue element. loadFromXML decodes the
 * Modulus and Exponent children and stores them. It then encodes them into a public-key buffer and
 * loads that buffer into the key material. saveToXML writes only the stored byte arrays, not the
 * key material, so after the key material changes, update must run first to copy its modulus and
 * exponent back. The static create methods build instances through procedure-variable objects, and
 * Destroy frees the key material and releases both arrays.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.EElPublicKeyCryptoError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBRSA;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLKeyInfoRSAData extends TElXMLKeyInfoAsymmetricData 
{
    /**
     * Key material that loadFromXML fills and update reads from; created by both argument-taking
     * constructors and freed in Destroy.
     */
    protected TElRSAKeyMaterial FRSAKeyMaterial;
    /**
     * Raw exponent bytes, the source of the Exponent element in saveToXML; empty rather than null
     * after the argument-taking constructors.
     */
    protected byte[] FExponent;
    /**
     * Raw modulus bytes, set together with FExponent by loadFromXML and update.
     */
    protected byte[] FModulus;

    static
    {
        fpc_init_typed_consts_helper();
    }

    @Override
    protected void loadFromXML(TElXMLDOMNode Element)
    {
        byte[] Buf = new byte[0];
		int Size = 0;
        TElXMLDOMNode Node = null;
        TElXMLDOMElement T = null;
        // Cleared before any check, so a load that fails before the child loop leaves both arrays
        // empty rather than holding an earlier key.
        FModulus = new byte[0];
        FExponent = new byte[0];
        if (Element == null)
            throw new EElXMLError(725003, "No XML element available.");
        // Accepts only a KeyValue element whose namespace is the XML-DSig one or whose prefix is
        // ds; either match is enough, so a ds:KeyValue passes on its prefix even in another
        // namespace.
        if ((!(Element instanceof TElXMLDOMElement)) || (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "KeyValue") != 0) || ((system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0) && (system.fpc_unicodestr_compare_equal(Element.getPrefix(), "ds") != 0)))
            throw new EElXMLError(725009, "Invalid XML element.");
        // Locates the RSAKeyValue child; a null result means it is absent and the load stops with
        // error 725010.
        T = SBXMLSec.findChildElementSig((TElXMLDOMElement) Element, "RSAKeyValue");
        if (T == null)
            throw new EElXMLError(725010, "XML element '%s' not found.", "RSAKeyValue");
        try 
        {
            Node = T.getFirstChild();
            // Walks the direct children of RSAKeyValue in order; a repeated Modulus or Exponent
            // overwrites the earlier value, so the last one wins.
            while (Node != null)
            {
                // 1 = element, 3 = text, 8 = comment
                if ((Node.getNodeType() != 1) || ((system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0) && (system.fpc_unicodestr_compare_equal(Node.getPrefix(), "ds") != 0)))
                {
                    // Reached by non-element nodes and also by elements outside the XML-DSig
                    // namespace and ds prefix; text and comment nodes are skipped, while a foreign
                    // element (type 1) or any other node type throws 725008.
                    if ((Node.getNodeType() != 3) && (Node.getNodeType() != 8))
                        throw new EElXMLError(725008, "Invalid XML node.");
                    Node = Node.getNextSibling();
                    continue;
                }
                // Modulus and Exponent are decoded from the Base64 of their text; any other
                // element name in the signature namespace is rejected.
                if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Modulus") == 0)
                    FModulus = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement) Node));
                else if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Exponent") == 0)
                    FExponent = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement) Node));
                else
                    throw new EElXMLError(725009, "Invalid XML element.");
                Node = Node.getNextSibling();
            }
            // A missing Modulus or Exponent leaves its array at the empty value set at the start
            // and fails here.
            if (((FModulus == null ? 0 : FModulus.length) <= 0) || ((FExponent == null ? 0 : FExponent.length) <= 0))
                throw new EElXMLError(725009, "Invalid XML element.");
            Size = 0;
            // encodePublicKey takes the buffer and size by reference through one-element arrays,
            // which are read back after each call.
            byte[][] BufRef = new byte[][] { Buf };
            int[] SizeRef = new int[] { Size };
            // first call only reports the required buffer size
            SBRSA.encodePublicKey(FModulus, FExponent, TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION), BufRef, SizeRef, false);
            Buf = BufRef[0];
            Size = SizeRef[0];
            // Allocates exactly the size the first call reported, then encodes into it.
            Buf = new byte[Size];
            BufRef[0] = Buf;
            SizeRef[0] = Size;
            boolean Encoded = SBRSA.encodePublicKey(FModulus, FExponent, TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION), BufRef, SizeRef, false);
            Buf = BufRef[0];
            Size = SizeRef[0];
            // Only the second call's result is checked; the first call's return value is
            // discarded.
            if (!Encoded)
                throw new EElPublicKeyCryptoError(725761, "Invalid public key");
            // PEM decoding is switched off so loadPublic reads the just-encoded bytes as they are,
            // Size bytes from offset 0.
            FRSAKeyMaterial.setPEMEncode(false);
            FRSAKeyMaterial.loadPublic(Buf, 0, Size);
        }
        finally 
        {
            // Runs on success and on every exception path, so the buffer is released even when
            // encoding or loading fails.
            byte[][] BufRef = new byte[][] { Buf };
            SBUtils.releaseArray(BufRef);
            Buf = BufRef[0];
        }

    }

    @Override
    protected TElXMLDOMNode saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        String SM = "";
        String SE = "";
        TElXMLDOMNode result = null;
        TElXMLDOMElement RSAKeyValue = null;
        TElXMLDOMElement Tmp = null;
        // Only Document is checked; Formatter may be null and then selects the plain path.
        if (Document == null)
            throw new EElXMLError(725002, "No XML document available.");
        try 
        {
            // Reads the stored arrays, not FRSAKeyMaterial, so a key changed since the last
            // loadFromXML or update is not reflected.
            SM = SBXMLUtils.convertToBase64String(SBXMLSec.toCryptoBinary(FModulus));
            SE = SBXMLUtils.convertToBase64String(SBXMLSec.toCryptoBinary(FExponent));
            result = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "KeyValue");
            RSAKeyValue = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "RSAKeyValue");
            // With a formatter, result is pushed before its children are added and popped
            // afterwards, so the Modulus and Exponent appends happen inside that push/pop pair.
            if (Formatter != null)
                Formatter.push((TElXMLDOMElement)result);
            Tmp = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "Modulus");
            // Plain path: the text goes into Modulus, which is appended directly under
            // RSAKeyValue; the formatter path does both in one call with the argument 1.
            if (Formatter == null)
            {
                SBXMLUtils.addTextToXMLElement(SM, Tmp);
                RSAKeyValue.appendChild(Tmp);
            }
            else
                Formatter.appendElementWithText(RSAKeyValue, Tmp, SM, (short) 1);
            Tmp = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "Exponent");
            if (Formatter == null)
            {
                SBXMLUtils.addTextToXMLElement(SE, Tmp);
                RSAKeyValue.appendChild(Tmp);
            }
            else
                Formatter.appendElementWithText(RSAKeyValue, Tmp, SE, (short) 1);
            // In either path RSAKeyValue is attached to result only after both children are in it.
            if (Formatter == null)
                ((TElXMLDOMNode)result).appendChild(RSAKeyValue);
            else
            {
                Formatter.pop();
                Formatter.appendElement((TElXMLDOMElement)result, RSAKeyValue);
            }
        }
        finally 
        {
            // Releases both Base64 strings whether or not building the elements succeeded.
            String[] StrRef = new String[] { SM };
            SBUtils.releaseString(StrRef);
            SM = StrRef[0];
            StrRef = new String[] { SE };
            SBUtils.releaseString(StrRef);
            SE = StrRef[0];
        }
        return result;
    }

    /**
     * Starts both arrays empty rather than null, so the getters and saveToXML work before any load
     * or update.
     */
    public TElXMLKeyInfoRSAData(boolean OwnResources)
    {
		super(OwnResources);
        FRSAKeyMaterial = new TElRSAKeyMaterial();
        FModulus = new byte[0];
        FExponent = new byte[0];
    }

    /**
     * Like the single-argument constructor, but Manager and Prov go both to the base class and to
     * the new key material.
     */
    public TElXMLKeyInfoRSAData(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
    {
		super(AOwnResources, Manager, Prov);
        FRSAKeyMaterial = new TElRSAKeyMaterial(Manager, Prov);
        FModulus = new byte[0];
        FExponent = new byte[0];
    }

    @Override
    public void Destroy()
    {
        // Frees the key material first, then releases both arrays; the base Destroy runs last.
        Object[] KeyRef = new Object[] { FRSAKeyMaterial };
        SBUtils.freeAndNil(KeyRef);
        FRSAKeyMaterial = (TElRSAKeyMaterial) KeyRef[0];
        byte[][] ArrRef = new byte[][] { FModulus };
        SBUtils.releaseArray(ArrRef);
        FModulus = ArrRef[0];
        ArrRef = new byte[][] { FExponent };
        SBUtils.releaseArray(ArrRef);
        FExponent = ArrRef[0];
		super.Destroy();
    }

    /**
     * Copies the current public modulus and exponent from FRSAKeyMaterial into the stored arrays;
     * call it after changing the key material and before saveToXML. If either read fails, both
     * arrays are reset to empty and the exception is rethrown, so the pair is never left half
     * updated, such as a new modulus with an old exponent.
     */
    public final void update()
    {
        try 
        {
            FModulus = SBUtils.cloneArray(FRSAKeyMaterial.getPublicModulus());
            FExponent = SBUtils.cloneArray(FRSAKeyMaterial.getPublicExponent());
        }
        catch (Throwable E)
        {
            FModulus = new byte[0];
            FExponent = new byte[0];
            throw E;
        }

    }

    public TElRSAKeyMaterial getRSAKeyMaterial()
    {
        TElRSAKeyMaterial result = null;
        result = FRSAKeyMaterial;
        return result;
    }

    /**
     * Both getters return the stored array itself, not a copy, so a change a caller makes to it
     * changes what saveToXML writes.
     */
    public byte[] getExponent()
    {
        byte[] result = new byte[0];
        result = FExponent;
        return result;
    }

    public byte[] getModulus()
    {
        byte[] result = new byte[0];
        result = FModulus;
        return result;
    }

    /**
     * Leaves FRSAKeyMaterial, FModulus and FExponent null, unlike the other two constructors.
     */
    public TElXMLKeyInfoRSAData()
    {
    }

    /**
     * Constructs directly with OwnResources; ClassType is not used here.
     */
    static public TElXMLKeyInfoRSAData create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> ClassType, boolean OwnResources)
    {
        TElXMLKeyInfoRSAData result = new TElXMLKeyInfoRSAData(OwnResources);
        return result;
    }

    /**
     * Builds a procedure-variable object from ClassType, the method name and the parameter types
     * Class and boolean, copies it into pv with fpcDeepCopy and invokes it with OwnResources; the
     * result comes back as a TElXMLKeyInfoRSAData.
     */
    static public TElXMLKeyInfoRSAData create(Class<? extends TElXMLKeyInfoData> ClassType, boolean OwnResources)
    {
        create__fpcvirtualclassmethod__FuncType pv = new create__fpcvirtualclassmethod__FuncType();
        new create__fpcvirtualclassmethod__FuncType(ClassType, "create__fpcvirtualclassmethod__", new Class[]{ Class.class, boolean.class }).fpcDeepCopy(pv);
        TElXMLKeyInfoRSAData result = pv.invoke(OwnResources);
        return result;
    }

    static public TElXMLKeyInfoRSAData create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> ClassType, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
    {
        TElXMLKeyInfoRSAData result = new TElXMLKeyInfoRSAData(AOwnResources, Manager, Prov);
        return result;
    }

    /**
     * Same route as the two-argument create, with the provider manager and provider added to the
     * parameter types and to the call.
     */
    static public TElXMLKeyInfoRSAData create(Class<? extends TElXMLKeyInfoData> ClassType, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
    {
        create__fpcvirtualclassmethod__FuncType1 pv = new create__fpcvirtualclassmethod__FuncType1();
        new create__fpcvirtualclassmethod__FuncType1(ClassType, "create__fpcvirtualclassmethod__", new Class[]{ Class.class, boolean.class, TElCustomCryptoProviderManager.class, TElCustomCryptoProvider.class }).fpcDeepCopy(pv);
        TElXMLKeyInfoRSAData result = pv.invoke(AOwnResources, Manager, Prov);
        return result;
    }

public static void fpc_init_typed_consts_helper()
{
}

/**
 * Procedure-variable wrapper whose invoke passes OwnResources as a single boxed argument.
 */
private static final class create__fpcvirtualclassmethod__FuncType extends FpcBaseProcVarType 
{
    public create__fpcvirtualclassmethod__FuncType(Object instance, String pascalFunctionName, Class[] constructorArgs)
    {
        super(instance, pascalFunctionName, constructorArgs);
    }

    public create__fpcvirtualclassmethod__FuncType(TMethod meth)
    {
        super(meth);
    }

    public create__fpcvirtualclassmethod__FuncType()
    {
    }

    /**
     * Casts the returned object; an object of any other class throws ClassCastException.
     */
    public final TElXMLKeyInfoRSAData invoke(boolean OwnResources)
    {
        TElXMLKeyInfoRSAData result = null;
             Object     obj = invokeObjectFunc(new Object[]{ OwnResources });
             result = (TElXMLKeyInfoRSAData) obj;
        return result;
    }

}

/**
 * Three-argument counterpart used by the provider-aware create.
 */
private static final class create__fpcvirtualclassmethod__FuncType1 extends FpcBaseProcVarType 
{
    public create__fpcvirtualclassmethod__FuncType1(Object instance, String pascalFunctionName, Class[] constructorArgs)
    {
        super(instance, pascalFunctionName, constructorArgs);
    }

    public create__fpcvirtualclassmethod__FuncType1(TMethod meth)
    {
        super(meth);
    }

    public create__fpcvirtualclassmethod__FuncType1()
    {
    }

    public final TElXMLKeyInfoRSAData invoke(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
    {
        TElXMLKeyInfoRSAData result = null;
             Object     obj = invokeObjectFunc(new Object[]{ AOwnResources, Manager, Prov });
             result = (TElXMLKeyInfoRSAData) obj;
        return result;
    }

}


}
