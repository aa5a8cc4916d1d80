/*
 * Holds an Id string and a list of certificate identifiers, and converts them to and from a DOM
 * element. loadFromXML clears the state and checks the element's name and namespace against this
 * object. It then reads the Id attribute and turns each cert child under the CertRefs child into a
 * list entry. saveToXML rebuilds the same shape: the named element, an Id when one is set, and a
 * CertRefs child with one element per entry, optionally routed through a formatter.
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

public class TElXMLCompleteCertificateRefs extends TElXMLAdESElement
{
	/**
	 * Empty by default, and saveToXML writes it only when non-empty.
	 */
	protected String FID;
	/**
	 * Owned list, created by each versioned constructor and freed in Destroy.
	 */
	protected TElXMLCertIDList FCertRefs;

	static
	{
		fpc_init_typed_consts_helper();
	}

	public TElXMLCompleteCertificateRefs(short AVersion, String AName)
	{
		super(AVersion, AName, false);
		FCertRefs = new TElXMLCertIDList();
		this.FID = SBXMLDefs.EmptyXMLString;
	}

	public TElXMLCompleteCertificateRefs(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		FCertRefs = new TElXMLCertIDList();
		this.FID = SBXMLDefs.EmptyXMLString;
	}

	public TElXMLCompleteCertificateRefs(short AVersion)
	{
		super(AVersion, "CompleteCertificateRefs", false);
		FCertRefs = new TElXMLCertIDList();
		this.FID = SBXMLDefs.EmptyXMLString;
	}

	public void Destroy()
	{
		// Frees the list and releases the Id through one-element arrays, storing back whatever
		// each helper leaves in the array, before the base class is torn down.
		Object[] objs = new Object[1];
		objs[0] = FCertRefs;
		SBUtils.freeAndNil(objs);
		FCertRefs = (TElXMLCertIDList) objs[0];
		String[] strs = new String[1];
		strs[0] = this.FID;
		SBUtils.releaseString(strs);
		this.FID = strs[0];
		super.Destroy();
	}
	
	
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode Node;
		TElXMLCertID CertID;
		Node = null;
		CertID = null;
		// State is cleared before validation, so a null or rejected element still leaves the Id
		// and list empty.
		this.clear();
		if (Element == null)
			throw new EElXMLAdESError(725003, "No XML element available.");
		// The local name is compared case-insensitively, but the namespace must match exactly,
		// e.g. completecertificaterefs in the same namespace is accepted.
		if (!(Element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(((TElXMLDOMNode) Element).getLocalName()), SBStrUtils.lowerCase(this.FName)) != 0 || system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getNamespaceURI(), this.FNamespaceURI) != 0)
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		this.FXMLElement = Element;
		this.FID = Element.getAttribStrings("Id");
		// Element now points at the CertRefs child; when there is none, loading ends with an empty
		// list.
		Element = SBXMLSec.findChildElementXAdES(Element, "CertRefs", this.FNamespaceURI);
		if (Element != null)
		{
			Node = ((TElXMLDOMNode) Element).getFirstChild();
			while (Node != null)
			{
				// 1 = element node
				if (Node.getNodeType() == 1)
				{
					// Only children named cert, in any letter case, become entries; other children
					// are skipped.
					if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "cert") == 0)
					{
						CertID = new TElXMLCertID(this.FVersion);
						try
						{
							CertID.loadFromXML((TElXMLDOMElement) Node);
							FCertRefs.add(CertID);
						}
						catch (java.lang.Throwable __exception)
						{
							Object[] objs = new Object[1];
							objs[0] = CertID;
							SBUtils.freeAndNil(objs);
							CertID = (TElXMLCertID) objs[0];
							throw __exception;
						}
					}
				}
				Node = Node.getNextSibling();
			}
		}
	}

	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement Node;
		TElXMLDOMElement CertID;
		int I;
		Node = null;
		CertID = null;
		int stmp0;
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		result = Document.createElementNS(this.FNamespaceURI, this.FName);
		// Records the new element the same way loadFromXML records the parsed one.
		this.FXMLElement = result;
		if (!(this.FID == null) && this.FID.length() > 0)
		{
			result.setAttribStrings("Id", this.FID);
		}
		Node = Document.createElementNS(this.FNamespaceURI, "CertRefs");
		// The formatter gets result pushed before the entries and popped after them, bracketing
		// the CertRefs content.
		if (!(Formatter == null))
		{
			Formatter.push(result);
		}
		// stmp0 is the last index, e.g. count 3 gives I = 0..2, and an empty list still emits an
		// empty CertRefs child.
		for (I = 0, stmp0 = this.FCertRefs.getCount() - 1; I <= stmp0; I++)
		{
			if (Formatter == null)
			{
				CertID = this.FCertRefs.getCertID(I).saveToXML(Document);
				((TElXMLDOMNode) Node).appendChild(CertID);
			}
			else
				Formatter.appendElement(Node, this.FCertRefs.getCertID(I), Document);
		}
		if (Formatter == null)
			((TElXMLDOMNode) result).appendChild(Node);
		else
		{
			Formatter.pop();
			// With a formatter, CertRefs is attached through appendElement after the pop instead
			// of appendChild.
			Formatter.appendElement(result, Node);
		}
		return result;
	}
	
	
	
	public String getID()
	{
		String result = "";
		result = this.FID;
		return result;
	}

	public void setID(String Value)
	{
		this.FID = Value;
	}

	public TElXMLCertIDList getCertRefs()
	{
		TElXMLCertIDList result = null;
		result = this.FCertRefs;
		return result;
	}

	public TElXMLCompleteCertificateRefs()
	{
	}

	public void clear()
	{
		super.clear();
		this.FID = SBXMLDefs.EmptyXMLString;
		FCertRefs.clear();
	}

	public boolean isEmpty()
	{
		boolean result = false;
		// A null Id counts as length 0, e.g. Id "" with no entries gives true, while Id "x" gives
		// false.
		if ((FID == null ? 0 : FID.length()) != 0 || FCertRefs.getCount() != 0)
			result = false;
		else
			result = true;
		return result;
	}

	public static TElXMLCompleteCertificateRefs create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLCompleteCertificateRefs result = new TElXMLCompleteCertificateRefs(AVersion, AName, SupportedV141);
		return result;
	}

	// Virtual class constructor: dispatches to create__fpcvirtualclassmethod__ of the given class
	public static TElXMLCompleteCertificateRefs create(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
	{
		// Looks up create__fpcvirtualclassmethod__ on class c by name and parameter types, copies
		// that reference into pv and calls it, so the object comes from whatever that class's
		// method returns.
		__fpc_virtualclassmethod_pv_t1266 pv = new __fpc_virtualclassmethod_pv_t1266();
		Class[] argTypes = new Class[4];
		argTypes[0] = Class.class;
		argTypes[1] = short.class;
		argTypes[2] = String.class;
		argTypes[3] = boolean.class;
		new __fpc_virtualclassmethod_pv_t1266(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		TElXMLCompleteCertificateRefs result = pv.invoke(AVersion, AName, SupportedV141);
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	private static final class __fpc_virtualclassmethod_pv_t1266 extends FpcBaseProcVarType
	{
		public __fpc_virtualclassmethod_pv_t1266(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public __fpc_virtualclassmethod_pv_t1266(TMethod meth)
		{
			super(meth);
		}

		public __fpc_virtualclassmethod_pv_t1266()
		{
		}

		/**
		 * Packs the three values into an Object array for invokeObjectFunc and casts the result to
		 * this class.
		 */
		public final TElXMLCompleteCertificateRefs invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLCompleteCertificateRefs result = null;
			Object[] args = new Object[3];
			args[0] = AVersion;
			args[1] = AName;
			args[2] = SupportedV141;
			result = (TElXMLCompleteCertificateRefs) this.invokeObjectFunc(args);
			return result;
		}
	}
	
}
