/*
 * Models a WS-Security Reference element as two strings, URI and ValueType. loadFromXML clears
 * both, checks that the element is a Reference in the WSS secext namespace and reads both
 * attributes from it. saveToXML goes the other way and writes only the values that are not empty.
 * The element from either call becomes the backing element held by the base class.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElXMLWSSEReference extends TElXMLCustomElement
{
  protected String FURI;
  protected String FValueType;

  static
  {
    fpc_init_typed_consts_helper();
  }

  /**
   * Each field is placed in a one-slot array so releaseString can replace it through the array,
   * and the field then takes back whatever is left in the slot. The base Destroy runs only after
   * both strings are handled.
   */
  public void Destroy()
  {
    String[] uriHolder=new String[1];
    system.fpc_initialize_array_unicodestring(uriHolder,0);
    String[] uriAlias=uriHolder;
    uriAlias[0]=FURI;
    SBUtils.releaseString(uriAlias);
    FURI=uriAlias[0];
    String[] valueTypeHolder=new String[1];
    system.fpc_initialize_array_unicodestring(valueTypeHolder,0);
    String[] valueTypeAlias=valueTypeHolder;
    valueTypeAlias[0]=FValueType;
    SBUtils.releaseString(valueTypeAlias);
    FValueType=valueTypeAlias[0];
    super.Destroy();
  }

  public void clear()
  {
    super.clear();
    FURI=SBXMLDefs.EmptyXMLString;
    FValueType=SBXMLDefs.EmptyXMLString;
  }

  /**
   * clear runs before any check, so URI and ValueType are already reset if either error is thrown.
   * The match uses the local name and namespace, so any prefix on the element is accepted.
   */
  public void loadFromXML(TElXMLDOMElement Element)
  {
    clear();
    if (Element==null)
      throw new EElXMLWSSError(725003,"No XML element available.");
    if ((system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(),"Reference")==0)&&(system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(),"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd")==0))
    {
      // The element is stored as the backing element before its attributes are read.
      super.FXMLElement=Element;
      FURI=super.FXMLElement.getAttribStrings("URI");
      FValueType=super.FXMLElement.getAttribStrings("ValueType");
    }
    else
      throw new EElXMLWSSError(725009,"Invalid XML element.");
  }

  /**
   * A new element is created and made the backing element on each call. It is only returned here
   * and is not attached to any parent.
   */
  public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
  {
    Object unused=null;
    TElXMLDOMElement result;
    if (Document!=null)
    {
      result=Document.createElementNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","Reference");
      super.FXMLElement=result;
      int uriLength;
      // A null value and an empty value both give length 0, so an attribute is written only when
      // it has text; a URI of "" produces no URI attribute.
      if (FURI==null)
        uriLength=0;
      else
        uriLength=FURI.length();
      if (uriLength>0)
        super.FXMLElement.setAttribStrings("URI",FURI);
      int valueTypeLength;
      if (FValueType==null)
        valueTypeLength=0;
      else
        valueTypeLength=FValueType.length();
      if (valueTypeLength>0)
        super.FXMLElement.setAttribStrings("ValueType",FValueType);
    }
    else
      throw new EElXMLWSSError(725002,"No XML document available.");
    return result;
  }

  public String getURI()
  {
    String result="";
    result=FURI;
    return result;
  }

  public void setURI(String Value)
  {
    FURI=Value;
  }

  public String getValueType()
  {
    String result="";
    result=FValueType;
    return result;
  }

  public void setValueType(String Value)
  {
    FValueType=Value;
  }

  public static void fpc_init_typed_consts_helper()
  {
  }
}
