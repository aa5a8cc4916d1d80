package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

/**
 * The class handles algorithm-specific parameters for RSA-PSS signature scheme. 
 **/
public class TElXMLRSAPSSParameters extends TElXMLAlgorithmParameters
{
	static {
		fpc_init_typed_consts_helper();
	}
	protected short FDigestMethod = SBXMLSec.DefaultDigestMethod;
	protected int FMaskGenerationFunction = SBXMLSec.DefaultMaskGenerationFunction;
	protected int FSaltLength = SBXMLSec.DefaultSaltLength;
	protected int FTrailerField = SBXMLSec.DefaultTrailerField;
	
	/**
	 * Clears the instance.
	 **/
	@Override
	public void clear()
	{
		// Each field is reset to the same default used in its declaration, so a cleared instance
		// is written back as a null element by saveToXML.
		this.FDigestMethod = SBXMLSec.DefaultDigestMethod;
        this.FMaskGenerationFunction = SBXMLSec.DefaultMaskGenerationFunction;
        this.FSaltLength = SBXMLSec.DefaultSaltLength;
        this.FTrailerField = SBXMLSec.DefaultTrailerField;
        
        // The base clear runs after the fields are reset, so base-class state is reset last.
        super.clear();
	}

	/**
	 * Creates the clone of the instance.
	 **/
	@Override
	public TElXMLAlgorithmParameters clone_2()
	{
		TElXMLAlgorithmParameters result = null;
		// Only the four PSS fields are copied; the base-class state, including FXMLElement, is not
		// transferred.
		result = new TElXMLRSAPSSParameters();
		((TElXMLRSAPSSParameters)result).FDigestMethod = this.FDigestMethod;
        ((TElXMLRSAPSSParameters)result).FMaskGenerationFunction = this.FMaskGenerationFunction;
        ((TElXMLRSAPSSParameters)result).FSaltLength = this.FSaltLength;
        ((TElXMLRSAPSSParameters)result).FTrailerField = this.FTrailerField;
        
		return result;
	}

	/**
	 * Initializes the object from the XML element. The XML structure can contain various data according to the algorithm used.
	 * Parameters:
	 *   Element - the XML element containing the algorithm-specific parameters.
	 **/
	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// Clearing first means any element absent from the XML falls back to its default instead
		// of keeping a previous value.
		this.clear();
        if (Element != null)
        {
            // Both the local name and the namespace must match; any other element throws with code
            // 725009.
            if ((system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(),"RSAPSSParams") == 0) && (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(),"http://www.w3.org/2007/05/xmldsig-more#") == 0))
            {
                FXMLElement = Element;
                TElXMLDOMElement Child = SBXMLUtils.findChildElement(Element, "DigestMethod", 
                	"http://www.w3.org/2000/09/xmldsig#", "ds");
                if((Child != null) && (Child.hasAttribute("Algorithm")))
                	this.FDigestMethod = SBXMLSec.uriToDigestMethod(Child.getAttribStrings("Algorithm"));
                Child = SBXMLUtils.findChildElement(Element, "MaskGenerationFunction", 
                	"http://www.w3.org/2007/05/xmldsig-more#", "pss");
                if(Child != null)
                {
                    if(Child.hasAttribute("Algorithm")) 
                    	this.FMaskGenerationFunction = SBXMLSec.uriToMaskGenerationFunction(Child.getAttribStrings("Algorithm"));
                    // A DigestMethod nested in MaskGenerationFunction is read after the top-level
                    // one and overrides it, since both share FDigestMethod.
                    TElXMLDOMElement GChild = SBXMLUtils.findChildElement(Child, "DigestMethod", 
                    	"http://www.w3.org/2000/09/xmldsig#", "ds");
                    if((GChild != null) && (GChild.hasAttribute("Algorithm")))
                    	this.FDigestMethod = SBXMLSec.uriToDigestMethod(GChild.getAttribStrings("Algorithm"));
                }
                Child = SBXMLUtils.findChildElement(Element, "SaltLength", 
                	"http://www.w3.org/2007/05/xmldsig-more#", "pss");
                // The text is converted with strToInt, so non-numeric content is handled however
                // that routine handles it; no range check is applied here.
                if(Child != null) 
                	this.FSaltLength = SBStrUtils.strToInt(SBXMLUtils.getStrictTextFromXMLElement(
                		(TElXMLDOMElement)Child));
                else
                	// an absent SaltLength is the digest size in bytes, as saveToXML writes it
                	this.FSaltLength = SBUtils.getDigestSizeBits(SBXMLSec.digestMethodToHashAlgorithm(this.FDigestMethod)) >>> 3;
                Child = SBXMLUtils.findChildElement(Element, "TrailerField",
                	"http://www.w3.org/2007/05/xmldsig-more#", "pss");
                if(Child != null) 
                	this.FTrailerField = SBStrUtils.strToInt(SBXMLUtils.getStrictTextFromXMLElement(Child));
                	
            }
            else
            	throw new EElXMLError(725009, "Invalid XML element.");
        }
        else
   	        throw new EElXMLError(725003, "No XML element available.");
	}

	/**
	 * Creates an XML element with the data contained in the instance. 
	 * The XML structure can contain various data according to the algorithm used.
	 * Parameters:
	 *   Document - the XML document where the element is to be created.
	 *   Formatter - the class used to format the XML output.
	 * Returns: the XML element with algorithm-specific parameters.
	 **/
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		String S = "";
		TElXMLDOMElement result = null;
	    TElXMLDOMElement NewElem = null;
	    TElXMLDOMElement SubElem = null;
	    // An element is produced only when at least one field differs from its default; otherwise
	    // null is returned and nothing is set in FXMLElement, so callers must accept a null
	    // result.
	    if( (SBXMLSec.DefaultDigestMethod != this.FDigestMethod) ||
	    	(SBXMLSec.DefaultMaskGenerationFunction != this.FMaskGenerationFunction) ||
	        (SBXMLSec.DefaultSaltLength != this.FSaltLength) ||
	        (SBXMLSec.DefaultTrailerField != this.FTrailerField))
	    {
            result = Document.createElementNS("http://www.w3.org/2007/05/xmldsig-more#","pss:RSAPSSParams");
            FXMLElement = result;
            if(SBXMLSec.DefaultDigestMethod != this.FDigestMethod)
            {
            	NewElem = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
                NewElem.setAttribStrings("Algorithm", SBXMLSec.digestMethodToURI(this.FDigestMethod));
                // With no formatter the child is appended directly; with one, placement and
                // whitespace are left to the formatter.
                if(Formatter == null)
                	((TElXMLDOMNode)result).appendChild(NewElem);
                else
                	Formatter.appendElement(result, NewElem);
            }
    
            if(SBXMLSec.DefaultMaskGenerationFunction != this.FMaskGenerationFunction)
            {
            	NewElem = Document.createElementNS("http://www.w3.org/2007/05/xmldsig-more#", "MaskGenerationFunction");
                NewElem.setAttribStrings("Algorithm", SBXMLSec.maskGenerationFunctionToURI(this.FMaskGenerationFunction));
                // The digest is written both at top level and inside MaskGenerationFunction, and
                // only when it differs from the default, so loading either copy restores the same
                // value.
                if (SBXMLSec.DefaultDigestMethod != this.FDigestMethod)
                {
                	SubElem = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
                    SubElem.setAttribStrings("Algorithm", SBXMLSec.digestMethodToURI(this.FDigestMethod));
                    if(Formatter == null)
                    	((TElXMLDOMNode)NewElem).appendChild(SubElem);
                    else
                    	Formatter.appendElement(NewElem, SubElem);
                }
                if(Formatter == null)
                	((TElXMLDOMNode)result).appendChild(NewElem);
                else
                	Formatter.appendElement(result, NewElem);
            }

            // the salt length is written only when it differs from the digest size in bytes
            if(SBUtils.getDigestSizeBits(SBXMLSec.digestMethodToHashAlgorithm(this.FDigestMethod)) >>> 3 != this.FSaltLength)
            {
            	NewElem = Document.createElementNS("http://www.w3.org/2007/05/xmldsig-more#", "SaltLength");
                S = SBStrUtils.intToStr(this.FSaltLength);
	            if(Formatter == null)
	            {
	            	SBXMLUtils.addTextToXMLElement(S, NewElem);
	                ((TElXMLDOMNode)result).appendChild(NewElem);
	            }
	            else
	            	Formatter.appendElementWithText(result, NewElem, 
	            		S, (short)0);
	            // releaseString takes its argument through a one-element array so it can replace
	            // the reference; S is reassigned from the array afterwards.
	            String[] SRef = new String[] { S };
	            SBUtils.releaseString(SRef);
	            S = SRef[0];
            }

            // TrailerField is written only when it differs from the default, which matches the
            // load path, where a missing element leaves the default.
            if(SBXMLSec.DefaultTrailerField != this.FTrailerField)
            {
            	NewElem = Document.createElementNS("http://www.w3.org/2007/05/xmldsig-more#", "TrailerField");
                S = SBStrUtils.intToStr(this.FTrailerField);
                if(Formatter == null)
                {
                	SBXMLUtils.addTextToXMLElement(S, NewElem);
                	((TElXMLDOMNode)result).appendChild(NewElem);
                }
                else
                	Formatter.appendElementWithText(result, NewElem, 
                		S, (short)0);
                String[] SRef = new String[] { S };
                SBUtils.releaseString(SRef);
                S = SRef[0];
	        }
	    }
        else
            result = null;
        
        return result;
	}
	
	 /**
     * Returns the instance containing the parameters for particular crypto provider, 
     * which correspond to the algorithm described by the instance.
     **/
	@Override
	public TElCPParameters getCryptoProviderParameters()
	{
		// No crypto provider parameters are produced for this algorithm; the result is always
		// null.
		TElCPParameters result = null;
		result = null;
		
		return result;
	}

	 /**
     * Specifies the digest method used by the algorithm. 
     * Remarks: 
     * This value is applied for hash computing and as a hash function parameter in the Mask Generation function.
     **/
	public short getDigestMethod()
	{
		short result;
		result = FDigestMethod;
		
		return result;
	}
	/**
	 * No validation is done here; the value is taken as given and is mapped to a URI only when
	 * saved.
	 */
	public void setDigestMethod(short value)
	{
		this.FDigestMethod = value;
	}

	 /**
     * Specifies the Mask Generation Function algorithm, used by the instance. 
     **/
	public int getMaskGenerationFunction()
	{
		int result = 0;
		result = FMaskGenerationFunction;
		
		return result;
	}
	public void setMaskGenerationFunction(int value)
	{
		this.FMaskGenerationFunction = value;
	}

	 /**
     * Specifies the salt length.
     **/
	public int getSaltLength()
	{
		return FSaltLength;
	}
	/**
	 * Any integer is stored; the value is compared to the digest size in bytes only during saving.
	 */
	public void setSaltLength(int value)
	{
		this.FSaltLength = value;
	}

	 /**
     * Specifies the trailer field value for the instance.
     **/
	public int getTrailerField()
	{
		return FTrailerField;
	}
	public void setTrailerField(int value)
	{
		this.FTrailerField = value;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
