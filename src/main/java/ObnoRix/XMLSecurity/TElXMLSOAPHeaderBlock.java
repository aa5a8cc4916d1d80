/*
 * Wraps an existing DOM element as a SOAP header block and exposes its actor, encodingStyle,
 * mustUnderstand, relay and role attributes as strings. Each accessor reads or writes the
 * attribute in the SOAP namespace stored at construction. Each throws EElXMLSOAPError while no
 * element is loaded. loadFromXML only stores a reference to the given element, and saveToXML
 * always throws, so every setter change is made directly on that DOM element.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

public class TElXMLSOAPHeaderBlock extends TElXMLCustomElement
{
/**
 * Reads the attribute straight from the wrapped element on each call; nothing is cached.
 */
public final String getActor()
{
  String result = "";
  
  if (super.FXMLElement != null)
  {
    result = super.FXMLElement.getAttributeNS(FSOAPNamespaceURI, "actor");
  }
  else
  {
    throw new EElXMLSOAPError(729104, "Header block is not loaded");
  }
  return result;
}

public final String getEncodingStyle()
{
  String result = "";
  
  if (super.FXMLElement != null)
  {
    result = super.FXMLElement.getAttributeNS(FSOAPNamespaceURI, "encodingStyle");
  }
  else
  {
    throw new EElXMLSOAPError(729104, "Header block is not loaded");
  }
  return result;
}

/**
 * Returns the raw attribute text without converting it to a boolean.
 */
public final String getMustUnderstand()
{
  String result = "";
  
  if (super.FXMLElement != null)
  {
    result = super.FXMLElement.getAttributeNS(FSOAPNamespaceURI, "mustUnderstand");
  }
  else
  {
    throw new EElXMLSOAPError(729104, "Header block is not loaded");
  }
  return result;
}

public final String getRelay()
{
  String result = "";
  
  if (super.FXMLElement != null)
  {
    result = super.FXMLElement.getAttributeNS(FSOAPNamespaceURI, "relay");
  }
  else
  {
    throw new EElXMLSOAPError(729104, "Header block is not loaded");
  }
  return result;
}

public final String getRole()
{
  String result = "";
  
  if (super.FXMLElement != null)
  {
    result = super.FXMLElement.getAttributeNS(FSOAPNamespaceURI, "role");
  }
  else
  {
    throw new EElXMLSOAPError(729104, "Header block is not loaded");
  }
  return result;
}

/**
 * Writes into the wrapped DOM element, so the change shows in the owning document without any save
 * step.
 */
public final void setActor(String Value)
{
  if (super.FXMLElement != null)
  {
    super.FXMLElement.setAttributeNS(FSOAPNamespaceURI, "actor", Value);
  }
  else
  {
    throw new EElXMLSOAPError(729104, "Header block is not loaded");
  }
}

public final void setEncodingStyle(String Value)
{
  if (super.FXMLElement != null)
  {
    super.FXMLElement.setAttributeNS(FSOAPNamespaceURI, "encodingStyle", Value);
  }
  else
  {
    throw new EElXMLSOAPError(729104, "Header block is not loaded");
  }
}

public final void setMustUnderstand(String Value)
{
  if (super.FXMLElement != null)
  {
    super.FXMLElement.setAttributeNS(FSOAPNamespaceURI, "mustUnderstand", Value);
  }
  else
  {
    throw new EElXMLSOAPError(729104, "Header block is not loaded");
  }
}

public final void setRelay(String Value)
{
  if (super.FXMLElement != null)
  {
    super.FXMLElement.setAttributeNS(FSOAPNamespaceURI, "relay", Value);
  }
  else
  {
    throw new EElXMLSOAPError(729104, "Header block is not loaded");
  }
}

public final void setRole(String Value)
{
  if (super.FXMLElement != null)
  {
    super.FXMLElement.setAttributeNS(FSOAPNamespaceURI, "role", Value);
  }
  else
  {
    throw new EElXMLSOAPError(729104, "Header block is not loaded");
  }
}

  /**
   * Set only by the one-argument constructor; every attribute getter and setter uses it as the
   * namespace.
   */
  String FSOAPNamespaceURI;

public TElXMLSOAPHeaderBlock(String ASOAPNamespaceURI)
{
  super();
  FSOAPNamespaceURI = ASOAPNamespaceURI;
}

@Override
public void Destroy()
{
  // Releases the string through a one-element array and copies the resulting reference back before
  // the base Destroy.
  String[] ss = new String[]{FSOAPNamespaceURI};
  SBUtils.releaseString(ss);
  FSOAPNamespaceURI = ss[0];
  super.Destroy();
}

@Override
public void loadFromXML(TElXMLDOMElement Element)
{
  // clear runs before the null check, so a null Element still clears state before the error is
  // thrown.
  clear();
  if (Element != null)
  {
    // Stores the reference, not a copy; later attribute edits change this same element.
    super.FXMLElement = Element;
  }
  else
  {
    throw new EElXMLSOAPError(725003, "No XML element available.");
  }
}

@Override
public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
{
  TElXMLDOMElement result = null;
  // Always throws; result is never assigned a value or returned.
  throw new EElXMLSOAPError(729093, "This operation is not supported");
}

/**
 * Returns the namespace that every attribute accessor uses.
 */
public String getSOAPNamespaceURI()
{
  String result = "";
  result = FSOAPNamespaceURI;
  return result;
}

  public TElXMLSOAPHeaderBlock()
  {
  }


  static
  {
    // Runs once when the class loads; the helper's body is empty.
    fpc_init_typed_consts_helper();
  }
	public static void fpc_init_typed_consts_helper()
	{
	}
}
