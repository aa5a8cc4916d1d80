/*
 * Reads and writes the DSA public-key form of an XML-signature KeyValue element, holding each key
 * part as a decoded byte array. loadFromXML checks the KeyValue/DSAKeyValue structure and
 * base64-decodes each child into the matching field. When P, Q, G and Y are all present, it also
 * imports them into the held DSA key material. saveToXML runs the other way, encoding each
 * non-empty field into a child of a new DSAKeyValue under a new KeyValue, optionally through a
 * formatter. update copies P, Q, G and Y back out of the key material, so it has to run after the
 * material changes if the saved XML is to match it.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLKeyInfoDSAData extends TElXMLKeyInfoAsymmetricData
{
	public TElXMLKeyInfoDSAData()
	{
		super();
	}

	/**
	* The asymmetric key to store and retrieve data from.
	*/
	protected TElDSAKeyMaterial FDSAKeyMaterial;
	/**
	 * Decoded contents of the matching DSAKeyValue children. Each starts as an empty array and is
	 * reset to empty by loadFromXML and update; an empty array means the child is absent and is
	 * left out on save.
	 */
	protected byte[] FSeed;
	protected byte[] FPgenCounter;
	protected byte[] FG;
	protected byte[] FY;
	protected byte[] FP;
	protected byte[] FQ;
	protected byte[] FJ;
	
	/**
	 * Replaces all seven fields from Element, which must be a KeyValue element. Fields are cleared
	 * first, so when any error is thrown the values loaded earlier are already gone. A repeated
	 * child, such as two Y elements, leaves the last one's value.
	 */
	@Override
	protected void loadFromXML(TElXMLDOMNode Element) 
	{
		byte[] buffer = new byte[0];
		TElXMLDOMNode  ch;
		TElXMLDOMElement DSAKeyValue;

		FP = new byte[0];
		FQ = new byte[0];
		FG = new byte[0];
		FY = new byte[0];
		FJ = new byte[0];
		FSeed = new byte[0];
		FPgenCounter = new byte[0];

		if (Element == null)
		{
			throw new EElXMLError(725003, "No XML element available.");
		}
		// Either the namespace or the prefix suffices: an element with prefix ds in another
		// namespace passes, and so does one in the xmldsig namespace under any prefix.
		if (!(Element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(((TElXMLDOMElement)Element).getLocalName(), "KeyValue") != 0 || 
		(system.fpc_unicodestr_compare_equal(((TElXMLDOMElement)Element).getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0 && system.fpc_unicodestr_compare_equal(((TElXMLDOMElement)Element).getPrefix(), "ds") != 0))
		{
			throw new EElXMLError(725009, "Invalid XML element.");
		}

		DSAKeyValue = (TElXMLDOMElement)SBXMLSec.findChildElementSig((TElXMLDOMElement)Element, "DSAKeyValue");
		if (DSAKeyValue == null)
		{
			throw new EElXMLError(725010, "XML element '%s' not found.", "DSAKeyValue");
		}

		try 
		{
			ch = ((TElXMLDOMNode)DSAKeyValue).getFirstChild();
			while (ch != null)
				{
					// 1 = element, 3 = text, 8 = comment
					if ((ch.getNodeType() != 1) || 
						(system.fpc_unicodestr_compare_equal(ch.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0 && system.fpc_unicodestr_compare_equal(ch.getPrefix(), "ds") != 0))
					{
						// An element outside xmldsig (neither the namespace nor the ds prefix)
						// also lands here and, being node type 1, is rejected with 725008 rather
						// than skipped. Node types other than text and comment are rejected the
						// same way.
						if (ch.getNodeType() != 3 && ch.getNodeType() != 8)
						{
							throw new EElXMLError(725008, "Invalid XML node.");
						}			
					}
					else
					{
						// Each accepted child's text is decoded before its name is tested, so the
						// unknown-name error at the end of the chain is raised only after decoding
						// has run.
						buffer = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement)ch));

						if (system.fpc_unicodestr_compare_equal(ch.getLocalName(), "P") == 0)
						{
							FP = buffer;
						}
						else if (system.fpc_unicodestr_compare_equal(ch.getLocalName(), "Q") == 0)
						{
							FQ = buffer;
						}
						else if (system.fpc_unicodestr_compare_equal(ch.getLocalName(), "G") == 0)
						{
							FG = buffer;
						}
						else if (system.fpc_unicodestr_compare_equal(ch.getLocalName(), "Y") == 0)
						{
							FY = buffer;
						}
						else if (system.fpc_unicodestr_compare_equal(ch.getLocalName(), "J") == 0)
						{
							FJ = buffer;
						}
						else if (system.fpc_unicodestr_compare_equal(ch.getLocalName(), "Seed") == 0)
						{
							FSeed = buffer;
						}
						else if (system.fpc_unicodestr_compare_equal(ch.getLocalName(), "PgenCounter") == 0)
						{
							FPgenCounter = buffer;
						}
						else
						{
							// Any other xmldsig child name, for example X, fails the whole load,
							// with the fields holding whatever was decoded before that child.
							throw new EElXMLError(725009, "Invalid XML element.");
						}
					}
					ch = ch.getNextSibling();
				}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { buffer });
		}

		// Y is the only required part. P, Q and G without Y fail here, while Y alone loads into
		// the fields but leaves the key material untouched.
		if ((FY != null ? FY.length : 0) == 0) 
		{
			throw new EElXMLError(725009, "Invalid XML element.");
		}

		// The key material is only filled when P, Q and G are present as well
		if ((FP != null ? FP.length : 0) > 0 && (FQ != null ? FQ.length : 0) > 0 && (FG != null ? FG.length : 0) > 0)
		{
			// Passes each array whole, at offset 0 with its full length. J, Seed and PgenCounter
			// stay only in the fields and never reach the key material.
			FDSAKeyMaterial.importPublicKey(FP, 0, FP != null ? FP.length : 0, FQ, 0, FQ != null ? FQ.length : 0, FG, 0, FG != null ? FG.length : 0, FY, 0, FY != null ? FY.length : 0);
		}
	}

	/**
	 * Builds a new KeyValue element holding one DSAKeyValue; the method does not itself add the
	 * result to Document. Children appear in the fixed order P, Q, G, Y, J, Seed, PgenCounter, and
	 * any part whose encoded string is empty is omitted, so an object with nothing loaded yields
	 * an empty DSAKeyValue.
	 */
	@Override
	protected TElXMLDOMNode saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) 
	{
		TElXMLDOMNode result = null;
		String SP = "";
		String SQ = "";
		String SG = "";
		String SY = "";
		String SJ = "";
		String SSeed = "";
		String SPgenCounter = "";
    
		TElXMLDOMNode Result = null;
		TElXMLDOMElement DSAKeyValue = null;

		TElXMLDOMElement Element = null;

		if (Document == null)
		{
			throw new EElXMLError(725002, "No XML document available.");
		}
		
		try
		{
			// Each part goes through toCryptoBinary before base64 encoding. All seven are encoded
			// up front, so the finally block releases every string even if element creation fails
			// later.
			SP = SBXMLUtils.convertToBase64String(SBXMLSec.toCryptoBinary(FP));
			SQ = SBXMLUtils.convertToBase64String(SBXMLSec.toCryptoBinary(FQ));
			SG = SBXMLUtils.convertToBase64String(SBXMLSec.toCryptoBinary(FG));
			SY = SBXMLUtils.convertToBase64String(SBXMLSec.toCryptoBinary(FY));
			SJ = SBXMLUtils.convertToBase64String(SBXMLSec.toCryptoBinary(FJ));
			SSeed = SBXMLUtils.convertToBase64String(SBXMLSec.toCryptoBinary(FSeed));
			SPgenCounter = SBXMLUtils.convertToBase64String(SBXMLSec.toCryptoBinary(FPgenCounter));
			
			Result = (TElXMLDOMElement)Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "KeyValue");

			DSAKeyValue = (TElXMLDOMElement)Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "DSAKeyValue");

			// With a formatter, KeyValue is pushed before the children are added and popped before
			// DSAKeyValue is attached, keeping the pushes and pops balanced.
			if (Formatter != null)
			{
				Formatter.push((TElXMLDOMElement)Result);
			}
			// Without a formatter the text is added to the child and the child is appended
			// directly; with one, appendElementWithText does both.
			if ((SP != null ? SP.length() : 0) > 0)
			{
				Element = (TElXMLDOMElement)Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "P");
				if (Formatter == null)
				{
					SBXMLUtils.addTextToXMLElement(SP, (TElXMLDOMElement)Element);
					((TElXMLDOMNode)DSAKeyValue).appendChild(Element);
				}
				else
				{
					Formatter.appendElementWithText(DSAKeyValue, (TElXMLDOMElement)Element, SP, (short) 1);
				}
			}
				
			if ((SQ != null ? SQ.length() : 0) > 0)
			{
				Element = (TElXMLDOMElement)Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "Q");
				if (Formatter == null)
				{
					SBXMLUtils.addTextToXMLElement(SQ, (TElXMLDOMElement)Element);
					((TElXMLDOMNode)DSAKeyValue).appendChild(Element);
				}
				else
				{
					Formatter.appendElementWithText(DSAKeyValue, (TElXMLDOMElement)Element, SQ, (short) 1);
				}
			}
			
			if ((SG != null ? SG.length() : 0) > 0)
			{
				Element = (TElXMLDOMElement)Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "G");
				if (Formatter == null)
				{
					SBXMLUtils.addTextToXMLElement(SG, (TElXMLDOMElement)Element);
					((TElXMLDOMNode)DSAKeyValue).appendChild(Element);
				}
				else
				{
					Formatter.appendElementWithText(DSAKeyValue, (TElXMLDOMElement)Element, SG, (short) 1);
				}
			}
			
			if ((SY != null ? SY.length() : 0) > 0)
			{
				Element = (TElXMLDOMElement)Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "Y");
				if (Formatter == null)
				{
					SBXMLUtils.addTextToXMLElement(SY, (TElXMLDOMElement)Element);
					((TElXMLDOMNode)DSAKeyValue).appendChild(Element);
				}
				else
				{
					Formatter.appendElementWithText(DSAKeyValue, (TElXMLDOMElement)Element, SY, (short) 1);
				}
			}
			if ((SJ != null ? SJ.length() : 0) > 0)
			{
				Element = (TElXMLDOMElement)Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "J");
				if (Formatter == null)
				{
					SBXMLUtils.addTextToXMLElement(SJ, (TElXMLDOMElement)Element);
					((TElXMLDOMNode)DSAKeyValue).appendChild(Element);
				}
				else
				{
					Formatter.appendElementWithText(DSAKeyValue, (TElXMLDOMElement)Element, SJ, (short) 1);
				}
			}
			if ((SSeed != null ? SSeed.length() : 0) > 0)
			{
				Element = (TElXMLDOMElement)Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "Seed");
				if (Formatter == null)
				{
					SBXMLUtils.addTextToXMLElement(SSeed, (TElXMLDOMElement)Element);
					((TElXMLDOMNode)DSAKeyValue).appendChild(Element);
				}
				else
				{
					Formatter.appendElementWithText(DSAKeyValue, (TElXMLDOMElement)Element, SSeed, (short) 1);
				}
			}
			if ((SPgenCounter != null ? SPgenCounter.length() : 0) > 0)
			{
				Element = (TElXMLDOMElement)Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "PgenCounter");
				if (Formatter == null)
				{
					SBXMLUtils.addTextToXMLElement(SPgenCounter, (TElXMLDOMElement)Element);
					((TElXMLDOMNode)DSAKeyValue).appendChild(Element);
				}
				else
				{
					Formatter.appendElementWithText(DSAKeyValue, (TElXMLDOMElement)Element, SPgenCounter, (short) 1);
				}
			}
				
			// DSAKeyValue is attached to KeyValue only after all of its children exist.
			if (Formatter == null)
			{
				Result.appendChild(DSAKeyValue);
			}
			else
			{
				Formatter.pop();	
				Formatter.appendElement((TElXMLDOMElement)Result, (TElXMLDOMElement)DSAKeyValue);
			}
			// Result, capitalized, is the element being built; result, in lower case, is what is
			// returned and stays null if an exception leaves the try block.
			result = (TElXMLDOMNode)Result;
		}
		finally
		{
			// The encoded strings are released whether or not building succeeded.
			SBUtils.releaseString(new String[] { SP });
			SBUtils.releaseString(new String[] { SQ });
			SBUtils.releaseString(new String[] { SG });
			SBUtils.releaseString(new String[] { SY });
			SBUtils.releaseString(new String[] { SJ });
			SBUtils.releaseString(new String[] { SSeed });
			SBUtils.releaseString(new String[] { SPgenCounter });
		}

		return result;
	}

	/**
	 * Creates default key material and sets every part to an empty array.
	 */
	public TElXMLKeyInfoDSAData(boolean OwnResources)
	{
		super(OwnResources);
		FDSAKeyMaterial = new TElDSAKeyMaterial();
		FP = new byte[0];
		FQ = new byte[0];
		FG = new byte[0];
		FY = new byte[0];
		FJ = new byte[0];
		FSeed = new byte[0];
		FPgenCounter = new byte[0];
	}

	/**
	 * Same as the one-argument form, but passes the provider manager and provider to both the base
	 * class and the key material.
	 */
	public TElXMLKeyInfoDSAData(boolean AOwnResources, 
		TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		super(AOwnResources, Manager, Prov);
		FDSAKeyMaterial = new TElDSAKeyMaterial(Manager, Prov);
		FP = new byte[0];
		FQ = new byte[0];
		FG = new byte[0];
		FY = new byte[0];
		FJ = new byte[0];
		FSeed = new byte[0];
		FPgenCounter = new byte[0];
	}

	/**
	 * Frees the key material and releases each array through a one-element holder array, so
	 * whatever freeAndNil and releaseArray leave in the holder is written back to the field. The
	 * base class is destroyed last, after this class's own state.
	 */
	@Override
	public void Destroy()
	{
		{
			Object[] tempVar = new Object[] { FDSAKeyMaterial }; SBUtils.freeAndNil(tempVar); FDSAKeyMaterial = (TElDSAKeyMaterial)tempVar[0]; }
		byte[][] arrayRef = new byte[][] { FP };
		SBUtils.releaseArray(arrayRef);
		FP = arrayRef[0];
		arrayRef = new byte[][] { FQ };
		SBUtils.releaseArray(arrayRef);
		FQ = arrayRef[0];
		arrayRef = new byte[][] { FG };
		SBUtils.releaseArray(arrayRef);
		FG = arrayRef[0];
		arrayRef = new byte[][] { FY };
		SBUtils.releaseArray(arrayRef);
		FY = arrayRef[0];
		arrayRef = new byte[][] { FJ };
		SBUtils.releaseArray(arrayRef);
		FJ = arrayRef[0];
		arrayRef = new byte[][] { FSeed };
		SBUtils.releaseArray(arrayRef);
		FSeed = arrayRef[0];
		arrayRef = new byte[][] { FPgenCounter };
		SBUtils.releaseArray(arrayRef);
		FPgenCounter = arrayRef[0];
		super.Destroy();
	}

	/**
	 * Refreshes the fields from the key material. J, Seed and PgenCounter are cleared because the
	 * material supplies none of them, and P, Q, G and Y are replaced by copies, so later changes
	 * to the material do not alter the stored arrays until update runs again.
	 */
	public final void update()
	{
		FJ = new byte[0];
		FSeed = new byte[0];
		FPgenCounter = new byte[0];

		try
		{
			FP = SBUtils.cloneArray(FDSAKeyMaterial.getP());
			FQ = SBUtils.cloneArray(FDSAKeyMaterial.getQ());
			FG = SBUtils.cloneArray(FDSAKeyMaterial.getG());
			FY = SBUtils.cloneArray(FDSAKeyMaterial.getY());
		}
		catch (java.lang.Throwable __exHandleVar )
		{
			FP = new byte[0];
			FQ = new byte[0];
			FG = new byte[0];
			FY = new byte[0];
			throw __exHandleVar;
		}
	}

	/**
	 * Returns the held key material object itself; changes made through it reach the XML fields
	 * only after update.
	 */
	public TElDSAKeyMaterial getDSAKeyMaterial()
	{
		TElDSAKeyMaterial result = null;
		result = FDSAKeyMaterial;
		return result;
	}



	/**
	 * Like the other part getters below, returns the stored array itself rather than a copy, so a
	 * caller that writes into it changes what saveToXML will encode.
	 */
	public byte[] getP()
	{
		byte[] result = new byte[0];
		result = FP;
		return result;
	}
	
	public byte[] getQ()
	{
		byte[] result = new byte[0];
		result = FQ;
		return result;
	}
	
	public byte[] getG()
	{
		byte[] result = new byte[0];
		result = FG;
		return result;
	}
	
	public byte[] getY()
	{
		byte[] result = new byte[0];
		result = FY;
		return result;
	}
	
	public byte[] getJ()
	{
		byte[] result = new byte[0];
		result = FJ;
		return result;
	}		
	
	public byte[] getSeed()
	{
		byte[] result = new byte[0];
		result = FSeed;
		return result;
	}
	
	public byte[] getPgenCounter()
	{
		byte[] result = new byte[0];
		result = FPgenCounter;
		return result;
	}
	
	/**
	 * Wraps a method identified by an owner, a name and parameter types (or by a TMethod), so it
	 * can be called later through invokeObjectFunc. invoke boxes OwnResources as the single
	 * argument and casts the returned object to this class.
	 */
	static private final class CreateOwnResourcesProcVar extends FpcBaseProcVarType
	{
		public CreateOwnResourcesProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}
		public CreateOwnResourcesProcVar(TMethod meth) {
			super(meth);
		}
		public CreateOwnResourcesProcVar() {
			super();
		}

		public final TElXMLKeyInfoDSAData invoke(boolean OwnResources)
		{
			TElXMLKeyInfoDSAData result = null;

			Object[] args = new Object[1];
			Object[] argsAlias = args;
			argsAlias[0] = OwnResources;
			result = (TElXMLKeyInfoDSAData)invokeObjectFunc(args);
			return result;
		}

	}

	/**
	 * Ignores clazz and always constructs this class with the given flag.
	 */
	static public TElXMLKeyInfoDSAData create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> clazz, boolean OwnResources) {
		TElXMLKeyInfoDSAData result = new TElXMLKeyInfoDSAData(OwnResources);
		return result;
	}

	/**
	 * Binds a wrapper to the method named create__fpcvirtualclassmethod__ on clazz with parameter
	 * types Class and boolean, and deep-copies it into a fresh wrapper. It then calls that wrapper
	 * with OwnResources.
	 */
	static public TElXMLKeyInfoDSAData create(Class<? extends TElXMLKeyInfoData> clazz, boolean OwnResources) {
		TElXMLKeyInfoDSAData result = null;
		CreateOwnResourcesProcVar create = new TElXMLKeyInfoDSAData.CreateOwnResourcesProcVar();
		new CreateOwnResourcesProcVar(clazz, "create__fpcvirtualclassmethod__",new Class[]{Class.class,boolean.class}).fpcDeepCopy(create);
		result = create.invoke(OwnResources);
		return result;
	}

	/**
	 * Same wrapper as above for the three-argument form, boxing the flag, manager and provider in
	 * that order.
	 */
	static private final class CreateProvProcVar extends FpcBaseProcVarType
	{
		public CreateProvProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}
		public CreateProvProcVar(TMethod meth) {
			super(meth);
		}
		public CreateProvProcVar() {
			super();
		}

		public final TElXMLKeyInfoDSAData invoke(boolean AOwnResources, 
			TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
		{
			TElXMLKeyInfoDSAData result = null;

			Object[] args = new Object[3];
			Object[] argsAlias = args;
			argsAlias[0] = AOwnResources;
			argsAlias[1] = Manager;
			argsAlias[2] = Prov;
			result = (TElXMLKeyInfoDSAData)invokeObjectFunc(args);
			return result;
		}

	}

	/**
	 * Ignores clazz, like the two-argument form, and passes the manager and provider to the
	 * provider-aware constructor.
	 */
	static public TElXMLKeyInfoDSAData create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoData> clazz, boolean AOwnResources, 
		TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
		TElXMLKeyInfoDSAData result = new TElXMLKeyInfoDSAData(AOwnResources, Manager, Prov);
		return result;
	}

	/**
	 * Same dispatch as the two-argument create, looked up with parameter types Class, boolean,
	 * TElCustomCryptoProviderManager and TElCustomCryptoProvider.
	 */
	static public TElXMLKeyInfoDSAData create(Class<? extends TElXMLKeyInfoData> clazz, boolean AOwnResources, 
		TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
		TElXMLKeyInfoDSAData result = null;
		CreateProvProcVar create = new TElXMLKeyInfoDSAData.CreateProvProcVar();
		new CreateProvProcVar(clazz, "create__fpcvirtualclassmethod__",new Class[]{Class.class,boolean.class,TElCustomCryptoProviderManager.class,TElCustomCryptoProvider.class}).fpcDeepCopy(create);
		result = create.invoke(AOwnResources, Manager, Prov);
		return result;
	}

	/**
	 * Has an empty body; the static initializer below calls it once when the class is loaded.
	 */
	static public void fpc_init_typed_consts_helper()
	{
	}
	static {
		fpc_init_typed_consts_helper();
	}
}
