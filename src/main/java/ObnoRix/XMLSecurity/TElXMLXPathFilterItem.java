/*
 * Holds one XPath filter step: an expression, the namespace prefixes it uses, a filter mode that
 * starts as SBXMLTransform.xfIntersect, and an optional DOM element. clone_2 copies the string and
 * mode by value and shares the element reference. Destroy frees the namespace map the item creates
 * for itself.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLNamespaceMap;

import org.freepascal.rtl.TObject;

public class TElXMLXPathFilterItem extends TObject {
    protected TElXMLNamespaceMap FNamespaceMap;
    protected String FXPath;
    protected short FFilter;
    protected TElXMLDOMElement FXMLElement;

    public short getFilter() {
        short result = 0;
        result = FFilter;
        return result;
    }

    public void setFilter(short value) {
        FFilter = value;
    }

    public TElXMLNamespaceMap getNamespaceMap() {
        TElXMLNamespaceMap result = null;
        result = FNamespaceMap;
        return result;
    }

    public String getXPath() {
        String result = "";
        result = FXPath;
        return result;
    }

    public void setXPath(String value) {
        FXPath = value;
    }

    public TElXMLDOMElement getXMLElement() {
        TElXMLDOMElement result = null;
        result = FXMLElement;
        return result;
    }

    public void setXMLElement(TElXMLDOMElement value) {
        FXMLElement = value;
    }

    public TElXMLXPathFilterItem() {
        FNamespaceMap = new TElXMLNamespaceMap();
        FXPath = SBXMLDefs.EmptyXMLString;
        FXMLElement = null;
        FFilter = SBXMLTransform.xfIntersect;
    }

    protected final TElXMLXPathFilterItem clone_2() {
        TElXMLXPathFilterItem result = null;
        int i = 0;

        // The fresh item's constructor already gives it its own empty namespace map, which the
        // loop below fills.
        result = new TElXMLXPathFilterItem();

        result.FXPath = FXPath;
        // The element reference is shared, so the clone and the original point to the same DOM
        // node.
        result.FXMLElement = FXMLElement;
        result.FFilter = FFilter;

        // Prefix and URI pairs are re-added one by one into the clone's separate map object rather
        // than sharing the source map.
        for (i = 0; i < getNamespaceMap().getCount(); i++) {
            result.getNamespaceMap().addNamespace(getNamespaceMap().getPrefix(i), getNamespaceMap().getURI(i));
        }
        return result;
    }

    public void Destroy() {
        Object[] os = new Object[]{FNamespaceMap};
        SBUtils.freeAndNil(os);
        FNamespaceMap = (TElXMLNamespaceMap) os[0];
        // releaseString takes a one-element array so the released value can be written back to
        // FXPath.
        String[] ss = new String[]{FXPath};
        SBUtils.releaseString(ss);
        FXPath = ss[0];
        // The element is set to null without being freed.
        FXMLElement = null;
        super.Destroy();
    }

    public static void fpc_init_typed_consts_helper() {
    }

    static {
        fpc_init_typed_consts_helper();
    }
} // class: TElXMLXPathFilterItem
