/*
 * Models an XAdES element that holds an organization string and a list of integer notice numbers,
 * under the element name and namespace held by the TElXMLAdESElement base. loadFromXML clears the
 * state and checks the element's name case-insensitively and its namespace exactly. It then reads
 * the Organization text and the int children of NoticeNumbers. saveToXML writes both children
 * back, either directly or through a formatter. The static create builds an instance through a
 * reflective virtual-constructor wrapper.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLNoticeReference extends TElXMLAdESElement
{
	protected String FOrganization;
	
	/**
	 * Notice numbers in document order. clear resets this to an empty array rather than null.
	 */
	protected int[] FNoticeNumbers;
	
	public void Destroy()
	{
		// Each field is passed in a one-element array and read back, so it takes whatever the
		// release helper leaves in the slot.
		int[][] is = new int[][] {FNoticeNumbers};
		SBUtils.releaseArray(is);
		FNoticeNumbers = is[0];
		String[] ss = new String[] {FOrganization};
		SBUtils.releaseString(ss);
		FOrganization = ss[0];
		super.Destroy();
	}
	
	public void clear()
	{
		super.clear();
		FOrganization = SBXMLDefs.EmptyXMLString;
		FNoticeNumbers = new int[0];
	}
	
	public boolean isEmpty()
	{
		boolean result;
		// For each field, null and empty both count as empty.
		result = (((FOrganization == null) ? 0 : FOrganization.length()) == 0) && ((FNoticeNumbers != null ? FNoticeNumbers.length : 0) == 0);
		return result;
	}
	
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement El = null;
		TElXMLDOMNode Node = null;
		int Cnt = 0;
		clear();
		if (! (Element != null))
		{
			throw new EElXMLAdESError(725003, "No XML element available.");
		}
		if (! (Element instanceof TElXMLDOMElement))
		{
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		}
		// Both sides are lower-cased before comparing, so an element named noticeref matches an
		// FName of NoticeRef. The namespace must equal FNamespaceURI exactly.
		if ((system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(FName)) != 0) || (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0))
		{
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		}
		FXMLElement = Element;
		// A missing Organization child leaves FOrganization as the empty string set by clear.
		El = SBXMLSec.findChildElementXAdES(Element, "Organization", FNamespaceURI);
		if (El != null)
		{
			FOrganization = SBXMLUtils.getStrictTextFromXMLElement(El);
		}
		El = SBXMLSec.findChildElementXAdES(Element, "NoticeNumbers", FNamespaceURI);
		if (El != null)
		{
			// first pass counts the <int> children, second pass reads them
			Cnt = 0;
			Node = El.getFirstChild();
			while (Node != null)
			{
				if (Node.getNodeType() == 1)
				{
					// Any element child whose lower-cased local name is int is counted, whatever
					// its namespace.
					if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "int") == 0)
					{
						Cnt++;
					}
				}
				Node = Node.getNextSibling();
			}
			// The array is sized to the count so the second pass can fill it by index. For
			// example, <int>3</int><int>7</int> gives length 2 and then {3, 7}.
			FNoticeNumbers = (int[]) system.fpc_setlength_dynarr_generic(FNoticeNumbers, new int[Cnt], false, true);
			Cnt = 0;
			Node = El.getFirstChild();
			while (Node != null)
			{
				if (Node.getNodeType() == 1)
				{
					if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "int") == 0)
					{
						int Value = 0;
						Value = SBStrUtils.strToInt(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement) Node));
						FNoticeNumbers[Cnt] = Value;
						Cnt++;
					}
				}
				Node = Node.getNextSibling();
			}
			// Both passes apply the same test, so Cnt ends equal to the first count and this
			// resize keeps that length.
			FNoticeNumbers = (int[]) system.fpc_setlength_dynarr_generic(FNoticeNumbers, new int[Cnt], false, true);
		}
	}
	
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result;
		TElXMLDOMElement El = null;
		TElXMLDOMElement el2 = null;
		int i = 0;
		if (! (Document != null))
		{
			throw new EElXMLAdESError(725002, "No XML document available.");
		}
		result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		// Organization is always written, even when the string is empty.
		El = Document.createElementNS(FNamespaceURI, "Organization");
		if (Formatter == null)
		{
			// Without a formatter, the element is attached to the result first and its text added
			// afterwards.
			result.appendChild(El);
			SBXMLUtils.addTextToXMLElement(FOrganization, El);
		}
		else
		{
			Formatter.appendElementWithText(result, El, FOrganization, (short) 0);
		}
		// NoticeNumbers is always written. With no numbers it has no int children.
		El = Document.createElementNS(FNamespaceURI, "NoticeNumbers");
		if (Formatter != null)
		{
			// With a formatter, the int children are added to NoticeNumbers between this push and
			// the pop below, before NoticeNumbers itself is attached to the result.
			Formatter.push(result);
		}
		for (i = 0; i <= ((FNoticeNumbers != null ? FNoticeNumbers.length : 0) - 1); i++)
		{
			el2 = Document.createElementNS(FNamespaceURI, "int");
			if (Formatter == null)
			{
				SBXMLUtils.addTextToXMLElement(SBStrUtils.intToStr(FNoticeNumbers[i]), el2);
				El.appendChild(el2);
			}
			else
			{
				Formatter.appendElementWithText(El, el2, SBStrUtils.intToStr(FNoticeNumbers[i]), (short) 0);
			}
		}
		if (Formatter == null)
		{
			result.appendChild(El);
		}
		else
		{
			Formatter.pop();
			Formatter.appendElement(result, El);
		}
		return result;
	}
	
	public String getOrganization()
	{
		String result = "";
		result = FOrganization;
		return result;
	}
	
	public void setOrganization(String value)
	{
		FOrganization = value;
	}
	
	/**
	 * Returns the stored array itself, so changes made through it reach this object. The setter
	 * instead stores the result of SBUtils.cloneArray.
	 */
	public int[] getNoticeNumbers()
	{
		int[] result = new int[0];
		result = FNoticeNumbers;
		return result;
	}
	
	public final void setNoticeNumbers(int[] value)
	{
		FNoticeNumbers = SBUtils.cloneArray(value);
	}
	
	public TElXMLNoticeReference(short AVersion)
	{
		super(AVersion);
	}
	
	public TElXMLNoticeReference(short AVersion, String AName)
	{
		super(AVersion, AName);
	}
	
	public TElXMLNoticeReference(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
	}
	
	public TElXMLNoticeReference()
	{
	}
	
	/**
	 * Ignores c and always builds a TElXMLNoticeReference with the three-argument constructor.
	 */
	public static TElXMLNoticeReference create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLNoticeReference result = null;
		result = null;
		result = new TElXMLNoticeReference(AVersion, AName, SupportedV141);
		return result;
	}
	
	public static TElXMLNoticeReference create(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
	{
		// virtual class constructor: dispatched by name on the given class
		CreateProcVar pv = new CreateProcVar();
		// The proc var is bound to class c, this method name and the full parameter list,
		// including the Class parameter. It is then deep-copied into pv before invoke.
		new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class, short.class, String.class, boolean.class}).fpcDeepCopy(pv);
		TElXMLNoticeReference result;
		result = pv.invoke(AVersion, AName, SupportedV141);
		return result;
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public final TElXMLNoticeReference invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLNoticeReference result;
			// Only the three values are passed, boxed into an Object array, and the returned
			// object is cast back to TElXMLNoticeReference.
			result = (TElXMLNoticeReference) invokeObjectFunc(new Object[] {AVersion, AName, SupportedV141});
			return result;
		}
		
		public CreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}
		
		public CreateProcVar()
		{
			super();
		}
	}
	
	static
	{
		fpc_init_typed_consts_helper();
	}
}
