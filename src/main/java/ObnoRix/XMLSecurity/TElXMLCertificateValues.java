/*
 * Models a container of certificate values: encapsulated X509 certificates in one list, arbitrary
 * other certificate elements in another, and an optional Id attribute. loadFromXML clears the
 * object, checks the element, then walks its child elements and sorts each into one of the two
 * lists by local name, rejecting any other element. saveToXML writes the Id, then every
 * encapsulated certificate, then every other certificate. The lists are created in the versioned
 * constructors, emptied by clear and freed by Destroy, and a static create path builds an instance
 * of a chosen class by method name.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

//----------------------------------------------------------------------------
// TElXMLCertificateValues class implementation
//----------------------------------------------------------------------------
public class TElXMLCertificateValues extends TElXMLAdESElement 
{
  //--------------------------------------------------------------------------
  // Constructor & destructor
  //--------------------------------------------------------------------------
  public TElXMLCertificateValues(short AVersion) 
  { 
  	// Defaults the element name to CertificateValues with SupportedV141 off; both lists start
  	// empty and the Id is the empty string.
  	super(AVersion, "CertificateValues", false);
    this.FEncapsulatedX509Certificates = new TElXMLEncapsulatedX509Certificates();
    this.FOtherCertificates = new TElXMLAnyTypeList();
    this.FID = SBXMLDefs.EmptyXMLString;
  }
	
  public TElXMLCertificateValues(short AVersion, String AName) 
  { 
  	super(AVersion, AName, false);
    this.FEncapsulatedX509Certificates = new TElXMLEncapsulatedX509Certificates();
    this.FOtherCertificates = new TElXMLAnyTypeList();
    this.FID = SBXMLDefs.EmptyXMLString;
  }
	
  public TElXMLCertificateValues(short AVersion, String AName, boolean SupportedV141) 
  { 
  	super(AVersion, AName, SupportedV141);
    this.FEncapsulatedX509Certificates = new TElXMLEncapsulatedX509Certificates();
    this.FOtherCertificates = new TElXMLAnyTypeList();
    this.FID = SBXMLDefs.EmptyXMLString;
  }
	
  @Override
  public void Destroy()
  {
    // Each owned object goes through a one-slot array so the helper can replace the reference, and
    // the slot is copied back before super.Destroy runs last.
    Object[] CertsRef = new Object[] { this.FEncapsulatedX509Certificates };
    SBUtils.freeAndNil(CertsRef);
    this.FEncapsulatedX509Certificates = (TElXMLEncapsulatedX509Certificates) CertsRef[0];
    Object[] OtherRef = new Object[] { this.FOtherCertificates };
    SBUtils.freeAndNil(OtherRef);
    this.FOtherCertificates = (TElXMLAnyTypeList) OtherRef[0];
    String[] IDRef = new String[] { this.FID };
    SBUtils.releaseString(IDRef);
    this.FID = IDRef[0];
    super.Destroy();
  }

  //------------------------------------------------------------------------------
  // Common methods
  //------------------------------------------------------------------------------
  @Override
  public void clear()
  {
    // The lists are emptied rather than replaced, so lists obtained from the getters remain the
    // ones this object uses.
    super.clear();	   
    this.FID = SBXMLDefs.EmptyXMLString;
    this.FEncapsulatedX509Certificates.clear();
    this.FOtherCertificates.clear();
  }
	
  //------------------------------------------------------------------------------
  @Override
  public boolean  isEmpty()
  {
     // All three parts must be empty: a non-empty Id alone makes the object non-empty, and a null
     // Id counts as length 0.
     boolean Result = false;
    Result = 
      ((this.FID == null ?   0 : this.FID.length()) == 0) && 
      (this.FEncapsulatedX509Certificates.getCount() == 0) && 
      (this.FOtherCertificates.getCount() == 0);

    return Result;
  }
        
  //------------------------------------------------------------------------------
  @Override
  public void  loadFromXML(TElXMLDOMElement Element)
  {
    TElXMLDOMNode Node = null;
    TElXMLEncapsulatedPKIData PKIData = null;
    TElXMLAnyType AnyItem = null;
    // Clearing runs before validation, so a null or rejected element still discards earlier
    // contents.
    clear();
    if (Element == null)
    {
      throw new EElXMLAdESError(725003, "No XML element available.");
    }
    // The local name is matched case-insensitively against FName, the namespace URI exactly.
    if (!(Element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(this.FName)) != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), this.FNamespaceURI) != 0)
    {
      throw new EElXMLAdESError(725009, "Invalid XML element.");
    }
		
    FXMLElement = Element;
    this.FID = Element.getAttribStrings("Id");
    Node = Element.getFirstChild();

		// Children are visited in document order; only element nodes (DOM node type 1) are
		// inspected, so text, whitespace and comments between children are skipped.
		while (Node != null)
		{
			// only element nodes are processed
			if (Node.getNodeType() == 1)
			{
				// Child names are lowercased before matching, so EncapsulatedX509Certificate and
				// encapsulatedx509certificate both match; the child's namespace is not checked.
				if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "encapsulatedx509certificate") == 0)
				{
					// Each item is created with this object's version and a fixed name, loaded,
					// then added; if either step throws, the item is freed and the exception
					// rethrown, leaving earlier items in the lists.
					PKIData = new TElXMLEncapsulatedPKIData(this.FVersion, "EncapsulatedX509Certificate");
					try
					{
						((TElXMLEncapsulatedPKIData) PKIData).loadFromXML((TElXMLDOMElement) Node);
						((TElXMLEncapsulatedPKIDataList) this.FEncapsulatedX509Certificates).add(PKIData);
					}
					catch (Throwable e)
					{
            Object[] PKIDataRef = new Object[] { PKIData };
            SBUtils.freeAndNil(PKIDataRef);
            PKIData = (TElXMLEncapsulatedPKIData) PKIDataRef[0];
            throw e;
					}
				}
				else
				{
				// Any other element name stops the load with error 725009 while the items read so
				// far stay in the lists.
				if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "othercertificate") == 0)
				{
					AnyItem = new TElXMLAnyType(this.FVersion, "OtherCertificate");
					try
					{
						((TElXMLAnyType) AnyItem).loadFromXML((TElXMLDOMElement) Node);
						this.FOtherCertificates.add(AnyItem);
					}
					catch (Throwable e)
					{
            Object[] AnyItemRef = new Object[] { AnyItem };
            SBUtils.freeAndNil(AnyItemRef);
            AnyItem = (TElXMLAnyType) AnyItemRef[0];
            throw e;
					}
				}
				else
					throw new EElXMLAdESError(725009, "Invalid XML element.");
				}
			}
			Node = Node.getNextSibling();
		}
  }
	
	
  //------------------------------------------------------------------------------
  @Override
  public TElXMLDOMElement  saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
  {
    TElXMLDOMElement ne = null;
    TElXMLDOMElement Result = null;
    int i;
    if (Document == null)
    {
      throw new EElXMLAdESError(725002, "No XML document available.");
    }
		
    Result = Document.createElementNS(this.FNamespaceURI, this.FName);
    FXMLElement = Result;
		
    if ((this.FID == null ?   0 : this.FID.length()) > 0)
      Result.setAttribStrings("Id", this.FID);
    
      
    // All encapsulated certificates are written before any other certificate, so input ordered
    // Other, Encapsulated, Other comes back as Encapsulated, Other, Other; each item's FName is
    // reset first, so the child is always named EncapsulatedX509Certificate whatever name it was
    // created with.
    for (i = 0; i < ((TElXMLEncapsulatedPKIDataList) this.FEncapsulatedX509Certificates).getCount(); i++)
		{
			((TElXMLAdESElement) ((TElXMLEncapsulatedPKIDataList) this.FEncapsulatedX509Certificates).getPKIData(i)).FName = "EncapsulatedX509Certificate";
			// After the rename, the item is saved with its own saveToXML and appended, or handed
			// to the formatter to append.
			if (Formatter == null)
			{
				ne = ((TElXMLCustomElement) ((TElXMLEncapsulatedPKIDataList) this.FEncapsulatedX509Certificates).getPKIData(i)).saveToXML(Document);
				((TElXMLDOMNode) Result).appendChild(ne);
			}
			else
				Formatter.appendElement(Result, ((TElXMLEncapsulatedPKIDataList) this.FEncapsulatedX509Certificates).getPKIData(i), Document);
		}
    
      
    // Other certificates follow in list order, each renamed to OtherCertificate before it is
    // written, the same way as above.
    for (i = 0; i < this.FOtherCertificates.getCount(); i++)
		{
			((TElXMLAdESElement) this.FOtherCertificates.getItem(i)).FName = "OtherCertificate";
			if (Formatter == null)
			{
				ne = ((TElXMLCustomElement) this.FOtherCertificates.getItem(i)).saveToXML(Document);
				((TElXMLDOMNode) Result).appendChild(ne);
			}
			else
				Formatter.appendElement(Result, this.FOtherCertificates.getItem(i), Document);
		}

    return Result;
  }
  
  //------------------------------------------------------------------------------
  // Properties
  //------------------------------------------------------------------------------
  public  String getID()
  {
     String Result = "";
    Result = this.FID;
    return Result;
  }
  
  /**
   * A null or empty Id removes the Id attribute from the next save.
   */
  public  void setID( String Value)
  {
    this.FID = Value;
  }
  
  //------------------------------------------------------------------------------
  public  TElXMLEncapsulatedX509Certificates getEncapsulatedX509Certificates()
  {
     // Returns the owned list itself, so items added to it are written by the next saveToXML.
     TElXMLEncapsulatedX509Certificates Result = null;
    Result = this.FEncapsulatedX509Certificates;
    return Result;
  }
	
  //------------------------------------------------------------------------------
  public  TElXMLAnyTypeList getOtherCertificates()
  {
       TElXMLAnyTypeList Result = null;
    Result = this.FOtherCertificates;
    return Result;
  }
	
    //--------------------------------------------------------------------------
    public TElXMLCertificateValues() {}


  /**
   * Both lists are owned by this object, created in the versioned constructors and freed in
   * Destroy.
   */
  protected TElXMLEncapsulatedX509Certificates FEncapsulatedX509Certificates;
  protected TElXMLAnyTypeList FOtherCertificates;
  protected String  FID;

    // Creates the object through create__fpcvirtualclassmethod__ of the given class, looked up by name
    public static TElXMLCertificateValues create(Class<? extends TElXMLAdESElement> ClassType, final short AVersion, final String AName, final boolean SupportedV141) {
        TElXMLCertificateValues Result = null;
        // ClassType selects whose creation method runs; the result must still be a
        // TElXMLCertificateValues or the cast throws ClassCastException.
        Result = (TElXMLCertificateValues) TElXMLCertificateValues.invokeVirtualCreate(ClassType, AVersion, AName, SupportedV141);
        return Result;
    }

    public static TElXMLCertificateValues create__fpcvirtualclassmethod__(final Class<? extends TElXMLAdESElement> ClassType, final short AVersion, final String AName, final boolean SupportedV141) {
        TElXMLCertificateValues Result = null;
        // Builds this class through the three-argument constructor; ClassType is not used here.
        Result = new TElXMLCertificateValues(AVersion, AName, SupportedV141);
        return Result;

    }

    private static Object invokeVirtualCreate(final Class<? extends TElXMLAdESElement> AClass, final short AVersion, final String AName, final boolean SupportedV141) {
        // Binds create__fpcvirtualclassmethod__ on AClass with parameter types Class, short,
        // String and boolean, deep-copies the binding into ProcVar, then calls it.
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

        public final TElXMLCertificateValues invoke(final short AVersion, final String AName, final boolean SupportedV141) {
            TElXMLCertificateValues Result = null;
            Result = (TElXMLCertificateValues) invokeObjectFunc(new Object[]{AVersion, AName, SupportedV141});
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
