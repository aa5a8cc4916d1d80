/*
 * Inserts DOM elements and text into a tree while letting optional element and text handlers
 * supply surrounding whitespace or replace text. Each insertion method extends FPath by "/" plus
 * the parent's name and increments FLevel only while the handler runs, then restores both in a
 * finally block, so the state is the same after the call even if the handler throws. Whitespace
 * returned as StartTagWhitespace goes into the parent just before the child, and EndTagWhitespace
 * goes inside the child after its content. Callers use push, pop and clear to keep the path and
 * level in step across nested calls.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElXMLFormatter extends TElXMLCustomFormatter
{
  /**
   * Nesting depth passed to the handlers; raised around each handler call and by push, lowered by
   * pop, and settable directly through setLevel.
   */
  protected int FLevel;
  /**
   * Slash-separated chain of ancestor names, for example "/ds:Signature" after push on a Signature
   * element in the xmldsig namespace starting from an empty path.
   */
  protected String FPath;
  /**
   * A handler whose method.code is null counts as unassigned, and every insertion method then
   * takes its plain path with no path or level changes.
   */
  protected TSBXMLFormatElementEvent FOnFormatElement = new TSBXMLFormatElementEvent();
  protected TSBXMLFormatTextEvent FOnFormatText = new TSBXMLFormatTextEvent();
  
  // Concatenates the parts with the runtime's string concatenation
  private static String concatStrings(String... parts)
  {
    String[] result = new String[] { "" };
    system.fpc_unicodestr_concat_multi(result, parts);
    return result[0];
  }

  // Releases the string through SBUtils and returns the released value
  private static String releaseString(String value)
  {
    String[] ref = new String[] { value };
    SBUtils.releaseString(ref);
    return ref[0];
  }
  
  /**
   * Builds the name used in FPath: for the listed namespace URIs it joins a fixed prefix to the
   * local name, so the path does not depend on the prefix written in the document, for example
   * "ds:SignedInfo" for SignedInfo in the xmldsig namespace even when the document uses another
   * prefix. Any other element yields getNodeName, and null yields the empty XML string.
   */
  protected final String getElementName(TElXMLDOMElement Element)
  {
    String result = "";
   
    if (Element != null) 
    {
      if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0)
        result = concatStrings("ds:", ((TElXMLDOMNode) Element).getLocalName());
      else
        if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getNamespaceURI(), "http://www.w3.org/2001/04/xmlenc#") == 0)
          result = concatStrings("xenc:", ((TElXMLDOMNode) Element).getLocalName());
        else
          if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getNamespaceURI(), "http://www.w3.org/2002/07/decrypt#") == 0)
            result = concatStrings("http://www.w3.org/2002/07/decrypt#:", ((TElXMLDOMNode) Element).getLocalName());
          else
            if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getNamespaceURI(), "http://www.w3.org/2001/10/xml-exc-c14n#") == 0)
              result = concatStrings("ec:", ((TElXMLDOMNode) Element).getLocalName());
            else
              if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getNamespaceURI(), "http://uri.etsi.org/01903/v1.1.1#") == 0)
                result = concatStrings("xades_v111:", ((TElXMLDOMNode) Element).getLocalName());
              else
                if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getNamespaceURI(), "http://uri.etsi.org/01903/v1.2.2#") == 0)
                  result = concatStrings("xades_v122:", ((TElXMLDOMNode) Element).getLocalName());
                else
                  if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getNamespaceURI(), "http://uri.etsi.org/01903/v1.3.2#") == 0)
                    result = concatStrings("xades_v132:", ((TElXMLDOMNode) Element).getLocalName());
                  else
                    if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getNamespaceURI(), "http://uri.etsi.org/01903/v1.4.1#") == 0)
                      result = concatStrings("xades_v141:", ((TElXMLDOMNode) Element).getLocalName());
                    else
                      result = ((TElXMLDOMNode) Element).getNodeName();
    }
    else
      result = SBXMLDefs.EmptyXMLString;

    return result;
  }
  
  public TElXMLFormatter()
  {
    super();
    FPath = SBXMLDefs.EmptyXMLString;
    FLevel = 0;
  }
  
  public void Destroy()
  {
    FPath = releaseString(FPath);
    super.Destroy();
  }
  
  /**
   * The handler sees the child before it is attached, at one level deeper than the current FLevel
   * and with the path ending in the parent's name.
   */
  public void appendElement(TElXMLDOMElement _Parent, TElXMLDOMElement _Child)
  {
    String OldPath = "";
    String w1 = "";
    String w2 = "";
    TElXMLFormatElementParams Params = null;
   
    if (((TSBXMLFormatElementEvent) FOnFormatElement).method.code == null) 
    {
      ((TElXMLDOMNode) _Parent).appendChild(_Child);
      return;
    }

    Params = new TElXMLFormatElementParams();
    Params.StartTagWhitespace = SBXMLDefs.EmptyXMLString;
    Params.EndTagWhitespace = SBXMLDefs.EmptyXMLString;
    w1 = SBXMLDefs.EmptyXMLString;
    w2 = SBXMLDefs.EmptyXMLString;
   
    // The saved path is restored in the inner finally block so that a throwing handler leaves
    // FPath as it was.
    OldPath = FPath;
    try 
    {
      FPath = concatStrings(FPath, "/", getElementName(_Parent));
      FLevel++;
      try 
      {
        ((TSBXMLFormatElementEvent) FOnFormatElement).invoke(this, _Child, FLevel, FPath, Params);
        w1 = Params.StartTagWhitespace;
        w2 = Params.EndTagWhitespace;
      } 
      finally 
      {
        FPath = OldPath;
        FLevel--;
      }

      // Adding the start whitespace before appendChild places it as text in front of the child;
      // empty or null values add nothing.
      if ((w1 == null ? 0 : w1.length()) > 0)
        SBXMLUtils.addTextToXMLElement(w1, _Parent);

      ((TElXMLDOMNode) _Parent).appendChild(_Child);

      // End whitespace is appended inside the child after its existing content, so it sits just
      // before the child's closing tag.
      if ((w2 == null ? 0 : w2.length()) > 0)
        SBXMLUtils.addTextToXMLElement(w2, _Child);
     
    } 
    finally 
    {
      releaseString(w1);
      releaseString(w2);
      releaseString(OldPath);
    }
  }

  /**
   * Serializes the child with saveToXML, passing this formatter, so any nested formatter calls
   * made during serialization already see the raised level and extended path. A null parent leaves
   * the path unchanged but still raises the level, and the element is returned unattached with
   * only its end whitespace applied.
   */
  public TElXMLDOMElement appendElement(TElXMLDOMElement _Parent, TElXMLCustomElement _Child, TElXMLDOMDocument Document)
  {
    TElXMLDOMElement result = null;
    String OldPath = "";
    String w1 = "";
    String w2 = "";
    TElXMLFormatElementParams Params = null;
    boolean Continue = false;
   
    if (((TSBXMLFormatElementEvent) FOnFormatElement).method.code == null) 
    {
      result = _Child.saveToXML(Document, this);
      if ((_Parent != null) && (result != null))
        ((TElXMLDOMNode) _Parent).appendChild(result);

      return result;
    }

    Params = new TElXMLFormatElementParams();
    Params.StartTagWhitespace = SBXMLDefs.EmptyXMLString;
    Params.EndTagWhitespace = SBXMLDefs.EmptyXMLString;
    w1 = SBXMLDefs.EmptyXMLString;
    w2 = SBXMLDefs.EmptyXMLString;
   
    OldPath = FPath;
    Continue = true;
   
    try 
    {
      if (_Parent != null)
        FPath = concatStrings(FPath, "/", getElementName(_Parent));

      FLevel++;
     
      try 
      {
        result = _Child.saveToXML(Document, this);
        // A null result from saveToXML skips the handler and any insertion, and the method returns
        // null.
        if (result == null)
          Continue = false;
        else 
        {
          Continue = true;
          ((TSBXMLFormatElementEvent) FOnFormatElement).invoke(this, result, FLevel, FPath, Params);
          w1 = Params.StartTagWhitespace;
          w2 = Params.EndTagWhitespace;
        }
      } 
      finally 
      {
        FPath = OldPath;
        FLevel--;
      }

      if (Continue)
      {
        // Start whitespace needs a parent to hold it, so it is dropped when there is none.
        if (_Parent != null)
        {
          if ((w1 == null ? 0 : w1.length()) > 0)
            SBXMLUtils.addTextToXMLElement(w1, _Parent);

          ((TElXMLDOMNode) _Parent).appendChild(result);
        }

        if ((w2 == null ? 0 : w2.length()) > 0)
          SBXMLUtils.addTextToXMLElement(w2, result);
      }
     
    } 
    finally 
    {
      releaseString(w1);
      releaseString(w2);
      releaseString(OldPath);
    }

    return result;
  }
  
  /**
   * The text goes in through appendText while the path already ends in the parent, so appendText
   * extends it again with the child's name. With an empty path, parent ds:Signature and child
   * ds:SignatureValue, the text handler gets "/ds:Signature/ds:SignatureValue" at level 2, one
   * deeper than the element handler.
   */
  public void appendElementWithText(TElXMLDOMElement _Parent, TElXMLDOMElement _Child, String ChildText, short ChildTextType)
  {
    String OldPath = "";
    String w1 = "";
    String w2 = "";
    TElXMLFormatElementParams Params = null;
   
    // The plain path is taken only when both handlers are unassigned, because either one can
    // change the output.
    if ((((TSBXMLFormatElementEvent) FOnFormatElement).method.code == null) && (((TSBXMLFormatTextEvent) FOnFormatText).method.code == null)) 
    {
      SBXMLUtils.addTextToXMLElement(ChildText, _Child);
      ((TElXMLDOMNode) _Parent).appendChild(_Child);
      return;
    }

    Params = new TElXMLFormatElementParams();
    Params.StartTagWhitespace = SBXMLDefs.EmptyXMLString;
    Params.EndTagWhitespace = SBXMLDefs.EmptyXMLString;
    w1 = SBXMLDefs.EmptyXMLString;
    w2 = SBXMLDefs.EmptyXMLString;
   
    OldPath = FPath;
    try 
    {
      FPath = concatStrings(FPath, "/", getElementName(_Parent));
      FLevel++;
      try 
      {
        appendText(_Child, ChildText, ChildTextType);
        // The text handler can be assigned while the element handler is not, so this is checked
        // again here.
        if (((TSBXMLFormatElementEvent) FOnFormatElement).method.code != null)
        {
          ((TSBXMLFormatElementEvent) FOnFormatElement).invoke(this, _Child, FLevel, FPath, Params);
          w1 = Params.StartTagWhitespace;
          w2 = Params.EndTagWhitespace;
        }
      } 
      finally 
      {
        FPath = OldPath;
        FLevel--;
      }

      if ((w1 == null ? 0 : w1.length()) > 0)
        SBXMLUtils.addTextToXMLElement(w1, _Parent);

      ((TElXMLDOMNode) _Parent).appendChild(_Child);

      if ((w2 == null ? 0 : w2.length()) > 0)
        SBXMLUtils.addTextToXMLElement(w2, _Child);
     
    } 
    finally 
    {
      releaseString(w1);
      releaseString(w2);
      releaseString(OldPath);
    }
  }
  
  /**
   * The handler gets the text, its type, the level and the path ending in the parent's name, and
   * whatever string it returns is the one added to the parent.
   */
  public void appendText(TElXMLDOMElement _Parent, String Text, short TextType)
  {
    String OldPath = "";
    String t = "";
    
    if (((TSBXMLFormatTextEvent) FOnFormatText).method.code == null)
    {
      SBXMLUtils.addTextToXMLElement(Text, _Parent);
      return;
    }

    t = Text;
    OldPath = FPath;
    try 
    {
      FPath = concatStrings(FPath, "/", getElementName(_Parent));
      FLevel++;
      try {
        t = ((TSBXMLFormatTextEvent) FOnFormatText).invoke(this, t, TextType, FLevel, FPath);
      } 
      finally 
      {
        FPath = OldPath;
        FLevel--;
      }

      SBXMLUtils.addTextToXMLElement(t, _Parent);
      
    } 
    finally 
    {
      releaseString(t);
      releaseString(OldPath);
    }
  }
  
  /**
   * Same steps as the saveToXML overload of appendElement, but the child is placed before
   * ChildRef, and the start whitespace is also placed before ChildRef, giving the order
   * whitespace, child, ChildRef.
   */
  public void insertBefore(TElXMLDOMElement _Parent, TElXMLDOMNode ChildRef, TElXMLCustomElement _Child, TElXMLDOMDocument Document)
  {
    String OldPath="";
    String w1="";
    String w2="";
    TElXMLDOMElement ChildElement=null;
    TElXMLFormatElementParams Params=null;
   
    if (((TSBXMLFormatElementEvent) FOnFormatElement).method.code == null)
    {
      ((TElXMLDOMNode) _Parent).insertBefore(_Child.saveToXML(Document, this), ChildRef);
      return;
    }

    Params = new TElXMLFormatElementParams();
    Params.StartTagWhitespace = SBXMLDefs.EmptyXMLString;
    Params.EndTagWhitespace = SBXMLDefs.EmptyXMLString;
    w1 = SBXMLDefs.EmptyXMLString;
    w2 = SBXMLDefs.EmptyXMLString;
   
    OldPath = FPath;
    try 
    {
      FPath = concatStrings(FPath, "/", getElementName(_Parent));
      FLevel++;
      try 
      {
        ChildElement = _Child.saveToXML(Document, this);
        ((TSBXMLFormatElementEvent) FOnFormatElement).invoke(this, ChildElement, FLevel, FPath, Params);
        w1 = Params.StartTagWhitespace;
        w2 = Params.EndTagWhitespace;
      } 
      finally 
      {
        FPath = OldPath;
        FLevel--;
      }

      if ((w1 == null ? 0 : w1.length()) > 0)
        SBXMLUtils.insertTextBeforeXMLElement(w1, _Parent, ChildRef);

      ((TElXMLDOMNode) _Parent).insertBefore(ChildElement, ChildRef);

      if ((w2 == null ? 0 : w2.length()) > 0)
        SBXMLUtils.addTextToXMLElement(w2, ChildElement);
     
    } 
    finally 
    {
      releaseString(w1);
      releaseString(w2);
      releaseString(OldPath);
    }
  }
  
  /**
   * Resets the nesting state, for example before formatting a new document.
   */
  public void clear()
  {
    FLevel = 0;
    FPath = SBXMLDefs.EmptyXMLString;
  }
  
  /**
   * The level rises even for a null element, but the path grows only when an element is given.
   */
  public void push(TElXMLDOMElement Element)
  {
    FLevel++;
    if (Element == null)
      return;

    FPath = concatStrings(FPath, "/", getElementName(Element));
  }
  
  public void pop()
  {
    int i = 0;

    FLevel--;
    // Scans from the end for the last slash; i ends at its 1-based position, or 0 when the path is
    // empty or has no slash.
    for (i = FPath == null ? 0 : FPath.length(); i >= 1; i--)
      if (FPath.charAt(i - 1) == (char) (byte) '/')
        break;

    // With no slash the path becomes empty; otherwise the part before the last slash is kept, so
    // "/ds:Signature/ds:SignedInfo" becomes "/ds:Signature".
    if (i < 1)
      FPath = "";
    else 
      FPath = SBStrUtils.stringSubstring(FPath, 1, i - 1);
  }
  
  /**
   * Returns a deep copy, so changes the caller makes to the returned object do not reach the
   * stored handler.
   */
  public TSBXMLFormatElementEvent getOnFormatElement()
  {
    TSBXMLFormatElementEvent result = null;
    result = new TSBXMLFormatElementEvent();
    FOnFormatElement.fpcDeepCopy(result);
    return result;
  } 
  
  /**
   * Copies the given handler into the existing field object rather than storing the caller's
   * instance.
   */
  public void setOnFormatElement(TSBXMLFormatElementEvent value)
  {
    value.fpcDeepCopy(FOnFormatElement);
  }
  
   public TSBXMLFormatTextEvent getOnFormatText()
  {
    TSBXMLFormatTextEvent result = null;
    result = new TSBXMLFormatTextEvent();
    FOnFormatText.fpcDeepCopy(result);
    return result;
  } 
  
  public void setOnFormatText(TSBXMLFormatTextEvent value)
  {
    value.fpcDeepCopy(FOnFormatText);
  }
  
  public int getLevel()
  {
    int result = 0;
    result = FLevel;
    return result;
  } 
  
  /**
   * Overrides the depth directly, which also changes the level that push, pop and the handlers see
   * next.
   */
  public void setLevel(int value)
  {
    FLevel = value;
  } 
  
  public String getPath()
  {
    String result = "";
    result = FPath;
    return result;
  } 
  
  /**
   * Stores the given string as the current path, so later segments are appended to it.
   */
  public void setPath(String value)
  {
    FPath = value;
  } 
}
