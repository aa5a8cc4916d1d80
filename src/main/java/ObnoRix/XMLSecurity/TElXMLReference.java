/*
 * Models one XML signature Reference: it reads and writes the Reference element, holds its
 * transform chain, digest method, optional GOST R 34.11 parameters and digest value, and computes
 * that digest from data the caller attaches. The caller attaches exactly the source it wants
 * through the URI data, URI node, URI node set or URI stream setters, then calls
 * updateDigestValue. updateDigestValue builds a hash function and lets processData choose the
 * first source present, run it through the transform chain and feed the hash. loadFromXML and
 * saveToXML move the same fields to and from the DOM, and clear resets them between uses.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStream;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.system;

/**
 * The transform chain and the digest parameters belong to this object and are freed in Destroy.
 * The attached URI node, node set and stream are only referenced.
 */
public class TElXMLReference extends TElXMLCustomElement 
{
   
    /**
     * Starts with SHA-1, an empty digest, no URI attribute and no data source. The transform chain
     * is already built by its field initializer.
     */
    public TElXMLReference() {
      super();
      FDigestMethod = SBXMLSec.xdmSHA1;
      FDigestValue = new byte[] {
      };
      FDigestMethodParameters = null;
      FID = SBXMLDefs.EmptyXMLString;
      FURI = SBXMLDefs.EmptyXMLString;
      FRefType = SBXMLDefs.EmptyXMLString;
      FURIData = new byte[] {
      };
      FURINode = null;
      FURINodes = null;
      FURIStream = null;
      FURIStreamOffset = 0;
      FURIStreamCount = 0;
      FHasURI = false;
      FURIDataFlag = false;
    }

    /**
     * The parameters are replaced only when the method really changes, so setting the same method
     * keeps any loaded GOST parameters. After a change to any method other than GOST, the
     * parameters are null.
     */
    public final void setDigestMethod(short Value) {
      if (FDigestMethod != Value) {
        FDigestMethod = Value;
        Object[] os = new Object[] { FDigestMethodParameters };
        SBUtils.freeAndNil(os);
        FDigestMethodParameters = (TElXMLAlgorithmParameters) os[0];
        if (FDigestMethod == SBXMLSec.xdmGOST) {
          FDigestMethodParameters = new TElXMLGOSTR3411Parameters();
        }
      }
    }

    /**
     * Stores a clone of the array, so later edits to the caller's array do not change the stored
     * digest.
     */
    public final void setDigestValue(byte[] Value) {
      FDigestValue = SBUtils.cloneArray(Value);
    }

    /**
     * Any call marks the URI as present, even with an empty string. saveToXML then writes URI=""
     * rather than leaving the attribute out.
     */
    public final void setURI(String Value) {
      FURI = Value;
      FHasURI = true;
    }

    /**
     * The flag lets an empty array count as a real source: isURIResolved reports true and
     * processData hashes the transformed empty data instead of failing.
     */
    public final void setURIData(byte[] Value) {
      FURIData = Value;
      FURIDataFlag = true;
    }

    /**
     * Turning the URI off also wipes its text. Turning it on keeps the current text.
     */
    public final void setHasURI(boolean Value) {
      FHasURI = Value;
      if (!FHasURI) {
        FURI = SBXMLDefs.EmptyXMLString;
      }
    }

    /**
     * A digest method code from SBXMLSec, mapped to and from the Algorithm URI and to the hash
     * algorithm.
     */
    protected short FDigestMethod;

    protected byte[] FDigestValue;

    /**
     * Non-null only for GOST: set by setDigestMethod or loadFromXML, and written as a child of
     * DigestMethod.
     */
    protected TElXMLAlgorithmParameters FDigestMethodParameters;

    protected String FID;

    protected String FURI;

    protected String FRefType;

    /**
     * Tells an absent URI attribute apart from a present but empty one, which have the same empty
     * FURI.
     */
    protected boolean FHasURI;

    /**
     * Bytes to digest. Non-empty data wins over every other source in processData.
     */
    protected byte[] FURIData;

    /**
     * Single node to digest. It is used when there is no non-empty URI data.
     */
    protected TElXMLDOMNode FURINode;

    /**
     * Node set whose members are transformed and hashed one after another.
     */
    protected TElXMLNodeSet FURINodes;

    /**
     * Stream source. Only the slice from FURIStreamOffset is read.
     */
    protected TElStream FURIStream;

    protected long FURIStreamOffset;

    /**
     * Bytes to read from the offset. Zero or a value beyond the end means read to the end of the
     * stream.
     */
    protected long FURIStreamCount;

    /**
     * Set only by setURIData. It marks explicitly given data, even if empty, as a source.
     */
    protected boolean FURIDataFlag;

    protected TElXMLTransformChain FTransformChain = new TElXMLTransformChain("");

    /**
     * The node, node set and stream are only dropped, not freed, since this object does not own
     * them.
     */
    public void Destroy() {
      Object[] os = new Object[] { FTransformChain };
      SBUtils.freeAndNil(os);
      FTransformChain = (TElXMLTransformChain) os[0];
      Object[] os1 = new Object[] { FDigestMethodParameters };
      SBUtils.freeAndNil(os1);
      FDigestMethodParameters = (TElXMLAlgorithmParameters) os1[0];
      byte[][] bs = new byte[][] { FDigestValue };
      SBUtils.releaseArray(bs);
      FDigestValue = bs[0];
      byte[][] bs1 = new byte[][] { FURIData };
      SBUtils.releaseArray(bs1);
      FURIData = bs1[0];
      String[] ss = new String[] { FID };
      SBUtils.releaseString(ss);
      FID = ss[0];
      String[] ss1 = new String[] { FURI };
      SBUtils.releaseString(ss1);
      FURI = ss1[0];
      String[] ss2 = new String[] { FRefType };
      SBUtils.releaseString(ss2);
      FRefType = ss2[0];
      FURINode = null;
      FURINodes = null;
      FURIStream = null;
      super.Destroy();
    }

    /**
     * The default chain made by the new instance is freed before the cloned chain takes its place.
     * The node, node set and stream references are assigned directly, so the clone shares them
     * with this object.
     */
    public final TElXMLReference clone_2() {
      TElXMLReference result = null;
      result = new TElXMLReference();
      Object[] os = new Object[] { result.FTransformChain };
      SBUtils.freeAndNil(os);
      result.FTransformChain = (TElXMLTransformChain) os[0];
      result.FTransformChain = FTransformChain.cloneTransforms("");
      result.FID = getID();
      result.FURI = getURI();
      result.FRefType = getRefType();
      result.FHasURI = getHasURI();
      result.FURIDataFlag = FURIDataFlag;
      result.FDigestMethod = getDigestMethod();
      result.FDigestValue = SBUtils.cloneArray(getDigestValue());
      if (FDigestMethodParameters != null) {
        result.FDigestMethodParameters = FDigestMethodParameters.clone_2();
      }
      result.FURIData = SBUtils.cloneArray(getURIData());
      result.FURINode = getURINode();
      result.FURINodes = getURINodes();
      result.FURIStream = getURIStream();
      result.FURIStreamOffset = getURIStreamOffset();
      result.FURIStreamCount = getURIStreamCount();
      return result;
    }

    /**
     * Restores the constructor state, but keeps the chain object and only empties it.
     */
    public void clear() {
      super.clear();
      FTransformChain.clear();
      FDigestMethod = SBXMLSec.xdmSHA1;
      FDigestValue = new byte[] {
      };
      Object[] os = new Object[] { FDigestMethodParameters };
      SBUtils.freeAndNil(os);
      FDigestMethodParameters = (TElXMLAlgorithmParameters) os[0];
      FID = SBXMLDefs.EmptyXMLString;
      FURI = SBXMLDefs.EmptyXMLString;
      FRefType = SBXMLDefs.EmptyXMLString;
      FURIData = new byte[] {
      };
      FURINode = null;
      FURINodes = null;
      FURIStream = null;
      FURIStreamOffset = 0;
      FURIStreamCount = 0;
      FHasURI = false;
      FURIDataFlag = false;
    }

    /**
     * Clearing first stops values from an earlier load from surviving when optional parts are
     * absent here. Only the local name is checked, not the namespace.
     */
    public void loadFromXML(TElXMLDOMElement Element) {
      TElXMLDOMElement T;
      String s = "";
      clear();
      if (Element == null) {
        throw new EElXMLError(725003, "No XML element available.");
      }
      if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Reference") != 0) {
        throw new EElXMLError(725009, "Invalid XML element.");
      }
      super.FXMLElement = Element;
      setID(Element.getAttribStrings("Id"));
      FRefType = Element.getAttribStrings("Type");
      FURI = Element.getAttribStrings("URI");
      // An empty URI string may come from a missing attribute or from URI="", so the attribute
      // node itself decides FHasURI.
      if ((FURI == null ? 0 : FURI.length()) == 0) {
        FHasURI = !(Element.getAttributeNode("URI") == null);
      }
      else {
        FHasURI = true;
      }
      // Transforms is optional. DigestMethod and DigestValue are required and raise error 725010
      // when missing.
      T = SBXMLSec.findChildElementSig(Element, "Transforms");
      if (T != null) {
        FTransformChain.loadFromXML(T);
      }
      T = SBXMLSec.findChildElementSig(Element, "DigestMethod");
      if (T != null) {
        FDigestMethod = SBXMLSec.uriToDigestMethod(T.getAttribStrings("Algorithm"));
        if (FDigestMethod == SBXMLSec.xdmGOST) {
          FDigestMethodParameters = new TElXMLGOSTR3411Parameters();
        }
        // A ParametersR3411 child is accepted only when the Algorithm mapped to GOST, because only
        // then do GOST parameters exist to load into.
        T = SBXMLUtils.findChildElement(T, "ParametersR3411", "urn:ietf:params:xml:ns:cpxmlsec", "cpxmlsec");
        if (T != null) {
          if (!(FDigestMethodParameters instanceof TElXMLGOSTR3411Parameters)) {
            throw new EElXMLError(725009, "Invalid XML element.");
          }
          ((TElXMLCustomElement) FDigestMethodParameters).loadFromXML(T);
        }
      }
      else {
        throw new EElXMLError(725010, "XML element '%s' not found.", "Reference\\DigestMethod");
      }
      T = SBXMLSec.findChildElementSig(Element, "DigestValue");
      if (T != null) {
        // The text is base64-decoded into the digest. The temporary string is released even when
        // decoding fails.
        s = SBXMLUtils.getTextFromXMLElement(T);
        try {
          FDigestValue = SBXMLUtils.convertFromBase64String(s);
        }
        finally {
          String[] ss = new String[] { s };
          SBUtils.releaseString(ss);
          s = ss[0];
        }
      }
      else {
        throw new EElXMLError(725010, "XML element '%s' not found.", "Reference\\DigestValue");
      }
    }

    /**
     * Children are written in the order Transforms, DigestMethod, DigestValue. Attributes are
     * written only when set, except URI, which follows FHasURI. With a formatter, the formatter
     * places each child. Without one, plain appendChild is used.
     */
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
      TElXMLDOMElement result = null;
      TElXMLDOMElement Res;
      TElXMLDOMElement T;
      TElXMLDOMElement T2 = null;
      if (Document == null) {
        throw new EElXMLError(725002, "No XML document available.");
      }
      Res = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "Reference");
      super.FXMLElement = Res;
      if ((FID == null ? 0 : FID.length()) > 0) {
        Res.setAttribStrings("Id", FID);
      }
      if ((FRefType == null ? 0 : FRefType.length()) > 0) {
        Res.setAttribStrings("Type", FRefType);
      }
      if (FHasURI) {
        Res.setAttribStrings("URI", FURI);
      }
      // An empty chain produces no Transforms element at all.
      if (FTransformChain.getCount() > 0) {
        if (Formatter == null) {
          Res.appendChild(FTransformChain.saveToXML(Document, Formatter));
        }
        else {
          Formatter.appendElement(Res, FTransformChain, Document);
        }
      }
      T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
      T.setAttribStrings("Algorithm", SBXMLSec.digestMethodToURI(FDigestMethod));
      if (Formatter == null) {
        Res.appendChild(T);
      }
      else {
        Formatter.appendElement(Res, T);
      }
      // The parameters go inside the DigestMethod element still held in T, so this must run before
      // T is reused for DigestValue.
      if (FDigestMethodParameters != null) {
        if (Formatter == null) {
          T2 = ((TElXMLCustomElement) FDigestMethodParameters).saveToXML(Document);
          if (T2 != null) {
            T.appendChild(T2);
          }
        }
        else {
          Formatter.appendElement(T, FDigestMethodParameters, Document);
        }
      }
      // An empty digest is written as an empty base64 text.
      T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "DigestValue");
      {
        if (Formatter == null) {
          SBXMLUtils.addTextToXMLElement(SBXMLUtils.convertToBase64String(FDigestValue), T);
          Res.appendChild(T);
        }
        else {
          Formatter.appendElementWithText(Res, T, SBXMLUtils.convertToBase64String(FDigestValue), (short) 1);
        }
      }
      result = Res;
      return result;
    }

    /**
     * True when any source is present: a node, non-empty data, the explicit-data flag, a node set
     * or a stream.
     */
    public final boolean isURIResolved() {
      boolean result = false;
      result = ((getURINode() == null) && ((getURIData() == null ? 0 : getURIData().length) <= 0) && !FURIDataFlag && (getURINodes() == null) && (getURIStream() == null)) == false;
      return result;
    }

    public final void processData(TElHashFunction HashFunc) {
      // Uses canonicalization method 1 for every transform step.
      processData(HashFunc, (short) 1);
    }

    /**
     * Sources are tried in this order: non-empty data, node, node set, stream, then empty data
     * marked by the flag. With no source, error 725505 is raised. The transformed output is fed to
     * HashFunc, and the caller finishes the hash.
     */
    public final void processData(TElHashFunction HashFunc, short CanonicalizationMethod) {
      byte[] Buf = new byte[0];
      long Size;
      int I;
      try {
        if ((getURIData() == null ? 0 : getURIData().length) > 0) {
          Buf = getTransformChain().transformData(getURIData(), CanonicalizationMethod);
        }
        else {
          if (getURINode() == null) {
            if (getURINodes() != null) {
              // each node of the set is hashed separately
              for (I = 0; I <= getURINodes().getCount() - 1; I++) {
                Buf = getTransformChain().transformData(getURINodes().getNode(I), CanonicalizationMethod);
                HashFunc.update(Buf, 0, Buf == null ? 0 : Buf.length);
              }
              // Returning here skips the empty-output check and the final update, since each node
              // was already hashed.
              return;
            }
            else {
              if (getURIStream() == null) {
                if ((getURIData() == null ? 0 : getURIData().length) == 0 && FURIDataFlag) {
                  Buf = getTransformChain().transformData(getURIData(), CanonicalizationMethod);
                }
                else {
                  throw new EElXMLSecurityError(725505, "Reference requires a context");
                }
              }
              else {
                // The stream is positioned first, so Size counts only the bytes after the offset.
                FURIStream.setPosition(FURIStreamOffset);
                // The slice is capped by FURIStreamCount when it is positive. For example, length
                // 1000 and offset 200 give 800 remaining bytes. A count of 300 reads 300 bytes,
                // while a count of 0 or 900 reads all 800.
                Size = FURIStream.getLength() - FURIStream.getPosition();
                if (FURIStreamCount > 0 && FURIStreamCount < Size) {
                  Size = FURIStreamCount;
                }
                // Without transforms, the stream slice is hashed directly, so large streams are
                // not copied into memory.
                if (getTransformChain().getCount() == 0) {
                  // With no transforms the slice goes straight into the hash.
                  HashFunc.updateStream(FURIStream, Size);
                  return;
                }
                else {
                  // With transforms, the slice is buffered in memory.
                  Buf = new byte[(int) Size];
                  FURIStream.read(Buf, 0, (int) Size);
                  Buf = getTransformChain().transformData(Buf, CanonicalizationMethod);
                }
              }
            }
          }
          else {
            Buf = getTransformChain().transformData(getURINode(), CanonicalizationMethod);
          }
        }
        // Empty output is an error only for the data source without the flag. For example,
        // non-empty URI data whose transforms yield nothing fails. A node source and the flagged
        // empty data may hash an empty result.
        if ((Buf == null ? 0 : Buf.length) <= 0 && !FURIDataFlag && (getURINode() == null) && (getURIStream() == null)) {
          throw new EElXMLSecurityError(725506, "Transform chain returned no data");
        }
        HashFunc.update(Buf, 0, Buf == null ? 0 : Buf.length);
      }
      finally {
        byte[][] bs = new byte[][] { Buf };
        SBUtils.releaseArray(bs);
        Buf = bs[0];
      }
    }

    public final void updateDigestValue() {
      updateDigestValue(null, null);
    }

    /**
     * The hash algorithm comes from the digest method. The GOST parameters, when present, supply
     * provider parameters. The finished hash replaces FDigestValue, and the hash function and
     * Params are freed even if processing throws.
     */
    public final void updateDigestValue(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
      TElCPParameters Params = null;
      TElHashFunction HashFunc;
      Params = null;
      if (FDigestMethodParameters != null) {
        Params = FDigestMethodParameters.getCryptoProviderParameters();
      }
      HashFunc = new TElHashFunction(SBXMLSec.digestMethodToHashAlgorithm(FDigestMethod), Params, Manager, Prov);
      try {
        processData(HashFunc);
        FDigestValue = HashFunc.finish();
      }
      finally {
        Object[] os = new Object[] { HashFunc };
        SBUtils.freeAndNil(os);
        HashFunc = (TElHashFunction) os[0];
        Object[] os1 = new Object[] { Params };
        SBUtils.freeAndNil(os1);
        Params = (TElCPParameters) os1[0];
      }
    }

    /**
     * Mode 1 re-digests certain prefixed elements. Mode 2 re-digests with old-mode base64
     * decoding. Any other mode leaves the digest unchanged.
     */
    public final void updateDigestValue(int Mode) {
      updateDigestValue(Mode, null, null);
    }

    public final void updateDigestValue(int Mode, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
      byte[] Buf = new byte[0];
      TElXMLDOMElement Element = null;
      TElXMLDOMNode Node = null;
      int I;
      boolean Found;
      Buf = new byte[0];
      try {
      if (Mode == 1) {
        // Mode 1 acts only when the source is a node that is an element and no data is set. The
        // element also needs a prefix and a namespace URI from getCurrentNSURI(""). It must have
        // either a URI on the reference or a parent that is not the document. In every other case
        // the digest is left as it is.
        if ((getURIData() == null ? 0 : getURIData().length) == 0 && getURINode() != null && getURINode() instanceof TElXMLDOMElement) 
        {
            if ((getURINode().getPrefix() == null ? 0 : getURINode().getPrefix().length()) > 0 && (((TElXMLDOMElement) getURINode()).getCurrentNSURI("") == null ? 0 : ((TElXMLDOMElement) getURINode()).getCurrentNSURI("").length()) > 0 && ((FURI == null ? 0 : FURI.length()) > 0 || !(getURINode().getParentNode() instanceof TElXMLDOMDocument))) 
            {
              // digest a standalone copy of the prefixed element, bound to its namespace URI
              Element = getURINode().getOwnerDocument().createElementNS(((TElXMLDOMElement) getURINode()).getCurrentNSURI(""), getURINode().getLocalName());
              // The copy takes every attribute and a deep clone of every child. Its name comes
              // from the local name alone, so it carries no prefix.
              for (I = 0; I <= ((ArrayList) ((TElXMLDOMElement) getURINode()).getAttributes()).getCount() - 1; I++) 
              {
                ((ArrayList) Element.getAttributes()).add(((TElXMLDOMElement) getURINode()).getAttributes().getItem(I).cloneNode(true));
              }
              Node = getURINode().getFirstChild();
              while (Node != null) {
                Element.appendChild(Node.cloneNode(true));
                Node = Node.getNextSibling();
              }
              try {
                // The original parent is passed along with the copy, so the transforms see the
                // same context as the real node.
                Buf = getTransformChain().transformData(Element, getURINode().getParentNode(), (short) 1);
              }
              finally {
                Object[] os = new Object[] { Node };
                SBUtils.freeAndNil(os);
                Node = (TElXMLDOMNode) os[0];
              }
              // This path hashes through calculateDigest and does not go through processData. An
              // empty transform result is always rejected here.
              if ((Buf == null ? 0 : Buf.length) > 0) {
                FDigestValue = SBXMLSec.calculateDigest(Buf, FDigestMethod, Manager, Prov);
              }
              else {
                throw new EElXMLSecurityError(725506, "Transform chain returned no data");
              }
            } 
        } 
      }
      else if (Mode == 2) {
        // recompute the digest with base64 transforms switched to the old mode
        Found = false;
        // Every base64 transform in the chain is switched to old mode. If there are none, the
        // digest is left unchanged.
        for (I = 0; I <= FTransformChain.getCount() - 1; I++) {
          if (FTransformChain.getTransform(I) instanceof TElXMLBase64Transform) {
            ((TElXMLBase64Transform) FTransformChain.getTransform(I)).setOldMode(true);
            Found = true;
          }
        }
        if (Found) {
          try {
            updateDigestValue(Manager, Prov);
          }
          finally {
            // Old mode is switched off again even if hashing throws, so later digests use normal
            // decoding.
            for (I = 0; I <= FTransformChain.getCount() - 1; I++) {
              if (FTransformChain.getTransform(I) instanceof TElXMLBase64Transform) {
                ((TElXMLBase64Transform) FTransformChain.getTransform(I)).setOldMode(false);
              }
            }
          }
        }
      }
      }
      finally {
        byte[][] bs = new byte[][] { Buf };
        SBUtils.releaseArray(bs);
        Buf = bs[0];
      }
    }

    public TElXMLTransformChain getTransformChain() {
      TElXMLTransformChain result = null;
      result = FTransformChain;
      return result;
    }

    public short getDigestMethod() {
      short result = 0;
      result = FDigestMethod;
      return result;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getDigestValue() {
      byte[] result = new byte[0];
      result = FDigestValue;
      return result;
    }

    public TElXMLAlgorithmParameters getDigestMethodParameters() {
      TElXMLAlgorithmParameters result = null;
      result = FDigestMethodParameters;
      return result;
    }

    public String getID() {
      String result = "";
      result = FID;
      return result;
    }

    public void setID(String Value) {
      FID = Value;
    }

    public String getURI() {
      String result = "";
      result = FURI;
      return result;
    }

    public String getRefType() {
      String result = "";
      result = FRefType;
      return result;
    }

    public void setRefType(String Value) {
      FRefType = Value;
    }

    public boolean getHasURI() {
      boolean result = false;
      result = FHasURI;
      return result;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getURIData() {
      byte[] result = new byte[0];
      result = FURIData;
      return result;
    }

    public TElXMLDOMNode getURINode() {
      TElXMLDOMNode result = null;
      result = FURINode;
      return result;
    }

    public void setURINode(TElXMLDOMNode Value) {
      FURINode = Value;
    }

    public TElXMLNodeSet getURINodes() {
      TElXMLNodeSet result = null;
      result = FURINodes;
      return result;
    }

    public void setURINodes(TElXMLNodeSet Value) {
      FURINodes = Value;
    }

    public TElStream getURIStream() {
      TElStream result = null;
      result = FURIStream;
      return result;
    }

    public void setURIStream(TElStream Value) {
      FURIStream = Value;
    }

    public long getURIStreamOffset() {
      long result = 0;
      result = FURIStreamOffset;
      return result;
    }

    public void setURIStreamOffset(long Value) {
      FURIStreamOffset = Value;
    }

    public long getURIStreamCount() {
      long result = 0;
      result = FURIStreamCount;
      return result;
    }

    /**
     * Zero means read to the end of the stream. See processData.
     */
    public void setURIStreamCount(long Value) {
      FURIStreamCount = Value;
    }

    public static void fpc_init_typed_consts_helper() {
      
    }

    static {
      // The helper is empty, so loading the class does nothing else.
      fpc_init_typed_consts_helper();
    }

}
