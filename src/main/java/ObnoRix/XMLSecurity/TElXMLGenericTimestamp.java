/*
 * Models a generic XAdES timestamp element that holds an optional Id, a canonicalization method,
 * Include references and the encapsulated and XML timestamps it carries. It reads and writes that
 * element through the XML DOM. To create a timestamp, data is hashed either explicitly through the
 * addTimestampData overloads or implicitly from the Includes, and each digest goes to a TSP client
 * whose reply is stored as an encapsulated timestamp. To verify one, startTimestampCheck, then
 * addTimestampData, then finishTimestampCheck compare the data with the message imprint, or
 * checkTimestamp does it in one call over the Includes. FHashFuncs is the hashing state shared by
 * these paths.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElTSPReply;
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

/**
 * Generic XAdES Timestamp Cover class.
 */
public class TElXMLGenericTimestamp extends TElXMLCustomTimestamp
{
	/**
	 * Value of the Id attribute; saveToXML writes it only when it is non-empty.
	 */
	protected String FID;
	/**
	 * Canonicalization code that SBXMLUtils maps to and from an algorithm URI; it defaults to 1
	 * and is also used to canonicalize nodes and Includes while hashing.
	 */
	protected short FCanonicalizationMethod;
	/**
	 * timestamp() appends one entry here for each successful TSP reply, and the getTimestampInfo
	 * methods parse entries from this list only.
	 */
	protected TElXMLEncapsulatedPKIDataList FEncapsulatedTimestamps;
	protected TElXMLAnyTypeList FXMLTimestamps;
	protected TElXMLIncludeList FIncludes;
	/**
	 * The multi-client timestamp() requires this list to be non-empty, while the single-client
	 * overload refuses to run unless it is empty.
	 */
	protected TElCustomTSPClientList FTSPClients;
	/**
	 * Running hash state; null means no hashing is in progress. It holds one function per distinct
	 * TSP client algorithm when timestamping, and one function when checking.
	 */
	protected ArrayList FHashFuncs;
	/**
	 * Message-imprint digest saved by startTimestampCheck, which finishTimestampCheck compares
	 * against the digest it computes.
	 */
	protected byte[] FSrcDigestData;
	/**
	 * Passed only to hash functions built by createHashFuncs and startTimestampCheck;
	 * checkTimestamp and the single-client timestamp take their own manager.
	 */
	protected TElCustomCryptoProviderManager FCryptoProviderManager;
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * Rebuilds FHashFuncs with one hash function per distinct hash algorithm among the TSP
	 * clients. For example, clients using algorithms A, B, A give two functions, A then B. With no
	 * clients the list is empty but not null.
	 */
	protected final void createHashFuncs()
	{
		TElHashFunction HashFunc;
		int i;
		int j;
		boolean Found;
		HashFunc = null;
		Found = false;
		// Any earlier functions are freed so that stale partial hash state cannot mix with new
		// data.
		if (FHashFuncs != null)
			freeHashFuncs();
		FHashFuncs = new ArrayList();
		// one hash function per distinct hash algorithm of the TSP clients
		for (i = 0; i <= FTSPClients.getCount() - 1; i++)
		{
			Found = false;
			// Linear search of the functions already created for this client's algorithm.
			for (j = 0; j <= FHashFuncs.getCount() - 1; j++)
			{
				if (FTSPClients.getTSPClient(i).getHashAlgorithm() == ((TElHashFunction)FHashFuncs.getItem(j)).getAlgorithm())
				{
					Found = true;
					break;
				}
			}
			if (!Found)
			{
				HashFunc = new TElHashFunction(FTSPClients.getTSPClient(i).getHashAlgorithm(), (TElCPParameters)null, FCryptoProviderManager, (TElCustomCryptoProvider)null);
				FHashFuncs.add(HashFunc);
			}
		}
	}
	
	/**
	 * Frees every hash function and then the list, leaving FHashFuncs null so the next hashing
	 * call starts from fresh state.
	 */
	protected final void freeHashFuncs()
	{
		int i;
		if (FHashFuncs != null)
		{
			for (i = 0; i <= FHashFuncs.getCount() - 1; i++)
			{
				((TElHashFunction)FHashFuncs.getItem(i)).Free();
				// The slot is nulled before clear so the list no longer refers to the freed
				// function.
				FHashFuncs.setItem(i, null);
			}
			FHashFuncs.clear();
			Object[] ObjRef = new Object[1];
			ObjRef[0] = FHashFuncs;
			SBUtils.freeAndNil(ObjRef);
			FHashFuncs = (ArrayList)ObjRef[0];
		}
	}
	
	/**
	 * Counts only encapsulated timestamps, which is the index range getTimestampInfo(int) accepts;
	 * XML timestamps are not included.
	 */
	public final int getTimestampInfoCount()
	{
		int result = 0;
		result = FEncapsulatedTimestamps.getCount();
		return result;
	}
	
	public TElXMLGenericTimestamp(short AVersion)
	{
		// Uses the element name "GenericTimeStamp" with the v1.4.1 flag off; hashing state starts
		// null and is created on demand.
		super(AVersion, "GenericTimeStamp", false);
		FID = "";
		FCanonicalizationMethod = 1;
		FEncapsulatedTimestamps = new TElXMLEncapsulatedPKIDataList();
		FXMLTimestamps = new TElXMLAnyTypeList();
		FIncludes = new TElXMLIncludeList();
		FTSPClients = new TElCustomTSPClientList(false);
		FHashFuncs = null;
		FSrcDigestData = new byte[0];
		FCryptoProviderManager = null;
	}
	
	public TElXMLGenericTimestamp(short AVersion, String AName)
	{
		super(AVersion, AName, false);
		FID = "";
		FCanonicalizationMethod = 1;
		FEncapsulatedTimestamps = new TElXMLEncapsulatedPKIDataList();
		FXMLTimestamps = new TElXMLAnyTypeList();
		FIncludes = new TElXMLIncludeList();
		FTSPClients = new TElCustomTSPClientList(false);
		FHashFuncs = null;
		FSrcDigestData = new byte[0];
		FCryptoProviderManager = null;
	}
	
	public TElXMLGenericTimestamp(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		FID = SBXMLDefs.EmptyXMLString;
		FCanonicalizationMethod = 1;
		FEncapsulatedTimestamps = new TElXMLEncapsulatedPKIDataList();
		FXMLTimestamps = new TElXMLAnyTypeList();
		FIncludes = new TElXMLIncludeList();
		FTSPClients = new TElCustomTSPClientList(false);
		FHashFuncs = null;
		FSrcDigestData = new byte[0];
		FCryptoProviderManager = null;
	}
	
	/**
	 * The hash functions are freed first, then the owned lists, the Id string is released, and the
	 * base class is destroyed last.
	 */
	@Override
	public void Destroy()
	{
		freeHashFuncs();
		Object[] ObjRef = new Object[1];
		ObjRef[0] = FTSPClients;
		SBUtils.freeAndNil(ObjRef);
		FTSPClients = (TElCustomTSPClientList)ObjRef[0];
		ObjRef = new Object[1];
		ObjRef[0] = FEncapsulatedTimestamps;
		SBUtils.freeAndNil(ObjRef);
		FEncapsulatedTimestamps = (TElXMLEncapsulatedPKIDataList)ObjRef[0];
		ObjRef = new Object[1];
		ObjRef[0] = FXMLTimestamps;
		SBUtils.freeAndNil(ObjRef);
		FXMLTimestamps = (TElXMLAnyTypeList)ObjRef[0];
		ObjRef = new Object[1];
		ObjRef[0] = FIncludes;
		SBUtils.freeAndNil(ObjRef);
		FIncludes = (TElXMLIncludeList)ObjRef[0];
		String[] StrRef = new String[1];
		system.fpc_initialize_array_unicodestring(StrRef, 0);
		StrRef[0] = FID;
		SBUtils.releaseString(StrRef);
		FID = StrRef[0];
		super.Destroy();
	}
	
	/**
	 * Resets the content and discards any hashing in progress; the TSP client list and crypto
	 * provider manager are left as they are.
	 */
	@Override
	public void clear()
	{
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		FCanonicalizationMethod = 1;
		FEncapsulatedTimestamps.clear();
		FXMLTimestamps.clear();
		FIncludes.clear();
		freeHashFuncs();
		FSrcDigestData = new byte[0];
	}
	
	/**
	 * A null Id counts as empty; the canonicalization method and the TSP clients do not affect the
	 * result.
	 */
	@Override
	public boolean isEmpty()
	{
		boolean result = false;
		int L;
		if (FID == null)
			L = 0;
		else
			L = FID.length();
		if (L != 0 || FEncapsulatedTimestamps.getCount() != 0 || FXMLTimestamps.getCount() != 0 || FIncludes.getCount() != 0)
			result = false;
		else
			result = true;
		return result;
	}
	
	/**
	 * Replaces the current content with the given element. clear() runs first, so a load that
	 * fails partway leaves only the children read before the failure.
	 */
	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode Node;
		TElXMLDOMElement T;
		TElXMLInclude Include;
		TElXMLEncapsulatedPKIData EncapsulatedTimestamp;
		TElXMLAnyType XMLTimestamp;
		Node = null;
		T = null;
		Include = null;
		EncapsulatedTimestamp = null;
		XMLTimestamp = null;
		clear();
		if (Element != null)
		{
			// The local name is compared without regard to case, and the namespace URI must match
			// exactly.
			if (!(Element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(FName)) != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0)
				throw new EElXMLAdESError(725009, "Invalid XML element.");
			FXMLElement = Element;
			// Loading ID
			FID = Element.getAttribStrings("Id");
			// Loading CanonicalizationMethod
			T = SBXMLSec.findChildElementSig(Element, "CanonicalizationMethod");
			// A missing CanonicalizationMethod child falls back to the default code 1.
			if (T == null)
				FCanonicalizationMethod = 1;
			else
				FCanonicalizationMethod = SBXMLUtils.uriToCanonicalizationMethod(T.getAttribStrings("Algorithm"));
			// Scans the direct children in document order. Element nodes (DOM type 1) named
			// include, encapsulatedtimestamp or xmltimestamp, matched without regard to case, go
			// to their lists; all other nodes are skipped.
			Node = Element.getFirstChild();
			while (Node != null)
			{
				if ((Node.getNodeType() == 1) && system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "include") == 0)
				{
					Include = new TElXMLInclude(FVersion);
					try
					{
						// If the child fails to load, the catch block frees only that child and
						// rethrows; children already added stay in their lists.
						Include.loadFromXML((TElXMLDOMElement)Node);
						FIncludes.add(Include);
					}
					catch (Throwable e)
					{
						Object[] ObjRef = new Object[1];
						ObjRef[0] = Include;
						SBUtils.freeAndNil(ObjRef);
						Include = (TElXMLInclude)ObjRef[0];
						throw e;
					}
				}
				else
					if ((Node.getNodeType() == 1) && system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "encapsulatedtimestamp") == 0)
					{
						EncapsulatedTimestamp = new TElXMLEncapsulatedPKIData(FVersion, "EncapsulatedTimeStamp");
						try
						{
							EncapsulatedTimestamp.loadFromXML((TElXMLDOMElement)Node);
							FEncapsulatedTimestamps.add(EncapsulatedTimestamp);
						}
						catch (Throwable e)
						{
							Object[] ObjRef = new Object[1];
							ObjRef[0] = EncapsulatedTimestamp;
							SBUtils.freeAndNil(ObjRef);
							EncapsulatedTimestamp = (TElXMLEncapsulatedPKIData)ObjRef[0];
							throw e;
						}
					}
					else
						if ((Node.getNodeType() == 1) && system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "xmltimestamp") == 0)
						{
							XMLTimestamp = new TElXMLAnyType(FVersion, "XMLTimeStamp");
							try
							{
								XMLTimestamp.loadFromXML((TElXMLDOMElement)Node);
								FXMLTimestamps.add(XMLTimestamp);
							}
							catch (Throwable e)
							{
								Object[] ObjRef = new Object[1];
								ObjRef[0] = XMLTimestamp;
								SBUtils.freeAndNil(ObjRef);
								XMLTimestamp = (TElXMLAnyType)ObjRef[0];
								throw e;
							}
						}
				Node = Node.getNextSibling();
			}
		}
		else
			throw new EElXMLAdESError(725003, "No XML element available.");
	}
	
	/**
	 * Builds the element in this order: the Include children, a CanonicalizationMethod element in
	 * the XML-DSig namespace, the non-empty encapsulated timestamps, then the non-empty XML
	 * timestamps. A null Formatter appends the children directly, otherwise the Formatter appends
	 * them.
	 */
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement T;
		TElXMLDOMElement ResultNode;
		int i;
		T = null;
		ResultNode = null;
		if (Document != null)
		{
			ResultNode = Document.createElementNS(FNamespaceURI, FName);
			// The new element becomes this object's current XML element.
			FXMLElement = ResultNode;
			if ((FID == null ? 0 : FID.length()) > 0)
				ResultNode.setAttribStrings("Id", FID);
			for (i = 0; i <= FIncludes.getCount() - 1; i++)
			{
				if (Formatter == null)
				{
					T = ((TElXMLInclude)FIncludes.getInclude(i)).saveToXML(Document);
					ResultNode.appendChild(T);
				}
				else
					Formatter.appendElement(ResultNode, FIncludes.getInclude(i), Document);
			}
			T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod");
			T.setAttribStrings("Algorithm", SBXMLUtils.canonicalizationMethodToURI(FCanonicalizationMethod));
			if (Formatter == null)
				ResultNode.appendChild(T);
			else
				Formatter.appendElement(ResultNode, T);
			for (i = 0; i <= FEncapsulatedTimestamps.getCount() - 1; i++)
			{
				if (!((TElXMLEncapsulatedPKIData)FEncapsulatedTimestamps.getPKIData(i)).isEmpty())
				{
					((TElXMLEncapsulatedPKIData)FEncapsulatedTimestamps.getPKIData(i)).FName = "EncapsulatedTimeStamp";
					if (Formatter == null)
					{
						T = ((TElXMLEncapsulatedPKIData)FEncapsulatedTimestamps.getPKIData(i)).saveToXML(Document);
						ResultNode.appendChild(T);
					}
					else
						Formatter.appendElement(ResultNode, FEncapsulatedTimestamps.getPKIData(i), Document);
				}
			}
			for (i = 0; i <= FXMLTimestamps.getCount() - 1; i++)
			{
				if (!FXMLTimestamps.getItem(i).isEmpty())
				{
					// In the same way, every XML timestamp is written under the name XMLTimeStamp.
					FXMLTimestamps.getItem(i).FName = "XMLTimeStamp";
					if (Formatter == null)
					{
						T = ((TElXMLAnyType)FXMLTimestamps.getItem(i)).saveToXML(Document);
						ResultNode.appendChild(T);
					}
					else
						Formatter.appendElement(ResultNode, FXMLTimestamps.getItem(i), Document);
				}
			}
			result = ResultNode;
		}
		else
			throw new EElXMLAdESError(725002, "No XML document available.");
		return result;
	}
	
	/**
	 * Parses only the first encapsulated timestamp and returns null when there are none.
	 */
	@Override
	public TElClientTSPInfo getTimestampInfo()
	{
		TElClientTSPInfo result;
		result = null;
		if (FEncapsulatedTimestamps.getCount() != 0)
			result = SBXMLAdES.parseTimestampInfo(((TElXMLEncapsulatedPKIData)FEncapsulatedTimestamps.getPKIData(0)).getData());
		return result;
	}
	
	public final TElClientTSPInfo getTimestampInfo(int Index)
	{
		TElClientTSPInfo result = null;
		// Valid indexes run from 0 to getTimestampInfoCount() - 1; any other index throws error
		// 724995.
		if (Index < 0 || FEncapsulatedTimestamps.getCount() <= Index)
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		result = SBXMLAdES.parseTimestampInfo(((TElXMLEncapsulatedPKIData)FEncapsulatedTimestamps.getPKIData(Index)).getData());
		return result;
	}
	
	/**
	 * Feeds the same bytes to every running hash function. The functions are created on first use
	 * even when Data is null or empty, and that data is then ignored.
	 */
	public final void addTimestampData(byte[] Data)
	{
		int i;
		if (FHashFuncs == null)
			createHashFuncs();
		if ((Data != null ? Data.length : 0) > 0)
		{
			for (i = 0; i <= FHashFuncs.getCount() - 1; i++)
			{
				((TElHashFunction)FHashFuncs.getItem(i)).update(Data, 0, Data != null ? Data.length : 0);
			}
		}
	}
	
	/**
	 * Canonicalizes the node with FCanonicalizationMethod, encodes the text as UTF-8 and feeds the
	 * bytes to every hash function. A null node throws before any hash state is created.
	 */
	public final void addTimestampData(TElXMLDOMNode Node)
	{
		String OuterXML;
		byte[] Data;
		int i;
		OuterXML = "";
		Data = new byte[0];
		if (Node != null)
		{
			if (FHashFuncs == null)
				createHashFuncs();
			try
			{
				OuterXML = Node.getOuterXMLCanonical(FCanonicalizationMethod);
				Data = SBStrUtils.strToUTF8(OuterXML);
				if ((Data != null ? Data.length : 0) > 0)
				{
					for (i = 0; i <= FHashFuncs.getCount() - 1; i++)
					{
						((TElHashFunction)FHashFuncs.getItem(i)).update(Data, 0, Data != null ? Data.length : 0);
					}
				}
			}
			finally
			{
				// The finally block releases the temporary buffer and the string whether or not
				// hashing succeeded.
				byte[][] DataRef = new byte[1][];
				system.fpc_initialize_array_dynarr(DataRef, 0);
				DataRef[0] = Data;
				SBUtils.releaseArray(DataRef);
				Data = DataRef[0];
				String[] StrRef = new String[1];
				system.fpc_initialize_array_unicodestring(StrRef, 0);
				StrRef[0] = OuterXML;
				SBUtils.releaseString(StrRef);
				OuterXML = StrRef[0];
			}
		}
		else
			throw new EElXMLAdESError(725004, "No XML node available.");
	}
	
	/**
	 * Lets the reference hash its own data into each function, using the current canonicalization
	 * method. A null reference adds nothing, but the functions are still created.
	 */
	public final void addTimestampData(TElXMLReference Ref)
	{
		int i;
		if (FHashFuncs == null)
			createHashFuncs();
		if (Ref != null)
		{
			for (i = 0; i <= FHashFuncs.getCount() - 1; i++)
			{
				Ref.processData((TElHashFunction)FHashFuncs.getItem(i), getCanonicalizationMethod());
			}
		}
	}
	
	/**
	 * Begins a check by discarding earlier hash state and reading the timestamp's message imprint
	 * into FSrcDigestData. A returned algorithm of 0, or a null Info, leaves FHashFuncs null, so
	 * finishTimestampCheck then returns false.
	 */
	public final void startTimestampCheck(TElClientTSPInfo Info)
	{
		int HashAlgorithm;
		HashAlgorithm = 0;
		freeHashFuncs();
		if (Info != null)
		{
			byte[][] DigestRef = new byte[1][];
			system.fpc_initialize_array_dynarr(DigestRef, 0);
			DigestRef[0] = FSrcDigestData;
			HashAlgorithm = SBXMLAdES.parseTimestampMessageImprint(Info, DigestRef);
			FSrcDigestData = DigestRef[0];
			if (HashAlgorithm != 0)
			{
				FHashFuncs = new ArrayList();
				FHashFuncs.add(new TElHashFunction(HashAlgorithm, (TElCPParameters)null, FCryptoProviderManager, (TElCustomCryptoProvider)null));
			}
		}
	}
	
	/**
	 * Finishes the first hash function and compares its digest with FSrcDigestData, first by
	 * length and then by content. For example, two equal 32-byte values give true. The hash state
	 * is then freed, so each start and finish pair can run once. It returns false when no function
	 * exists.
	 */
	public final boolean finishTimestampCheck()
	{
		byte[] Digest;
		boolean result;
		Digest = new byte[0];
		result = false;
		if (FHashFuncs != null && FHashFuncs.getCount() > 0)
		{
			Digest = ((TElHashFunction)FHashFuncs.getItem(0)).finish();
			if ((Digest != null ? Digest.length : 0) != (FSrcDigestData != null ? FSrcDigestData.length : 0) || !(SBUtils.compareContent(FSrcDigestData, Digest)))
				result = false;
			else
				result = true;
			byte[][] DigestRef = new byte[1][];
			system.fpc_initialize_array_dynarr(DigestRef, 0);
			DigestRef[0] = Digest;
			SBUtils.releaseArray(DigestRef);
			Digest = DigestRef[0];
			freeHashFuncs();
		}
		return result;
	}
	
	/**
	 * Checks in a single call by hashing every Include into a local hash function built from the
	 * imprint's algorithm with the given manager and provider. FHashFuncs is not touched. The
	 * result is false when Info is null or the algorithm is 0.
	 */
	@Override
	public boolean checkTimestamp(TElClientTSPInfo Info, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		byte[] SrcDigest;
		byte[] Digest;
		boolean result;
		int HashAlgorithm;
		TElHashFunction HashFunc;
		SrcDigest = new byte[0];
		Digest = new byte[0];
		HashAlgorithm = 0;
		HashFunc = null;
		result = false;
		if (Info != null)
		{
			byte[][] SrcDigestRef = new byte[1][];
			system.fpc_initialize_array_dynarr(SrcDigestRef, 0);
			SrcDigestRef[0] = SrcDigest;
			HashAlgorithm = SBXMLAdES.parseTimestampMessageImprint(Info, SrcDigestRef);
			SrcDigest = SrcDigestRef[0];
			if (HashAlgorithm != 0)
			{
				HashFunc = new TElHashFunction(HashAlgorithm, (TElCPParameters)null, Manager, Prov);
				try
				{
					for (int i = 0, stop = (FIncludes.getCount() - 1); i <= stop; i++)
						FIncludes.getInclude(i).processIncludeData(FCanonicalizationMethod, HashFunc);
					Digest = HashFunc.finish();
					if ((Digest != null ? Digest.length : 0) != (SrcDigest != null ? SrcDigest.length : 0) || !(SBUtils.compareContent(SrcDigest, Digest)))
						result = false;
					else
						result = true;
				}
				finally
				{
					// The hash function and both digests are released even if processing an
					// Include throws.
					Object[] ObjRef = new Object[1];
					ObjRef[0] = HashFunc;
					SBUtils.freeAndNil(ObjRef);
					HashFunc = (TElHashFunction)ObjRef[0];
					byte[][] ArrRef = new byte[1][];
					system.fpc_initialize_array_dynarr(ArrRef, 0);
					ArrRef[0] = SrcDigest;
					SBUtils.releaseArray(ArrRef);
					SrcDigest = ArrRef[0];
					ArrRef = new byte[1][];
					system.fpc_initialize_array_dynarr(ArrRef, 0);
					ArrRef[0] = Digest;
					SBUtils.releaseArray(ArrRef);
					Digest = ArrRef[0];
				}
			}
		}
		return result;
	}
	
	/**
	 * Timestamps with every TSP client and returns 0 on success or the first nonzero client
	 * result. If data was already fed through addTimestampData, that hash state is used and the
	 * Includes are ignored; otherwise every Include is hashed with each function.
	 */
	public final int timestamp()
	{
		TElTSPReply TSPReply;
		byte[] Buf;
		byte[][] Hashes;
		int result;
		TElXMLEncapsulatedPKIData EncapsulatedTimestamp;
		int i;
		int j;
		TSPReply = new TElTSPReply();
		Buf = new byte[0];
		Hashes = new byte[0][];
		system.fpc_initialize_array_dynarr(Hashes, 0);
		EncapsulatedTimestamp = null;
		result = 0;
		if (FTSPClients.getCount() == 0)
			throw new EElXMLAdESError(726283, "No TSP Client available.");
		// At least one data source is needed: either hash state that already exists or at least
		// one Include.
		if (FHashFuncs == null && FIncludes.getCount() == 0)
			throw new EElXMLAdESError(724993, "Internal error: No data to hash specified.");
		try
		{
			if (FHashFuncs == null)
			{
				createHashFuncs();
				// That means Implicit Mechanism used.
				for (i = 0; i <= FIncludes.getCount() - 1; i++)
				{
					for (j = 0; j <= FHashFuncs.getCount() - 1; j++)
					{
						((TElXMLInclude)FIncludes.getInclude(i)).processIncludeData(FCanonicalizationMethod, (TElHashFunction)FHashFuncs.getItem(j));
					}
				}
			}
			byte[][] NewHashes = new byte[FTSPClients.getCount()][];
			system.fpc_initialize_array_dynarr(NewHashes, 0);
			// Hashes gets one slot per TSP client, indexed like FTSPClients.
			Hashes = (byte[][])system.fpc_setlength_dynarr_generic(Hashes, NewHashes, false, true);
			// each TSP client gets the digest computed with its own hash algorithm
			for (j = 0; j <= FHashFuncs.getCount() - 1; j++)
			{
				Buf = ((TElHashFunction)FHashFuncs.getItem(j)).finish();
				for (i = 0; i <= FTSPClients.getCount() - 1; i++)
				{
					if (FTSPClients.getTSPClient(i).getHashAlgorithm() == ((TElHashFunction)FHashFuncs.getItem(j)).getAlgorithm())
						Hashes[i] = Buf;
				}
			}
			for (i = 0; i <= FTSPClients.getCount() - 1; i++)
			{
				// Every client must have received a non-empty digest before any request is sent.
				if ((Hashes[i] != null ? Hashes[i].length : 0) == 0)
					throw new EElXMLAdESError(724993, "Internal error: There is no HashFunction corresponds to a TSPClient.");
			}
			for (i = 0; i <= FTSPClients.getCount() - 1; i++)
			{
				// Clients are called in list order. On the first nonzero result the method returns
				// at once, and timestamps already added for earlier clients stay in the list. The
				// single TSPReply object is reused for each client.
				result = getTSPClients().getTSPClient(i).timestamp(Hashes[i], TSPReply);
				if (result != 0)
					return result;
				EncapsulatedTimestamp = new TElXMLEncapsulatedPKIData(FVersion, "EncapsulatedTimeStamp");
				EncapsulatedTimestamp.FData = TSPReply.ReplyCMS;
				EncapsulatedTimestamp.FEncoding = 1;
				FEncapsulatedTimestamps.add(EncapsulatedTimestamp);
			}
		}
		finally
		{
			// Hash state is always freed, so the next timestamp or check starts afresh.
			freeHashFuncs();
			byte[][][] HashesRef = new byte[1][][];
			system.fpc_initialize_array_dynarr(HashesRef, 0);
			HashesRef[0] = Hashes;
			SBUtils.releaseArray(HashesRef);
			Hashes = HashesRef[0];
			byte[][] BufRef = new byte[1][];
			system.fpc_initialize_array_dynarr(BufRef, 0);
			BufRef[0] = Buf;
			SBUtils.releaseArray(BufRef);
			Buf = BufRef[0];
		}
		return result;
	}
	
	/**
	 * Timestamps with a single client given by the caller, hashing the Includes with a local
	 * function for that client's algorithm. It is allowed only when FTSPClients is empty and at
	 * least one Include exists. A null TSPClient returns 0 with nothing added.
	 */
	@Override
	public int timestamp(TElCustomTSPClient TSPClient, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		TElTSPReply TSPReply;
		byte[] Buf;
		int result;
		TElHashFunction HashFunc;
		TElXMLEncapsulatedPKIData EncapsulatedTimestamp;
		int i;
		TSPReply = new TElTSPReply();
		Buf = new byte[0];
		result = 0;
		HashFunc = null;
		EncapsulatedTimestamp = null;
		if (FTSPClients.getCount() > 0)
			throw new EElXMLAdESError(724993, "Internal error: Cann't use this method when TSPClients specified.");
		if (FIncludes.getCount() == 0)
			throw new EElXMLAdESError(724993, "Internal error: Implicit mechanism should be used.");
		Buf = new byte[0];
		result = 0;
		if (TSPClient != null)
			try
			{
				HashFunc = new TElHashFunction(TSPClient.getHashAlgorithm(), (TElCPParameters)null, Manager, Prov);
				try
				{
					for (i = 0; i <= FIncludes.getCount() - 1; i++)
					{
						FIncludes.getInclude(i).processIncludeData(FCanonicalizationMethod, HashFunc);
					}
					Buf = HashFunc.finish();
				}
				finally
				{
					// The local hash function is freed before the request is sent, including when
					// hashing fails.
					Object[] ObjRef = new Object[1];
					ObjRef[0] = HashFunc;
					SBUtils.freeAndNil(ObjRef);
					HashFunc = (TElHashFunction)ObjRef[0];
				}
				// A nonzero result returns without adding a timestamp, and the finally block still
				// releases Buf.
				result = TSPClient.timestamp(Buf, TSPReply);
				if (result != 0)
					return result;
				EncapsulatedTimestamp = new TElXMLEncapsulatedPKIData(FVersion, "EncapsulatedTimeStamp");
				EncapsulatedTimestamp.FData = TSPReply.ReplyCMS;
				EncapsulatedTimestamp.FEncoding = 1;
				FEncapsulatedTimestamps.add(EncapsulatedTimestamp);
			}
			finally
			{
				byte[][] BufRef = new byte[1][];
				system.fpc_initialize_array_dynarr(BufRef, 0);
				BufRef[0] = Buf;
				SBUtils.releaseArray(BufRef);
				Buf = BufRef[0];
			}
		return result;
	}
	
	/**
	 * Returns the live list; callers add clients here before calling timestamp().
	 */
	public TElCustomTSPClientList getTSPClients()
	{
		TElCustomTSPClientList result = null;
		result = FTSPClients;
		return result;
	}
	
	public TElCustomCryptoProviderManager getCryptoProviderManager()
	{
		TElCustomCryptoProviderManager result = null;
		result = FCryptoProviderManager;
		return result;
	}
	
	/**
	 * Affects only hash functions that are created after this call.
	 */
	public void setCryptoProviderManager(TElCustomCryptoProviderManager value)
	{
		FCryptoProviderManager = value;
	}
	
	public String getID()
	{
		String result = "";
		result = FID;
		return result;
	}
	
	public void setID(String value)
	{
		FID = value;
	}
	
	public short getCanonicalizationMethod()
	{
		short result = 0;
		result = FCanonicalizationMethod;
		return result;
	}
	
	/**
	 * A change takes effect only for data hashed or saved afterwards; digests already fed are
	 * unchanged.
	 */
	public void setCanonicalizationMethod(short value)
	{
		FCanonicalizationMethod = value;
	}
	
	public TElXMLEncapsulatedPKIDataList getEncapsulatedTimestamps()
	{
		TElXMLEncapsulatedPKIDataList result = null;
		result = FEncapsulatedTimestamps;
		return result;
	}
	
	/**
	 * Array of Generic XMLTimestamps
	 */
	public TElXMLAnyTypeList getXMLTimestamps()
	{
		TElXMLAnyTypeList result = null;
		result = FXMLTimestamps;
		return result;
	}
	
	public TElXMLIncludeList getIncludes()
	{
		TElXMLIncludeList result = null;
		result = FIncludes;
		return result;
	}
	
	/**
	 * Sets none of the fields, so they keep their Java defaults, unlike the other constructors.
	 */
	public TElXMLGenericTimestamp()
	{
	}
	
	/**
	 * Ignores c and builds an instance with the three-argument constructor.
	 */
	public static TElXMLGenericTimestamp create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLGenericTimestamp result = new TElXMLGenericTimestamp(AVersion, AName, SupportedV141);
		return result;
	}
	
	/**
	 * Binds the method named create__fpcvirtualclassmethod__, with the four listed parameter
	 * types, for class c. It copies that binding into pv and calls it with the version, name and
	 * flag.
	 */
	public static TElXMLGenericTimestamp create(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
	{
		VirtualCreateProcVar pv = new VirtualCreateProcVar();
		Class[] ArgTypes = new Class[4];
		ArgTypes[0] = Class.class;
		ArgTypes[1] = short.class;
		ArgTypes[2] = String.class;
		ArgTypes[3] = boolean.class;
		// resolves the virtual class constructor of the given class by name
		new VirtualCreateProcVar(c, "create__fpcvirtualclassmethod__", ArgTypes).fpcDeepCopy(pv);
		TElXMLGenericTimestamp result = pv.invoke(AVersion, AName, SupportedV141);
		return result;
	}
	
	/**
	 * Empty, so the static initializer does no further work at class load.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	/**
	 * Holds a bound method and calls it through the base type's reflective invoker.
	 */
	private static final class VirtualCreateProcVar extends FpcBaseProcVarType
	{
		public VirtualCreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public VirtualCreateProcVar(TMethod meth)
		{
			super(meth);
		}
		
		public VirtualCreateProcVar()
		{
		}
		
		/**
		 * Boxes the three arguments into an array and casts the returned object to
		 * TElXMLGenericTimestamp.
		 */
		public final TElXMLGenericTimestamp invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLGenericTimestamp result = null;
			Object[] Args = new Object[3];
			Args[0] = AVersion;
			Args[1] = AName;
			Args[2] = SupportedV141;
			result = (TElXMLGenericTimestamp)invokeObjectFunc(Args);
			return result;
		}
	}
}
