/*
 * Represents an XAdES certificate-list element, named SigningCertificateV2 by default, whose
 * children are owned TElXMLCertIDV2 entries. loadFromXML clears the list, checks the element's
 * local name and namespace against FName and FNamespaceURI, then parses each Cert child into a new
 * entry; saveToXML writes the entries back in list order under a fresh element. Both record the
 * element they handle in FXMLElement. Entries added through addCertificate carry only a
 * certificate digest, and hasCertificate returns the index of the first matching entry. The static
 * create helper builds an instance through a method looked up by name on a class reference.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLCertIDListV2 extends TElXMLAdESElement
{
	
	/**
	 * Owned TElXMLCertIDV2 entries; null after the no-argument constructor or after Destroy.
	 */
	protected ArrayList FCertIDs;  // OF TElXMLCertIDV2;
	public final int getCount()	{
		int unusedIndex = 0;
		int result = FCertIDs.getCount();
		return result;
	}
	
	public final TElXMLCertIDV2 getCertID(int Index)	{
		TElXMLCertIDV2 result = null;
		// Valid indexes are 0 to count-1; an Index equal to the count raises EElXMLAdESError.
		if (Index < 0 || getCount() <= Index)
		{
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		}
		result = (TElXMLCertIDV2)(FCertIDs.getItem(Index));
		return result;
	}
	
	public TElXMLCertIDListV2(short AVersion) 
	{
		// SupportedV141 defaults to false here and in the two-argument form.
		super(AVersion, "SigningCertificateV2", false);
		FCertIDs = new ArrayList();
	}
	
	public TElXMLCertIDListV2(short AVersion, String AName) 
	{
		super(AVersion, AName, false);
		FCertIDs = new ArrayList();
	}
	
	public TElXMLCertIDListV2(short AVersion, String AName, boolean SupportedV141) 
	{
		super(AVersion, AName, SupportedV141);
		FCertIDs = new ArrayList();
	}
	
	@Override
	public void Destroy()	{
		Object[] tempVar = new Object[1];
		// clear must run while FCertIDs still exists; it frees each entry before the list itself
		// is freed and nulled.
		clear();
		tempVar[0] = FCertIDs;
		SBUtils.freeAndNil(tempVar);
		FCertIDs = (ArrayList)tempVar[0];
		super.Destroy();
	}
	
	@Override
	public boolean isEmpty()	{
		boolean result = false;
		// A null list counts as empty, so isEmpty is usable after Destroy or the no-argument
		// constructor.
		if (FCertIDs == null || FCertIDs.getCount() == 0)
			result = true;
		else
			result = false;
		return result;
	}
	
	@Override
	public void loadFromXML(TElXMLDOMElement Element)	{
		TElXMLDOMNode Node = null;
		TElXMLCertIDV2 CertIDV2 = null;
		// Clearing comes first, so a null or rejected element leaves the list empty rather than
		// still holding earlier entries.
		clear();
		if (Element != null)
		{
			if (!((Element instanceof TElXMLDOMElement)) || system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(), FName) != 0 || system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(), FNamespaceURI) != 0)
			{
				throw new EElXMLAdESError(725009, "Invalid XML element.");
			}
			FXMLElement = Element;
			Node = ((TElXMLDOMNode)Element).getFirstChild();
			while (Node != null)
			{
				// Only element children named "Cert" are loaded
				if (Node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Cert") == 0)
				{
					// Each entry takes this list's FVersion, not a caller-supplied version.
					CertIDV2 = new TElXMLCertIDV2(FVersion);
					try
					{
						CertIDV2.loadFromXML((TElXMLDOMElement)Node);
						add(CertIDV2);
					}
					catch (Throwable e)
					{
						// An entry whose parsing fails is freed and the error rethrown; entries
						// parsed from earlier Cert children stay in the list.
						Object[] tempVar = new Object[1];
						tempVar[0] = CertIDV2;
						SBUtils.freeAndNil(tempVar);
						CertIDV2 = (TElXMLCertIDV2)tempVar[0];
						throw e;
					}
					
				}
				Node = Node.getNextSibling();
			}
		}
		else
		{
			throw new EElXMLAdESError(725003, "No XML element available.");
		}
	}
	
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, final TElXMLCustomFormatter Formatter)	{
		TElXMLDOMElement result = null;
		int lastIndex = 0;
		int index = 0;
		TElXMLDOMElement childElement = null;
		if (Document != null)
		{
			// An empty list still yields the named element, just with no children.
			result = Document.createElementNS(FNamespaceURI, FName);
			FXMLElement = result;
			lastIndex = FCertIDs.getCount() - 1;
			index = 0;
			if (lastIndex >= index)
			{
				index--;
				do
				{
					index++;
					// Without a formatter, each entry serializes itself and is appended directly;
					// with one, the formatter does both steps.
					if (Formatter == null)
					{
						childElement = getCertID(index).saveToXML(Document);
						result.appendChild(childElement);
					}
					else
					{
						Formatter.appendElement(result, getCertID(index), Document);
					}
				}
				while (!(lastIndex <= index));
			}
		}
		else
		{
			throw new EElXMLAdESError(725002, "No XML document available.");
		}
		return result;
	}
	
	/**
	 * Fills only the digest, SHA-1 over the certificate; unlike TElXMLCertIDList, no issuer name
	 * or serial number is stored.
	 */
	public final int addCertificate(TElX509Certificate ACertificate, short AXAdESVersion)	{
		int result = 0;
		TElXMLCertIDV2 CertID = null;
		if (ACertificate != null)
		{
			CertID = new TElXMLCertIDV2(AXAdESVersion);
			CertID.getCertDigest().setDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1");
			CertID.getCertDigest().setDigestValue(SBUtils.digestToBinary160(ACertificate.getHashSHA1()));
			result = FCertIDs.add(CertID);
		}
		else
		{
			result = -1;
		}
		return result;
	}
	
	public final int addCertificate(TElX509Certificate ACertificate, short DigestMethod, short AXAdESVersion)	{
		int result = 0;
		TElXMLCertIDV2 CertID = null;
		TElHashFunction HashFunction = null;
		if (ACertificate != null)
		{
			CertID = new TElXMLCertIDV2(AXAdESVersion);
			try
			{
				CertID.getCertDigest().setDigestMethod(SBXMLSec.digestMethodToURI(DigestMethod));
				// 0 selects MD5, 1 selects SHA-1; any other method hashes the certificate binary
				switch (DigestMethod)
				{
					case 0:
						CertID.getCertDigest().setDigestValue(SBUtils.digestToBinary128(ACertificate.getHashMD5()));
						break;
						
					case 1:
						CertID.getCertDigest().setDigestValue(SBUtils.digestToBinary160(ACertificate.getHashSHA1()));
						break;
						
					default:
						HashFunction = new TElHashFunction(SBXMLSec.digestMethodToHashAlgorithm(DigestMethod), null);
						try
						{
							// Hashes the whole certificate binary, from offset 0 for its reported
							// size.
							HashFunction.update(ACertificate.getCertificateBinary(), 0, ACertificate.getCertificateSize());
							CertID.getCertDigest().setDigestValue(HashFunction.finish());
						}
						finally
						{
							Object[] tempVar = new Object[1];
							tempVar[0] = HashFunction;
							SBUtils.freeAndNil(tempVar);
							HashFunction = (TElHashFunction)tempVar[0];
						}
						break;
				}
			}
			catch (Throwable e)
			{
				// A half-built entry is freed and the error rethrown, so nothing is added unless
				// the digest was set.
				Object[] tempVar = new Object[1];
				tempVar[0] = CertID;
				SBUtils.freeAndNil(tempVar);
				CertID = (TElXMLCertIDV2)tempVar[0];
				throw e;
			}
			
			result = FCertIDs.add(CertID);
		}
		else
		{
			result = -1;
		}
		return result;
	}
	
	/**
	 * Scans 0 to count-1 and returns the first matching index, or -1 for a null certificate or no
	 * match; if entries 1 and 3 both match, 1 is returned.
	 */
	public final int hasCertificate(TElX509Certificate ACertificate)	{
		int lastIndex = 0;
		int index = 0;
		int result = 0;
		result = -1;
		if (ACertificate != null)
		{
			lastIndex = FCertIDs.getCount() - 1;
			index = 0;
			if (lastIndex >= index)
			{
				index--;
				do
				{
					index++;
					if (((TElXMLCertIDV2)(FCertIDs.getItem(index))).isMatch(ACertificate))
					{
						result = index;
						return result;
					}
				}
				while (!(lastIndex <= index));
			}
		}
		return result;
	}
	
	public final int add(TElXMLCertIDV2 ACertID)	{
		int result = 0;
		if (ACertID == null)
		{
			result = -1;
		}
		else
		{
			result = FCertIDs.add(ACertID);
		}
		return result;
	}
	
	/**
	 * Stores the entry with no null check, unlike add, which returns -1 for null.
	 */
	public final void insert(int Index, TElXMLCertIDV2 ACertID)	{
		FCertIDs.insert(Index, ACertID);
	}
	
	public final void delete(int Index)	{
		if (Index < 0 || getCount() <= Index)
		{
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		}
		if (FCertIDs.getItem(Index) != null)
			((TElXMLCertIDV2)(FCertIDs.getItem(Index))).Free();
		FCertIDs.removeAt(Index);
	}
	
	@Override
	public void clear()	{
		int lastIndex = 0;
		int index = 0;
		// Base element state is reset first; FCertIDs can be null here, hence the check.
		super.clear();
		if (FCertIDs != null)
		{
			lastIndex = FCertIDs.getCount() - 1;
			index = 0;
			if (lastIndex >= index)
			{
				index--;
				do
				{
					index++;
					if (FCertIDs.getItem(index) != null)
						((TElXMLCertIDV2)(FCertIDs.getItem(index))).Free();
					// Each slot is nulled right after freeing, so no freed entry stays in the list
					// before it is emptied.
					FCertIDs.setItem(index, null);
				}
				while (!(lastIndex <= index));
			}
			((java.util.ArrayList)FCertIDs).clear(); 
		}
	}
	
	/**
	 * classRef is not consulted; the result is always a TElXMLCertIDListV2 built from the given
	 * arguments.
	 */
	public static TElXMLCertIDListV2 create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> classRef, short AVersion, String AName, boolean SupportedV141)	{
		TElXMLCertIDListV2 result = null;
		result = new TElXMLCertIDListV2(AVersion, AName, SupportedV141);
		return result;
	}
	
	private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
	{
		public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}
		
		public VirtualClassMethodProcVar(TMethod meth) {
			super(meth);
		}
		
		public VirtualClassMethodProcVar() {
			super();
		}
		
		/**
		 * Boxes the three arguments in declaration order and casts the invoked method's result.
		 */
		public final TElXMLCertIDListV2 create(short AVersion, String AName, boolean SupportedV141)		{
			Object[] args = {AVersion, AName, SupportedV141};
			return (TElXMLCertIDListV2) invokeObjectFunc(args);
		}
	}
	
	// Dispatches to create__fpcvirtualclassmethod__ as resolved on the given class
	public static TElXMLCertIDListV2 create(Class<? extends TElXMLAdESElement> classRef, short AVersion, String AName, boolean SupportedV141)	{
		VirtualClassMethodProcVar procVar = new VirtualClassMethodProcVar();
		// The Class array mirrors the parameters of create__fpcvirtualclassmethod__, so the lookup
		// by name and types on classRef finds it; the bound variable is copied into procVar, which
		// then makes the call.
		new VirtualClassMethodProcVar(classRef, "create__fpcvirtualclassmethod__", new Class[] {Class.class, short.class, String.class, boolean.class}).fpcDeepCopy(procVar);
		return procVar.create(AVersion, AName, SupportedV141);
	}
	
	/**
	 * Leaves FCertIDs null; clear and isEmpty handle that.
	 */
	public TElXMLCertIDListV2()	{
	}
	
	public static void fpc_init_typed_consts_helper()	{
	}
	
	static 
	{
		fpc_init_typed_consts_helper();
	}
}
