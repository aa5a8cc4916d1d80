// Stand-in for ObnoRix.XML's TElXMLCustomElement, which can't be had here: the base of the library's
// objects that load from and save to an XML element; it keeps the element last loaded or saved.
package ObnoRix.XML;

import org.freepascal.rtl.TObject;

public abstract class TElXMLCustomElement extends TObject
{
	/** Public: the project's classes reach it through casts to this class. */
	public TElXMLDOMElement FXMLElement;

	public TElXMLCustomElement()
	{
	}

	/** Resets the object's own data; the base has none. */
	public void clear()
	{
	}

	public abstract void loadFromXML(TElXMLDOMElement Element);

	public abstract TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter);

	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document)
	{
		return saveToXML(Document, null);
	}

	public TElXMLDOMElement getXMLElement()
	{
		return FXMLElement;
	}

	public void setXMLElement(TElXMLDOMElement Value)
	{
		FXMLElement = Value;
	}
}
