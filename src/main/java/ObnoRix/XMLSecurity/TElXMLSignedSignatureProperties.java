/*
 * Holds the signed signature properties of an XAdES-style signature: the signing time, the Id
 * attribute, the signing certificate lists, the policy identifier, the signer role and the
 * production place, including their V2 variants. loadFromXML clears all state, checks the
 * element's name and namespace, and then fills the fields from child elements found by
 * findChildElementXAdES. saveToXML builds a matching element and appends its children in a fixed
 * order, routing them through the Formatter when one is given. Version 1 forces SigningTime,
 * SigningCertificate and SignaturePolicyIdentifier to be written even when empty, and V2 children
 * are handled only for versions other than 1 and 2. The policy identifier and certificate lists
 * are created by the constructors that take arguments and survive clear(), while the role and
 * production place objects are created lazily by their getters and freed by clear().
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLSignedSignatureProperties extends TElXMLAdESElement
{
	/**
	 * Created in each constructor that takes arguments and only emptied, never replaced, by
	 * clear(), so references returned by getSignaturePolicyIdentifier stay valid across loads.
	 */
	protected TElXMLSignaturePolicyIdentifier FSignaturePolicyIdentifier;
	
	/**
	 * Receives one TElXMLCertID per "Cert" child of SigningCertificate during loadFromXML.
	 */
	protected TElXMLCertIDList FSigningCertificate;
	
	protected TElXMLCertIDListV2 FSigningCertificateV2;
	
	/**
	 * Kept as the raw XML date-time string; getSignedTime and setSignedTime pass it through
	 * unchanged, while the UTC accessors convert it with SBXMLUtils.
	 */
	protected String FSignedTime;
	
	/**
	 * Null until getSignerRole or setSignerRole is called; isEmpty and saveToXML treat null as
	 * empty.
	 */
	protected TElXMLSignerRole FSignerRole;
	
	protected TElXMLSignerRoleV2 FSignerRoleV2;
	
	protected TElXMLSignatureProductionPlace FSignatureProductionPlace;
	
	protected TElXMLSignatureProductionPlaceV2 FSignatureProductionPlaceV2;
	
	/**
	 * Value of the Id attribute; saveToXML writes no attribute when this is null or empty.
	 */
	protected String FID;
	
	public final TElXMLSignatureProductionPlace getSignatureProductionPlace() 
	{
		TElXMLSignatureProductionPlace result = null;
		// Created on first access with this element's version, so callers and loadFromXML can fill
		// it without setup; clear() frees it and sets the field back to null.
		if (FSignatureProductionPlace == null) {
			FSignatureProductionPlace = new TElXMLSignatureProductionPlace(super.FVersion);
		}
		result = FSignatureProductionPlace;
		return result;
	}
	
	public final TElXMLSignatureProductionPlaceV2 getSignatureProductionPlaceV2() 
	{
		TElXMLSignatureProductionPlaceV2 result = null;
		if (FSignatureProductionPlaceV2 == null) {
			FSignatureProductionPlaceV2 = new TElXMLSignatureProductionPlaceV2(super.FVersion);
		}
		result = FSignatureProductionPlaceV2;
		return result;
	}
	
	public final TElXMLSignerRole getSignerRole() 
	{
		TElXMLSignerRole result = null;
		if (FSignerRole == null) {
			FSignerRole = new TElXMLSignerRole(super.FVersion);
		}
		result = FSignerRole;
		return result;
	}
	
	public final TElXMLSignerRoleV2 getSignerRoleV2() 
	{
		TElXMLSignerRoleV2 result = null;
		if (FSignerRoleV2 == null) {
			FSignerRoleV2 = new TElXMLSignerRoleV2(super.FVersion);
		}
		result = FSignerRoleV2;
		return result;
	}
	
	public final Date getSignedTimeUTC() 
	{
		Date result = null;
		Date dt = null;
		// Nothing is cached: the stored string is parsed on every call, so a value set through
		// setSignedTime shows up here at once.
		dt = SBXMLUtils.xmlStringToDateTime(FSignedTime);
		result = dt;
		return result;
	}
	
	public final void setSignedTimeUTC(Date Value)
	{
		FSignedTime = SBXMLUtils.dateTimeToXMLString(Value);
	}
	
	public final void setID(String Value)
	{
		FID = Value;
	}
	
	public TElXMLSignedSignatureProperties(short AVersion)
	{
		// Element name defaults to "SignedSignatureProperties" and SupportedV141 to false; the
		// other two constructors differ only in these arguments.
		super(AVersion, "SignedSignatureProperties", false);
		this.FSignaturePolicyIdentifier = new TElXMLSignaturePolicyIdentifier(AVersion);
		FSigningCertificate = new TElXMLCertIDList();
		// The V2 list gets the element name "SigningCertificateV2", which is also the child name
		// loadFromXML searches for.
		this.FSigningCertificateV2 = new TElXMLCertIDListV2(AVersion, "SigningCertificateV2");
		FSignedTime = SBXMLDefs.EmptyXMLString;
		FID = SBXMLDefs.EmptyXMLString;
		// Lazily created parts start null; their getters allocate them on demand.
		FSignerRole = null;
		FSignerRoleV2 = null;
		FSignatureProductionPlace = null;
		FSignatureProductionPlaceV2 = null;
	}
	
	public TElXMLSignedSignatureProperties(short AVersion, String AName)
	{
		super(AVersion, AName, false);
		this.FSignaturePolicyIdentifier = new TElXMLSignaturePolicyIdentifier(AVersion);
		FSigningCertificate = new TElXMLCertIDList();
		this.FSigningCertificateV2 = new TElXMLCertIDListV2(AVersion, "SigningCertificateV2");
		FSignedTime = SBXMLDefs.EmptyXMLString;
		FID = SBXMLDefs.EmptyXMLString;
		FSignerRole = null;
		FSignerRoleV2 = null;
		FSignatureProductionPlace = null;
		FSignatureProductionPlaceV2 = null;
	}
	
	public TElXMLSignedSignatureProperties(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		this.FSignaturePolicyIdentifier = new TElXMLSignaturePolicyIdentifier(AVersion);
		FSigningCertificate = new TElXMLCertIDList();
		this.FSigningCertificateV2 = new TElXMLCertIDListV2(AVersion, "SigningCertificateV2");
		FSignedTime = SBXMLDefs.EmptyXMLString;
		FID = SBXMLDefs.EmptyXMLString;
		FSignerRole = null;
		FSignerRoleV2 = null;
		FSignatureProductionPlace = null;
		FSignatureProductionPlaceV2 = null;
	}
	
	@Override
	public void Destroy()
	{
		// freeAndNil and releaseString work on one-element holders and write the cleared value back
		Object[] os = new Object[1];
		os[0] = FSignaturePolicyIdentifier;
		SBUtils.freeAndNil(os);
		FSignaturePolicyIdentifier = (TElXMLSignaturePolicyIdentifier) os[0];
		os[0] = FSigningCertificate;
		SBUtils.freeAndNil(os);
		FSigningCertificate = (TElXMLCertIDList) os[0];
		os[0] = FSigningCertificateV2;
		SBUtils.freeAndNil(os);
		FSigningCertificateV2 = (TElXMLCertIDListV2) os[0];
		os[0] = FSignerRole;
		SBUtils.freeAndNil(os);
		FSignerRole = (TElXMLSignerRole) os[0];
		os[0] = FSignerRoleV2;
		SBUtils.freeAndNil(os);
		FSignerRoleV2 = (TElXMLSignerRoleV2) os[0];
		os[0] = FSignatureProductionPlace;
		SBUtils.freeAndNil(os);
		FSignatureProductionPlace = (TElXMLSignatureProductionPlace) os[0];
		os[0] = FSignatureProductionPlaceV2;
		SBUtils.freeAndNil(os);
		FSignatureProductionPlaceV2 = (TElXMLSignatureProductionPlaceV2) os[0];
		String[] ss = new String[1];
		ss[0] = FSignedTime;
		SBUtils.releaseString(ss);
		FSignedTime = ss[0];
		ss[0] = FID;
		SBUtils.releaseString(ss);
		FID = ss[0];
		// The base class is torn down only after every owned child and string here has been
		// released.
		super.Destroy();
	}
	
	@Override
	public void clear()
	{
		// Role and production place are freed and reset to null, so a reference taken from
		// getSignerRole before clear points to an object that has been passed to freeAndNil.
		super.clear();
		FSignaturePolicyIdentifier.clear();
		FSigningCertificate.clear();
		FSigningCertificateV2.clear();
		FSignedTime = SBXMLDefs.EmptyXMLString;
		FID = SBXMLDefs.EmptyXMLString;
		Object[] os = new Object[1];
		os[0] = FSignerRole;
		SBUtils.freeAndNil(os);
		FSignerRole = (TElXMLSignerRole) os[0];
		os[0] = FSignerRoleV2;
		SBUtils.freeAndNil(os);
		FSignerRoleV2 = (TElXMLSignerRoleV2) os[0];
		os[0] = FSignatureProductionPlace;
		SBUtils.freeAndNil(os);
		FSignatureProductionPlace = (TElXMLSignatureProductionPlace) os[0];
		os[0] = FSignatureProductionPlaceV2;
		SBUtils.freeAndNil(os);
		FSignatureProductionPlaceV2 = (TElXMLSignatureProductionPlaceV2) os[0];
	}
	
	@Override
	public boolean isEmpty()
	{
		boolean result = false;
		// True only when every part is empty: Id and signing time are null or zero-length, there
		// are no CertIDs, the V2 list and policy identifier are empty, and each lazy part is
		// either null or empty itself. A signer role created by its getter but never filled
		// therefore still counts as empty, and V2 parts count whatever the version.
		result = ((FSignaturePolicyIdentifier.isEmpty()) && ((FID == null) || ((FID != null) && (FID.length() == 0))) && (FSigningCertificate.getCount() == 0) && (FSigningCertificateV2.isEmpty()) && (((FSignedTime == null) || ((FSignedTime != null) && (FSignedTime.length() == 0)))) && ((FSignerRole == null) || ((FSignerRole != null) && (FSignerRole.isEmpty()))) && ((FSignerRoleV2 == null) || ((FSignerRoleV2 != null) && (FSignerRoleV2.isEmpty()))) && ((FSignatureProductionPlace == null) || ((FSignatureProductionPlace != null) && (FSignatureProductionPlace.isEmpty()))) && ((FSignatureProductionPlaceV2 == null) || ((FSignatureProductionPlaceV2 != null) && (FSignatureProductionPlaceV2.isEmpty()))));
		return result;
	}
	
	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode CurrNode = null;
		TElXMLDOMElement T = null;
		TElXMLDOMNode P = null;
		TElXMLCertID CertID = null;
		// clear runs before the checks, so a call that throws for a null or wrong element still
		// leaves this object emptied.
		clear();
		if (Element != null)
		{
			// The local name is compared case-insensitively with FName, but the namespace must
			// match exactly; for example, "signedsignatureproperties" in the right namespace is
			// accepted.
			if (((Element instanceof TElXMLDOMElement)) && (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(this.FName)) == 0) && (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), this.FNamespaceURI) == 0))
			{
				FXMLElement = Element;
				// With version 1 the Id attribute is ignored and FID stays empty.
				if (super.FVersion != 1)
				{
					FID = Element.getAttribStrings("Id");
				}
				else
				{
					FID = "";
				}
				T = SBXMLSec.findChildElementXAdES(Element, "SigningTime", this.FNamespaceURI);
				if (T != null)
				{
					// The text is trimmed, so whitespace from pretty-printed XML does not end up
					// in the stored time.
					FSignedTime = SBStrUtils.stringTrim(SBXMLUtils.getStrictTextFromXMLElement(T));
				}
				P = SBXMLSec.findChildElementXAdES(Element, "SigningCertificate", this.FNamespaceURI);
				if (P != null)
				{
					CurrNode = P.getFirstChild();
					while (CurrNode != null)
					{
						// Only element nodes (type 1) named "cert" in any letter case become
						// CertIDs; text, comments and other elements under SigningCertificate are
						// skipped.
						if ((CurrNode.getNodeType() == 1) && (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(CurrNode.getLocalName()), "cert") == 0))
						{
							CertID = new TElXMLCertID(super.FVersion);
							try
							{
								CertID.loadFromXML((TElXMLDOMElement)(CurrNode));
								FSigningCertificate.add(CertID);
							}
							catch (Throwable e)
							{
								// the list owns the CertID only once it has been added
								Object[] os = new Object[1];
								os[0] = CertID;
								SBUtils.freeAndNil(os);
								CertID = (TElXMLCertID) os[0];
								// The error is rethrown, so one bad Cert aborts the whole load
								// while CertIDs added before it stay in the list.
								throw e;
							}
						}
						CurrNode = CurrNode.getNextSibling();
					}
				}
				T = SBXMLSec.findChildElementXAdES(Element, "SignaturePolicyIdentifier", this.FNamespaceURI);
				if (T == null)
				{
					// An absent element explicitly sets implied to false on the policy identifier
					// instead of loading anything.
					getSignaturePolicyIdentifier().setSignaturePolicyImplied(false);
				}
				else
				{
					getSignaturePolicyIdentifier().loadFromXML(T);
				}
				P = SBXMLSec.findChildElementXAdES(Element, "SignatureProductionPlace", this.FNamespaceURI);
				if (P != null)
				{
					// The getter allocates the production place only when the element is present,
					// so an input without one leaves the field null.
					getSignatureProductionPlace().loadFromXML((TElXMLDOMElement)(P));
				}
				T = SBXMLSec.findChildElementXAdES(Element, "SignerRole", this.FNamespaceURI);
				if (T != null)
				{
					getSignerRole().loadFromXML(T);
				}
				// For versions 1 and 2, any V2 elements in the input are ignored.
				if ((super.FVersion != 1) && (super.FVersion != 2))
				{
					T = SBXMLSec.findChildElementXAdES(Element, "SigningCertificateV2", this.FNamespaceURI);
					if (T != null)
					{
						FSigningCertificateV2.loadFromXML(T);
					}
					T = SBXMLSec.findChildElementXAdES(Element, "SignatureProductionPlaceV2", this.FNamespaceURI);
					if (T != null)
					{
						getSignatureProductionPlaceV2().loadFromXML(T);
					}
					T = SBXMLSec.findChildElementXAdES(Element, "SignerRoleV2", this.FNamespaceURI);
					if (T != null)
					{
						getSignerRoleV2().loadFromXML(T);
					}
				}
			}
			else
			{
				// Thrown when the element's name or namespace does not match; a null element gets
				// its own error below.
				throw new EElXMLAdESError(725009, "Invalid XML element.");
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
		TElXMLDOMElement P = null;
		int i = 0;
		if (Document != null)
		{
			// The new element is kept in FXMLElement, as loadFromXML does with its input.
			result = Document.createElementNS(this.FNamespaceURI, this.FName);
			FXMLElement = result;
			if ((FID != null) && (FID.length() > 0)) result.setAttribStrings("Id", FID);
			// Version 1 writes SigningTime even when the stored time is empty, producing an
			// element with empty text.
			if ((((FSignedTime != null) && (FSignedTime.length() > 0))) || (super.FVersion == 1))
			{
				T = Document.createElementNS(this.FNamespaceURI, "SigningTime");
				if (Formatter == null)
				{
					SBXMLUtils.addTextToXMLElement(FSignedTime, T);
					result.appendChild(T);
				}
				else
				{
					Formatter.appendElementWithText(result, T, FSignedTime, (short) 0);
				}
			}
			if ((FSigningCertificate.getCount() > 0) || (super.FVersion == 1))
			{
				T = Document.createElementNS(this.FNamespaceURI, "SigningCertificate");
				if (Formatter != null)
				{
					// When a formatter is used, push and pop bracket the CertID loop around
					// result, and T is appended to result only after all of its Cert children have
					// been added.
					Formatter.push(result);
				}
				// With a count of 0 the loop does not run, so version 1 writes an empty
				// SigningCertificate element.
				for (i = 0; i <= FSigningCertificate.getCount() - 1; i++)
				{
					if (Formatter == null)
					{
						P = FSigningCertificate.getCertID(i).saveToXML(Document);
						T.appendChild(P);
					}
					else
					{
						Formatter.appendElement(T, FSigningCertificate.getCertID(i), Document);
					}
				}
				if (Formatter == null)
				{
					result.appendChild(T);
				}
				else
				{
					Formatter.pop();
					Formatter.appendElement(result, T);
				}
			}
			// In version 1 the policy identifier is written even when it is empty.
			if (((FSignaturePolicyIdentifier != null) && (!FSignaturePolicyIdentifier.isEmpty())) || (super.FVersion == 1))
			{
				if (Formatter == null)
				{
					T = getSignaturePolicyIdentifier().saveToXML(Document);
					result.appendChild(T);
				}
				else
				{
					Formatter.appendElement(result, getSignaturePolicyIdentifier(), Document);
				}
			}
			// Children are written in this order: SigningTime, SigningCertificate,
			// SignaturePolicyIdentifier, SignatureProductionPlace, SignerRole, then the V2
			// elements; lazy parts appear only if they were created and are non-empty.
			if ((FSignatureProductionPlace != null) && (!FSignatureProductionPlace.isEmpty()))
			{
				if (Formatter == null)
				{
					T = FSignatureProductionPlace.saveToXML(Document);
					result.appendChild(T);
				}
				else
				{
					Formatter.appendElement(result, FSignatureProductionPlace, Document);
				}
			}
			if ((FSignerRole != null) && (!FSignerRole.isEmpty()))
			{
				if (Formatter == null)
				{
					T = FSignerRole.saveToXML(Document);
					result.appendChild(T);
				}
				else
				{
					Formatter.appendElement(result, FSignerRole, Document);
				}
			}
			// Uses the same version gate as loadFromXML, so V2 parts filled by a caller are
			// silently not written for versions 1 and 2.
			if ((super.FVersion != 1) && (super.FVersion != 2))
			{
				if ((FSigningCertificateV2 != null) && (!FSigningCertificateV2.isEmpty()))
				{
					if (Formatter == null)
					{
						T = FSigningCertificateV2.saveToXML(Document);
						result.appendChild(T);
					}
					else
					{
						Formatter.appendElement(result, FSigningCertificateV2, Document);
					}
				}
				if ((FSignatureProductionPlaceV2 != null) && (!FSignatureProductionPlaceV2.isEmpty()))
				{
					if (Formatter == null)
					{
						T = FSignatureProductionPlaceV2.saveToXML(Document);
						result.appendChild(T);
					}
					else
					{
						Formatter.appendElement(result, FSignatureProductionPlaceV2, Document);
					}
				}
				if ((FSignerRoleV2 != null) && (!FSignerRoleV2.isEmpty()))
				{
					if (Formatter == null)
					{
						T = FSignerRoleV2.saveToXML(Document);
						result.appendChild(T);
					}
					else
					{
						Formatter.appendElement(result, FSignerRoleV2, Document);
					}
				}
			}
		}
		else
		{
			// A null document throws before any element is created or FXMLElement is touched.
			throw new EElXMLAdESError(725002, "No XML document available.");
		}
		return result;
	}

	public String getSignedTime() 
	{
		String result = "";
		result = FSignedTime;
		return result;
	}

	public void setSignedTime(String Value) 
	{
		FSignedTime = Value;
	}

	public TElXMLCertIDList getSigningCertificate() 
	{
		TElXMLCertIDList result = null;
		result = FSigningCertificate;
		return result;
	}

	public TElXMLSignaturePolicyIdentifier getSignaturePolicyIdentifier() 
	{
		TElXMLSignaturePolicyIdentifier result = null;
		result = FSignaturePolicyIdentifier;
		return result;
	}

	public void setSignatureProductionPlace(TElXMLSignatureProductionPlace Value) 
	{
		// The object passed in is then released by clear() or Destroy() through freeAndNil,
		// together with the other parts this object holds.
		FSignatureProductionPlace = Value;
	}

	public void setSignerRole(TElXMLSignerRole Value) 
	{
		FSignerRole = Value;
	}

	public String getID() 
	{
		String result = "";
		result = FID;
		return result;
	}

	public TElXMLCertIDListV2 getSigningCertificateV2() 
	{
		TElXMLCertIDListV2 result = null;
		result = FSigningCertificateV2;
		return result;
	}

	public void setSignatureProductionPlaceV2(TElXMLSignatureProductionPlaceV2 Value) 
	{
		// As with the V1 setter, the given object is later freed by clear() or Destroy().
		FSignatureProductionPlaceV2 = Value;
	}

	public void setSignerRoleV2(TElXMLSignerRoleV2 Value) 
	{
		FSignerRoleV2 = Value;
	}

	/**
	 * Leaves every field at its Java default; none of the owned parts or strings are created.
	 */
	public TElXMLSignedSignatureProperties() { }

	public static TElXMLSignedSignatureProperties create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> cls, short AVersion, String AName, boolean SupportedV141)
	{
		// Lookup target for create: builds an instance with the three-argument constructor.
		return new TElXMLSignedSignatureProperties(AVersion, AName, SupportedV141);
	}

	// Virtual constructor: dispatches by name to create__fpcvirtualclassmethod__ of the given class
	public static TElXMLSignedSignatureProperties create(Class<? extends TElXMLAdESElement> cls, short AVersion, String AName, boolean SupportedV141)
	{
		TCreateProcVar procVar = new TCreateProcVar();
		// Binds a procedure variable to the method named "create__fpcvirtualclassmethod__" on cls
		// with the listed parameter types, and copies it into procVar before the call.
		procVar.fpcDeepCopy(new TCreateProcVar(cls, "create__fpcvirtualclassmethod__", new Class<?>[] { Class.class, Short.TYPE, String.class, Boolean.TYPE }));
		return procVar.invoke(AVersion, AName, SupportedV141);
	}

	private static final class TCreateProcVar extends FpcBaseProcVarType
	{
		public TCreateProcVar() { super(); }
		public TCreateProcVar(TMethod meth) { super(meth); }
		public TCreateProcVar(Object inst, String methodName, Class<?>[] argTypes) { super(inst, methodName, argTypes); }

		public final TElXMLSignedSignatureProperties invoke(short AVersion, String AName, boolean SupportedV141)
		{
			// Arguments are boxed into an Object array, and the result is cast back to this class.
			return (TElXMLSignedSignatureProperties)invokeObjectFunc(new Object[] {AVersion, AName, SupportedV141});
		}
	}

	/**
	 * Has an empty body, so the static initializer below does nothing else when the class loads.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

}
