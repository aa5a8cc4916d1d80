/*
 * Models an element holding an Id plus lists of data object formats, commitment type indications
 * and two kinds of data-object timestamps, and converts them to and from DOM elements. The version
 * given at construction picks the concrete timestamp list class. For versions outside 1 to 4 both
 * timestamp lists stay null, which is why clear, isEmpty and saveToXML test them before use.
 * loadFromXML calls clear, then walks the element's children and fills the lists; saveToXML builds
 * a fresh element from the lists in a fixed order. create looks up a named factory method on a
 * given class and invokes it.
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

public class TElXMLSignedDataObjectProperties extends TElXMLAdESElement
{
	/**
	 * The commitment type indications of the signed data objects.
	 */
	protected TElXMLCommitmentTypeIndicationList FCommitmentTypeIndications;
	/**
	 * The data object formats of the signed data objects.
	 */
	protected TElXMLDataObjectFormatList FDataObjectFormats;
	/**
	 * Timestamps that cover all data objects together; null when the version is outside 1 to 4.
	 */
	protected TElXMLCustomTimestampList FAllDataObjectsTimestamps;
	/**
	 * Timestamps for individual data objects; null under the same version rule as the list above.
	 */
	protected TElXMLCustomTimestampList FIndividualDataObjectsTimestamps;
	/**
	 * Id attribute value; a null or empty value counts as empty in isEmpty and is not written by
	 * saveToXML.
	 */
	protected String FID;
	/**
	 * Stores the value unchecked; a later loadFromXML overwrites it, and sets it to an empty
	 * string when the version is 1.
	 */
	public final void setID(String Value) { FID = Value; }
	
	@SuppressWarnings({ "deprecation", "unchecked" })
	public TElXMLSignedDataObjectProperties(short AVersion)
	{
		// The element name is fixed here, while the other two constructors take it as a parameter;
		// the timestamp setup below is the same in all three.
		super(AVersion, "SignedDataObjectProperties", false);
		FCommitmentTypeIndications = new TElXMLCommitmentTypeIndicationList();
		FDataObjectFormats = new TElXMLDataObjectFormatList();
		// Maps the version to a list class, e.g. 2 gives the v1_2_2 lists, 3 and 4 share the
		// generic lists, and 0 or 5 matches no case, so both timestamp fields stay null.
		if (AVersion >= 1)
		{
			switch (AVersion)
			{
				case 1:
					FAllDataObjectsTimestamps = new TElXMLTimestampList();
					FIndividualDataObjectsTimestamps = new TElXMLTimestampList();
					break;
				case 2:
					FAllDataObjectsTimestamps = new TElXMLTimestampList_v1_2_2();
					FIndividualDataObjectsTimestamps = new TElXMLTimestampList_v1_2_2();
					break;
				case 3:
				case 4:
					FAllDataObjectsTimestamps = new TElXMLGenericTimestampList();
					FIndividualDataObjectsTimestamps = new TElXMLGenericTimestampList();
					break;
			}
		}
		FID = SBXMLDefs.EmptyXMLString;
	}
	
	@SuppressWarnings({ "deprecation", "unchecked" })
	public TElXMLSignedDataObjectProperties(short AVersion, String AName)
	{
		super(AVersion, AName, false);
		FCommitmentTypeIndications = new TElXMLCommitmentTypeIndicationList();
		FDataObjectFormats = new TElXMLDataObjectFormatList();
		if (AVersion >= 1)
		{
			switch (AVersion)
			{
				case 1:
					FAllDataObjectsTimestamps = new TElXMLTimestampList();
					FIndividualDataObjectsTimestamps = new TElXMLTimestampList();
					break;
				case 2:
					FAllDataObjectsTimestamps = new TElXMLTimestampList_v1_2_2();
					FIndividualDataObjectsTimestamps = new TElXMLTimestampList_v1_2_2();
					break;
				case 3:
				case 4:
					FAllDataObjectsTimestamps = new TElXMLGenericTimestampList();
					FIndividualDataObjectsTimestamps = new TElXMLGenericTimestampList();
					break;
			}
		}
		FID = SBXMLDefs.EmptyXMLString;
	}
	
	@SuppressWarnings({ "deprecation", "unchecked" })
	public TElXMLSignedDataObjectProperties(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		FCommitmentTypeIndications = new TElXMLCommitmentTypeIndicationList();
		FDataObjectFormats = new TElXMLDataObjectFormatList();
		if (AVersion >= 1)
		{
			switch (AVersion)
			{
				case 1:
					FAllDataObjectsTimestamps = new TElXMLTimestampList();
					FIndividualDataObjectsTimestamps = new TElXMLTimestampList();
					break;
				case 2:
					FAllDataObjectsTimestamps = new TElXMLTimestampList_v1_2_2();
					FIndividualDataObjectsTimestamps = new TElXMLTimestampList_v1_2_2();
					break;
				case 3:
				case 4:
					FAllDataObjectsTimestamps = new TElXMLGenericTimestampList();
					FIndividualDataObjectsTimestamps = new TElXMLGenericTimestampList();
					break;
			}
		}
		FID = SBXMLDefs.EmptyXMLString;
	}

	/**
	 * Leaves every field at its Java default of null, so the lists must be assigned before clear,
	 * isEmpty, loadFromXML or saveToXML are called.
	 */
	public TElXMLSignedDataObjectProperties(){}
	
	public void Destroy()
	{
		// Each reference goes into a one-element array so the helper can replace it, and the array
		// slot is copied back into the field afterwards.
		Object[] tempVar = new Object[1];
		tempVar[0] = FCommitmentTypeIndications;
		SBUtils.freeAndNil(tempVar);
		FCommitmentTypeIndications = (TElXMLCommitmentTypeIndicationList) tempVar[0];
		Object[] tempVar2 = new Object[1];
		tempVar2[0] = FDataObjectFormats;
		SBUtils.freeAndNil(tempVar2);
		FDataObjectFormats = (TElXMLDataObjectFormatList) tempVar2[0];
		Object[] tempVar3 = new Object[1];
		tempVar3[0] = FAllDataObjectsTimestamps;
		SBUtils.freeAndNil(tempVar3);
		FAllDataObjectsTimestamps = (TElXMLCustomTimestampList) tempVar3[0];
		Object[] tempVar4 = new Object[1];
		tempVar4[0] = FIndividualDataObjectsTimestamps;
		SBUtils.freeAndNil(tempVar4);
		FIndividualDataObjectsTimestamps = (TElXMLCustomTimestampList) tempVar4[0];
		String[] tempVar5 = new String[1];
		tempVar5[0] = FID;
		SBUtils.releaseString(tempVar5);
		FID = tempVar5[0];
		super.Destroy();
	}

	public void clear()
	{
		// The base state is cleared first, then the Id and all four lists; the timestamp lists are
		// skipped when they are null.
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		FCommitmentTypeIndications.clear();
		FDataObjectFormats.clear();
		if (FAllDataObjectsTimestamps != null)
			FAllDataObjectsTimestamps.clear();
		if (FIndividualDataObjectsTimestamps != null)
			FIndividualDataObjectsTimestamps.clear();
	}
	
	
	public boolean isEmpty()
	{
		boolean result = false;
		// True only when the Id is null or empty and every list is empty, with a null timestamp
		// list counting as empty; e.g. an Id of "x" and no items still gives false.
		result = ((FCommitmentTypeIndications.getCount() == 0) && 
				(((FID == null) ? 0 : FID.length()) == 0) && (FDataObjectFormats.getCount() == 0) && 
				((FAllDataObjectsTimestamps == null || FAllDataObjectsTimestamps.getCount() == 0)) && 
				((FIndividualDataObjectsTimestamps == null || FIndividualDataObjectsTimestamps.getCount() == 0)));
		return result;
	}
	
	
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode Node;
		String localName = "";
		Node = null;
		TElXMLCommitmentTypeIndication CommitmentTypeIndication = null;
		TElXMLDataObjectFormat DataObjectFormat = null;
		// Previous content is dropped before parsing, so loading replaces rather than merges; an
		// exception thrown later leaves only the items loaded so far.
		clear();
		if (Element != null)
		{
			// The local name is compared with FName ignoring case, but the namespace URI must
			// match exactly.
			if ((!(Element instanceof TElXMLDOMElement)) || ((system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(FName)) != 0)) ||
					((system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0)))
				throw new EElXMLAdESError(725009, "Invalid XML element.");
			
			FXMLElement = Element;
			// Version 1 never reads the Id attribute.
			if (FVersion != 1)
				FID = Element.getAttribStrings("Id");
			else
				FID = "";
			try
			{
				Node = Element.getFirstChild();
				while (Node != null)
				{
					// 1 = element node
					if (Node.getNodeType() == 1)
					{
						// Child names are lower-cased, so each of the four recognised names below
						// matches in any letter case and in any order.
						localName = SBStrUtils.lowerCase(Node.getLocalName());
						if (system.fpc_unicodestr_compare_equal(localName, "commitmenttypeindication") == 0)
						{
							// An item is added to its list only after its own load succeeds; on
							// failure it is freed and the error rethrown, while items added
							// earlier stay in the list.
							CommitmentTypeIndication = new TElXMLCommitmentTypeIndication(FVersion);
							try
							{
								CommitmentTypeIndication.loadFromXML((TElXMLDOMElement) Node);
								FCommitmentTypeIndications.add(CommitmentTypeIndication);
							}
							catch(Throwable E)
							{
								Object[] tempVar3 = new Object[1];
								tempVar3[0] = CommitmentTypeIndication;
								SBUtils.freeAndNil(tempVar3);
								CommitmentTypeIndication = (TElXMLCommitmentTypeIndication) tempVar3[0];
								throw E;
							}
						}
						else
						{
							if (system.fpc_unicodestr_compare_equal(localName, "dataobjectformat") == 0)
							{
								DataObjectFormat = new TElXMLDataObjectFormat(FVersion);
								try
								{
									DataObjectFormat.loadFromXML((TElXMLDOMElement) Node);
									FDataObjectFormats.add(DataObjectFormat);
								}
								catch (Throwable E)
								{
									Object[] tempVar6 = new Object[1];
									tempVar6[0] = DataObjectFormat;
									SBUtils.freeAndNil(tempVar6);
									DataObjectFormat = (TElXMLDataObjectFormat) tempVar6[0];
									throw E;
								}
							}
							else
							{
								// Timestamp parsing is delegated along with the target list, the
								// version and the expected element name.
								if (system.fpc_unicodestr_compare_equal(localName, "alldataobjectstimestamp") == 0)
									SBXMLAdES.loadTimestamp(FAllDataObjectsTimestamps, (TElXMLDOMElement) Node, FVersion, "AllDataObjectsTimeStamp");
								else
								{
									// Any other element child aborts the whole load with the same
									// error code as a wrong root element.
									if (system.fpc_unicodestr_compare_equal(localName, "individualdataobjectstimestamp") == 0)
										SBXMLAdES.loadTimestamp(FIndividualDataObjectsTimestamps, (TElXMLDOMElement) Node, FVersion, "IndividualDataObjectsTimeStamp");
									else
										throw new EElXMLAdESError(725009, "Invalid XML element.");
								}
							}
						}
					}
					Node = Node.getNextSibling();
				}
			}
			finally
			{
				// Runs whether or not parsing threw, releasing the last lower-cased name.
				String[] tempVar5 = new String[1];
				tempVar5[0] = localName;
				SBUtils.releaseString(tempVar5);
				localName = tempVar5[0];
			}
		}
		else
			throw new EElXMLAdESError(725003, "No XML element available.");
	}
	
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement child = null;
		int I;
		I = 0;
		if (Document != null)
		{
			// The new element becomes FXMLElement, but this method does not append it to Document;
			// the caller receives it as the return value.
			result = Document.createElementNS(FNamespaceURI, FName);
			FXMLElement = result;
			// The Id attribute is written only when FID is non-empty.
			if (((FID == null) ? 0 : FID.length()) > 0)
			{
				result.setAttribStrings("Id", FID);
			}
			
			// Indexes run from 0 to count minus 1, so an empty list writes nothing; formats are
			// written first, then commitment type indications, then the two timestamp lists,
			// whatever order they were read in.
			for (int tempVar = FDataObjectFormats.getCount(), 
				tempVar3 = tempVar - 1, tempVar2 = 0; 
				tempVar2 <= tempVar3; tempVar2 += 1)
			{
				I = tempVar2;
				// Without a formatter each child is serialised and appended directly; with one,
				// the formatter receives the parent, the item and the document and does the
				// appending.
				if (Formatter == null)
				{
					child = ((TElXMLCustomElement) FDataObjectFormats.getDataObjectFormat(I)).saveToXML(Document);
					result.appendChild(child);
				}
				else
					Formatter.appendElement(result, FDataObjectFormats.getDataObjectFormat(I), Document);
			}
			
			for (int tempVar2 = FCommitmentTypeIndications.getCount(), 
				tempVar4 = tempVar2 - 1, tempVar3 = 0; 
				tempVar3 <= tempVar4; tempVar3 += 1)
			{
				I = tempVar3;
				if (Formatter == null)
				{
					child = ((TElXMLCustomElement) FCommitmentTypeIndications.getCommitmentTypeIndication(I)).saveToXML(Document);
					result.appendChild(child);
				}
				else
					Formatter.appendElement(result, FCommitmentTypeIndications.getCommitmentTypeIndication(I), Document);
			}
			
			if (FAllDataObjectsTimestamps != null)
			{
				for (int tempVar2 = FAllDataObjectsTimestamps.getCount(), 
					tempVar5 = tempVar2 - 1, tempVar4 = 0; 
					tempVar4 <= tempVar5; tempVar4 += 1)
				{
					// Each timestamp's FName is overwritten before saving, so it is emitted as
					// AllDataObjectsTimeStamp no matter what name it was created with.
					I = tempVar4;
					((TElXMLAdESElement) FAllDataObjectsTimestamps.getTimestamp(I)).FName = "AllDataObjectsTimeStamp";
					if (Formatter == null)
					{
						child = ((TElXMLCustomElement) FAllDataObjectsTimestamps.getTimestamp(I)).saveToXML(Document);
						result.appendChild(child);
					}
					else
						Formatter.appendElement(result, FAllDataObjectsTimestamps.getTimestamp(I), Document);
				}
			}
			if (FIndividualDataObjectsTimestamps != null)
			{
				for (int tempVar2 = FIndividualDataObjectsTimestamps.getCount(), 
					tempVar6 = tempVar2 - 1, tempVar5 = 0; 
					tempVar5 <= tempVar6; tempVar5 += 1)
				{
					// Same renaming as above, here to IndividualDataObjectsTimeStamp.
					I = tempVar5;
					((TElXMLAdESElement) FIndividualDataObjectsTimestamps.getTimestamp(I)).FName = "IndividualDataObjectsTimeStamp";
					if (Formatter == null)
					{
						child = ((TElXMLCustomElement) FIndividualDataObjectsTimestamps.getTimestamp(I)).saveToXML(Document);
						result.appendChild(child);
					}
					else
						Formatter.appendElement(result, FIndividualDataObjectsTimestamps.getTimestamp(I), Document);
				}
			}
		}
		else
			throw new EElXMLAdESError(725002, "No XML document available.");
		return result;
	}
	
	/**
	 * Returns the list held by this object, so changes made through it show up in isEmpty and
	 * saveToXML.
	 */
	public TElXMLDataObjectFormatList getDataObjectFormats()
	{
		TElXMLDataObjectFormatList result = null;
		result = FDataObjectFormats;
		return result;
	}
	
	public TElXMLCommitmentTypeIndicationList getCommitmentTypeIndications()
	{
		TElXMLCommitmentTypeIndicationList result = null;
		result = FCommitmentTypeIndications;
		return result;
	}
	
	public TElXMLCustomTimestampList getAllDataObjectsTimestamps()
	{
		TElXMLCustomTimestampList result = null;
		result = FAllDataObjectsTimestamps;
		return result;
	}
	
	public TElXMLCustomTimestampList getIndividualDataObjectsTimestamps()
	{
		TElXMLCustomTimestampList result = null;
		result = FIndividualDataObjectsTimestamps;
		return result;
	}
	
	public String getID()
	{
		String result = "";
		result = FID;
		return result;
	}
	
	/**
	 * Ignores cls and always builds this class with the three-argument constructor.
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	public static TElXMLSignedDataObjectProperties create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> cls, short AVersion, 
			String AName, boolean SupportedV141)
	{
		TElXMLSignedDataObjectProperties result = null;
		result = new TElXMLSignedDataObjectProperties(AVersion, AName, SupportedV141);
		return result;
	}
	
	/**
	 * Resolves the method named create__fpcvirtualclassmethod__ on cls, with a parameter list of a
	 * Class, a short, a String and a boolean, and returns whatever that method returns.
	 */
	public static TElXMLSignedDataObjectProperties create(Class<? extends TElXMLAdESElement> cls, short AVersion,
			String AName, boolean SupportedV141)
	{
		VirtualClassMethodProcVar pv = new VirtualClassMethodProcVar();
		TElXMLSignedDataObjectProperties result = null;
		// the virtual class method is looked up by name on the given class
		VirtualClassMethodProcVar tempVar = new VirtualClassMethodProcVar(cls, "create__fpcvirtualclassmethod__", new Class[]{Class.class, short.class,
			String.class, boolean.class});
		// The looked-up method is deep-copied into pv, which then performs the call.
		tempVar.fpcDeepCopy(pv);
		result = pv.invoke(AVersion, AName, SupportedV141);
		return result;
	}

	/**
	 * Typed wrapper over the base proc-var type whose invoke casts the untyped result of
	 * invokeObjectFunc to this class.
	 */
	private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
	{
		public VirtualClassMethodProcVar()
		{
			
		}
		public VirtualClassMethodProcVar(Object inst, String methodName, @SuppressWarnings("rawtypes") Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		public VirtualClassMethodProcVar(TMethod meth)
		{
			super(meth);
		}
		public TElXMLSignedDataObjectProperties invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLSignedDataObjectProperties result = null;
			result = (TElXMLSignedDataObjectProperties) invokeObjectFunc(new Object[]{AVersion, AName, SupportedV141});
			return result;
		}
	}
	
	/**
	 * Runs the typed-constant setup once when the class is initialised; the helper body is empty.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper()
	{
		
	}
}
