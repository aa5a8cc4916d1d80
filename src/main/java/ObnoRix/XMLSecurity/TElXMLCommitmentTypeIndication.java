package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

/**
 * XAdES CommitmentTypeIndication element: a CommitmentTypeId, either ObjectReference URIs or
 * AllSignedDataObjects, and optional CommitmentTypeQualifiers.
 */
public class TElXMLCommitmentTypeIndication extends TElXMLAdESElement
{
	protected TElXMLObjectIdentifier FCommitmentTypeId;
	protected TElStringList FObjectReferences;
	protected boolean FAllSignedDataObjects;
	protected TElXMLAnyTypeList FCommitmentTypeQualifiers;

	public TElXMLCommitmentTypeIndication(short AVersion)
	{
		this(AVersion, "CommitmentTypeIndication", false);
	}

	public TElXMLCommitmentTypeIndication(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		// All three containers are owned here and freed in Destroy.
		FCommitmentTypeId = new TElXMLObjectIdentifier(AVersion, "CommitmentTypeId");
		FObjectReferences = new TElStringList();
		FAllSignedDataObjects = false;
		FCommitmentTypeQualifiers = new TElXMLAnyTypeList();
	}

	@Override
	public void Destroy()
	{
		Object[] objRef = new Object[] { FCommitmentTypeId };
		SBUtils.freeAndNil(objRef);
		FCommitmentTypeId = (TElXMLObjectIdentifier) objRef[0];
		objRef = new Object[] { FObjectReferences };
		SBUtils.freeAndNil(objRef);
		FObjectReferences = (TElStringList) objRef[0];
		objRef = new Object[] { FCommitmentTypeQualifiers };
		SBUtils.freeAndNil(objRef);
		FCommitmentTypeQualifiers = (TElXMLAnyTypeList) objRef[0];
		super.Destroy();
	}

	@Override
	public void assign(TElXMLAdESElement Source)
	{
		int i;
		TElXMLCommitmentTypeIndication Src = null;
		if (!(Source instanceof TElXMLCommitmentTypeIndication))
			throw new EElXMLAdESError(726275, "Invalid type cast");
		super.assign(Source);
		Src = (TElXMLCommitmentTypeIndication) Source;
		FCommitmentTypeId.assign(Src.FCommitmentTypeId);
		// Cleared first, so assign replaces the references instead of appending to them.
		FObjectReferences.clear();
		for (i = 0; i <= Src.FObjectReferences.getCount() - 1; i++)
			FObjectReferences.add(Src.FObjectReferences.getString(i));
		FAllSignedDataObjects = Src.FAllSignedDataObjects;
		// The qualifiers are assigned with this object's version, not Source's.
		FCommitmentTypeQualifiers.assign(Src.FCommitmentTypeQualifiers, FVersion);
	}

	@Override
	public void clear()
	{
		super.clear();
		FCommitmentTypeId.clear();
		FObjectReferences.clear();
		FAllSignedDataObjects = false;
		FCommitmentTypeQualifiers.clear();
	}

	@Override
	public boolean isEmpty()
	{
		boolean result = false;
		// Empty only when no id, reference, flag or qualifier is set.
		result = FCommitmentTypeId.isEmpty() && (FObjectReferences.getCount() == 0) && !FAllSignedDataObjects && (FCommitmentTypeQualifiers.getCount() == 0);
		return result;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;
		TElXMLDOMNode Node = null;
		TElXMLCommitmentTypeQualifier Qualifier = null;
		String localName = "";
		// clear runs first, so repeated loads do not pile up references or qualifiers.
		clear();
		if (Element == null)
			throw new EElXMLAdESError(725003, "No XML element available.");
		// local name is compared case-insensitively, namespace exactly
		if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(FName)) != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0)
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		FXMLElement = Element;
		Node = Element.getFirstChild();
		while (Node != null)
		{
			// 1 = element node; children of other namespaces are skipped
			if ((Node.getNodeType() == 1) && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), FNamespaceURI) == 0))
			{
				// Child names are matched case-insensitively, for example ObjectReference and
				// objectreference alike.
				localName = SBStrUtils.lowerCase(Node.getLocalName());
				if (system.fpc_unicodestr_compare_equal(localName, "commitmenttypeid") == 0)
					FCommitmentTypeId.loadFromXML((TElXMLDOMElement) Node);
				else if (system.fpc_unicodestr_compare_equal(localName, "objectreference") == 0)
					FObjectReferences.add(SBStrUtils.stringTrim(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement) Node)));
				else if (system.fpc_unicodestr_compare_equal(localName, "allsigneddataobjects") == 0)
					FAllSignedDataObjects = true;
				else if (system.fpc_unicodestr_compare_equal(localName, "commitmenttypequalifiers") == 0)
				{
					T = (TElXMLDOMElement) Node;
					Node = T.getFirstChild();
					while (Node != null)
					{
						// Unlike the outer children, the qualifier's namespace is not checked.
						if ((Node.getNodeType() == 1) && (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "commitmenttypequalifier") == 0))
						{
							Qualifier = new TElXMLCommitmentTypeQualifier(FVersion);
							try
							{
								Qualifier.loadFromXML((TElXMLDOMElement) Node);
								// Added only after it loads. On failure it is freed and the load
								// stops, and qualifiers added before it stay in the list.
								FCommitmentTypeQualifiers.add(Qualifier);
							}
							catch (Throwable e)
							{
								Object[] objRef = new Object[] { Qualifier };
								SBUtils.freeAndNil(objRef);
								Qualifier = (TElXMLCommitmentTypeQualifier) objRef[0];
								throw e;
							}
						}
						Node = Node.getNextSibling();
					}
					// The inner loop leaves Node null. Restoring the container lets the outer loop
					// go on with its next sibling instead of failing on null.
					Node = T;
				}
			}
			Node = Node.getNextSibling();
		}
	}

	/**
	 * AllSignedDataObjects takes the place of the object references when set, as the schema
	 * allows only one of the two.
	 */
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement T = null;
		TElXMLDOMElement T2 = null;
		int i;
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		if (Formatter == null)
			result.appendChild(FCommitmentTypeId.saveToXML(Document));
		else
			Formatter.appendElement(result, FCommitmentTypeId, Document);
		// AllSignedDataObjects wins; any object references are then not written.
		if (FAllSignedDataObjects)
		{
			T = Document.createElementNS(FNamespaceURI, "AllSignedDataObjects");
			if (Formatter == null)
				result.appendChild(T);
			else
				Formatter.appendElement(result, T);
		}
		else
		{
			for (i = 0; i <= FObjectReferences.getCount() - 1; i++)
			{
				T = Document.createElementNS(FNamespaceURI, "ObjectReference");
				if (Formatter == null)
				{
					SBXMLUtils.addTextToXMLElement(FObjectReferences.getString(i), T);
					result.appendChild(T);
				}
				else
					Formatter.appendElementWithText(result, T, FObjectReferences.getString(i), (short) 0);
			}
		}
		if (FCommitmentTypeQualifiers.getCount() > 0)
		{
			T = Document.createElementNS(FNamespaceURI, "CommitmentTypeQualifiers");
			// push and pop bracket the qualifier appends, so the formatter lays them out one level
			// below result. T itself is appended only after pop.
			if (Formatter != null)
				Formatter.push(result);
			for (i = 0; i <= FCommitmentTypeQualifiers.getCount() - 1; i++)
			{
				((TElXMLAdESElement) FCommitmentTypeQualifiers.getItem(i)).FName = "CommitmentTypeQualifier";
				if (Formatter == null)
				{
					T2 = ((TElXMLCustomElement) FCommitmentTypeQualifiers.getItem(i)).saveToXML(Document);
					T.appendChild(T2);
				}
				else
					Formatter.appendElement(T, FCommitmentTypeQualifiers.getItem(i), Document);
			}
			if (Formatter == null)
				result.appendChild(T);
			else
			{
				Formatter.pop();
				Formatter.appendElement(result, T);
			}
		}
		return result;
	}

	public TElXMLObjectIdentifier getCommitmentTypeId()
	{
		TElXMLObjectIdentifier result = null;
		result = FCommitmentTypeId;
		return result;
	}

	public TElStringList getObjectReferences()
	{
		TElStringList result = null;
		result = FObjectReferences;
		return result;
	}

	public boolean getAllSignedDataObjects()
	{
		boolean result = false;
		result = FAllSignedDataObjects;
		return result;
	}

	public void setAllSignedDataObjects(boolean Value)
	{
		FAllSignedDataObjects = Value;
	}

}
