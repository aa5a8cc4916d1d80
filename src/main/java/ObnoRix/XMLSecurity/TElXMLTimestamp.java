/*
 * Models an XAdES timestamp element that holds a list of hash data entries, an optional
 * encapsulated timestamp token and an optional XML timestamp, and moves it to and from a DOM
 * element. loadFromXML clears the object and then fills all three parts from the element's
 * children. saveToXML writes the entries first and then only the non-empty timestamp parts.
 * timestamp hashes the entries' hash data in list order and stores the TSP reply, while
 * checkTimestamp recomputes that digest and compares it with a parsed message imprint, so both
 * depend on the entries keeping the same order and content.
 */
package ObnoRix.XMLSecurity;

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
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLTimestamp extends TElXMLCustomTimestamp 
{
	
/**
 * Entries whose hash data is fed, in list order, into the single digest built by timestamp and
 * checkTimestamp; created by the three versioned constructors.
 */
protected TElXMLHashDataInfoList FHashDataInfos;
/**
 * Null until requested through its getter, filled by timestamp or loaded from a matching child;
 * clear and Destroy free it back to null.
 */
protected TElXMLEncapsulatedPKIData FEncapsulatedTimestamp;
/**
 * Null until requested through its getter or loaded from a matching child; clear and Destroy free
 * it back to null.
 */
protected TElXMLAnyType FXMLTimestamp;
public final TElXMLEncapsulatedPKIData getEncapsulatedTimestamp()
{
	TElXMLEncapsulatedPKIData result = null;
	if (FEncapsulatedTimestamp == null) 
	{
		// Created on first access so that callers can fill the part without building it
		// themselves.
		FEncapsulatedTimestamp = new TElXMLEncapsulatedPKIData(FVersion, "EncapsulatedTimeStamp");
	}
	result = FEncapsulatedTimestamp;
	return result;
}


public final TElXMLAnyType getXMLTimestamp()
{
	TElXMLAnyType result = null;
	if (FXMLTimestamp == null) 
	{
		FXMLTimestamp = new TElXMLAnyType(FVersion, "XMLTimeStamp");
	}
	result = FXMLTimestamp;
	return result;
}


public TElXMLTimestamp(short AVersion)  {
		super(AVersion, "TimeStamp", false);
		FHashDataInfos = new TElXMLHashDataInfoList();
		FEncapsulatedTimestamp = null;
		FXMLTimestamp = null;
}

public TElXMLTimestamp(short AVersion, String AName)  {
		super(AVersion, AName, false);
		FHashDataInfos = new TElXMLHashDataInfoList();
		FEncapsulatedTimestamp = null;
		FXMLTimestamp = null;
}

public TElXMLTimestamp(short AVersion, String AName, boolean SupportedV141)  {
		super(AVersion, AName, SupportedV141);
		FHashDataInfos = new TElXMLHashDataInfoList();
		FEncapsulatedTimestamp = null;
		FXMLTimestamp = null;
}

public void Destroy() 
{
	{
		// The one-slot holder lets freeAndNil act on the field by reference; the field is then
		// reassigned from the slot so it ends up with whatever freeAndNil left there.
		Object[] Holder = new Object[]{FEncapsulatedTimestamp};
		SBUtils.freeAndNil(Holder);
		FEncapsulatedTimestamp = (TElXMLEncapsulatedPKIData) Holder[0];
	}

	{
		Object[] Holder = new Object[]{FXMLTimestamp};
		SBUtils.freeAndNil(Holder);
		FXMLTimestamp = (TElXMLAnyType) Holder[0];
	}

	{
		Object[] Holder = new Object[]{FHashDataInfos};
		SBUtils.freeAndNil(Holder);
		FHashDataInfos = (TElXMLHashDataInfoList) Holder[0];
	}

	// The owned parts are freed before the base class is destroyed.
	super.Destroy();
}

public void clear() 
{
	super.clear();
	// The list object is kept and only emptied, while both timestamp parts are dropped so their
	// getters later build fresh ones.
	FHashDataInfos.clear();
	{
		Object[] Holder = new Object[]{FEncapsulatedTimestamp};
		SBUtils.freeAndNil(Holder);
		FEncapsulatedTimestamp = (TElXMLEncapsulatedPKIData) Holder[0];
	}

	{
		Object[] Holder = new Object[]{FXMLTimestamp};
		SBUtils.freeAndNil(Holder);
		FXMLTimestamp = (TElXMLAnyType) Holder[0];
	}

}

public boolean isEmpty() 
{
	boolean result = false;
	// An object counts as empty only if it has no entries and each timestamp part is either absent
	// or reports itself empty, so a part that was merely created through its getter does not by
	// itself make the object non-empty.
	if ((FHashDataInfos.getCount() == 0) && (FXMLTimestamp == null || FXMLTimestamp.isEmpty()) 
		&&  (FEncapsulatedTimestamp == null || FEncapsulatedTimestamp.isEmpty()))
		result = true;
	else
		result = false;
	return result;
}

public void loadFromXML(TElXMLDOMElement Element) 
{
	TElXMLDOMNode Node = null;
	TElXMLDOMElement T = null;
	TElXMLHashDataInfo HashDataInfo = null;
	// Clearing comes before the checks, so an element rejected here still leaves the object
	// emptied.
	clear();
	if (Element == null) throw new EElXMLAdESError(725003, "No XML element available.");
	// The local name is compared ignoring case, but the namespace must match exactly.
	if (!(Element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName())
		, SBStrUtils.lowerCase(FName)) != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), 
		FNamespaceURI) != 0)
		throw new EElXMLAdESError(725009, "Invalid XML element.");
	// The element is remembered only after it has passed validation.
	FXMLElement = Element;
	// Both timestamp children are looked up in this element's namespace, while the loop below
	// matches HashDataInfo and Include by local name alone, in any namespace and in document
	// order.
	Node = SBXMLSec.findChildElementXAdES(Element, "EncapsulatedTimeStamp", FNamespaceURI);
	if (Node != null)
	{
		getEncapsulatedTimestamp().loadFromXML((TElXMLDOMElement) Node);
	}
	T = SBXMLSec.findChildElementXAdES(Element, "XMLTimeStamp", FNamespaceURI);
	if (T != null)
	{
		getXMLTimestamp().loadFromXML(T);
	}
	Node = Element.getFirstChild();
	while (Node != null)
	{
		// Node type 1 is the DOM element node type, so text and comment children are skipped.
		if ((Node.getNodeType() == 1) 
			&&  system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "hashdatainfo") == 0)
		{
			HashDataInfo = new TElXMLHashDataInfo(FVersion);
			try
			{
				HashDataInfo.loadFromXML((TElXMLDOMElement) Node);
				FHashDataInfos.add(HashDataInfo);
			}
			catch (Throwable e)
			{
				{
					// The half-loaded entry is freed and the error rethrown; entries added before
					// the failing one stay in the list.
					Object[] Holder = new Object[]{HashDataInfo};
					SBUtils.freeAndNil(Holder);
					HashDataInfo = (TElXMLHashDataInfo) Holder[0];
				}

				throw e;
			}
		}
		else if ((Node.getNodeType() == 1) 
			&&  system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "include") == 0)
		{
			// An Include element only references data by URI
			HashDataInfo = new TElXMLHashDataInfo(FVersion);
			// Nothing is loaded from the Include element; the entry only receives the value of its
			// URI attribute.
			HashDataInfo.setURI(((TElXMLDOMElement) Node).getAttribStrings("URI"));
			FHashDataInfos.add(HashDataInfo);
		}
		Node = Node.getNextSibling();
	}
}

public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) 
{
	TElXMLDOMElement result = null;
	TElXMLDOMElement T = null;
	int I = 0;
	if (Document == null) throw new EElXMLAdESError(725002, "No XML document available.");
	result = Document.createElementNS(FNamespaceURI, FName);
	// The new element becomes the remembered element even before any children are added to it.
	FXMLElement = result;
	{
		int Last = FHashDataInfos.getCount() - 1;
		for (I = 0; I <= Last; I++)
		{
			// Without a formatter each child is appended directly; otherwise the formatter places
			// the item. Either way the order is entries, then the encapsulated token, then the XML
			// timestamp.
			if (Formatter == null)
			{
				T = FHashDataInfos.getHashDataInfo(I).saveToXML(Document);
				result.appendChild(T);
			}
			else
				Formatter.appendElement(result, FHashDataInfos.getHashDataInfo(I), Document);
		}
	}
	// Absent or empty parts are skipped, so a cleared object writes only the bare element.
	if (FEncapsulatedTimestamp != null && !FEncapsulatedTimestamp.isEmpty())
	{
		if (Formatter == null)
		{
			T = FEncapsulatedTimestamp.saveToXML(Document);
			result.appendChild(T);
		}
		else
			Formatter.appendElement(result, FEncapsulatedTimestamp, Document);
	}
	if (FXMLTimestamp != null && !FXMLTimestamp.isEmpty())
	{
		if (Formatter == null)
		{
			T = FXMLTimestamp.saveToXML(Document);
			result.appendChild(T);
		}
		else
			Formatter.appendElement(result, FXMLTimestamp, Document);
	}
	return result;
}

public TElClientTSPInfo getTimestampInfo() 
{
	TElClientTSPInfo result = null;
	result = null;
	// Returns null when no encapsulated token exists; otherwise its raw data is parsed.
	if (FEncapsulatedTimestamp != null)
		result = SBXMLAdES.parseTimestampInfo(FEncapsulatedTimestamp.getData());
	return result;
}

public boolean checkTimestamp(TElClientTSPInfo Info, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) 
{
	boolean result = false;
	int HashAlgorithm = 0;
	byte[] SrcDigest = new byte[0];
	byte[] Buf = new byte[0];
	byte[] Digest = new byte[0];
	TElHashFunction HashFunc = null;
	int I = 0;
	result = false;
	if (Info != null)
	{
		{
			byte[][] Ref = new byte[1][];
			system.fpc_initialize_array_dynarr(Ref, 0);
			Ref[0] = SrcDigest;
			// The parser writes the imprint digest into Ref[0] and returns its hash algorithm; a
			// return of 0 skips the check, so the result stays false.
			HashAlgorithm = SBXMLAdES.parseTimestampMessageImprint(Info, Ref);
			SrcDigest = Ref[0];
		}

		if (HashAlgorithm != 0)
		{
			HashFunc = new TElHashFunction(HashAlgorithm, (TElCPParameters) null, Manager, Prov);
			try
			{
				{
					int Last = FHashDataInfos.getCount() - 1;
					for (I = 0; I <= Last; I++)
					{
						Buf = FHashDataInfos.getHashDataInfo(I).getHashData();
						// Entries with null or empty hash data are skipped and all others are
						// hashed as one stream, e.g. entries of 3, 0 and 5 bytes feed 8 bytes into
						// the digest.
						if ((Buf == null ? 0 : Buf.length) > 0)
							HashFunc.update(Buf, 0, Buf == null ? 0 : Buf.length);
					}
				}
				Digest = HashFunc.finish();
				// The lengths are compared before the contents, so digests of different lengths
				// give false.
				if (((SrcDigest == null ? 0 : SrcDigest.length) == (Digest == null ? 0 : Digest.length)) 
					 && SBUtils.compareContent(SrcDigest, Digest))
					result = true;
				else
					result = false;
			}
			finally
			{
				{
					// Runs on success and on exception, freeing the hash function and releasing
					// all three buffers.
					Object[] Holder = new Object[]{HashFunc};
					SBUtils.freeAndNil(Holder);
					HashFunc = (TElHashFunction) Holder[0];
				}

				{
					byte[][] Ref = new byte[1][];
					system.fpc_initialize_array_dynarr(Ref, 0);
					Ref[0] = Buf;
					SBUtils.releaseArray(Ref);
					Buf = Ref[0];
				}

				{
					byte[][] Ref = new byte[1][];
					system.fpc_initialize_array_dynarr(Ref, 0);
					Ref[0] = SrcDigest;
					SBUtils.releaseArray(Ref);
					SrcDigest = Ref[0];
				}

				{
					byte[][] Ref = new byte[1][];
					system.fpc_initialize_array_dynarr(Ref, 0);
					Ref[0] = Digest;
					SBUtils.releaseArray(Ref);
					Digest = Ref[0];
				}

			}

		}

	}

	return result;
}

public int timestamp(TElCustomTSPClient TSPClient, TElCustomCryptoProviderManager Manager, 
	TElCustomCryptoProvider Prov) 
{
	int result = 0;
	// Returns 0 on success and otherwise the TSP client's result code; with a null client it
	// returns 0 and leaves the token data empty.
	TElTSPReply TSPReply = new TElTSPReply();
	TElHashFunction HashFunc = null;
	byte[] Buf = new byte[0];
	int I = 0;
	if (FEncapsulatedTimestamp == null)
		FEncapsulatedTimestamp = new TElXMLEncapsulatedPKIData(FVersion, "EncapsulatedTimeStamp");
	// Any previous token data is discarded first, so a failed request leaves an empty token rather
	// than the old one.
	FEncapsulatedTimestamp.FData = new byte[0];
	result = 0;
	Buf = new byte[0];
	if (TSPClient != null)
	{
		try
		{
			{
				// The digest uses the TSP client's own hash algorithm.
				HashFunc = new TElHashFunction(TSPClient.getHashAlgorithm(), (TElCPParameters) null, Manager, Prov);
				try
				{
					{
						int Last = FHashDataInfos.getCount() - 1;
						for (I = 0; I <= Last; I++)
						{
							Buf = FHashDataInfos.getHashDataInfo(I).getHashData();
							if ((Buf == null ? 0 : Buf.length) > 0)
								HashFunc.update(Buf, 0, Buf == null ? 0 : Buf.length);
						}
					}
					// Buf now holds the digest of all non-empty entries, and this is the value
					// sent to the client.
					Buf = HashFunc.finish();
				}
				finally
				{
					{
						Object[] Holder = new Object[]{HashFunc};
						SBUtils.freeAndNil(Holder);
						HashFunc = (TElHashFunction) Holder[0];
					}

				}

				result = TSPClient.timestamp(Buf, TSPReply);
				// The reply CMS is stored only when the client reports 0.
				if (result == 0)
					FEncapsulatedTimestamp.FData = TSPReply.ReplyCMS;
			}

		}

		finally
		{
			{
				byte[][] Ref = new byte[1][];
				system.fpc_initialize_array_dynarr(Ref, 0);
				Ref[0] = Buf;
				SBUtils.releaseArray(Ref);
				Buf = Ref[0];
			}

		}

	}

	return result;
}

public TElXMLHashDataInfoList getHashDataInfos() 
{
	TElXMLHashDataInfoList result = null;
	// Returns the live list, so changes made by callers affect what is hashed and saved.
	result = FHashDataInfos;
	return result;
}

public void setEncapsulatedTimestamp(final TElXMLEncapsulatedPKIData value) 
{
	// Replaces the reference without freeing the previous part.
	FEncapsulatedTimestamp = value;
}

public void setXMLTimestamp(final TElXMLAnyType value) 
{
	FXMLTimestamp = value;
}

public TElXMLTimestamp(){}

public static TElXMLTimestamp create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
{
	Object o = null;
	// Parameter c is not used here; a TElXMLTimestamp is always built.
	TElXMLTimestamp result = new TElXMLTimestamp(AVersion, AName, SupportedV141);
	
	return result;
}

// Dispatches to the class's virtual constructor, looked up by name
public static TElXMLTimestamp create(Class<? extends TElXMLAdESElement> c, short AVersion, String AName, boolean SupportedV141)
{
	VirtualClassMethodProcVar procVar = new VirtualClassMethodProcVar();
	Object o = null;
	((VirtualClassMethodProcVar) procVar).fpcDeepCopy(new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class, short.class, String.class, boolean.class}));
	TElXMLTimestamp result = ((VirtualClassMethodProcVar) procVar).invoke(AVersion, AName, SupportedV141);
	
	return result;
}

public static void fpc_init_typed_consts_helper()
{
}

static
{
	fpc_init_typed_consts_helper();
}


/**
 * Wraps a bound method so that invoke can call it with the three constructor arguments and return
 * a typed result.
 */
private final static class VirtualClassMethodProcVar extends FpcBaseProcVarType
{
	public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public VirtualClassMethodProcVar(TMethod meth)
	{
		super(meth);
	}

	public VirtualClassMethodProcVar(){}

	public final TElXMLTimestamp invoke(short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLTimestamp result = null;
		// The arguments are boxed into an Object array and the returned object is cast to
		// TElXMLTimestamp.
		result = (TElXMLTimestamp) invokeObjectFunc(new Object[]{AVersion, AName, SupportedV141});
		return result;
	}

}

}
