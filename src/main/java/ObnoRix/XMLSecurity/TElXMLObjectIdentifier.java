package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

/**
 * XAdES ObjectIdentifierType (ObjectIdentifier, SigPolicyId, CommitmentTypeId): an Identifier
 * with an optional Qualifier, an optional Description and optional DocumentationReferences.
 * Qualifier: 0 none, 1 OIDAsURI, 2 OIDAsURN.
 */
public class TElXMLObjectIdentifier extends TElXMLAdESElement
{
	protected String FIdentifier;
	protected short FIdentifierQualifier;
	protected String FDescription;
	protected TElStringList FDocumentationReferences;

	public TElXMLObjectIdentifier(short AVersion)
	{
		this(AVersion, "ObjectIdentifier", false);
	}

	public TElXMLObjectIdentifier(short AVersion, String AName)
	{
		this(AVersion, AName, false);
	}

	public TElXMLObjectIdentifier(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		FIdentifier = SBXMLDefs.EmptyXMLString;
		FIdentifierQualifier = 0;
		FDescription = SBXMLDefs.EmptyXMLString;
		FDocumentationReferences = new TElStringList();
	}

	@Override
	public void Destroy()
	{
		// The owned reference list is freed first. The strings are then released through one-slot
		// arrays.
		Object[] objRef = new Object[] { FDocumentationReferences };
		SBUtils.freeAndNil(objRef);
		FDocumentationReferences = (TElStringList) objRef[0];
		String[] strRef = new String[] { FIdentifier };
		SBUtils.releaseString(strRef);
		FIdentifier = strRef[0];
		strRef = new String[] { FDescription };
		SBUtils.releaseString(strRef);
		FDescription = strRef[0];
		super.Destroy();
	}

	@Override
	public void assign(TElXMLAdESElement Source)
	{
		int i;
		if (!(Source instanceof TElXMLObjectIdentifier))
			throw new EElXMLAdESError(726275, "Invalid type cast");
		super.assign(Source);
		FIdentifier = ((TElXMLObjectIdentifier) Source).FIdentifier;
		FIdentifierQualifier = ((TElXMLObjectIdentifier) Source).FIdentifierQualifier;
		FDescription = ((TElXMLObjectIdentifier) Source).FDescription;
		// References are copied one by one, so the two lists stay separate.
		FDocumentationReferences.clear();
		for (i = 0; i <= ((TElXMLObjectIdentifier) Source).FDocumentationReferences.getCount() - 1; i++)
			FDocumentationReferences.add(((TElXMLObjectIdentifier) Source).FDocumentationReferences.getString(i));
	}

	@Override
	public void clear()
	{
		super.clear();
		FIdentifier = SBXMLDefs.EmptyXMLString;
		FIdentifierQualifier = 0;
		FDescription = SBXMLDefs.EmptyXMLString;
		FDocumentationReferences.clear();
	}

	@Override
	public boolean isEmpty()
	{
		boolean result = false;
		// The qualifier is not checked: an element with only a qualifier still counts as empty.
		result = ((FIdentifier == null ? 0 : FIdentifier.length()) == 0) && ((FDescription == null ? 0 : FDescription.length()) == 0) && (FDocumentationReferences.getCount() == 0);
		return result;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;
		TElXMLDOMNode Node = null;
		String s = "";
		clear();
		if (Element == null)
			throw new EElXMLAdESError(725003, "No XML element available.");
		// local name is compared case-insensitively, namespace exactly
		if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(FName)) != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0)
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		FXMLElement = Element;
		T = SBXMLSec.findChildElementXAdES(Element, "Identifier", FNamespaceURI);
		if (T != null)
		{
			// The identifier is trimmed. The Description below is not.
			FIdentifier = SBStrUtils.stringTrim(SBXMLUtils.getStrictTextFromXMLElement(T));
			s = T.getAttribStrings("Qualifier");
			// The match is case-sensitive. An absent or unknown qualifier leaves 0.
			if (system.fpc_unicodestr_compare_equal(s, "OIDAsURI") == 0)
				FIdentifierQualifier = 1;
			else if (system.fpc_unicodestr_compare_equal(s, "OIDAsURN") == 0)
				FIdentifierQualifier = 2;
		}
		T = SBXMLSec.findChildElementXAdES(Element, "Description", FNamespaceURI);
		if (T != null)
			FDescription = SBXMLUtils.getStrictTextFromXMLElement(T);
		T = SBXMLSec.findChildElementXAdES(Element, "DocumentationReferences", FNamespaceURI);
		if (T != null)
		{
			// only element nodes (type 1) named DocumentationReference are read
			Node = T.getFirstChild();
			while (Node != null)
			{
				// The local name is lowercased, so any letter case matches. The namespace is not
				// checked. Each text is trimmed.
				if (Node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "documentationreference") == 0)
					FDocumentationReferences.add(SBStrUtils.stringTrim(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement) Node)));
				Node = Node.getNextSibling();
			}
		}
	}

	/**
	 * Identifier is mandatory and always written; Description and DocumentationReferences only
	 * when present.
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
		T = Document.createElementNS(FNamespaceURI, "Identifier");
		// Any value other than 1 or 2 writes no Qualifier attribute.
		if (FIdentifierQualifier == 1)
			T.setAttribStrings("Qualifier", "OIDAsURI");
		else if (FIdentifierQualifier == 2)
			T.setAttribStrings("Qualifier", "OIDAsURN");
		if (Formatter == null)
		{
			// Identifier is written even when it is empty.
			SBXMLUtils.addTextToXMLElement(FIdentifier, T);
			result.appendChild(T);
		}
		else
			Formatter.appendElementWithText(result, T, FIdentifier, (short) 0);
		if ((FDescription == null ? 0 : FDescription.length()) > 0)
		{
			T = Document.createElementNS(FNamespaceURI, "Description");
			if (Formatter == null)
			{
				SBXMLUtils.addTextToXMLElement(FDescription, T);
				result.appendChild(T);
			}
			else
				Formatter.appendElementWithText(result, T, FDescription, (short) 0);
		}
		if (FDocumentationReferences.getCount() > 0)
		{
			T = Document.createElementNS(FNamespaceURI, "DocumentationReferences");
			// result is pushed as the enclosing level while references go into T, and popped
			// before T is added to result.
			if (Formatter != null)
				Formatter.push(result);
			for (i = 0; i <= FDocumentationReferences.getCount() - 1; i++)
			{
				T2 = Document.createElementNS(FNamespaceURI, "DocumentationReference");
				if (Formatter == null)
				{
					SBXMLUtils.addTextToXMLElement(FDocumentationReferences.getString(i), T2);
					T.appendChild(T2);
				}
				else
					Formatter.appendElementWithText(T, T2, FDocumentationReferences.getString(i), (short) 0);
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

	public String getIdentifier()
	{
		String result = "";
		result = FIdentifier;
		return result;
	}

	public void setIdentifier(String Value)
	{
		FIdentifier = Value;
	}

	public short getIdentifierQualifier()
	{
		short result = 0;
		result = FIdentifierQualifier;
		return result;
	}

	public void setIdentifierQualifier(short Value)
	{
		FIdentifierQualifier = Value;
	}

	public String getDescription()
	{
		String result = "";
		result = FDescription;
		return result;
	}

	public void setDescription(String Value)
	{
		FDescription = Value;
	}

}
