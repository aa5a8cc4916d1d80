// Stand-in for ObnoRix.XML's TElXMLCustomFormatter, which can't be had here: the base of the
// formatters the library's objects build their XML through. The base adds nodes plainly (no
// whitespace); TElXMLFormatter of the project does the indenting.
package ObnoRix.XML;

import org.freepascal.rtl.TObject;

public class TElXMLCustomFormatter extends TObject
{
	public TElXMLCustomFormatter()
	{
	}

	public void appendElement(TElXMLDOMElement _Parent, TElXMLDOMElement _Child)
	{
		_Parent.appendChild(_Child);
	}

	/** Saves _Child through this formatter and appends the element to _Parent when both are there. */
	public TElXMLDOMElement appendElement(TElXMLDOMElement _Parent, TElXMLCustomElement _Child, TElXMLDOMDocument Document)
	{
		TElXMLDOMElement result = _Child.saveToXML(Document, this);
		if (_Parent != null && result != null)
			_Parent.appendChild(result);
		return result;
	}

	public void appendElementWithText(TElXMLDOMElement _Parent, TElXMLDOMElement _Child, String ChildText, short ChildTextType)
	{
		SBXMLUtils.addTextToXMLElement(ChildText, _Child);
		_Parent.appendChild(_Child);
	}

	public void appendText(TElXMLDOMElement _Parent, String Text, short TextType)
	{
		SBXMLUtils.addTextToXMLElement(Text, _Parent);
	}

	public void insertBefore(TElXMLDOMElement _Parent, TElXMLDOMNode ChildRef, TElXMLCustomElement _Child, TElXMLDOMDocument Document)
	{
		_Parent.insertBefore(_Child.saveToXML(Document, this), ChildRef);
	}

	public void clear()
	{
	}

	public void push(TElXMLDOMElement Element)
	{
	}

	public void pop()
	{
	}
}
