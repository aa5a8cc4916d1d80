/*
 * Converts an elliptic-curve public key held in a TElECKeyMaterial to and from an XML Signature
 * KeyValue element. It uses either the dsig11 ECKeyValue form (key value format 1) or the ecdsa
 * ECDSAKeyValue form (any other format value). loadFromXML clears the material, picks the form by
 * which child it finds, and fills in the curve as a named OID or as explicit field, curve and
 * base-point values, then the public point. saveToXML makes the same choices in reverse, driven by
 * the format, IncludeDomainParameters and UseExplicitParameters settings and by the material's
 * field type and M/K1/K2/K3 values. The ecdsa form stores numbers as field elements through
 * readFieldElemType and addFieldElemType.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TSBInteger;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLKeyInfoECData extends TElXMLKeyInfoAsymmetricData {
	/**
	 * Holds every curve parameter and the public point. loadFromXML clears and refills it,
	 * saveToXML only reads it, and Destroy frees it; getECKeyMaterial hands out this same object.
	 */
	protected TElECKeyMaterial FECKeyMaterial;

	/**
	 * Passed to addPrefixes on the ECDSAKeyValue element when saving; loadFromXML looks children
	 * up with the fixed prefix ecdsa and does not read this field.
	 */
	protected String FECDSAPrefix; // defaults to "ecdsa"
	/**
	 * Passed to addPrefixes on the ECKeyValue element when saving; loadFromXML looks children up
	 * with the fixed prefix dsig11 and does not read this field.
	 */
	protected String FDSIG11Prefix; // defaults to "dsig11"

	/**
	 * A value of 1 makes saveToXML write the dsig11 ECKeyValue form, and any other value the ecdsa
	 * ECDSAKeyValue form. loadFromXML sets it to 1 or 0 according to the element it finds.
	 */
	protected short FKeyValueFormat;

	/**
	 * Read only by addFieldElemType: 0 writes field elements as PrimeFieldElemType and 1 as
	 * CharTwoFieldElemType. Any other value makes that method throw 725766 at save time.
	 */
	protected short FPrimeNumberType;

	// If set, domain parameters (EC field and curve) will be included in the key
	// data.
	// Enabled by default
	protected boolean FIncludeDomainParameters;

	// If set, explicit parameters will be included in the key data.
	// Disabled by default
	protected boolean FUseExplicitParameters;

	// Loads the contents of this key data from an XML element.
	@Override
	protected void loadFromXML(TElXMLDOMNode Element) {
		// Reused for every decoded byte run in the ecdsa branch and for the dsig11 public key;
		// released once at the end.
		byte[] Buffer = new byte[0];

		TElXMLDOMElement ECParameters = null;
		TElXMLDOMElement ExplicitParams = null;
		TElXMLDOMElement ECField = null;
		TElXMLDOMElement Elem = null, SubElem = null;
		TElXMLDOMElement PublicKey = null;

		((TElPublicKeyMaterial) (FECKeyMaterial)).clear();
		// The material has already been cleared, so a null or rejected element still leaves it
		// empty.
		if (Element == null) {
			throw new EElXMLError(725003, "No XML element available.");
		}
		// The element must be a DOM element named KeyValue that either carries the xmldsig
		// namespace or uses the prefix ds. For example, a KeyValue in another namespace is
		// accepted with prefix ds and rejected with 725009 under any other prefix.
		if (!(Element instanceof TElXMLDOMElement)
				|| (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "KeyValue") != 0)
				|| ((system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(),
						"http://www.w3.org/2000/09/xmldsig#") != 0)
						&& (system.fpc_unicodestr_compare_equal(Element.getPrefix(), "ds") != 0))) {
			throw new EElXMLError(725009, "Invalid XML element.");
		}
		// Both flags start false, so input without a parameter block leaves them false and a later
		// saveToXML writes only the public key.
		Buffer = SBUtils.emptyArray();
		FIncludeDomainParameters = false;
		FUseExplicitParameters = false;
		// The dsig11 form is tried first and the ecdsa form only when it is absent, so a KeyValue
		// containing both is read as ECKeyValue.
		TElXMLDOMElement ECKeyValue = SBXMLUtils.findChildElement((TElXMLDOMElement) (Element), "ECKeyValue",
				"http://www.w3.org/2009/xmldsig11#", "dsig11");
		if (ECKeyValue != null) {
			FKeyValueFormat = 1;
			// NamedCurve takes precedence over ECParameters: when it is present, only the curve
			// OID from its URI attribute is stored and the explicit branch is skipped.
			Elem = SBXMLUtils.findChildElement(ECKeyValue, "NamedCurve",
					"http://www.w3.org/2009/xmldsig11#", "dsig11");
			if (Elem == null) {
				ECParameters = SBXMLUtils.findChildElement(ECKeyValue, "ECParameters",
						"http://www.w3.org/2009/xmldsig11#", "dsig11");
				if (ECParameters != null) {
					// An ECParameters block is always explicit, so both flags are set and a later
					// save writes explicit parameters again.
					FIncludeDomainParameters = true;
					FUseExplicitParameters = true;
					ECField = SBXMLUtils.findChildElement(ECParameters, "FieldID",
							"http://www.w3.org/2009/xmldsig11#", "dsig11");
					if (ECField != null) {
						// The child of FieldID picks the field. Prime gives a prime field with P
						// in Base64; otherwise GnB, TnB and PnB are tried in that order and only
						// the first one found is read.
						Elem = SBXMLUtils.findChildElement(ECField, "Prime",
								"http://www.w3.org/2009/xmldsig11#", "dsig11");
						if (Elem == null) {
							// characteristic two field
							FECKeyMaterial.setFieldType(24578);
							Elem = SBXMLUtils.findChildElement(ECField, "GnB",
									"http://www.w3.org/2009/xmldsig11#", "dsig11");
							if (Elem == null) {
								Elem = SBXMLUtils.findChildElement(ECField, "TnB",
										"http://www.w3.org/2009/xmldsig11#", "dsig11");
								if (Elem == null) {
									Elem = SBXMLUtils.findChildElement(ECField, "PnB",
											"http://www.w3.org/2009/xmldsig11#", "dsig11");
									if (Elem != null) {
										SubElem = SBXMLUtils.findChildElement(Elem, "K1",
												"http://www.w3.org/2009/xmldsig11#", "dsig11");
										if (SubElem != null) {
											// Integers are trimmed and parsed with strToIntDef,
											// default 0. For example, " 3 " gives 3 and "x" gives
											// 0. A missing child leaves its setter uncalled, so
											// the value stays as clear() left it.
											FECKeyMaterial.setK1(SBStrUtils.strToIntDef(
													SBStrUtils.stringTrim(SBXMLUtils
															.getStrictTextFromXMLElement(SubElem)), 0));
										}
										SubElem = SBXMLUtils.findChildElement(Elem, "K2",
												"http://www.w3.org/2009/xmldsig11#", "dsig11");
										if (SubElem != null) {
											FECKeyMaterial.setK2(SBStrUtils.strToIntDef(
													SBStrUtils.stringTrim(SBXMLUtils
															.getStrictTextFromXMLElement(SubElem)), 0));
										}
										SubElem = SBXMLUtils.findChildElement(Elem, "K3",
												"http://www.w3.org/2009/xmldsig11#", "dsig11");
										if (SubElem != null) {
											FECKeyMaterial.setK3(SBStrUtils.strToIntDef(
													SBStrUtils.stringTrim(SBXMLUtils
															.getStrictTextFromXMLElement(SubElem)), 0));
										}
									}
								} else {
									// The single K of a TnB basis is stored in K1; saveToXML reads
									// K1 back when it writes a TnB element.
									SubElem = SBXMLUtils.findChildElement(Elem, "K",
											"http://www.w3.org/2009/xmldsig11#", "dsig11");
									if (SubElem != null) {
										FECKeyMaterial.setK1(SBStrUtils.strToIntDef(
												SBStrUtils.stringTrim(SBXMLUtils
														.getStrictTextFromXMLElement(SubElem)), 0));
									}
								}
							} else {
								// M is read only for a GnB basis in this form; TnB and PnB set
								// only K values.
								SubElem = SBXMLUtils.findChildElement(Elem, "M",
										"http://www.w3.org/2009/xmldsig11#", "dsig11");
								if (SubElem != null) {
									FECKeyMaterial.setM(SBStrUtils.strToIntDef(
											SBStrUtils.stringTrim(SBXMLUtils
													.getStrictTextFromXMLElement(SubElem)), 0));
								}
							}
						} else {
							// prime field
							FECKeyMaterial.setFieldType(24577);
							SubElem = SBXMLUtils.findChildElement(Elem, "P",
									"http://www.w3.org/2009/xmldsig11#", "dsig11");
							if (SubElem != null) {
								FECKeyMaterial.setP(SBXMLUtils.convertFromBase64String(SBXMLUtils
										.getStrictTextFromXMLElement(SubElem)));
							}
						}
					}
					// Curve, Base, Order, CoFactor and ValidationData are read whether or not
					// FieldID was present, and each missing element just skips its setter.
					Elem = SBXMLUtils.findChildElement(ECParameters, "Curve",
							"http://www.w3.org/2009/xmldsig11#", "dsig11");
					if (Elem != null) {
						SubElem = SBXMLUtils.findChildElement(Elem, "A",
								"http://www.w3.org/2009/xmldsig11#", "dsig11");
						if (SubElem != null) {
							FECKeyMaterial.setA(SBXMLUtils.convertFromBase64String(SBXMLUtils
									.getStrictTextFromXMLElement(SubElem)));
						}
						SubElem = SBXMLUtils.findChildElement(Elem, "B",
								"http://www.w3.org/2009/xmldsig11#", "dsig11");
						if (SubElem != null) {
							FECKeyMaterial.setB(SBXMLUtils.convertFromBase64String(SBXMLUtils
									.getStrictTextFromXMLElement(SubElem)));
						}
					}
					Elem = SBXMLUtils.findChildElement(ECParameters, "Base",
							"http://www.w3.org/2009/xmldsig11#", "dsig11");
					if (Elem != null) {
						FECKeyMaterial.setBase(SBXMLUtils.convertFromBase64String(SBXMLUtils
								.getStrictTextFromXMLElement(Elem)));
					}
					Elem = SBXMLUtils.findChildElement(ECParameters, "Order",
							"http://www.w3.org/2009/xmldsig11#", "dsig11");
					if (Elem != null) {
						// The Order element fills N, which saveToXML writes back as Order.
						FECKeyMaterial.setN(SBXMLUtils.convertFromBase64String(SBXMLUtils
								.getStrictTextFromXMLElement(Elem)));
					}
					Elem = SBXMLUtils.findChildElement(ECParameters, "CoFactor",
							"http://www.w3.org/2009/xmldsig11#", "dsig11");
					if (Elem != null) {
						// Unparsable or missing text gives 0, and saveToXML omits the cofactor
						// when H is 0. For example, "abc" is not written back on the next save.
						FECKeyMaterial.setH(SBStrUtils.strToIntDef(
								SBStrUtils.stringTrim(SBXMLUtils.getStrictTextFromXMLElement(Elem)), 0));
					}
					Elem = SBXMLUtils.findChildElement(ECParameters, "ValidationData",
							"http://www.w3.org/2009/xmldsig11#", "dsig11");
					if (Elem != null) {
						// The hashAlgorithm attribute is turned into an OID by urnStrToOID and
						// then into a hash algorithm. saveToXML writes ValidationData back only
						// when both the hash algorithm is non-zero and the seed is non-empty.
						if (Elem.hasAttribute("hashAlgorithm")) {
							FECKeyMaterial.setHashAlgorithm(SBConstants.getHashAlgorithmByOID(SBXMLSec
									.urnStrToOID(Elem.getAttribStrings("hashAlgorithm"))));
						}
						SubElem = SBXMLUtils.findChildElement(Elem, "seed",
								"http://www.w3.org/2009/xmldsig11#", "dsig11");
						if (SubElem != null) {
							FECKeyMaterial.setSeed(SBXMLUtils.convertFromBase64String(SBXMLUtils
									.getStrictTextFromXMLElement(SubElem)));
						}
					}
				}
			} else {
				FIncludeDomainParameters = true;
				// Only the curve OID is stored; UseExplicitParameters stays false, so a later save
				// writes NamedCurve again while the OID is non-empty.
				FECKeyMaterial.setCurveOID(SBXMLSec.urnStrToOID(Elem.getAttribStrings("URI")));
			}
			PublicKey = SBXMLUtils.findChildElement(ECKeyValue, "PublicKey",
					"http://www.w3.org/2009/xmldsig11#", "dsig11");
			if (PublicKey != null) {
				// The whole Base64-decoded value goes to loadPublic, which parses the point; a
				// null buffer is passed with length 0.
				Buffer = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement(PublicKey));
				FECKeyMaterial.loadPublic(Buffer, 0, Buffer != null ? Buffer.length : 0);
			}
		} else {
			ECKeyValue = SBXMLUtils.findChildElement((TElXMLDOMElement) (Element), "ECDSAKeyValue",
					"http://www.w3.org/2001/04/xmldsig-more#", "ecdsa");
			// Neither form was found. The material is already cleared and both flags are false
			// when this throws 725010.
			if (ECKeyValue == null) {
				throw new EElXMLError(725010,
						"XML element '%s' not found.", "ECKeyValue/ECDSAKeyValue");
			}
			// Recording 0 makes a later saveToXML write ECDSAKeyValue again.
			FKeyValueFormat = 0;
			ECParameters = SBXMLUtils.findChildElement(ECKeyValue, "DomainParameters",
					"http://www.w3.org/2001/04/xmldsig-more#", "ecdsa");
			if (ECParameters != null) {
				// Set as soon as DomainParameters exists, even if it holds neither ExplicitParams
				// nor NamedCurve. In that case the curve OID stays empty, and saveToXML would emit
				// explicit parameters.
				FIncludeDomainParameters = true;
				ExplicitParams = SBXMLUtils.findChildElement(ECParameters, "ExplicitParams",
						"http://www.w3.org/2001/04/xmldsig-more#", "ecdsa");
				if (ExplicitParams == null) {
					Elem = SBXMLUtils.findChildElement(ECParameters, "NamedCurve",
							"http://www.w3.org/2001/04/xmldsig-more#", "ecdsa");
					if (Elem != null) {
						FECKeyMaterial.setCurveOID(SBXMLSec.urnStrToOID(Elem.getAttribStrings("URN")));
					}
				} else {
					FUseExplicitParameters = true;
					Elem = SBXMLUtils.findChildElement(ExplicitParams, "FieldParams",
							"http://www.w3.org/2001/04/xmldsig-more#", "ecdsa");
					if (Elem != null) {
						// Whether P is present decides the field: with P it is prime and P is
						// parsed from its trimmed text by convertBigIntToBinary; without P it is
						// characteristic two.
						SubElem = SBXMLUtils.findChildElement(Elem, "P",
								"http://www.w3.org/2001/04/xmldsig-more#", "ecdsa");
						if (SubElem == null) {
							// characteristic two field
							FECKeyMaterial.setFieldType(24578);
							SubElem = SBXMLUtils.findChildElement(Elem, "M",
									"http://www.w3.org/2001/04/xmldsig-more#", "ecdsa");
							if (SubElem != null) {
								FECKeyMaterial.setM(SBStrUtils.strToIntDef(
										SBStrUtils.stringTrim(SBXMLUtils
												.getStrictTextFromXMLElement(SubElem)), 0));
							}
							// K1 is preferred and K is the fallback, and both go into K1, so a
							// TnB-style K and a PnB-style K1 land in the same slot.
							SubElem = SBXMLUtils.findChildElement(Elem, "K1",
									"http://www.w3.org/2001/04/xmldsig-more#", "ecdsa");
							if (SubElem == null) {
								SubElem = SBXMLUtils.findChildElement(Elem, "K",
										"http://www.w3.org/2001/04/xmldsig-more#", "ecdsa");
							}
							if (SubElem != null) {
								FECKeyMaterial.setK1(SBStrUtils.strToIntDef(
										SBStrUtils.stringTrim(SBXMLUtils
												.getStrictTextFromXMLElement(SubElem)), 0));
							}
							SubElem = SBXMLUtils.findChildElement(Elem, "K2",
									"http://www.w3.org/2001/04/xmldsig-more#", "ecdsa");
							if (SubElem != null) {
								FECKeyMaterial.setK2(SBStrUtils.strToIntDef(
										SBStrUtils.stringTrim(SBXMLUtils
												.getStrictTextFromXMLElement(SubElem)), 0));
							}
							SubElem = SBXMLUtils.findChildElement(Elem, "K3",
									"http://www.w3.org/2001/04/xmldsig-more#", "ecdsa");
							if (SubElem != null) {
								FECKeyMaterial.setK3(SBStrUtils.strToIntDef(
										SBStrUtils.stringTrim(SBXMLUtils
												.getStrictTextFromXMLElement(SubElem)), 0));
							}
						} else {
							// prime field
							FECKeyMaterial.setFieldType(24577);
							FECKeyMaterial.setP(SBXMLUtils.convertBigIntToBinary(
									SBStrUtils.stringTrim(SBXMLUtils.getStrictTextFromXMLElement(SubElem)),
									false));
						}
					}
					Elem = SBXMLUtils.findChildElement(ExplicitParams, "CurveParams",
							"http://www.w3.org/2001/04/xmldsig-more#", "ecdsa");
					if (Elem != null) {
						// readFieldElemType returns an empty array for a missing child, so the
						// length checks leave the cleared value in place instead of storing
						// nothing.
						Buffer = readFieldElemType(Elem, "A");
						if ((Buffer != null ? Buffer.length : 0) > 0) {
							FECKeyMaterial.setA(Buffer);
						}
						Buffer = readFieldElemType(Elem, "B");
						if ((Buffer != null ? Buffer.length : 0) > 0) {
							FECKeyMaterial.setB(Buffer);
						}
						SubElem = SBXMLUtils.findChildElement(Elem, "Seed",
								"http://www.w3.org/2001/04/xmldsig-more#", "ecdsa");
						if (SubElem != null) {
							// The seed is read here as hex text, whereas the dsig11 form reads it
							// as Base64.
							FECKeyMaterial.setSeed(SBXMLUtils.convertHexToBinary(
									SBStrUtils.stringTrim(SBXMLUtils.getStrictTextFromXMLElement(SubElem))));
						}
					}
					Elem = SBXMLUtils.findChildElement(ExplicitParams, "BasePointParams",
							"http://www.w3.org/2001/04/xmldsig-more#", "ecdsa");
					if (Elem != null) {
						SubElem = SBXMLUtils.findChildElement(Elem, "BasePoint",
								"http://www.w3.org/2001/04/xmldsig-more#", "ecdsa");
						if (SubElem != null) {

							// The base point goes into X and Y here, while the dsig11 form stores
							// it through setBase, so the two forms fill different members of the
							// material.
							Buffer = readFieldElemType(SubElem, "X");
							if ((Buffer != null ? Buffer.length : 0) > 0) {
								FECKeyMaterial.setX(Buffer);
							}
							Buffer = readFieldElemType(SubElem, "Y");
							if ((Buffer != null ? Buffer.length : 0) > 0) {
								FECKeyMaterial.setY(Buffer);
							}
						}
						SubElem = SBXMLUtils.findChildElement(Elem, "Order",
								"http://www.w3.org/2001/04/xmldsig-more#", "ecdsa");
						if (SubElem != null) {
							FECKeyMaterial.setN(SBXMLUtils.convertBigIntToBinary(
									SBStrUtils.stringTrim(SBXMLUtils.getStrictTextFromXMLElement(SubElem)),
									false));
						}
						SubElem = SBXMLUtils.findChildElement(Elem, "Cofactor",
								"http://www.w3.org/2001/04/xmldsig-more#", "ecdsa");
						if (SubElem != null) {
							FECKeyMaterial.setH(SBStrUtils.strToIntDef(
									SBStrUtils.stringTrim(SBXMLUtils.getStrictTextFromXMLElement(SubElem)),
									0));
						}
					}
				}
			}
			// The public point is read as two field elements into QX and QY, instead of the single
			// encoded value that the dsig11 form passes to loadPublic.
			PublicKey = SBXMLUtils.findChildElement(ECKeyValue, "PublicKey",
					"http://www.w3.org/2001/04/xmldsig-more#", "ecdsa");
			if (PublicKey != null) {
				Buffer = readFieldElemType(PublicKey, "X");
				if ((Buffer != null ? Buffer.length : 0) > 0) {
					FECKeyMaterial.setQX(Buffer);
				}
				Buffer = readFieldElemType(PublicKey, "Y");
				if ((Buffer != null ? Buffer.length : 0) > 0) {
					FECKeyMaterial.setQY(Buffer);
				}
			}
		}

		// The buffer is passed through a one-element array so releaseArray can replace the
		// reference, which is then read back; the same pattern recurs wherever a release or free
		// helper is called.
		byte[][] bufferBox = new byte[][] { Buffer };
		SBUtils.releaseArray(bufferBox);
		Buffer = bufferBox[0];
	}

	// Reads an ecdsa FIELD-ELEM-TYPE child element and decodes its Value
	// attribute according to its xsi:type.
	public static final byte[] readFieldElemType(TElXMLDOMElement Parent,
			String Name) {
		// Stays empty when the named child is missing; callers treat a zero-length result as
		// absent.
		byte[] result = new byte[0];
		String t = "", Value = "";
		TElXMLDOMElement El = null;

		result = SBUtils.emptyArray();
		El = SBXMLUtils.findChildElement(Parent, Name,
				"http://www.w3.org/2001/04/xmldsig-more#", "ecdsa");
		if (El != null) {
			// xsi:type is read by namespace, and its value is compared as a literal string that
			// includes the prefix ecdsa:. An element that writes the same type under another
			// prefix therefore falls through to the last branch.
			t = El.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
			Value = SBStrUtils.stringTrim(El.getAttribStrings("Value"));
			// PrimeFieldElemType text goes through convertBigIntToBinary with false and
			// CharTwoFieldElemType text through convertHexToBinary. Any other or missing type uses
			// convertBigIntToBinary with true.
			if (system.fpc_unicodestr_compare_equal(t,
					"ecdsa:PrimeFieldElemType") == 0) {
				result = SBXMLUtils.convertBigIntToBinary(Value, false);
			} else if (system.fpc_unicodestr_compare_equal(t,
					"ecdsa:CharTwoFieldElemType") == 0) {
				result = SBXMLUtils.convertHexToBinary(Value);
			} else {
				result = SBXMLUtils.convertBigIntToBinary(Value, true);
			}
			// Both working strings are released through one-element boxes so the helper can
			// replace the references.
			String[] typeBox = new String[] { t };
			SBUtils.releaseString(typeBox);
			t = typeBox[0];
			String[] valueBox = new String[] { Value };
			SBUtils.releaseString(valueBox);
			Value = valueBox[0];
		}
		return result;
	}

	// Saves the contents of this key data to an XML element.
	@Override
	protected TElXMLDOMNode saveToXML(TElXMLDOMDocument Document,
			TElXMLCustomFormatter Formatter) {
		String S = "";
		int i = 0;
		TSBInteger BSize = new TSBInteger();
		byte[] Buf = new byte[0];
		TElXMLDOMElement ECKeyValue = null;
		TElXMLDOMElement ECParameters = null;
		TElXMLDOMElement ECField = null;
		TElXMLDOMElement Element = null;
		TElXMLDOMElement Sub = null;
		TElXMLDOMElement PublicKey = null;
		TElXMLDOMElement ExplicitParams = null;
		TElXMLDOMElement CurveParams = null;
		TElXMLDOMElement BPParams = null;

		// Checked before anything is created, because every element below comes from this
		// document.
		if (Document == null) {
			throw new EElXMLError(725002, "No XML document available.");
		}
		// The KeyValue root is created in the xmldsig namespace; no prefix is added to it here.
		TElXMLDOMNode result = Document.createElementNS(
				"http://www.w3.org/2000/09/xmldsig#", "KeyValue");
		// Any value other than 1, for example 0 or 2, selects the ecdsa form.
		if (FKeyValueFormat != 1) {
			ECKeyValue = Document.createElementNS(
					"http://www.w3.org/2001/04/xmldsig-more#", "ECDSAKeyValue");
			SBXMLUtils.addPrefixes(ECKeyValue, FECDSAPrefix,
					"http://www.w3.org/2001/04/xmldsig-more#");
			// With a formatter, each container is pushed before its children are added through the
			// formatter and popped before the formatter appends it to its parent. The finally
			// block below pops this push of the KeyValue root.
			if (Formatter != null) {
				Formatter.push((TElXMLDOMElement) result);
			}
			// The finally block attaches ECKeyValue to the root even when a field check throws;
			// the exception still propagates to the caller.
			try {
				// When this is false, only the PublicKey element is written.
				if (FIncludeDomainParameters) {
					ECParameters = Document.createElementNS(
							"http://www.w3.org/2001/04/xmldsig-more#", "DomainParameters");
					if (Formatter != null) {
						Formatter.push(ECKeyValue);
					}
					// The loop runs exactly once and contains no break; it only groups the choice
					// between explicit and named parameters.
					do {
						// Explicit parameters are written when the flag is set or the curve OID is
						// null or empty. For example, a false flag with an empty OID still gives
						// ExplicitParams, while a false flag with an OID set gives NamedCurve.
						if ((FUseExplicitParameters)
								|| ((FECKeyMaterial.getCurveOID() != null ? FECKeyMaterial
										.getCurveOID().length : 0) == 0)) {
							ExplicitParams = Document.createElementNS(
									"http://www.w3.org/2001/04/xmldsig-more#", "ExplicitParams");
							if (Formatter != null) {
								Formatter.push(ECParameters);
							}
							ECField = Document.createElementNS(
									"http://www.w3.org/2001/04/xmldsig-more#", "FieldParams");
							if (Formatter != null) {
								Formatter.push(ECField);
							}
							// 24577: prime field, 24578: characteristic two field
							if (FECKeyMaterial.getFieldType() != 24577) {
								// Any field type other than 24577 or 24578 throws 725764 before
								// anything is appended under FieldParams.
								if (FECKeyMaterial.getFieldType() != 24578) {
									throw new EElXMLSecurityError(725764,
											"Unsupported EC field type");
								}
								// A M that is non-zero with K1, K2 and K3 all zero gives
								// CharTwoFieldParamsType with M only, for example M=163. Non-zero
								// M and K1 with zero K2 and K3 give TnBFieldParamsType with M and
								// K=K1. Zero M with all three K values non-zero gives
								// PnBFieldParamsType. Every other combination throws 725764.
								if ((FECKeyMaterial.getM() == 0)
										|| (FECKeyMaterial.getK1() != 0)
										|| (FECKeyMaterial.getK2() != 0)
										|| (FECKeyMaterial.getK3() != 0)) {
									if ((FECKeyMaterial.getM() == 0)
											|| (FECKeyMaterial.getK1() == 0)
											|| (FECKeyMaterial.getK2() != 0)
											|| (FECKeyMaterial.getK3() != 0)) {
										if ((FECKeyMaterial.getM() != 0)
												|| (FECKeyMaterial.getK1() == 0)
												|| (FECKeyMaterial.getK2() == 0)
												|| (FECKeyMaterial.getK3() == 0)) {
											throw new EElXMLSecurityError(
													725764,
													"Unsupported EC field type");
										}
										// The PnB form writes only K1, K2 and K3; M is not written
										// in this case.
										ECField.setAttributeNS(
												"http://www.w3.org/2001/XMLSchema-instance",
												"xsi:type",
												"ecdsa:PnBFieldParamsType");
										Sub = Document.createElementNS(
												"http://www.w3.org/2001/04/xmldsig-more#", "K1");
										S = SBStrUtils.intToStr(FECKeyMaterial
												.getK1());
										if (Formatter == null) {
											SBXMLUtils
													.addTextToXMLElement(S, Sub);
											ECField.appendChild(Sub);
										} else {
											Formatter.appendElementWithText(
													ECField, Sub, S,
													(short) 0);
										}
										Sub = Document.createElementNS(
												"http://www.w3.org/2001/04/xmldsig-more#", "K2");
										S = SBStrUtils.intToStr(FECKeyMaterial
												.getK2());
										if (Formatter == null) {
											SBXMLUtils
													.addTextToXMLElement(S, Sub);
											ECField.appendChild(Sub);
										} else {
											Formatter.appendElementWithText(
													ECField, Sub, S,
													(short) 0);
										}
										Sub = Document.createElementNS(
												"http://www.w3.org/2001/04/xmldsig-more#", "K3");
										S = SBStrUtils.intToStr(FECKeyMaterial
												.getK3());
										if (Formatter == null) {
											SBXMLUtils
													.addTextToXMLElement(S, Sub);
											ECField.appendChild(Sub);
										} else {
											Formatter.appendElementWithText(
													ECField, Sub, S,
													(short) 0);
										}
									} else {
										ECField.setAttributeNS(
												"http://www.w3.org/2001/XMLSchema-instance",
												"xsi:type",
												"ecdsa:TnBFieldParamsType");
										Sub = Document.createElementNS(
												"http://www.w3.org/2001/04/xmldsig-more#", "M");
										S = SBStrUtils.intToStr(FECKeyMaterial
												.getM());
										if (Formatter == null) {
											SBXMLUtils
													.addTextToXMLElement(S, Sub);
											ECField.appendChild(Sub);
										} else {
											Formatter.appendElementWithText(
													ECField, Sub, S,
													(short) 0);
										}
										Sub = Document.createElementNS(
												"http://www.w3.org/2001/04/xmldsig-more#", "K");
										S = SBStrUtils.intToStr(FECKeyMaterial
												.getK1());
										if (Formatter == null) {
											SBXMLUtils
													.addTextToXMLElement(S, Sub);
											ECField.appendChild(Sub);
										} else {
											Formatter.appendElementWithText(
													ECField, Sub, S,
													(short) 0);
										}
									}
								} else {
									ECField.setAttributeNS(
											"http://www.w3.org/2001/XMLSchema-instance",
											"xsi:type",
											"ecdsa:CharTwoFieldParamsType");
									Sub = Document.createElementNS(
											"http://www.w3.org/2001/04/xmldsig-more#", "M");
									S = SBStrUtils.intToStr(FECKeyMaterial
											.getM());
									if (Formatter == null) {
										SBXMLUtils.addTextToXMLElement(S, Sub);
										ECField.appendChild(Sub);
									} else {
										Formatter.appendElementWithText(ECField,
												Sub, S, (short) 0);
									}
								}
							} else {
								ECField.setAttributeNS(
										"http://www.w3.org/2001/XMLSchema-instance",
										"xsi:type",
										"ecdsa:PrimeFieldParamsType");
								Sub = Document.createElementNS(
										"http://www.w3.org/2001/04/xmldsig-more#", "P");
								// P is written by convertBinaryToBigInt with false, which
								// loadFromXML reads back through convertBigIntToBinary with false.
								S = SBXMLUtils.convertBinaryToBigInt(
										FECKeyMaterial.getP(), false);
								if (Formatter == null) {
									SBXMLUtils.addTextToXMLElement(S, Sub);
									ECField.appendChild(Sub);
								} else {
									Formatter.appendElementWithText(ECField,
											Sub, S, (short) 0);
								}
							}
							if (Formatter == null) {
								ExplicitParams.appendChild(ECField);
							} else {
								Formatter.pop();
								Formatter.appendElement(ExplicitParams,
										ECField);
							}
							CurveParams = Document.createElementNS(
									"http://www.w3.org/2001/04/xmldsig-more#", "CurveParams");
							if (Formatter != null) {
								Formatter.push(CurveParams);
							}
							// A and B are written as field elements whose encoding follows
							// FPrimeNumberType rather than the material's field type.
							addFieldElemType(Document, Formatter, CurveParams,
									"A", FECKeyMaterial.getA());
							addFieldElemType(Document, Formatter, CurveParams,
									"B", FECKeyMaterial.getB());
							// Seed is written only when non-empty; loadFromXML reads it back as
							// hex.
							if ((FECKeyMaterial.getSeed() != null ? FECKeyMaterial
									.getSeed().length : 0) != 0) {
								Sub = Document.createElementNS(
										"http://www.w3.org/2001/04/xmldsig-more#", "Seed");
								S = SBUtils.binaryToString(FECKeyMaterial.getSeed());
								if (Formatter == null) {
									SBXMLUtils.addTextToXMLElement(S, Sub);
									CurveParams.appendChild(Sub);
								} else {
									Formatter.appendElementWithText(
											CurveParams, Sub, S,
											(short) 0);
								}
							}
							if (Formatter == null) {
								ExplicitParams.appendChild(CurveParams);
							} else {
								Formatter.pop();
								Formatter.appendElement(ExplicitParams,
										CurveParams);
							}
							BPParams = Document.createElementNS(
									"http://www.w3.org/2001/04/xmldsig-more#", "BasePointParams");
							if (Formatter != null) {
								Formatter.push(BPParams);
							}
							// The base point is taken from X and Y, matching where loadFromXML
							// stored it for this form.
							Element = Document.createElementNS(
									"http://www.w3.org/2001/04/xmldsig-more#", "BasePoint");
							if (Formatter != null) {
								Formatter.push(Element);
							}
							addFieldElemType(Document, Formatter, Element,
									"X", FECKeyMaterial.getX());
							addFieldElemType(Document, Formatter, Element,
									"Y", FECKeyMaterial.getY());
							if (Formatter == null) {
								BPParams.appendChild(Element);
							} else {
								Formatter.pop();
								Formatter.appendElement(BPParams, Element);
							}
							// Order is always written from N, and Cofactor only when H is
							// non-zero.
							Element = Document.createElementNS(
									"http://www.w3.org/2001/04/xmldsig-more#", "Order");
							S = SBXMLUtils.convertBinaryToBigInt(
									FECKeyMaterial.getN(), false);
							if (Formatter == null) {
								SBXMLUtils.addTextToXMLElement(S, Element);
								BPParams.appendChild(Element);
							} else {
								Formatter.appendElementWithText(BPParams,
										Element, S, (short) 0);
							}
							if (FECKeyMaterial.getH() != 0) {
								Element = Document.createElementNS(
										"http://www.w3.org/2001/04/xmldsig-more#", "Cofactor");
								S = SBStrUtils.intToStr(FECKeyMaterial.getH());
								if (Formatter == null) {
									SBXMLUtils.addTextToXMLElement(S, Element);
									BPParams.appendChild(Element);
								} else {
									Formatter.appendElementWithText(BPParams,
											Element, S, (short) 0);
								}
							}
							if (Formatter == null) {
								ExplicitParams.appendChild(BPParams);
							} else {
								Formatter.pop();
								Formatter.appendElement(ExplicitParams,
										BPParams);
							}
							if (Formatter == null) {
								ECParameters.appendChild(ExplicitParams);
							} else {
								Formatter.pop();
								Formatter.appendElement(ECParameters,
										ExplicitParams);
							}
						} else {
							// The URN attribute is "urn:oid:" followed by the OID as text;
							// loadFromXML turns it back into the OID through urnStrToOID.
							Element = Document.createElementNS(
									"http://www.w3.org/2001/04/xmldsig-more#", "NamedCurve");
							S = "urn:oid:";
							S = S + SBStrUtils.oidToStr(FECKeyMaterial
									.getCurveOID());
							Element.setAttribStrings("URN", S);
							if (Formatter == null) {
								ECParameters.appendChild(Element);
							} else {
								Formatter.appendElement(ECParameters, Element);
							}
						}
					} while (false);
					if (Formatter == null) {
						ECKeyValue.appendChild(ECParameters);
					} else {
						Formatter.pop();
						Formatter.appendElement(ECKeyValue, ECParameters);
					}
				}
				// PublicKey with QX and QY is written in every ecdsa save, whether or not domain
				// parameters are included.
				PublicKey = Document.createElementNS(
						"http://www.w3.org/2001/04/xmldsig-more#", "PublicKey");
				if (Formatter != null) {
					Formatter.push(ECKeyValue);
				}
				addFieldElemType(Document, Formatter, PublicKey, "X",
						FECKeyMaterial.getQX());
				addFieldElemType(Document, Formatter, PublicKey, "Y",
						FECKeyMaterial.getQY());
				if (Formatter == null) {
					ECKeyValue.appendChild(PublicKey);
				} else {
					Formatter.pop();
					Formatter.appendElement(ECKeyValue, PublicKey);
				}
				i = 0;
			} finally {
				if (Formatter == null) {
					result.appendChild(ECKeyValue);
				} else {
					Formatter.pop();
					Formatter.appendElement((TElXMLDOMElement) result,
							ECKeyValue);
				}
			}
		} else {
			// dsig11 form: in contrast to the ecdsa branch, numbers are written as Base64 element
			// text and the public key as one encoded value.
			ECKeyValue = Document.createElementNS(
					"http://www.w3.org/2009/xmldsig11#", "ECKeyValue");
			SBXMLUtils.addPrefixes(ECKeyValue, FDSIG11Prefix,
					"http://www.w3.org/2009/xmldsig11#");
			if (Formatter != null) {
				Formatter.push((TElXMLDOMElement) result);
			}
			try {
				// With FIncludeDomainParameters false, this form too writes only the public key.
				if (FIncludeDomainParameters)
				do {
					// The same test as in the ecdsa branch decides between explicit ECParameters
					// and NamedCurve.
					if ((FUseExplicitParameters)
							|| ((FECKeyMaterial.getCurveOID() != null ? FECKeyMaterial
									.getCurveOID().length : 0) == 0)) {
						ECParameters = Document.createElementNS(
								"http://www.w3.org/2009/xmldsig11#", "ECParameters");
						if (Formatter != null) {
							Formatter.push(ECKeyValue);
						}
						ECField = Document.createElementNS(
								"http://www.w3.org/2009/xmldsig11#", "FieldID");
						if (Formatter != null) {
							Formatter.push(ECParameters);
							Formatter.push(ECField);
						}
						// A prime field gives Prime with P; otherwise only 24578 is accepted, and
						// any other type throws 725764.
						if (FECKeyMaterial.getFieldType() != 24577) {
							if (FECKeyMaterial.getFieldType() != 24578) {
								throw new EElXMLSecurityError(725764,
										"Unsupported EC field type");
							}
							// A non-zero M with all K values zero gives GnB with M. Zero M,
							// non-zero K1 and zero K2 and K3 give TnB with K=K1. Zero M with all
							// three K values non-zero gives PnB with K1, K2 and K3. Any other
							// combination throws 725764.
							if ((FECKeyMaterial.getM() == 0)
									|| (FECKeyMaterial.getK1() != 0)
									|| (FECKeyMaterial.getK2() != 0)
									|| (FECKeyMaterial.getK3() != 0)) {
								if ((FECKeyMaterial.getM() != 0)
										|| (FECKeyMaterial.getK1() == 0)
										|| (FECKeyMaterial.getK2() != 0)
										|| (FECKeyMaterial.getK3() != 0)) {
									if ((FECKeyMaterial.getM() != 0)
											|| (FECKeyMaterial.getK1() == 0)
											|| (FECKeyMaterial.getK2() == 0)
											|| (FECKeyMaterial.getK3() == 0)) {
										throw new EElXMLSecurityError(725764,
												"Unsupported EC field type");
									}
									Element = Document.createElementNS(
											"http://www.w3.org/2009/xmldsig11#", "PnB");
									Sub = Document.createElementNS(
											"http://www.w3.org/2009/xmldsig11#", "K1");
									S = SBStrUtils.intToStr(FECKeyMaterial
											.getK1());
									if (Formatter == null) {
										SBXMLUtils.addTextToXMLElement(S, Sub);
										Element.appendChild(Sub);
									} else {
										Formatter.appendElementWithText(
												Element, Sub, S,
												(short) 0);
									}
									Sub = Document.createElementNS(
											"http://www.w3.org/2009/xmldsig11#", "K2");
									S = SBStrUtils.intToStr(FECKeyMaterial
											.getK2());
									if (Formatter == null) {
										SBXMLUtils.addTextToXMLElement(S, Sub);
										Element.appendChild(Sub);
									} else {
										Formatter.appendElementWithText(
												Element, Sub, S,
												(short) 0);
									}
									Sub = Document.createElementNS(
											"http://www.w3.org/2009/xmldsig11#", "K3");
									S = SBStrUtils.intToStr(FECKeyMaterial
											.getK3());
									if (Formatter == null) {
										SBXMLUtils.addTextToXMLElement(S, Sub);
										Element.appendChild(Sub);
									} else {
										Formatter.appendElementWithText(
												Element, Sub, S,
												(short) 0);
									}
								} else {
									Element = Document.createElementNS(
											"http://www.w3.org/2009/xmldsig11#", "TnB");
									Sub = Document.createElementNS(
											"http://www.w3.org/2009/xmldsig11#", "K");
									S = SBStrUtils.intToStr(FECKeyMaterial
											.getK1());
									if (Formatter == null) {
										SBXMLUtils.addTextToXMLElement(S, Sub);
										Element.appendChild(Sub);
									} else {
										Formatter.appendElementWithText(
												Element, Sub, S,
												(short) 0);
									}
								}
							} else {
								Element = Document.createElementNS(
										"http://www.w3.org/2009/xmldsig11#", "GnB");
								Sub = Document.createElementNS(
										"http://www.w3.org/2009/xmldsig11#", "M");
								S = SBStrUtils.intToStr(FECKeyMaterial.getM());
								if (Formatter == null) {
									SBXMLUtils.addTextToXMLElement(S, Sub);
									Element.appendChild(Sub);
								} else {
									Formatter.appendElementWithText(Element,
											Sub, S, (short) 0);
								}
							}
						} else {
							Element = Document.createElementNS(
									"http://www.w3.org/2009/xmldsig11#", "Prime");
							Sub = Document.createElementNS(
									"http://www.w3.org/2009/xmldsig11#", "P");
							// Values are Base64 of toCryptoBinary output. The formatter gets 1 for
							// Base64 text and 0 for plain integers such as K values and the
							// cofactor.
							S = SBXMLUtils.convertToBase64String(SBXMLSec
									.toCryptoBinary(FECKeyMaterial.getP()));
							if (Formatter == null) {
								SBXMLUtils.addTextToXMLElement(S, Sub);
								Element.appendChild(Sub);
							} else {
								Formatter.appendElementWithText(Element, Sub, S,
										(short) 1);
							}
						}
						if (Formatter == null) {
							ECField.appendChild(Element);
						} else {
							Formatter.pop();
							Formatter.appendElement(ECField, Element);
						}
						if (Formatter == null) {
							ECParameters.appendChild(ECField);
						} else {
							Formatter.pop();
							Formatter.appendElement(ECParameters, ECField);
						}
						Element = Document.createElementNS(
								"http://www.w3.org/2009/xmldsig11#", "Curve");
						if (Formatter != null) {
							Formatter.push(ECParameters);
						}
						// A and B are omitted when empty, while Base and Order below are always
						// written.
						if ((FECKeyMaterial.getA() != null ? FECKeyMaterial
								.getA().length : 0) != 0) {
							Sub = Document.createElementNS(
									"http://www.w3.org/2009/xmldsig11#", "A");
							S = SBXMLUtils.convertToBase64String(SBXMLSec
									.toCryptoBinary(FECKeyMaterial.getA()));
							if (Formatter == null) {
								SBXMLUtils.addTextToXMLElement(S, Sub);
								Element.appendChild(Sub);
							} else {
								Formatter.appendElementWithText(Element, Sub, S,
										(short) 1);
							}
						}
						if ((FECKeyMaterial.getB() != null ? FECKeyMaterial
								.getB().length : 0) != 0) {
							Sub = Document.createElementNS(
									"http://www.w3.org/2009/xmldsig11#", "B");
							S = SBXMLUtils.convertToBase64String(SBXMLSec
									.toCryptoBinary(FECKeyMaterial.getB()));
							if (Formatter == null) {
								SBXMLUtils.addTextToXMLElement(S, Sub);
								Element.appendChild(Sub);
							} else {
								Formatter.appendElementWithText(Element, Sub, S,
										(short) 1);
							}
						}
						if (Formatter == null) {
							ECParameters.appendChild(Element);
						} else {
							Formatter.pop();
							Formatter.appendElement(ECParameters, Element);
						}
						Element = Document.createElementNS(
								"http://www.w3.org/2009/xmldsig11#", "Base");
						S = SBXMLUtils.convertToBase64String(SBXMLSec
								.toCryptoBinary(FECKeyMaterial.getBase()));
						if (Formatter == null) {
							SBXMLUtils.addTextToXMLElement(S, Element);
							ECParameters.appendChild(Element);
						} else {
							Formatter.appendElementWithText(ECParameters,
									Element, S, (short) 1);
						}
						Element = Document.createElementNS(
								"http://www.w3.org/2009/xmldsig11#", "Order");
						S = SBXMLUtils.convertToBase64String(SBXMLSec
								.toCryptoBinary(FECKeyMaterial.getN()));
						if (Formatter == null) {
							SBXMLUtils.addTextToXMLElement(S, Element);
							ECParameters.appendChild(Element);
						} else {
							Formatter.appendElementWithText(ECParameters,
									Element, S, (short) 1);
						}
						// CoFactor is omitted when H is 0, the same value loadFromXML produces for
						// a missing or unparsable cofactor.
						if (FECKeyMaterial.getH() != 0) {
							Element = Document.createElementNS(
									"http://www.w3.org/2009/xmldsig11#", "CoFactor");
							S = SBStrUtils.intToStr(FECKeyMaterial.getH());
							if (Formatter == null) {
								SBXMLUtils.addTextToXMLElement(S, Element);
								ECParameters.appendChild(Element);
							} else {
								Formatter.appendElementWithText(ECParameters,
										Element, S, (short) 0);
							}
						}
						// ValidationData needs both a non-zero hash algorithm and a non-empty
						// seed. Its attribute is "urn:oid:" followed by the hash OID, and the seed
						// is written as Base64.
						if ((FECKeyMaterial.getHashAlgorithm() != 0)
								&& ((FECKeyMaterial.getSeed() != null ? FECKeyMaterial
										.getSeed().length : 0) != 0)) {
							Element = Document.createElementNS(
									"http://www.w3.org/2009/xmldsig11#", "ValidationData");
							S = "urn:oid:";
							S = S + SBStrUtils.oidToStr(SBConstants
									.getOIDByHashAlgorithm(FECKeyMaterial
											.getHashAlgorithm()));
							Element.setAttribStrings("hashAlgorithm", S);
							S = SBXMLUtils.convertToBase64String(SBXMLSec
									.toCryptoBinary(FECKeyMaterial.getSeed()));
							Sub = Document.createElementNS(
									"http://www.w3.org/2009/xmldsig11#", "seed");
							// Without a formatter, the seed goes into ValidationData first and
							// then ValidationData into ECParameters.
							if (Formatter == null) {
								SBXMLUtils.addTextToXMLElement(S, Sub);
								Element.appendChild(Sub);
								ECParameters.appendChild(Element);
							} else {
								Formatter.appendElementWithText(Element, Sub, S,
										(short) 1);
								Formatter.appendElement(ECParameters, Element);
							}
						}
						if (Formatter == null) {
							ECKeyValue.appendChild(ECParameters);
						} else {
							Formatter.pop();
							Formatter.appendElement(ECKeyValue, ECParameters);
						}
					} else {
						// NamedCurve sits directly under ECKeyValue with a URI attribute and is
						// not wrapped in ECParameters.
						Element = Document.createElementNS(
								"http://www.w3.org/2009/xmldsig11#", "NamedCurve");
						S = "urn:oid:";
						S = S + SBStrUtils.oidToStr(FECKeyMaterial
								.getCurveOID());
						Element.setAttribStrings("URI", S);
						if (Formatter == null) {
							ECKeyValue.appendChild(Element);
						} else {
							Formatter.appendElement(ECKeyValue, Element);
						}
					}
				} while (false);
				// savePublic is called twice. With an empty buffer and BSize 0, the first call
				// stores the needed length in BSize. If that is still 0, no PublicKey element is
				// written; otherwise the buffer is sized to BSize and the second call fills it.
				Buf = SBUtils.emptyArray();
				TSBInteger.assign(0).fpcDeepCopy(BSize);
				// the first call only reports the required size
				FECKeyMaterial.savePublic(Buf, 0, BSize);
				if (TSBInteger.not_equal(BSize, 0)) {
					Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf,
							new byte[TSBInteger.assign(BSize)], false, true);
					FECKeyMaterial.savePublic(Buf, 0, BSize);
					// The encoded point passes through toCryptoBinary and Base64, which
					// loadFromXML reverses before calling loadPublic.
					S = SBXMLUtils.convertToBase64String(SBXMLSec
							.toCryptoBinary(Buf));
					PublicKey = Document.createElementNS(
							"http://www.w3.org/2009/xmldsig11#", "PublicKey");
					if (Formatter == null) {
						SBXMLUtils.addTextToXMLElement(S, PublicKey);
						ECKeyValue.appendChild(PublicKey);
					} else {
						Formatter.appendElementWithText(ECKeyValue, PublicKey,
								S, (short) 1);
					}
					// The text and buffer are released through one-element boxes so the helpers
					// can replace the references.
					String[] textBox = new String[] { S };
					SBUtils.releaseString(textBox);
					S = textBox[0];
					byte[][] bufBox = new byte[][] { Buf };
					SBUtils.releaseArray(bufBox);
					Buf = bufBox[0];
				}
				i = 0;
			} finally {
				// This runs even when a field check above throws, so ECKeyValue is attached to the
				// root in every case.
				if (Formatter == null) {
					result.appendChild(ECKeyValue);
				} else {
					Formatter.pop();
					Formatter.appendElement((TElXMLDOMElement) result, ECKeyValue);
				}
			}
		}
		return result;
	}

	// Appends an ecdsa field element whose Value attribute holds Value encoded
	// according to the configured prime number type.
	protected final void addFieldElemType(TElXMLDOMDocument Document,
			TElXMLCustomFormatter Formatter, TElXMLDOMElement Parent,
			String Name, byte[] Value) {
		TElXMLDOMElement El = null;

		El = Document.createElementNS(
				"http://www.w3.org/2001/04/xmldsig-more#", Name);
		// The element is appended only after this switch, so an unsupported type throws before
		// anything is attached to Parent.
		switch (FPrimeNumberType) {
		case 0:
			// Decimal-style big integer from convertBinaryToBigInt with false, which
			// readFieldElemType decodes back through convertBigIntToBinary with false.
			El.setAttribStrings("Value", SBXMLUtils
					.convertBinaryToBigInt(Value, false));
			El.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
					"xsi:type",
					"ecdsa:PrimeFieldElemType");
			break;
		case 1:
			// The matching branch in readFieldElemType decodes this Value with convertHexToBinary.
			El.setAttribStrings("Value", SBUtils
					.binaryToString(Value));
			El.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
					"xsi:type",
					"ecdsa:CharTwoFieldElemType");
			break;
		default:
			throw new EElXMLSecurityError(725766,
					"Unsupported prime number type");
		}
		if (Formatter == null) {
			Parent.appendChild(El);
		} else {
			Formatter.appendElement(Parent, El);
		}
	}

	/**
	 * Defaults: dsig11 form, prime number type 0, domain parameters included, and explicit
	 * parameters used only when the curve OID is empty.
	 */
	public TElXMLKeyInfoECData(boolean AOwnResources) {
		super(AOwnResources);
		FECKeyMaterial = new TElECKeyMaterial();
		FKeyValueFormat = 1;
		FPrimeNumberType = 0;
		FIncludeDomainParameters = true;
		FUseExplicitParameters = false;
		FDSIG11Prefix = "dsig11";
		FECDSAPrefix = "ecdsa";
	}

	public TElXMLKeyInfoECData(boolean AOwnResources,
			TElCustomCryptoProviderManager AManager,
			TElCustomCryptoProvider AProvider) {
		super(AOwnResources, AManager, AProvider);
		// The key material gets the same manager and provider as the base object.
		FECKeyMaterial = new TElECKeyMaterial(AManager, AProvider);
		FKeyValueFormat = 1;
		FPrimeNumberType = 0;
		FIncludeDomainParameters = true;
		FUseExplicitParameters = false;
		FDSIG11Prefix = "dsig11";
		FECDSAPrefix = "ecdsa";
	}

	/**
	 * Frees the material and releases both prefixes before calling the base Destroy; afterwards
	 * the fields hold whatever the helpers wrote back into the boxes.
	 */
	@Override
	public void Destroy() {
		Object[] materialBox = new Object[] { FECKeyMaterial };
		SBUtils.freeAndNil(materialBox);
		FECKeyMaterial = (TElECKeyMaterial) materialBox[0];
		String[] dsig11Box = new String[] { FDSIG11Prefix };
		SBUtils.releaseString(dsig11Box);
		FDSIG11Prefix = dsig11Box[0];
		String[] ecdsaBox = new String[] { FECDSAPrefix };
		SBUtils.releaseString(ecdsaBox);
		FECDSAPrefix = ecdsaBox[0];
		super.Destroy();
	}

	// Contains the actual key.
	public TElECKeyMaterial getECKeyMaterial() {
		// Returns the stored reference itself, so changes made through it affect the next
		// saveToXML and are cleared by the next loadFromXML.
		TElECKeyMaterial result = null;
		result = FECKeyMaterial;
		return result;
	}

	// 1 selects the ECKeyValue format, any other value ECDSAKeyValue.
	// Defaults to 1
	public short getKeyValueFormat() {
		short result = 0;
		result = FKeyValueFormat;
		return result;
	}

	/**
	 * Not validated; loadFromXML overwrites it with 1 or 0.
	 */
	public void setKeyValueFormat(short Value) {
		FKeyValueFormat = Value;
	}

	/**
	 * Governs only how the ecdsa form writes field elements. loadFromXML never sets it because
	 * readFieldElemType decodes each element by its own xsi:type.
	 */
	public short getPrimeNumberType() {
		short result = 0;
		result = FPrimeNumberType;
		return result;
	}

	/**
	 * Not validated here; a value other than 0 or 1 throws only when an ecdsa field element is
	 * written.
	 */
	public void setPrimeNumberType(short Value) {
		FPrimeNumberType = Value;
	}

	public boolean getIncludeDomainParameters() {
		boolean result = false;
		result = FIncludeDomainParameters;
		return result;
	}

	/**
	 * When false, saveToXML writes only the public key in either form; loadFromXML overwrites this
	 * value.
	 */
	public void setIncludeDomainParameters(boolean Value) {
		FIncludeDomainParameters = Value;
	}

	public boolean getUseExplicitParameters() {
		boolean result = false;
		result = FUseExplicitParameters;
		return result;
	}

	/**
	 * Has effect only while IncludeDomainParameters is true, and explicit parameters are written
	 * anyway when the curve OID is empty.
	 */
	public void setUseExplicitParameters(boolean Value) {
		FUseExplicitParameters = Value;
	}

	public String getECDSAPrefix() {
		String result = "";
		result = FECDSAPrefix;
		return result;
	}

	/**
	 * Not validated; passed as-is to addPrefixes when the ecdsa form is saved.
	 */
	public void setECDSAPrefix(String Value) {
		FECDSAPrefix = Value;
	}

	public String getDSIG11Prefix() {
		String result = "";
		result = FDSIG11Prefix;
		return result;
	}

	/**
	 * Not validated; passed as-is to addPrefixes when the dsig11 form is saved.
	 */
	public void setDSIG11Prefix(String Value) {
		FDSIG11Prefix = Value;
	}

	/**
	 * Leaves every field at its Java default (null material, format 0, prime type 0, both flags
	 * false, null prefixes) and does not chain to the other constructors of this class.
	 */
	public TElXMLKeyInfoECData() {
	}

	/**
	 * Binds a named method through FpcBaseProcVarType; invoke boxes the boolean into an argument
	 * array and casts the returned object.
	 */
	private static final class VirtualCreateOne extends FpcBaseProcVarType {
		public VirtualCreateOne(Object inst, String methodName,
				Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public VirtualCreateOne(TMethod meth) {
			super(meth);
		}

		public VirtualCreateOne() {
			super();
		}

		public final TElXMLKeyInfoECData invoke(boolean AOwnResources) {
			TElXMLKeyInfoECData result = null;
			Object[] objBox = new Object[1];
			objBox[0] = Boolean.valueOf(AOwnResources);
			result = (TElXMLKeyInfoECData) (invokeObjectFunc(objBox));
			return result;
		}
	}

	/**
	 * Constructs this exact class whatever c is; c only serves to find the method by name.
	 */
	public static TElXMLKeyInfoECData create__fpcvirtualclassmethod__(
			Class<? extends TElXMLKeyInfoData> c, boolean AOwnResources) {
		TElXMLKeyInfoECData result;
		result = new TElXMLKeyInfoECData(AOwnResources);
		return result;
	}

	/**
	 * Binds a VirtualCreateOne to c, the method name and the parameter types Class and boolean,
	 * copies it into pv, then invokes it with AOwnResources and returns the cast result.
	 */
	public static TElXMLKeyInfoECData create(
			Class<? extends TElXMLKeyInfoData> c, boolean AOwnResources) {
		VirtualCreateOne pv;
		pv = new VirtualCreateOne();
		new VirtualCreateOne(c, "create__fpcvirtualclassmethod__", new Class[] {
				Class.class, Boolean.TYPE }).fpcDeepCopy(pv);
		return pv.invoke(AOwnResources);
	}

	/**
	 * Same wrapper as VirtualCreateOne, but its invoke boxes the ownership flag, the manager and
	 * the provider.
	 */
	private static final class VirtualCreateTwo extends FpcBaseProcVarType {
		public VirtualCreateTwo(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public VirtualCreateTwo(TMethod meth) {
			super(meth);
		}

		public VirtualCreateTwo() {
			super();
		}

		public final TElXMLKeyInfoECData invoke(boolean AOwnResources,
				TElCustomCryptoProviderManager AManager,
				TElCustomCryptoProvider AProvider) {
			TElXMLKeyInfoECData result = null;
			Object[] objBox = new Object[3];
			objBox[0] = Boolean.valueOf(AOwnResources);
			objBox[1] = AManager;
			objBox[2] = AProvider;
			result = (TElXMLKeyInfoECData) (invokeObjectFunc(objBox));
			return result;
		}
	}

	/**
	 * Constructs this exact class with the given manager and provider whatever c is.
	 */
	public static TElXMLKeyInfoECData create__fpcvirtualclassmethod__(
			Class<? extends TElXMLKeyInfoData> c, boolean AOwnResources,
			TElCustomCryptoProviderManager AManager,
			TElCustomCryptoProvider AProvider) {
		TElXMLKeyInfoECData result;
		result = new TElXMLKeyInfoECData(AOwnResources, AManager, AProvider);
		return result;
	}

	/**
	 * Binds a VirtualCreateTwo to c and the four listed parameter types, copies it into pv, and
	 * invokes it with the three arguments.
	 */
	public static TElXMLKeyInfoECData create(
			Class<? extends TElXMLKeyInfoData> c, boolean AOwnResources,
			TElCustomCryptoProviderManager AManager,
			TElCustomCryptoProvider AProvider) {
		VirtualCreateTwo pv;
		pv = new VirtualCreateTwo();
		new VirtualCreateTwo(c, "create__fpcvirtualclassmethod__", new Class[] {
				Class.class, Boolean.TYPE, TElCustomCryptoProviderManager.class,
				TElCustomCryptoProvider.class }).fpcDeepCopy(pv);
		return pv.invoke(AOwnResources, AManager, AProvider);
	}

	/**
	 * Empty; the static block below calls it when the class is loaded, so no typed constants are
	 * set up here.
	 */
	public static void fpc_init_typed_consts_helper() {
	}

	static {
		fpc_init_typed_consts_helper();
	}
}
