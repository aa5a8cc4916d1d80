/*
 * Decrypts the EncryptedData elements found under XML nodes and joins their plaintext bytes into
 * FTransformedData. The Node and NodeList overloads collect EncryptedData elements with
 * getEncryptedDataElements and pass each element node to decryptBinary in order, appending each
 * result. decryptBinary loads a TElXMLDecryptor per element and applies FKeyData either as the
 * data key or as the key-encryption key. When decryption fails it repeatedly asks the FOnKeyData
 * handler for another key, and throws if it still cannot succeed. Raw byte input is rejected
 * outright, so this transform needs a node source.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLBinaryDecryptionTransform extends TElXMLCustomDecryptionTransform {
	static {
		fpc_init_typed_consts_helper();
	}
	/**
	 * The clone shares the FKeyData object and gets a deep copy of the OnKeyData handler; each
	 * except entry is cloned individually, so the lists do not share entries.
	 */
	@Override
	protected TElXMLTransform clone_2() {
		Object clone = null;
		TElXMLTransform result = new TElXMLBinaryDecryptionTransform();
		result.setTransformAlgorithmURI(FTransformAlgorithmURI);
		((TElXMLCustomDecryptionTransform)result).FKeyData = FKeyData;
		{
			TElXMLCustomDecryptionTransform t = (TElXMLCustomDecryptionTransform)result;
			FOnKeyData.fpcDeepCopy(t.FOnKeyData);
		}
		for (int stop = FExcepts.getCount(), i = 0; i < stop; i++) {
			((TElXMLCustomDecryptionTransform)result).add(getExcept(i).clone_2());
		}
		return result;
	}
	/**
	 * Returns the decryptor's plaintext; the decryptor is freed in the finally block even on the
	 * error path.
	 */
	protected final byte[] decryptBinary(TElXMLDOMElement EncryptedData) {
		byte[] result = new byte[0];
		Object EncryptedData_clone = null;
		TElXMLDecryptor decryptor = null;
		TElXMLKeyInfoData newKeyData = null;
		TELXMLDecryptKeyDataEventParams keyDataEventParams = null;
		short actionResult = 0;
		int res = 0;
		result = new byte[0];
		newKeyData = null;
		decryptor = new TElXMLDecryptor(null);
		try {
			decryptor.load(EncryptedData);
			// With no key configured, the result becomes a non-zero code without trying to
			// decrypt, which still gives the OnKeyData handler a chance to supply a key.
			if (FKeyData == null) res = 34303;
			else {
				// getEncryptKey decides the role of the key: when true, FKeyData is installed as
				// the key-encryption key rather than the data key.
				if (!decryptor.getEncryptKey()) decryptor.setKeyData(FKeyData);
				else decryptor.setKeyEncryptionKeyData(FKeyData);
				res = decryptor.decrypt(EncryptedData.getOwnerDocument());
			}
			// Retries happen only while the result is neither 0 nor 34050; both of those values
			// end the loop and are also accepted by the final check.
			if (FOnKeyData.method.code != null) {
				// ask the OnKeyData handler for another key until decryption succeeds or the handler gives up
				while ((res != 0) && (res != 34050)) {
					keyDataEventParams = new TELXMLDecryptKeyDataEventParams();
					try {
						keyDataEventParams.KeyData = null;
						keyDataEventParams.Result = false;
						FOnKeyData.invoke(this, EncryptedData, decryptor, res, keyDataEventParams);
						// A handler returning Result true asks for another attempt; if it supplies
						// no KeyData, the retry runs with the keys already set.
						if (keyDataEventParams.Result) {
							actionResult = 0;
							newKeyData = keyDataEventParams.KeyData;
						}
						else actionResult = 3;
					}
					finally {
						{
							Object[] refTmp0 = new Object[1];
							refTmp0[0] = keyDataEventParams;
							// The event parameters are freed after every round, so a new object is
							// built for each handler call.
							SBUtils.freeAndNil(refTmp0);
							keyDataEventParams = (TELXMLDecryptKeyDataEventParams)refTmp0[0];
						}
					}
					if (actionResult == 0) {
						if (newKeyData != null) {
							if (!decryptor.getEncryptKey()) decryptor.setKeyData(newKeyData);
							else decryptor.setKeyEncryptionKeyData(newKeyData);
						}
						res = decryptor.decrypt(EncryptedData.getOwnerDocument());
					}
					else break;
				}
			}
			// Any result other than 0 or 34050 after the retries, or with no handler set, becomes
			// an exception that reports the code in hexadecimal.
			if ((res != 0) && (res != 34050)) throw new EElXMLTransformError(725516, "Binary decryption transform failed. Error code: 0x%x", res);
			result = decryptor.getDecryptedData();
			return result;
		}
		finally {
			{
				Object[] refTmp1 = new Object[1];
				refTmp1[0] = decryptor;
				SBUtils.freeAndNil(refTmp1);
				decryptor = (TElXMLDecryptor)refTmp1[0];
			}
		}
	}
	public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(java.lang.Class<? extends TElXMLTransform> Self) {
		String result = "";
		result = "http://www.w3.org/2002/07/decrypt#Binary";
		return result;
	}
	public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(java.lang.Class<? extends TElXMLTransform> Self, String Algorithm) {
		boolean result = false;
		if (system.fpc_unicodestr_compare_equal(Algorithm, "http://www.w3.org/2002/07/decrypt#Binary") != 0) {
			result = false;
		}
		else {
			result = true;
		}
		return result;
	}
	/**
	 * Always throws after clearing earlier output, because this transform works only on elements
	 * found in a DOM tree.
	 */
	@Override
	public short transformData(byte[] Data) {
		short result = 0;
		clearData();
		result = 1;
		throw new EElXMLTransformError(725514, "Cann't apply {0} transform to binary data. ({1})", "Binary Decryption", "");
	}
	/**
	 * A null Node leaves FTransformedData empty and returns 1; otherwise only nodes of type 1
	 * (elements) in the collected set are decrypted, and their outputs are concatenated in set
	 * order.
	 */
	@Override
	public short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference) {
		short result = 0;
		TElXMLNodeSet ns = null;
		clearData();
		result = 1;
		if (Node != null) {
			ns = getEncryptedDataElements(Node);
			try {
				for (int stop = ns.getCount(), i = 0; i < stop; i++) {
					if (ns.getNode(i).getNodeType() == 1) {
						FTransformedData = SBUtils.sbConcatArrays(FTransformedData, decryptBinary((TElXMLDOMElement)(ns.getNode(i))));
					}
				}
			}
			finally {
				{
					// The node set is freed even when decryptBinary throws, but bytes already
					// appended stay in FTransformedData.
					Object[] refTmp0 = new Object[1];
					refTmp0[0] = ns;
					SBUtils.freeAndNil(refTmp0);
					ns = (TElXMLNodeSet)refTmp0[0];
				}
			}
		}
		return result;
	}
	/**
	 * Does the same as the Node overload for each list item in turn, so the output is the
	 * plaintexts of every item's encrypted elements joined in list order.
	 */
	@Override
	public short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] Reference) {
		short result = 0;
		TElXMLNodeSet ns = null;
		clearData();
		result = 1;
		if (Nodes != null) {
			for (int stop = Nodes.getLength(), i = 0; i < stop; i++) {
				ns = getEncryptedDataElements(Nodes.getItem(i));
				try {
					for (int stop_2 = ns.getCount(), j = 0; j < stop_2; j++) {
						if (ns.getNode(j).getNodeType() == 1) {
							FTransformedData = SBUtils.sbConcatArrays(FTransformedData, decryptBinary((TElXMLDOMElement)(ns.getNode(j))));
						}
					}
				}
				finally {
					{
						// Each item's node set is freed before the next item is searched.
						Object[] refTmp0 = new Object[1];
						refTmp0[0] = ns;
						SBUtils.freeAndNil(refTmp0);
						ns = (TElXMLNodeSet)refTmp0[0];
					}
				}
			}
		}
		return result;
	}
	/**
	 * Dispatch target of create; returns a new instance with no key data set.
	 */
	public static TElXMLBinaryDecryptionTransform create__fpcvirtualclassmethod__(java.lang.Class<? extends TElXMLTransform> Self) {
		TElXMLBinaryDecryptionTransform result = null;
		Object clone = null;
		result = new TElXMLBinaryDecryptionTransform();
		return result;
	}
	private static final class CreateProcVar extends FpcBaseProcVarType {
		public CreateProcVar(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
		public CreateProcVar(TMethod meth) { super(meth); }
		public CreateProcVar() { super(); }
		public final TElXMLBinaryDecryptionTransform invoke() {
			TElXMLBinaryDecryptionTransform result = null;
			Object[] params_ = new Object[0];
			result = (TElXMLBinaryDecryptionTransform)invokeObjectFunc(params_);
			return result;
		}
	}
	/**
	 * Creates the instance through a procedure variable bound to the class in Self, so a class
	 * reference picks the matching factory.
	 */
	public static TElXMLBinaryDecryptionTransform create(java.lang.Class<? extends TElXMLTransform> Self) {
		CreateProcVar pv = new CreateProcVar();
		new CreateProcVar(Self, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(pv);
		TElXMLBinaryDecryptionTransform tmp = pv.invoke();
		return tmp;
	}
	public static String getDefaultTransformAlgorithmURI(java.lang.Class<? extends TElXMLTransform> Self) {
		String result = "";
		result = TElXMLCustomDecryptionTransform.getDefaultTransformAlgorithmURI(Self);
		return result;
	}
	public static boolean isTransformAlgorithmSupported(java.lang.Class<? extends TElXMLTransform> Self, String Algorithm) {
		int Algorithm_len = 0;
		Algorithm_len = 0;
		boolean result = TElXMLCustomDecryptionTransform.isTransformAlgorithmSupported(Self, Algorithm);
		return result;
	}
	public static void fpc_init_typed_consts_helper() {
	}
}
