/*
 * Represents a signature policy identifier, which holds either an explicit SignaturePolicyId or an
 * implied-policy marker, and converts it to and from a DOM tree. FSignaturePolicyImplied chooses
 * which of the two is written; version 1 starts implied and any other version starts explicit. The
 * explicit policy object is created lazily, by getSignaturePolicyId or by turning the implied flag
 * off, and clear, assign and Destroy release it. loadFromXML resets through clear and then sets
 * the policy and flag from child elements; saveToXML writes exactly one of the two children.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLSignaturePolicyIdentifier extends TElXMLAdESElement
{
	/**
	 * Null until first needed; inside this class it is reached through getSignaturePolicyId so it
	 * is created on demand.
	 */
	protected TElXMLSignaturePolicyId FSignaturePolicyId;

	/**
	 * When true, saveToXML writes only the SignaturePolicyImplied marker and ignores
	 * FSignaturePolicyId.
	 */
	protected boolean FSignaturePolicyImplied;

	static
	{
		fpc_init_typed_consts_helper();
	}

	public final TElXMLSignaturePolicyId getSignaturePolicyId()
	{
		TElXMLSignaturePolicyId result = null;
		// Lazily creates an empty policy with this element's version, so callers never get null.
		if (FSignaturePolicyId == null)
		{
			FSignaturePolicyId = new TElXMLSignaturePolicyId(this.FVersion);
		}
		result = FSignaturePolicyId;
		return result;
	}

	public final void setSignaturePolicyImplied(boolean Value)
	{
		this.FSignaturePolicyImplied = Value;
		// Turning the flag off makes sure an explicit policy exists to be written; turning it on
		// keeps any existing policy object.
		if (!this.FSignaturePolicyImplied && this.FSignaturePolicyId == null)
		{
			FSignaturePolicyId = new TElXMLSignaturePolicyId(this.FVersion);
		}
	}

	public TElXMLSignaturePolicyIdentifier(short AVersion)
	{
		super(AVersion, "SignaturePolicyIdentifier", false);
		// Version 1 defaults to an implied policy and every other version to an explicit one;
		// clear applies the same rule.
		if (AVersion != 1)
		{
			this.FSignaturePolicyImplied = false;
		}
		else
		{
			this.FSignaturePolicyImplied = true;
		}
	}

	public TElXMLSignaturePolicyIdentifier(short AVersion, String AName)
	{
		super(AVersion, AName, false);
		if (AVersion != 1)
		{
			this.FSignaturePolicyImplied = false;
		}
		else
		{
			this.FSignaturePolicyImplied = true;
		}
	}

	public TElXMLSignaturePolicyIdentifier(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		if (AVersion != 1)
		{
			this.FSignaturePolicyImplied = false;
		}
		else
		{
			this.FSignaturePolicyImplied = true;
		}
	}

	@Override
	public void Destroy()
	{
		{
			Object[] os = new Object[] { FSignaturePolicyId };
			SBUtils.freeAndNil(os);
			FSignaturePolicyId = (TElXMLSignaturePolicyId) os[0];
		}
		super.Destroy();
	}

	@Override
	public void assign(TElXMLAdESElement Source)
	{
		if (!(Source instanceof TElXMLSignaturePolicyIdentifier))
		{
			throw new EElXMLAdESError(726275, "Invalid type cast");
		}
		super.assign(Source);

		// Copies the flag, then drops this object's policy; a new one is created and filled only
		// when the source has a policy, so a source with a null policy leaves this one null.
		this.FSignaturePolicyImplied = ((TElXMLSignaturePolicyIdentifier) (Source)).FSignaturePolicyImplied;

		{
			Object[] os = new Object[] { FSignaturePolicyId };
			SBUtils.freeAndNil(os);
			FSignaturePolicyId = (TElXMLSignaturePolicyId) os[0];
		}
		if (((TElXMLSignaturePolicyIdentifier) (Source)).FSignaturePolicyId != null)
		{
			this.getSignaturePolicyId().assign(((TElXMLSignaturePolicyIdentifier) (Source)).FSignaturePolicyId);
		}
	}

	@Override
	public void clear()
	{
		super.clear();
		{
			Object[] os = new Object[] { FSignaturePolicyId };
			SBUtils.freeAndNil(os);
			FSignaturePolicyId = (TElXMLSignaturePolicyId) os[0];
		}

		// The policy object is released rather than cleared, and the flag goes back to its version
		// default.
		if (this.FVersion != 1)
		{
			this.FSignaturePolicyImplied = false;
		}
		else
		{
			this.FSignaturePolicyImplied = true;
		}
	}

	@Override
	public boolean isEmpty()
	{
		boolean result = false;
		// A version 1 element starts implied and so is never empty after clear; for other versions
		// it stays empty until a non-empty policy is set or the flag is turned on.
		if ((this.FSignaturePolicyId != null && !this.FSignaturePolicyId.isEmpty()) || this.FSignaturePolicyImplied)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;
		// clear resets the flag to its version default, but the flag is reassigned below from the
		// presence of the marker child.
		clear();
		if (Element != null)
		{
			if (!(Element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase((Element).getLocalName()), SBStrUtils.lowerCase(this.FName)) != 0 || system.fpc_unicodestr_compare_equal((Element).getNamespaceURI(), this.FNamespaceURI) != 0)
			{
				throw new EElXMLAdESError(725009, "Invalid XML element.");
			}
			FXMLElement = Element;
			T = SBXMLSec.findChildElementXAdES(Element, "SignaturePolicyId", this.FNamespaceURI);
			if (T != null)
			{
				// Goes through the getter so the policy is created on demand.
				this.getSignaturePolicyId().loadFromXML(T);
			}
			T = SBXMLSec.findChildElementXAdES(Element, "SignaturePolicyImplied", this.FNamespaceURI);
			// Only the marker's presence sets the flag; if both children appear, the loaded policy
			// is kept but saveToXML will write only the marker.
			if (T == null)
			{
				this.FSignaturePolicyImplied = false;
			}
			else
			{
				this.FSignaturePolicyImplied = true;
			}
		}
		else
		{
			throw new EElXMLAdESError(725003, "No XML element available.");
		}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement T = null;
		if (Document != null)
		{
			result = Document.createElementNS(this.FNamespaceURI, this.FName);
			FXMLElement = result;
			// Writes exactly one child: the explicit policy, created empty through the getter if
			// none exists, or an empty SignaturePolicyImplied element.
			if (!this.FSignaturePolicyImplied)
			{
				if (Formatter == null)
				{
					(result).appendChild(getSignaturePolicyId().saveToXML(Document));
				}
				else
				{
					Formatter.appendElement((result), getSignaturePolicyId(), Document);
				}
			}
			else
			{
				T = Document.createElementNS(this.FNamespaceURI, "SignaturePolicyImplied");
				if (Formatter == null)
				{
					(result).appendChild(T);
				}
				else
				{
					Formatter.appendElement((result), T);
				}
			}
		}
		else
		{
			throw new EElXMLAdESError(725002, "No XML document available.");
		}
		return result;
	}

	public void setSignaturePolicyId(TElXMLSignaturePolicyId Value)
	{
		// Stores the reference as given, without releasing the previous policy; the object passed
		// in becomes the one that Destroy, clear and assign release.
		FSignaturePolicyId = Value;
	}

	public boolean getSignaturePolicyImplied()
	{
		boolean result = false;
		result = FSignaturePolicyImplied;
		return result;
	}

	/**
	 * Leaves the policy null and the flag false.
	 */
	public TElXMLSignaturePolicyIdentifier()
	{

	}

	/**
	 * Builds a new instance through the three-argument constructor; create reaches this method by
	 * reflection.
	 */
	public static TElXMLSignaturePolicyIdentifier create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> cls, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLSignaturePolicyIdentifier result = null;
		result = new TElXMLSignaturePolicyIdentifier(AVersion, AName, SupportedV141);
		return result;
	}

	// Dispatches by reflection to the virtual class constructor of the given class
	public static TElXMLSignaturePolicyIdentifier create(Class<? extends TElXMLAdESElement> cls, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLSignaturePolicyIdentifier result = null;
		CreateProcVar procVar = new CreateProcVar(cls, "create__fpcvirtualclassmethod__", new Class[] { Class.class,  short.class,  String.class,  boolean.class });
		result = procVar.invoke(AVersion, AName, SupportedV141);
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}

		public CreateProcVar()
		{
			super();
		}

		/**
		 * Passes the three arguments to the bound method and casts its result to this class.
		 */
		public final TElXMLSignaturePolicyIdentifier invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLSignaturePolicyIdentifier result = null;
			result = (TElXMLSignaturePolicyIdentifier) invokeObjectFunc(new Object[] { AVersion, AName, SupportedV141 });
			return result;
		}
	}
}
