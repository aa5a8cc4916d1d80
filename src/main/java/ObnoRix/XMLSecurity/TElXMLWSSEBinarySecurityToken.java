/*
 * Reads and writes a WS-Security BinarySecurityToken element. Its text holds base64 certificate
 * data, and its ValueType and EncodingType attributes say how that data is laid out. getTokenType
 * maps the two attributes to a token kind, and extractCertificates switches on that kind's ordinal
 * to decode a single certificate, a PKCS#7 signed-data blob or a PKI path sequence into a
 * certificate storage. The setters go the other way: they encode certificates, write the base64
 * text, then set both attributes so that getTokenType reads back the matching kind. Every accessor
 * works on FXMLElement and throws EElXMLWSSError when no element is bound.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBPKCS7;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElPKCS7Message;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBPKCS7ContentType;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

/**
 * The element name defaults to "BinarySecurityToken" unless a constructor is given another name.
 */
public class TElXMLWSSEBinarySecurityToken extends TElXMLWSSEBaseToken
{
	
	/**
	 * Accepts only a token whose getTokenType ordinal is 0; any other kind throws error 729352.
	 * When the decoded data is empty, Cert is left as it was. The decoded bytes are released even
	 * if loading throws.
	 */
	protected final void extractCertificate(TElX509Certificate Cert)
	{
		String Data;
		
		byte Buf[]	= new byte[0];
		
		if (getTokenType().fpcOrdinal() == 0)
		{
			Data = getData();
			Buf = SBXMLUtils.convertFromBase64String(Data);
			
			if ((Buf != null? Buf.length : 0) > 0)
			{
				try
				{
					Cert.loadFromBuffer(Buf, 0, Buf.length);
				}
				finally
				{
					SBUtils.releaseArray(new byte[][] { Buf });
				}
			}
		}
		else
			throw new EElXMLWSSError(729352, "Invalid value type");

	}


	/**
	 * Accepts only a token with ordinal 1; any other kind throws 729352. Empty decoded data
	 * returns without creating a message.
	 */
	protected final void extractCertificatesFromPKCS7(TElCustomCertStorage CertStorage)
	{
		String Data;
		
		byte Buf[]	= new byte[0];

		TElPKCS7Message Msg	= null;

		if (getTokenType().fpcOrdinal() == 1)
		{
			Data = getData();
			Buf = SBXMLUtils.convertFromBase64String(Data);
			
			if ((Buf != null? Buf.length : 0) != 0)
			{
				Msg	= new TElPKCS7Message();
				int Found;
				try
				{
					int r = Msg.loadFromBuffer(Buf);
					// Found is 1 only when loadFromBuffer returned 0 and the message content type
					// has ordinal 1. A message that fails to parse or carries another content type
					// exports nothing and raises no error.
					Found = ((r == 0) && (Msg.getContentType().fpcOrdinal() == 1)? 1 : 0);

					if (Found != 0)
						((TElCustomCertStorage)Msg.getSignedData().getCertificates()).exportTo(CertStorage);
				}
				finally
				{
					// Msg is freed and Buf released on every path, including when the export
					// throws.
					SBUtils.freeAndNil(new Object[] { Msg });
					SBUtils.releaseArray(new byte[][] { Buf });
				}
			}
		}
		else
			throw new EElXMLWSSError(729352, "Invalid value type");
	}


	/**
	 * Accepts only a token with ordinal 2; any other kind throws 729352. The decoded data must
	 * hold exactly one top-level element, a constructed SEQUENCE (tag 48, 0x30), and each child of
	 * that sequence is loaded as one certificate.
	 */
	protected final void extractCertificatesFromPKIPath(TElCustomCertStorage CertStorage)
	{
		String Data;
		
		byte Buf[]	= new byte[0];

		TElASN1ConstrainedTag Tag = null;
		TElASN1ConstrainedTag CTag	= null;
		TElX509Certificate Cert	= null;
		int Size = 0;
		
		if (getTokenType().fpcOrdinal() == 2)
		{
			Data = getData();
			Buf = SBXMLUtils.convertFromBase64String(Data);
			
			
			if (((Buf != null? Buf.length : 0) != 0)){
				Cert = new TElX509Certificate(null);
				Tag = TElASN1ConstrainedTag.createInstance();
				try{

					Size = Tag.loadFromBufferSingle(Buf);

					int r;

					// A Size of -1 marks a parse failure. In that case, or with more than one
					// top-level element, or with a first element that is not a sequence, nothing
					// is added and no error is raised.
					if ((((Size == -1) || (Tag.getCount() != 1)) || !Tag.getField(0).checkType((byte)48, true)))
						r = 2;
					else{
						CTag = (TElASN1ConstrainedTag)(Tag.getField(0));
						
						// Children are visited in stored order, so CertStorage receives the
						// certificates in the order the path lists them.
						for(int i = 0, Stop = CTag.getCount() - 1; i <= Stop; i++)
						{
							
							try{

								// the first save only reports the required buffer size
								Size = 0;
								// Buf can be reused here because the tag tree has already been
								// parsed from the decoded bytes; each child overwrites it with its
								// own re-encoded bytes.
								Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
								byte[][] BufRef = new byte[][] { Buf };
								int[] SizeRef = new int[] { Size };
								CTag.getField(i).saveToBuffer(BufRef, SizeRef);
								Buf = BufRef[0];
								Size = SizeRef[0];
								Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
								BufRef = new byte[][] { Buf };
								SizeRef = new int[] { Size };
								CTag.getField(i).saveToBuffer(BufRef, SizeRef);
								Buf = BufRef[0];
								Size = SizeRef[0];

								// One Cert object is reloaded for every child and freed only once,
								// after the loop.
								Cert.loadFromBuffer(Buf);
								CertStorage.add(Cert, true);

							}catch(Exception ee){
								// A failure on one child goes to defaultExceptionHandler. The
								// exception is rethrown only when the handler returns true;
								// otherwise that child is skipped and the loop goes on to the next
								// one.
								if(SBUtils.defaultExceptionHandler(ee))
									throw ee;
							}
						}

						r = 0;
					}
				}
				finally
				{
					SBUtils.freeAndNil(new Object[] { Tag });
					SBUtils.freeAndNil(new Object[] { Cert });
					SBUtils.releaseArray(new byte[][] { Buf });
				}
			}
		}
		else
			throw new EElXMLWSSError(729352, "Invalid value type");
	}


	/**
	 * Builds a SEQUENCE (tag 48) with one field per certificate, in storage order. An empty
	 * storage gives a sequence with no fields.
	 */
	protected final void setCertificatesToPKIPath(TElCustomCertStorage CertStorage)
	{
		byte Buf[]	= new byte[0];

		TElASN1ConstrainedTag Tag = null;
		TElASN1SimpleTag STag = null;
		TElX509Certificate Cert	= null;
		int Size = 0;
		
		Tag = TElASN1ConstrainedTag.createInstance();
		try{

			((TElASN1CustomTag)(Tag)).setTagId((byte)48);
			for(int i = 0, Stop = CertStorage.getCount() - 1; i <= Stop; i++)
			{
				// Each field is written without its own tag and length header, so its content, the
				// certificate's full binary encoding, appears as-is inside the sequence.
				STag = ((TElASN1SimpleTag)(Tag.getField(Tag.addField(false))));
				((TElASN1CustomTag)(STag)).setWriteHeader(false);
				Cert = CertStorage.getCertificate(i);
				
				// Buf is sized to the certificate and filled from its binary form.
				Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Cert.getCertificateSize()], false, true);
				SBUtils.sbMove(Cert.getCertificateBinary(), 0, Buf, 0, (Buf != null? Buf.length : 0));

				// The content gets a clone because Buf is resized and overwritten on the next pass
				// of the loop.
				STag.setContent(SBUtils.cloneArray(Buf));
			}

			// the first save only reports the required buffer size
			Size = 0;
			byte[][] BufRef = new byte[][] { Buf };
			int[] SizeRef = new int[] { Size };
			((TElASN1CustomTag)(Tag)).saveToBuffer(BufRef, SizeRef);
			Buf = BufRef[0];
			Size = SizeRef[0];
			Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
			BufRef = new byte[][] { Buf };
			SizeRef = new int[] { Size };
			((TElASN1CustomTag)(Tag)).saveToBuffer(BufRef, SizeRef);
			Buf = BufRef[0];
			Size = SizeRef[0];
			// Trims Buf to the size the second save reported, so only bytes actually written are
			// base64-encoded.
			Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);

			
			// The data is written first; the two attributes that follow mark the token as a base64
			// PKI path, which getTokenType maps to wttX509PKIPathv1.
			setData(SBXMLUtils.convertToBase64String(Buf));

			
			setValueType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1");

			
			setEncodingType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");

		}
		finally
		{
			SBUtils.freeAndNil(new Object[] { Tag });
			SBUtils.releaseArray(new byte[][] { Buf });
		}
	}

	

	/**
	 * Returns the element's text content, the base64 payload. When unbound it throws 729347,
	 * unlike the attribute accessors, which use 729348.
	 */
	public final String getData()
	{
		String Result;
		Result = "";
		if (FXMLElement != null)
		{
			Result = SBXMLUtils.getTextFromXMLElement(FXMLElement);
		}
		else
			throw new EElXMLWSSError(729347, "Element is not loaded");
		return Result;
	}
	

	/**
	 * Returns the EncodingType attribute, or throws 729348 when no element is bound.
	 */
	public final String getEncodingType()
	{
		String Result;
		
		Result = "";
		if (FXMLElement != null)
		{
			Result = FXMLElement.getAttribStrings("EncodingType");
		}
		else
			throw new EElXMLWSSError(729348, "BinarySecurityToken is not loaded");
		return Result;
	}


	/**
	 * Both attributes must match exactly, and the encoding must be the Base64Binary URI for any
	 * known kind. The X509v1 and X509v3 value types both give wttX509v3. For example, ValueType
	 * ...#PKCS7 with any other EncodingType gives wttUnknown.
	 */
	public final TSBXMLWSSETokenType getTokenType()
	{
		String AValueType = "";
		String AEncodingType = "";
		TSBXMLWSSETokenType Result = TSBXMLWSSETokenType.wttX509v3;

		AValueType = getValueType();
		AEncodingType = getEncodingType();
		try
		{
			// fpc_unicodestr_compare_equal returns 0 for equal strings, hence each == 0 test.
			boolean IsBase64 = system.fpc_unicodestr_compare_equal(AEncodingType,
					"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary") == 0;

			if (((system.fpc_unicodestr_compare_equal(AValueType,
					"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v1") == 0)
					|| (system.fpc_unicodestr_compare_equal(AValueType,
					"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3") == 0))
					&& IsBase64)
				Result = TSBXMLWSSETokenType.wttX509v3;
			else if ((system.fpc_unicodestr_compare_equal(AValueType,
					"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#PKCS7") == 0)
					&& IsBase64)
				Result = TSBXMLWSSETokenType.wttPKCS7;
			else if ((system.fpc_unicodestr_compare_equal(AValueType,
					"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1") == 0)
					&& IsBase64)
				Result = TSBXMLWSSETokenType.wttX509PKIPathv1;
			else
				Result = TSBXMLWSSETokenType.wttUnknown;
		}
		finally
		{
			SBUtils.releaseString(new String[] { AValueType });
			SBUtils.releaseString(new String[] { AEncodingType });
		}
		return Result;
	}


	/**
	 * Returns the ValueType attribute, or throws 729348 when no element is bound.
	 */
	public final String getValueType()
	{
		String Result;
	
		Result = "";
		if (FXMLElement != null)
		{
			Result = FXMLElement.getAttribStrings("ValueType");
		}
		else
			throw new EElXMLWSSError(729348, "BinarySecurityToken is not loaded");
		return Result;
	}
	

	/**
	 * Replaces the element's text with Value, or throws 729347 when no element is bound.
	 */
	public final void setData(String Value)
	{
		if (FXMLElement != null)
			FXMLElement.setTextContent(Value);
		else
			throw new EElXMLWSSError(729347, "Element is not loaded");
	}

	
	/**
	 * Overwrites the EncodingType attribute; throws 729348 when unbound.
	 */
	public final void setEncodingType(String Value)
	{
		if (FXMLElement != null)
			FXMLElement.setAttribStrings("EncodingType", Value);
		else
			throw new EElXMLWSSError(729348, "BinarySecurityToken is not loaded");
	}


	
	/**
	 * Overwrites the ValueType attribute; throws 729348 when unbound.
	 */
	public final void setValueType(String Value)
	{
		if (FXMLElement != null)
			FXMLElement.setAttribStrings("ValueType", Value);
		else
			throw new EElXMLWSSError(729348, "BinarySecurityToken is not loaded");
	}

	
	public TElXMLWSSEBinarySecurityToken()
	{
		super("BinarySecurityToken");
	}

	
	public TElXMLWSSEBinarySecurityToken(String AName)
	{
		super(AName);
	}

	
	/**
	 * Creates the token under ParentElement with the default element name.
	 */
	public TElXMLWSSEBinarySecurityToken(TElXMLDOMElement ParentElement)
	{
		super(ParentElement, "BinarySecurityToken");
	}

	
	public TElXMLWSSEBinarySecurityToken(TElXMLDOMElement ParentElement, String AName)
	{
		super(ParentElement, AName);
	}

	
	public void Destroy()
	{
		super.Destroy();
	}

	

	public void clear()
	{
		super.clear();
	}

	
	/**
	 * Adds no work of its own to the base-class load.
	 */
	public void loadFromXML(TElXMLDOMElement Element)
	{
		super.loadFromXML(Element);
	}

	
	/**
	 * Dispatches on the token kind's ordinal. A kind outside 0 to 2, such as wttUnknown, adds
	 * nothing and raises no error.
	 */
	public final void extractCertificates(TElCustomCertStorage CertStorage)
	{
		TSBXMLWSSETokenType ATokenType;
		
		TElX509Certificate Cert	= null;
		
		ATokenType = getTokenType();
		switch(ATokenType.fpcOrdinal())
		{
			case 0:
				// The temporary Cert is freed in the finally block after it has been handed to
				// CertStorage.add.
				Cert = new TElX509Certificate(null);
				try
				{
					extractCertificate(Cert);
					CertStorage.add(Cert, true);
				}
				finally
				{
					SBUtils.freeAndNil(new Object[] { Cert });
				}
				break;
			case 1:
				extractCertificatesFromPKCS7(CertStorage);
				break;
			case 2:
				extractCertificatesFromPKIPath(CertStorage);
				break;
		}
	}

	
	/**
	 * Copies getCertificateSize bytes of the certificate binary and writes them as base64.
	 * ValueType is set to X509v3 whatever the certificate's own version. The copy buffer is
	 * released right after encoding.
	 */
	public final void setCertificate(TElX509Certificate Cert)
	{
		 byte Buf[]	= new byte[0];
		 Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Cert.getCertificateSize()], false, true);
		 SBUtils.sbMove(Cert.getCertificateBinary(), 0, Buf, 0, Cert.getCertificateSize());
		 setData(SBXMLUtils.convertToBase64String(Buf));
		 SBUtils.releaseArray(new byte[][] { Buf });
		 
	     setValueType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3");
	     
	     setEncodingType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
	}

	
	/**
	 * Ordinals 1 and 2 wrap Cert in a temporary memory storage so the multi-certificate encoders
	 * can be reused. Any other kind, including an unknown one, falls back to the
	 * single-certificate form.
	 */
	public final void setCertificate(TElX509Certificate Cert, TSBXMLWSSETokenType TokenType)
	{
		TSBXMLWSSETokenType ATokenType;
		TElMemoryCertStorage storage	= null;
		ATokenType = TokenType;
		switch(ATokenType.fpcOrdinal())
		{
			case 1:
			case 2:
				storage	= new TElMemoryCertStorage(null);
				try
				{
					
					storage.add(Cert, false);
					switch(ATokenType.fpcOrdinal())
					{
						case 2:
							setCertificatesToPKIPath(storage);
							break;
						case 1:
							setCertificates(storage);
							break;
					}
				}
				finally
				{
					// The temporary storage is freed even if encoding throws.
					SBUtils.freeAndNil(new Object[] { storage });
				}
				break;
			default:
				setCertificate(Cert);
				break;
		}
	}

	
	/**
	 * Encodes the whole storage as a PKCS#7 signed-data message that carries the certificates,
	 * with the inner content type set to the PKCS#7 data OID. The result is base64-encoded and
	 * marked with the PKCS7 value type.
	 */
	public final void setCertificates(TElCustomCertStorage CertStorage)
	{
		 byte Buf[]	= new byte[0];
		 

		 TElPKCS7Message Msg = null;
		 int Size = 0;
		 
		 Msg	= new TElPKCS7Message();
		 try{

		    
			 Msg.setContentType(TSBPKCS7ContentType.ctSignedData);
			 CertStorage.exportTo(Msg.getSignedData().getCertificates());
			 
			 Msg.getSignedData().setContentType(TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA));

			 // the first save only reports the required buffer size
			 Size = 0;
			 byte[][] BufRef = new byte[][] { Buf };
			 int[] SizeRef = new int[] { Size };
			 Msg.saveToBuffer(BufRef, SizeRef);
			 Buf = BufRef[0];
			 Size = SizeRef[0];
			 Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
			 BufRef = new byte[][] { Buf };
			 SizeRef = new int[] { Size };
			 Msg.saveToBuffer(BufRef, SizeRef);
			 Buf = BufRef[0];
			 Size = SizeRef[0];
			 // Trims Buf to the size the second save reported before base64 encoding.
			 Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);

			 
			 setData(SBXMLUtils.convertToBase64String(Buf));

			 
			 setValueType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#PKCS7");

			 
	         setEncodingType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");

		 }finally{
			 SBUtils.freeAndNil(new Object[] { Msg });
			 SBUtils.releaseArray(new byte[][] { Buf });
		 }


	}

	
	/**
	 * Ordinal 2 writes a PKI path. Ordinal 0 writes only the first certificate, and an empty
	 * storage leaves the element unchanged. Every other kind, including unknown, writes PKCS#7.
	 */
	public final void setCertificates(TElCustomCertStorage CertStorage, TSBXMLWSSETokenType TokenType)
	{
		TSBXMLWSSETokenType ATokenType;
		
		ATokenType = TokenType;
		switch(ATokenType.fpcOrdinal())
		{
			case 2:
				setCertificatesToPKIPath(CertStorage);
				break;
			case 0:
				if (CertStorage.getCount() > 0)
					setCertificate(CertStorage.getCertificate(0));
				break;
			default:
				setCertificates(CertStorage);
				break;
		}
	}

	
	/**
	 * Ignores c and builds this class with the name AName; this is the method create(Class,
	 * String) looks up by name.
	 */
	public static  TElXMLWSSEBinarySecurityToken create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSEBaseToken> c, String AName){
		 TElXMLWSSEBinarySecurityToken currentIns = null;
		 currentIns = new TElXMLWSSEBinarySecurityToken(AName);
		 return currentIns;
		}
		
	/**
	 * Wraps a reflective call to a named static method so it can be invoked with a typed AName
	 * argument; the result is cast to this class.
	 */
	private static final class CreateByNameProc extends FpcBaseProcVarType{
    	public CreateByNameProc(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
    	}
    	public CreateByNameProc(TMethod meth) {
    		super(meth);
    	} 
    	public CreateByNameProc() {
			super();
		}
    	
    	public final TElXMLWSSEBinarySecurityToken invoke(String AName){
    		TElXMLWSSEBinarySecurityToken result = null;
    		result = (TElXMLWSSEBinarySecurityToken)invokeObjectFunc(new Object[]{AName});    		
    		return result;
    	}
    }
    
	// dispatches to create__fpcvirtualclassmethod__ of the given class
	public static TElXMLWSSEBinarySecurityToken create(Class<? extends TElXMLWSSEBaseToken> c, String AName) {
		// Binds a procedure to the static method named create__fpcvirtualclassmethod__ with
		// (Class, String) parameters on class c, copies that binding into proc, then invokes it
		// with AName.
		CreateByNameProc proc = new CreateByNameProc();
		TElXMLWSSEBinarySecurityToken currentIns = null;
		new CreateByNameProc(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class, String.class }).fpcDeepCopy(proc);
    	currentIns = proc.invoke(AName);
    	return currentIns;
    }
	/**
	 * Same as the name-only factory, but the new token is created under ParentElement.
	 */
	public static  TElXMLWSSEBinarySecurityToken create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSEBaseToken> c, TElXMLDOMElement   ParentElement, String AName){
	 TElXMLWSSEBinarySecurityToken currentIns = null;
	 currentIns = new TElXMLWSSEBinarySecurityToken(ParentElement, AName);
	 return currentIns;
	}
	
	/**
	 * Counterpart of CreateByNameProc for calls that take a parent element and a name.
	 */
	private static final class CreateByParentProc extends FpcBaseProcVarType{
    	public CreateByParentProc(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
    	}
    	public CreateByParentProc(TMethod meth) {
    		super(meth);
    	} 
    	public CreateByParentProc() {
			super();
		}
    	
    	public final TElXMLWSSEBinarySecurityToken invoke(TElXMLDOMElement   ParentElement, String AName){
    		TElXMLWSSEBinarySecurityToken result = null;
    		result = (TElXMLWSSEBinarySecurityToken)invokeObjectFunc(new Object[]{ParentElement, AName});    		
    		return result;
    	}
    }
    
	// dispatches to create__fpcvirtualclassmethod__ of the given class
	public static TElXMLWSSEBinarySecurityToken create(Class<? extends TElXMLWSSEBaseToken> c, TElXMLDOMElement   ParentElement, String AName) {
		// Same lookup as the name-only create, using the (Class, TElXMLDOMElement, String)
		// signature.
		CreateByParentProc proc = new CreateByParentProc();
		TElXMLWSSEBinarySecurityToken currentIns = null;
		new CreateByParentProc(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class, TElXMLDOMElement.class, String.class }).fpcDeepCopy(proc);
    	currentIns = proc.invoke(ParentElement, AName);
    	return currentIns;
    }

	/**
	 * Has an empty body; the static block below runs it once when the class is loaded.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}

	static {
		fpc_init_typed_consts_helper();
	}
}
