/*
 * Holds the parameters of a Diffie-Hellman public key as raw byte arrays and converts them to and
 * from an XML-DSig KeyValue element that wraps an XML Encryption DHKeyValue child. loadFromXML
 * clears all six fields, fills them from the base64 text of the recognised children, and requires
 * a non-empty public key. saveToXML encodes each field with toCryptoBinary and base64, then writes
 * only the non-empty ones, either directly or through a formatter. Destroy releases each array
 * before the parent's teardown, and the static create methods build instances by reflective
 * dispatch through two private wrappers.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLKeyInfoDHData extends TElXMLKeyInfoAsymmetricData {
   /**
    * FP through FPgenCounter map one-to-one to the P, Q, Generator, Public, Seed and PgenCounter
    * children, matched by local name. A field stays empty when loadFromXML finds no such child.
    */
   protected byte[] FP;
   protected byte[] FQ;
   protected byte[] FGenerator;
   protected byte[] FPublicKey;
   protected byte[] FSeed;
   protected byte[] FPgenCounter;

   /**
    * Starts every field as an empty array rather than null, so the getters return zero-length data
    * before any load.
    */
   public TElXMLKeyInfoDHData(boolean OwnResources) {
      super(OwnResources);
      FP = new byte[0];
      FQ = new byte[0];
      FGenerator = new byte[0];
      FPublicKey = new byte[0];
      FSeed = new byte[0];
      FPgenCounter = new byte[0];
   }

   /**
    * Uses the same empty-array start as the other constructor; Manager and Prov are only passed on
    * to the parent.
    */
   public TElXMLKeyInfoDHData(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
      super(AOwnResources, Manager, Prov);
      FP = new byte[0];
      FQ = new byte[0];
      FGenerator = new byte[0];
      FPublicKey = new byte[0];
      FSeed = new byte[0];
      FPgenCounter = new byte[0];
   }

   @Override
   public void Destroy() {
      // Each array goes through a one-element holder because releaseArray works on the holder and
      // may replace its slot; the slot's final value is written back to the field. The parent's
      // Destroy runs last, after all six arrays.
      byte[][] pHolder = new byte[][]{FP};
      SBUtils.releaseArray(pHolder);
      FP = pHolder[0];
      byte[][] qHolder = new byte[][]{FQ};
      SBUtils.releaseArray(qHolder);
      FQ = qHolder[0];
      byte[][] generatorHolder = new byte[][]{FGenerator};
      SBUtils.releaseArray(generatorHolder);
      FGenerator = generatorHolder[0];
      byte[][] publicKeyHolder = new byte[][]{FPublicKey};
      SBUtils.releaseArray(publicKeyHolder);
      FPublicKey = publicKeyHolder[0];
      byte[][] seedHolder = new byte[][]{FSeed};
      SBUtils.releaseArray(seedHolder);
      FSeed = seedHolder[0];
      byte[][] pgenCounterHolder = new byte[][]{FPgenCounter};
      SBUtils.releaseArray(pgenCounterHolder);
      FPgenCounter = pgenCounterHolder[0];
      super.Destroy();
   }

   @Override
   protected void loadFromXML(TElXMLDOMNode Element) {
      byte[] Buf = new byte[0];
      TElXMLDOMElement T = null;
      TElXMLDOMNode Node = null;
      // Clears all six fields first, so values from an earlier load never survive, even when this
      // call later throws.
      this.FP = new byte[0];
      this.FQ = new byte[0];
      this.FGenerator = new byte[0];
      this.FPublicKey = new byte[0];
      this.FSeed = new byte[0];
      this.FPgenCounter = new byte[0];
      if(Element != null) {
         // Because && binds tighter than ||, the element passes when it is a KeyValue element in
         // the XML-DSig namespace or, failing the namespace, has the ds prefix. A non-element node
         // or another local name is rejected.
         if(!(Element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(Element.getLocalName(), "KeyValue") != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0 && system.fpc_unicodestr_compare_equal(Element.getPrefix(), "ds") != 0) {
            throw new EElXMLError(725009, "Invalid XML element.");
         } else {
            // If the lookup returns null, the else branch raises an error naming DHKeyValue.
            T = SBXMLSec.findChildElementEnc((TElXMLDOMElement)Element, "DHKeyValue");
            if(T != null) {
               try {
                  Node = T.getFirstChild();

                  while(true) {
                     if(Node == null) {
                        break;
                     }

                     // An element child is accepted when either its namespace or its prefix is
                     // xenc, and it is base64-decoded from its strict text before its name is
                     // checked. A repeated name overwrites the earlier value, so with two P
                     // children the last one wins.
                     if(Node.getNodeType() == 1 && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2001/04/xmlenc#") == 0 || system.fpc_unicodestr_compare_equal(Node.getPrefix(), "xenc") == 0)) {
                        Buf = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement)Node));
                        if(system.fpc_unicodestr_compare_equal(Node.getLocalName(), "P") == 0) {
                           this.FP = Buf;
                        } else if(system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Q") == 0) {
                           this.FQ = Buf;
                        } else if(system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Generator") == 0) {
                           this.FGenerator = Buf;
                        } else if(system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Public") == 0) {
                           this.FPublicKey = Buf;
                        } else if(system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Seed") == 0) {
                           this.FSeed = Buf;
                        } else {
                           // An xenc-qualified child with any other local name is an error; it is
                           // not skipped.
                           if(system.fpc_unicodestr_compare_equal(Node.getLocalName(), "PgenCounter") != 0) {
                              throw new EElXMLError(725009, "Invalid XML element.");
                           }

                           this.FPgenCounter = Buf;
                        }
                     } else if(Node.getNodeType() != 3 && Node.getNodeType() != 8) {
                        throw new EElXMLError(725008, "Invalid XML node.");
                     }

                     Node = Node.getNextSibling();
                  }
               } finally {
                  SBUtils.releaseArray(new byte[][]{Buf});
               }

               // A DH key value without a public key is rejected
               if((this.FPublicKey == null? 0 : this.FPublicKey.length) <= 0) {
                  throw new EElXMLError(725009, "Invalid XML element.");
               }
            } else {
               throw new EElXMLError(725010, "XML element \'%s\' not found.", "DHKeyValue");
            }
         }
      } else {
         throw new EElXMLError(725003, "No XML element available.");
      }
   }

   @Override
   protected TElXMLDOMNode saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
      String SP = "";
      String SQ = "";
      String SGenerator = "";
      String SPublic = "";
      String SSeed = "";
      String SPgenCounter = "";
      TElXMLDOMNode result = null;
      TElXMLDOMElement DHKeyValue = null;
      TElXMLDOMElement Element = null;
      if(Document != null) {
         try {
            // All six strings are built before any element exists, each as base64 of
            // toCryptoBinary of its field. The fixed order of the blocks below sets the child
            // order: P, Q, Generator, Public, Seed, PgenCounter.
            SP = SBXMLUtils.convertToBase64String(SBXMLSec.toCryptoBinary(this.FP));
            SQ = SBXMLUtils.convertToBase64String(SBXMLSec.toCryptoBinary(this.FQ));
            SGenerator = SBXMLUtils.convertToBase64String(SBXMLSec.toCryptoBinary(this.FGenerator));
            SPublic = SBXMLUtils.convertToBase64String(SBXMLSec.toCryptoBinary(this.FPublicKey));
            SSeed = SBXMLUtils.convertToBase64String(SBXMLSec.toCryptoBinary(this.FSeed));
            SPgenCounter = SBXMLUtils.convertToBase64String(SBXMLSec.toCryptoBinary(this.FPgenCounter));
            result = (TElXMLDOMNode)Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "KeyValue");
            DHKeyValue = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#", "DHKeyValue");
            // With a formatter, result is pushed before the children are added and popped before
            // DHKeyValue is appended to it, so push and pop stay paired on this path.
            if(Formatter != null) {
               Formatter.push((TElXMLDOMElement)result);
            }

            // A field whose encoded string comes out empty gets no element at all; the same test
            // guards each of the six blocks.
            if((SP == null? 0 : SP.length()) > 0) {
               Element = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#", "P");
               // Without a formatter, the text is added and the child appended directly; with one,
               // the formatter does both into DHKeyValue.
               if(Formatter == null) {
                  SBXMLUtils.addTextToXMLElement(SP, Element);
                  DHKeyValue.appendChild(Element);
               } else {
                  Formatter.appendElementWithText(DHKeyValue, Element, SP, (short)1);
               }
            }

            if((SQ == null? 0 : SQ.length()) > 0) {
               Element = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#", "Q");
               if(Formatter == null) {
                  SBXMLUtils.addTextToXMLElement(SQ, Element);
                  DHKeyValue.appendChild(Element);
               } else {
                  Formatter.appendElementWithText(DHKeyValue, Element, SQ, (short)1);
               }
            }

            if((SGenerator == null? 0 : SGenerator.length()) > 0) {
               Element = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#", "Generator");
               if(Formatter == null) {
                  SBXMLUtils.addTextToXMLElement(SGenerator, Element);
                  DHKeyValue.appendChild(Element);
               } else {
                  Formatter.appendElementWithText(DHKeyValue, Element, SGenerator, (short)1);
               }
            }

            if((SPublic == null? 0 : SPublic.length()) > 0) {
               Element = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#", "Public");
               if(Formatter == null) {
                  SBXMLUtils.addTextToXMLElement(SPublic, Element);
                  DHKeyValue.appendChild(Element);
               } else {
                  Formatter.appendElementWithText(DHKeyValue, Element, SPublic, (short)1);
               }
            }

            if((SSeed == null? 0 : SSeed.length()) > 0) {
               Element = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#", "Seed");
               if(Formatter == null) {
                  SBXMLUtils.addTextToXMLElement(SSeed, Element);
                  DHKeyValue.appendChild(Element);
               } else {
                  Formatter.appendElementWithText(DHKeyValue, Element, SSeed, (short)1);
               }
            }

            if((SPgenCounter == null? 0 : SPgenCounter.length()) > 0) {
               Element = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#", "PgenCounter");
               if(Formatter == null) {
                  SBXMLUtils.addTextToXMLElement(SPgenCounter, Element);
                  DHKeyValue.appendChild(Element);
               } else {
                  Formatter.appendElementWithText(DHKeyValue, Element, SPgenCounter, (short)1);
               }
            }

            // In both branches, DHKeyValue is attached only after all its children are in place.
            if(Formatter == null) {
               result.appendChild(DHKeyValue);
            } else {
               Formatter.pop();
               Formatter.appendElement((TElXMLDOMElement)result, DHKeyValue);
            }
         } finally {
            // The encoded strings are released whether or not building succeeded; an exception
            // still propagates after this block.
            SBUtils.releaseString(new String[]{SP});
            SBUtils.releaseString(new String[]{SQ});
            SBUtils.releaseString(new String[]{SGenerator});
            SBUtils.releaseString(new String[]{SPublic});
            SBUtils.releaseString(new String[]{SSeed});
            SBUtils.releaseString(new String[]{SPgenCounter});
         }

         return (TElXMLDOMNode)result;
      } else {
         throw new EElXMLError(725002, "No XML document available.");
      }
   }

   /**
    * Returns the stored array itself, not a copy, so changes made by the caller alter this object;
    * the empty array assigned first is always replaced.
    */
   public byte[] getP() {
      byte[] result = new byte[0];
      result = this.FP;
      return result;
   }

   public byte[] getQ() {
      byte[] result = new byte[0];
      result = this.FQ;
      return result;
   }

   public byte[] getGenerator() {
      byte[] result = new byte[0];
      result = this.FGenerator;
      return result;
   }

   /**
    * Never empty after a successful loadFromXML, which rejects a missing or empty Public child.
    */
   public byte[] getPublicKey() {
      byte[] result = new byte[0];
      result = this.FPublicKey;
      return result;
   }

   public byte[] getSeed() {
      byte[] result = new byte[0];
      result = this.FSeed;
      return result;
   }

   public byte[] getPgenCounter() {
      byte[] result = new byte[0];
      result = this.FPgenCounter;
      return result;
   }

   /**
    * Unlike the other constructors, sets none of the six fields, so they stay null until
    * loadFromXML assigns them.
    */
   public TElXMLKeyInfoDHData() {
   }

   /**
    * Ignores c and always builds this class with the given ownership flag; create reaches it by
    * name.
    */
   public static TElXMLKeyInfoDHData create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> c, boolean OwnResources) {
      TElXMLKeyInfoDHData result = new TElXMLKeyInfoDHData(OwnResources);
      return result;
   }

   // Dispatches through reflection to the class method named below
   public static TElXMLKeyInfoDHData create(Class<? extends TElXMLKeyInfoData> c, boolean OwnResources) {
      // procVar starts empty and receives a deep copy of a binding made from class c, the method
      // name and argTypes. The binding's invoke then supplies OwnResources.
      CreateProcVar1 procVar = new CreateProcVar1();
      Class[] argTypes = new Class[]{Class.class, Boolean.TYPE};
      (new CreateProcVar1(c, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(procVar);
      TElXMLKeyInfoDHData result = procVar.invoke(OwnResources);
      return result;
   }

   /**
    * Same as the two-argument variant, but forwards Manager and Prov to the three-argument
    * constructor.
    */
   public static TElXMLKeyInfoDHData create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> c, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
      TElXMLKeyInfoDHData result = new TElXMLKeyInfoDHData(AOwnResources, Manager, Prov);
      return result;
   }

   // Dispatches through reflection to the class method named below
   public static TElXMLKeyInfoDHData create(Class<? extends TElXMLKeyInfoData> c, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
      CreateProcVar2 procVar = new CreateProcVar2();
      // argTypes lists the class first, matching the target's signature, while invoke below passes
      // only the remaining three arguments.
      Class[] argTypes = new Class[]{Class.class, Boolean.TYPE, TElCustomCryptoProviderManager.class, TElCustomCryptoProvider.class};
      (new CreateProcVar2(c, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(procVar);
      TElXMLKeyInfoDHData result = procVar.invoke(AOwnResources, Manager, Prov);
      return result;
   }

   /**
    * Has no body; the static block below calls it once when the class loads.
    */
   public static void fpc_init_typed_consts_helper() {
   }

   static {
      fpc_init_typed_consts_helper();
   }

   /**
    * Binds a method by name and returns its result cast to this class; used by the two-argument
    * create.
    */
   private static final class CreateProcVar1 extends FpcBaseProcVarType {
      public CreateProcVar1(Object inst, String methodName, Class[] argTypes) {
         super(inst, methodName, argTypes);
      }

      public CreateProcVar1(TMethod meth) {
         super(meth);
      }

      public CreateProcVar1() {
      }

      public final TElXMLKeyInfoDHData invoke(boolean OwnResources) {
         // Boxes the flag into the argument array; a result of another type would fail the cast
         // with ClassCastException.
         return (TElXMLKeyInfoDHData)this.invokeObjectFunc(new Object[]{Boolean.valueOf(OwnResources)});
      }
   }

   /**
    * Counterpart of CreateProcVar1 for the create that also takes a crypto provider manager and a
    * provider.
    */
   private static final class CreateProcVar2 extends FpcBaseProcVarType {
      public CreateProcVar2(Object inst, String methodName, Class[] argTypes) {
         super(inst, methodName, argTypes);
      }

      public CreateProcVar2(TMethod meth) {
         super(meth);
      }

      public CreateProcVar2() {
      }

      public final TElXMLKeyInfoDHData invoke(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
         return (TElXMLKeyInfoDHData)this.invokeObjectFunc(new Object[]{Boolean.valueOf(AOwnResources), Manager, Prov});
      }
   }
}
