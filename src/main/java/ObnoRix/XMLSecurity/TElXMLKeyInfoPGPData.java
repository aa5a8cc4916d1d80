/*
 * Holds the PGP key information of an XML-signature PGPData element: a key ID and a list of raw
 * key packets, plus optional public or secret key objects and a passphrase. loadFromXML parses an
 * element into the key ID and the packets, and saveToXML writes them back as base64 PGPKeyID and
 * PGPKeyPacket children. update derives the 8-byte key ID from whichever key is set, so it must
 * run after setPublicKey or setSecretKey if saveToXML is to emit that ID. Destroy releases the
 * packets, key ID and passphrase, and also frees the keys when the object owns its resources.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.PGP.TElPGPCustomPublicKey;
import ObnoRix.PGP.TElPGPCustomSecretKey;
import ObnoRix.PGP.TElPGPSecretKey;
import ObnoRix.PGP.TElPGPSecretSubkey;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLKeyInfoPGPData extends TElXMLKeyInfoAsymmetricData
{
    /**
     * When zero, which is the default, saveToXML writes a PGPKeyID child; any other value leaves
     * it out.
     */
    protected short FIncludeDataParam;
    
    protected boolean FIncludeKeyValue;
    
    /**
     * Read first by update; Destroy frees it only when resources are owned.
     */
    protected TElPGPCustomPublicKey FPublicKey;
    
    /**
     * Used by update only when FPublicKey is null, and only if it is a TElPGPSecretKey or
     * TElPGPSecretSubkey.
     */
    protected TElPGPCustomSecretKey FSecretKey;
    
    protected String FPassphrase;
    
    /**
     * Empty until loadFromXML reads a PGPKeyID or update finds a key; update always leaves it 8
     * bytes long.
     */
    protected byte[] FKeyID;
    
    /**
     * Decoded packet bytes in document order; saveToXML re-encodes each one as base64.
     */
    protected TElByteArrayList FKeyPackets;
    
    /**
     * Replaces the key ID and packets with the content of a PGPData element. Both fields are
     * cleared before any check, so a null or rejected element still leaves an empty key ID and no
     * packets.
     */
    protected void loadFromXML(TElXMLDOMNode Element)
    {
        byte[] Buf = new byte[0];
        TElXMLDOMNode Node = null;
        FKeyID = new byte[0];
        FKeyPackets.clear();
        if (Element != null)
        {
            // The && binds tighter than ||, so the element is rejected if it is not a DOM element,
            // if its local name is not PGPData, or if it has neither the xmldsig namespace nor the
            // ds prefix; a ds:PGPData with no namespace therefore passes.
            if (!(Element instanceof TElXMLDOMElement) || (((system.fpc_unicodestr_compare_equal(Element.getLocalName(), "PGPData") != 0) || (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0) && (system.fpc_unicodestr_compare_equal(Element.getPrefix(), "ds") != 0))))
                throw new EElXMLError(725009, "Invalid XML element.");
            try
            {
                Node = Element.getFirstChild();
                while (Node != null)
                {
                    // Only element nodes (type 1) in the xmldsig namespace or with the ds prefix
                    // are examined; text, comments and foreign elements are skipped.
                    if ((Node.getNodeType() == 1) && ((system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0) || (system.fpc_unicodestr_compare_equal(Node.getPrefix(), "ds") == 0)))
                    {
                        // Local names other than PGPKeyID and PGPKeyPacket are ignored; if several
                        // PGPKeyID children appear, the last one decides FKeyID.
                        if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "PGPKeyID") != 0)
                        {
                            if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "PGPKeyPacket") == 0)
                            {
                                Buf = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement)Node));
                                // Packets are appended in document order and duplicates are kept.
                                FKeyPackets.add(Buf);
                            }
                        }
                        else
                        {
                            FKeyID = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement)Node));
                        }
                    }
                    Node = Node.getNextSibling();
                }
            }
            finally
            {
                // Releases the last decoded buffer whether the loop finishes or a decoding step
                // throws.
                byte[][] bufHolder = new byte[1][];
                system.fpc_initialize_array_dynarr(bufHolder, 0);
                byte[][] bufHolder1 = bufHolder;
                bufHolder1[0] = Buf;
                SBUtils.releaseArray(bufHolder1);
                Buf = bufHolder1[0];
            }
        }
        else
            throw new EElXMLError(725003, "No XML element available.");
    }
    
    /**
     * Builds a new PGPData element in the xmldsig namespace and returns it; this method does not
     * insert it into Document, so the caller must place it.
     */
    protected TElXMLDOMNode saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMNode result;
        String s = "";
        TElXMLDOMElement T = null;
        int index = 0;
        if (Document != null)
        {
            result = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "PGPData");
            try
            {
                // The key ID is written from FKeyID as it stands, so update must be called first
                // if it should match the current key.
                if (getIncludeDataParam() == 0)
                {
                    T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "PGPKeyID");
                    s = SBXMLUtils.convertToBase64String(FKeyID);
                    // Without a formatter the text is added and the child appended directly; with
                    // one, the formatter performs the append along with its own layout.
                    if (Formatter == null)
                    {
                        SBXMLUtils.addTextToXMLElement(s, T);
                        result.appendChild(T);
                    }
                    else
                        Formatter.appendElementWithText((TElXMLDOMElement)result, T, s, (short)1);
                }
                index = 0;
                for (index = index; index <= (FKeyPackets.getCount() - 1); index++)
                {
                    T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "PGPKeyPacket");
                    // Going through getKeyPacket keeps its range check; the loop runs zero times
                    // when there are no packets.
                    s = SBXMLUtils.convertToBase64String(getKeyPacket(index));
                    if (Formatter == null)
                    {
                        SBXMLUtils.addTextToXMLElement(s, T);
                        result.appendChild(T);
                    }
                    else
                        Formatter.appendElementWithText((TElXMLDOMElement)result, T, s, (short)1);
                }
            }
            finally
            {
                // Releases the last base64 string even when an exception leaves the loop.
                String[] sHolder = new String[1];
                system.fpc_initialize_array_unicodestring(sHolder, 0);
                String[] sHolder1 = sHolder;
                sHolder1[0] = s;
                SBUtils.releaseString(sHolder1);
                s = sHolder1[0];
            }
        }
        else
        {
            throw new EElXMLError(725002, "No XML document available.");
        }
        return result;
    }
    
    public final int getKeyPacketCount()
    {
        int result = 0;
        result = FKeyPackets.getCount();
        return result;
    }
    
    /**
     * Throws for an index below zero or not less than the count; with two packets, index 2 fails.
     * Returns the array held in the list.
     */
    public final byte[] getKeyPacket(int Index)
    {
        byte[] result = new byte[0];
        if ((Index < 0) || (getKeyPacketCount() <= Index))
            throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
        result = FKeyPackets.getItem(Index);
        return result;
    }
    
    /**
     * Sets the same PGP defaults as the provider-aware constructor; only the base-class setup
     * differs.
     */
    public TElXMLKeyInfoPGPData(boolean OwnResources)
    {
        super(OwnResources);
        FIncludeDataParam = 0;
        FIncludeKeyValue = true;
        FKeyPackets = new TElByteArrayList();
        FPublicKey = null;
        FSecretKey = null;
        FPassphrase = SBStrUtils.EmptyString;
        FKeyID = new byte[0];
    }
    
    /**
     * Hands the provider manager and provider to the base class, then gives the PGP fields the
     * same defaults as the single-argument constructor.
     */
    public TElXMLKeyInfoPGPData(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
    {
        super(AOwnResources, Manager, Prov);
        FIncludeDataParam = 0;
        FIncludeKeyValue = true;
        FKeyPackets = new TElByteArrayList();
        FPublicKey = null;
        FSecretKey = null;
        FPassphrase = SBStrUtils.EmptyString;
        FKeyID = new byte[0];
    }
    
    public void Destroy()
    {
        // Without ownership the keys belong to the caller, so only the references are dropped.
        if (!getOwnResources())
        {
            FPublicKey = null;
            FSecretKey = null;
        }
        else
        {
            Object[] publicKeyHolder = new Object[1];
            publicKeyHolder[0] = FPublicKey;
            SBUtils.freeAndNil(publicKeyHolder);
            FPublicKey = (TElPGPCustomPublicKey)publicKeyHolder[0];
            Object[] secretKeyHolder = new Object[1];
            secretKeyHolder[0] = FSecretKey;
            SBUtils.freeAndNil(secretKeyHolder);
            FSecretKey = (TElPGPCustomSecretKey)secretKeyHolder[0];
        }
        // The packet list is released in both cases, since the constructors create it.
        Object[] keyPacketsHolder = new Object[1];
        keyPacketsHolder[0] = FKeyPackets;
        SBUtils.freeAndNil(keyPacketsHolder);
        FKeyPackets = (TElByteArrayList)keyPacketsHolder[0];
        byte[][] keyIDHolder = new byte[1][];
        system.fpc_initialize_array_dynarr(keyIDHolder, 0);
        byte[][] keyIDHolder1 = keyIDHolder;
        keyIDHolder1[0] = FKeyID;
        SBUtils.releaseArray(keyIDHolder1);
        FKeyID = keyIDHolder1[0];
        String[] passphraseHolder = new String[1];
        system.fpc_initialize_array_unicodestring(passphraseHolder, 0);
        String[] passphraseHolder1 = passphraseHolder;
        passphraseHolder1[0] = FPassphrase;
        SBUtils.releaseString(passphraseHolder1, true);
        FPassphrase = passphraseHolder1[0];
        // Base-class teardown runs last, after this class's fields have been released.
        super.Destroy();
    }
    
    /**
     * Recomputes FKeyID from the current keys. Call it after changing either key and before
     * saveToXML.
     */
    public final void update()
    {
        byte[] keyIdBuffer = new byte[8];
        TElPGPCustomPublicKey pubKey = null;
        Object key;
        // Key ID comes from the public key, or else from the public part of the secret key
        if (FPublicKey == null)
        {
            if (FSecretKey == null)
            {
                key = null;
            }
            else if (!((Object)FSecretKey instanceof TElPGPSecretKey))
            {
                if (!((Object)FSecretKey instanceof TElPGPSecretSubkey))
                    key = null;
                else
                {
                    key = ((TElPGPSecretSubkey)(Object)FSecretKey).getPublicKey();
                }
            }
            else
            {
                key = ((TElPGPSecretKey)(Object)FSecretKey).getPublicKey();
            }
        }
        else
            key = FPublicKey;
        // With no usable key, for example a secret key of another subclass, FKeyID keeps its
        // previous value.
        if (key != null)
        {
            // The key's ID goes into an 8-byte buffer, then FKeyID is resized to 8 and filled from
            // it; an empty FKeyID thus becomes the key's 8-byte ID.
            system.fpc_copy_shallow_array(((TElPGPCustomPublicKey)key).keyID(), keyIdBuffer, -1, -1);
            FKeyID = (byte[])system.fpc_setlength_dynarr_generic(FKeyID, new byte[8], false, true);
            byte[] keyID = FKeyID;
            byte[] keyIDHolder = FKeyID;
            // The length comes from FKeyID after the resize, so exactly 8 bytes are moved.
            SBUtils.sbMove(keyIdBuffer, 0, keyID, 0, keyIDHolder != null ? keyIDHolder.length : 0);
        }
    }
    
    public short getIncludeDataParam()
    {
        short result = 0;
        result = FIncludeDataParam;
        return result;
    }
    
    /**
     * Only zero versus non-zero changes what saveToXML writes.
     */
    public void setIncludeDataParam(short Value)
    {
        FIncludeDataParam = Value;
    }
    
    public boolean getIncludeKeyValue()
    {
        boolean result = false;
        result = FIncludeKeyValue;
        return result;
    }
    
    public void setIncludeKeyValue(boolean Value)
    {
        FIncludeKeyValue = Value;
    }
    
    public TElPGPCustomPublicKey getPublicKey()
    {
        TElPGPCustomPublicKey result = null;
        result = FPublicKey;
        return result;
    }
    
    /**
     * Stores the reference only: FKeyID is not recomputed until update runs, and with owned
     * resources Destroy frees whichever key is set at that time.
     */
    public void setPublicKey(TElPGPCustomPublicKey Value)
    {
        FPublicKey = Value;
    }
    
    public TElPGPCustomSecretKey getSecretKey()
    {
        TElPGPCustomSecretKey result = null;
        result = FSecretKey;
        return result;
    }
    
    /**
     * Like setPublicKey, this only stores the reference; update and Destroy act on it later.
     */
    public void setSecretKey(TElPGPCustomSecretKey Value)
    {
        FSecretKey = Value;
    }
    
    public String getPassphrase()
    {
        String result = "";
        result = FPassphrase;
        return result;
    }
    
    public void setPassphrase(String Value)
    {
        FPassphrase = Value;
    }
    
    /**
     * Returns the stored array itself, so changes made through it also change what saveToXML
     * writes.
     */
    public byte[] getKeyID()
    {
        byte[] result = new byte[0];
        result = FKeyID;
        return result;
    }
    
    /**
     * Does no field setup, so the fields keep Java defaults, with FKeyPackets null, until
     * something assigns them.
     */
    public TElXMLKeyInfoPGPData()
    {
    }
    
    /**
     * Ignores cls and always builds this class through the single-argument constructor.
     */
    public static TElXMLKeyInfoPGPData create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> cls, boolean OwnResources)
    {
        TElXMLKeyInfoPGPData result;
        Object unused = null;
        result = new TElXMLKeyInfoPGPData(OwnResources);
        return result;
    }
    
    /**
     * Creates an instance through an invoker bound to cls and to the method name
     * create__fpcvirtualclassmethod__ with parameter types Class and boolean, so the call is
     * resolved against cls rather than fixed to this class.
     */
    public static TElXMLKeyInfoPGPData create(Class<? extends TElXMLKeyInfoData> cls, boolean OwnResources)
    {
        TElXMLKeyInfoPGPData result;
        CreateInvokerOwnResources invoker = new CreateInvokerOwnResources();
        Object unused = null;
        Class[] argTypes = new Class[2];
        Class[] argTypes1 = argTypes;
        argTypes1[0] = Class.class;
        argTypes1[1] = boolean.class;
        ((CreateInvokerOwnResources)new CreateInvokerOwnResources(cls, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(invoker);
        result = ((CreateInvokerOwnResources)invoker).invoke(OwnResources);
        return result;
    }
    
    /**
     * Ignores cls and builds this class through the provider-aware constructor.
     */
    public static TElXMLKeyInfoPGPData create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> cls, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
    {
        TElXMLKeyInfoPGPData result;
        Object unused = null;
        result = new TElXMLKeyInfoPGPData(AOwnResources, Manager, Prov);
        return result;
    }
    
    /**
     * Same dispatch as the two-argument create, but bound to the four-parameter
     * create__fpcvirtualclassmethod__.
     */
    public static TElXMLKeyInfoPGPData create(Class<? extends TElXMLKeyInfoData> cls, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
    {
        TElXMLKeyInfoPGPData result;
        CreateInvokerFull invoker = new CreateInvokerFull();
        Object unused = null;
        Class[] argTypes = new Class[4];
        Class[] argTypes1 = argTypes;
        argTypes1[0] = Class.class;
        argTypes1[1] = boolean.class;
        argTypes1[2] = TElCustomCryptoProviderManager.class;
        argTypes1[3] = TElCustomCryptoProvider.class;
        ((CreateInvokerFull)new CreateInvokerFull(cls, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(invoker);
        result = ((CreateInvokerFull)invoker).invoke(AOwnResources, Manager, Prov);
        return result;
    }
    
    public static void fpc_init_typed_consts_helper()
    {
    }
    
    /**
     * Runs the empty helper once when the class is loaded.
     */
    static 
    {
        fpc_init_typed_consts_helper();
    }
    
    /**
     * Typed wrapper that packs OwnResources into an Object array for invokeObjectFunc and casts
     * the result back to this class.
     */
    private static final class CreateInvokerOwnResources extends FpcBaseProcVarType
    {
        public CreateInvokerOwnResources(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }
        
        public CreateInvokerOwnResources(TMethod meth)
        {
            super(meth);
        }
        
        public CreateInvokerOwnResources()
        {
        }
        
        public final TElXMLKeyInfoPGPData invoke(boolean OwnResources)
        {
            TElXMLKeyInfoPGPData result = null;
            Object[] args = new Object[1];
            args[0] = OwnResources;
            result = (TElXMLKeyInfoPGPData)invokeObjectFunc(args);
            return result;
        }
    }

    /**
     * Typed wrapper that packs the ownership flag, manager and provider, in that order, for
     * invokeObjectFunc and casts the result back.
     */
    private static final class CreateInvokerFull extends FpcBaseProcVarType
    {
        public CreateInvokerFull(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }
        
        public CreateInvokerFull(TMethod meth)
        {
            super(meth);
        }
        
        public CreateInvokerFull()
        {
        }
        
        public final TElXMLKeyInfoPGPData invoke(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
        {
            TElXMLKeyInfoPGPData result = null;
            Object[] args = new Object[3];
            Object[] args1 = args;
            args1[0] = AOwnResources;
            args1[1] = Manager;
            args1[2] = Prov;
            result = (TElXMLKeyInfoPGPData)invokeObjectFunc(args);
            return result;
        }
    }
}
