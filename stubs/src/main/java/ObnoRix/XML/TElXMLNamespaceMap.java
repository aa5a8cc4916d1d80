// Stand-in for ObnoRix.XML's TElXMLNamespaceMap, which can't be had here: the library's list of
// prefix to namespace URI bindings (used for XPath evaluation).
package ObnoRix.XML;

import java.util.ArrayList;

import org.freepascal.rtl.TObject;

public class TElXMLNamespaceMap extends TObject
{
	protected ArrayList<String> FPrefixes = new ArrayList<String>();
	protected ArrayList<String> FURIs = new ArrayList<String>();

	public TElXMLNamespaceMap()
	{
	}

	/** Binds Prefix to URI, replacing an earlier binding of the prefix. */
	public void addNamespace(String Prefix, String URI)
	{
		int i = FPrefixes.indexOf(Prefix == null ? "" : Prefix);
		if (i >= 0)
			FURIs.set(i, URI == null ? "" : URI);
		else
		{
			FPrefixes.add(Prefix == null ? "" : Prefix);
			FURIs.add(URI == null ? "" : URI);
		}
	}

	/** Adds Map's bindings; with Overwrite false a prefix bound here keeps its URI. */
	public void add(TElXMLNamespaceMap Map, boolean Overwrite)
	{
		if (Map == null)
			return;
		for (int i = 0; i < Map.getCount(); i++)
			if (Overwrite || FPrefixes.indexOf(Map.getPrefix(i)) < 0)
				addNamespace(Map.getPrefix(i), Map.getURI(i));
	}

	/** The URI bound to Prefix, "" when it is unbound. */
	public String findNamespace(String Prefix)
	{
		int i = FPrefixes.indexOf(Prefix == null ? "" : Prefix);
		return i < 0 ? "" : FURIs.get(i);
	}

	public int getCount()
	{
		return FPrefixes.size();
	}

	public String getPrefix(int Index)
	{
		return FPrefixes.get(Index);
	}

	public String getURI(int Index)
	{
		return FURIs.get(Index);
	}
}
