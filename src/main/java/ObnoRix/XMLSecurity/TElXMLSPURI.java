/*
 * Holds one URI string stored as the text of a single XML element, named "SPURI" by default.
 * loadFromXML checks the element's local name (ignoring case) and its exact namespace before it
 * copies the text. saveToXML writes the text into a new element, through a formatter when one is
 * given. The static create method finds the factory by reflection on the given class and calls it.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLSPURI extends TElXMLAdESElement 
{
	protected String FURI;
	
	public String getURI() {
		String result = "";
		result = FURI;
		return result;
	}
	
	public void setURI(String Value) {
		FURI = Value;
	}
	
	public TElXMLSPURI(short AVersion) {
		this(AVersion, "SPURI");
	}
	
	public TElXMLSPURI(short AVersion, String AName) {
		this(AVersion, AName, false);
	}
	
	public TElXMLSPURI(short AVersion, String AName, boolean SupportedV141) {
		super(AVersion, AName, SupportedV141);
		FURI = SBXMLDefs.EmptyXMLString;
	}
	
	public void Destroy() {
		String[] tempvar = new String[1];
		system.fpc_initialize_array_unicodestring(tempvar, 0);
		tempvar[0] = FURI;
		SBUtils.releaseString(tempvar);
		FURI = tempvar[0];
		super.Destroy();
	}
	
	public void clear() {
		super.clear();
		FURI = SBXMLDefs.EmptyXMLString;
	}
	
	/**
	 * A null URI counts as empty, the same as a zero-length one.
	 */
	public boolean isEmpty() {
		boolean result = false;
		int ln = 0;
		if (FURI == null) 
			ln = 0;
		else
			ln = FURI.length();
		if (ln == 0) 
			result = true;
		else
			result = false;
		return result;
	}
	
	public void loadFromXML(ObnoRix.XML.TElXMLDOMElement Element) {
		clear();
		if (Element == null) 
			throw new EElXMLAdESError(725003, "No XML element available.");
		// Only the local name is compared without regard to case; the namespace must match
		// exactly.
		if ((!(Element instanceof ObnoRix.XML.TElXMLDOMElement)) || (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(((ObnoRix.XML.TElXMLDOMNode)(Element)).getLocalName()), SBStrUtils.lowerCase(FName)) != 0) || (system.fpc_unicodestr_compare_equal(((ObnoRix.XML.TElXMLDOMNode)(Element)).getNamespaceURI(), FNamespaceURI) != 0)) 
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		// The element is kept only after validation passes, so a rejected element leaves the
		// object cleared.
		FXMLElement = Element;
		FURI = SBXMLUtils.getStrictTextFromXMLElement(Element);
	}
	
	public ObnoRix.XML.TElXMLDOMElement saveToXML(ObnoRix.XML.TElXMLDOMDocument Document, ObnoRix.XML.TElXMLCustomFormatter Formatter) {
		ObnoRix.XML.TElXMLDOMElement result = null;
		if (Document == null) 
			throw new EElXMLAdESError(725002, "No XML document available.");
		result = Document.createElementNS(FNamespaceURI, FName);
		// The new element is recorded as this object's element before the text is added.
		FXMLElement = result;
		// With no formatter the text is added directly; otherwise the formatter appends it with
		// flag 0.
		if (Formatter == null) 
			SBXMLUtils.addTextToXMLElement(FURI, result);
		else
			Formatter.appendText(result, FURI, (short) 0);
		return result;
	}
	
	public TElXMLSPURI() {
		super();
	}
	
	public static TElXMLSPURI create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141) {
		TElXMLSPURI result = null;
		result = new TElXMLSPURI(AVersion, AName, SupportedV141);
		return result;
	}
	
	public static TElXMLSPURI create(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141) {
		CreateMethodVar pv = new CreateMethodVar();
		TElXMLSPURI result = null;
		// The factory is resolved by name on the given class
		((CreateMethodVar)(new CreateMethodVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class, short.class, String.class, boolean.class}))).fpcDeepCopy(pv);
		// The arguments are boxed into an Object array and passed to the resolved method.
		result = (TElXMLSPURI)(((CreateMethodVar)(pv)).invoke(AVersion, AName, SupportedV141));
		return result;
	}
	
	static 
	{
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper() {
	}
	
	
	private static final class CreateMethodVar extends FpcBaseProcVarType
	{
		public CreateMethodVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		
		public CreateMethodVar(TMethod meth)
		{
			super(meth);
		}
		
		
		public CreateMethodVar()
		{
		}
		
		
		public final TElXMLSPURI invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLSPURI result = null;
			Object[] args = new Object[]{AVersion, AName, SupportedV141};
			result = (TElXMLSPURI)invokeObjectFunc(args);
			return result;
		}
		
	}
}
