/*
 * Implements the XML decryption transform: it finds encrypted-data elements under a node, decrypts
 * them and returns the node with the plaintext XML placed where each one stood. The transformData
 * overloads clear earlier output, run decrypt on each input node, and store the resulting nodes in
 * FTransformedNodes with a matching FReferenceNodes entry per node. decrypt works on a
 * canonicalized, reparsed copy in which each encrypted element was swapped for a numbered text
 * placeholder. It calls decryptXML for each original element and checks the decrypted output again
 * for nested encrypted data. decryptXML drives a TElXMLDecryptor with FKeyData and, when
 * FOnKeyData has a handler, asks it for other key data after each failed attempt.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;
import ObnoRix.XML.TElXMLDOMText;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLDecryptionTransform extends TElXMLCustomDecryptionTransform
{

	/**
	 * Builds a new decryption transform that shares the same key-data reference, gets a deep copy
	 * of the key-data event, and gets a clone of every except entry, added in order.
	 */
	@Override
	protected TElXMLTransform clone_2()
	{
		TElXMLTransform result=null;
		int i = 0;
		result = new TElXMLDecryptionTransform();
		result.setTransformAlgorithmURI
			(FTransformAlgorithmURI);
		((TElXMLCustomDecryptionTransform)result).FKeyData =
			FKeyData;
		((FpcBaseProcVarType)FOnKeyData)
			.fpcDeepCopy(((TElXMLCustomDecryptionTransform)result).FOnKeyData);
		for (i = 0; i
			<= (FExcepts.getCount()) - (1); i++)
		{
			((TElXMLCustomDecryptionTransform)result).add(getExcept(i).clone_2());
		}
		return result;
	}

	/**
	 * Returns the decrypted nodes for Node; when Node holds no encrypted data, the result is just
	 * its canonical form reparsed into the owner document. Example: for
	 * <a><b/><EncryptedData/></a>, the copy becomes <a><b/>ENCRYPTED_DATA_0</a>, is serialized and
	 * reparsed, and the placeholder text is then replaced by the decrypted nodes.
	 */
	protected final TElXMLDOMNodeList decrypt(TElXMLDOMNode Node, TElXMLDOMNode
		ReferenceNode)
	{
		EncNestedVars nestedVars = new EncNestedVars();
		String xml = "";
		TElXMLDOMNodeList result = null;
		TElXMLDOMDocument Document = null;
		TElXMLNamespaceMap NSMap = null;
		TElXMLNodeSet D = null;
		TElXMLNodeSet TD = null;
		TElXMLNodeSet TD2 = null;
		TElXMLDOMNodeList TN = null;
		TElXMLDOMNodeList TN2 = null;
		TElXMLDOMNode DataNode = null;
		TElXMLDOMNode TmpNode = null;
		TElXMLDOMText TextNode = null;
		Object[] freed = null;
		int i = 0;
		int j = 0;
		int k = 0;
		int l = 0;
		result = null;
		try
		{
			Document = Node.getOwnerDocument();
			D = getEncryptedDataElements
				(Node);
			if (D.getCount() != 0)
			{
				// Works on a deep copy so the caller's tree is not altered here; D keeps the
				// original encrypted elements, which are the ones decrypted later.
				DataNode = Node.cloneNode(true);
				TD = getEncryptedDataElements
					(DataNode);
				// Index i pairs each placeholder with D's node i, which holds only if
				// getEncryptedDataElements lists the copy's elements in the same order as the
				// original's.
				for (i = 0; i <= (TD.getCount()) - (1); i++)
				{
					TextNode = (TElXMLDOMText)
						Document.createTextNode("ENCRYPTED_DATA_" + SBStrUtils.intToStr(i));
					// When Node is itself the encrypted element, the whole copy is dropped and the
					// placeholder text stands alone as DataNode.
					if (TD.getNode(i) != DataNode)
						TD.getNode(i).getParentNode().replaceChild(TextNode,
							TD.getNode(i));
					else
					{
						// The reference goes through a one-element array and is read back, so
						// whatever freeAndNil leaves there replaces the local; the same pattern is
						// used for every release below.
						freed = new Object[] {DataNode};
						SBUtils.freeAndNil(freed);
						DataNode = (TElXMLDOMNode) freed[0];
						DataNode = TextNode;
					}
				}
				freed = new Object[] {TD};
				SBUtils.freeAndNil(freed);
				TD = (TElXMLNodeSet) freed[0];
				NSMap = new TElXMLNamespaceMap();
				try
				{
					// Any xenc:EncryptedData element still left in the copy is removed before
					// serializing, so only the placeholders mark where decrypted content belongs.
					NSMap.addNamespace("xenc", "http://www.w3.org/2001/04/xmlenc#");
					//perform selection using xpath selection language
					TD = DataNode.selectNodes("//xenc:EncryptedData", NSMap);
					for (i = 0; i <= (TD.getCount()) - (1); i++)
						if (TD.getNode(i).getParentNode() != null)
							TD.getNode(i).getParentNode().removeChild(TD.getNode(i));
					freed = new Object[] {TD};
					SBUtils.freeAndNil(freed);
					TD = (TElXMLNodeSet) freed[0];
				}
				finally
				{
					freed = new Object[] {NSMap};
					SBUtils.freeAndNil(freed);
					NSMap = (TElXMLNamespaceMap) freed[0];
				}
				// Elements are canonicalized against ReferenceNode; other node kinds use the plain
				// canonical form.
				if (!(DataNode instanceof TElXMLDOMElement))
					xml = DataNode.getOuterXMLCanonical((short) (1));
				else
					xml = ((TElXMLDOMElement)DataNode).getOuterXMLCanonical((short) (1),
						ReferenceNode);
				// Reparsing into the owner document yields fresh nodes of that document, and the
				// placeholders survive as text nodes that can be found by their content.
				DataNode = SBXMLUtils.parseElementFromXMLString(xml, Node.getOwnerDocument());
				for (i = 0; i <= (D.getCount()) - (1); i++)
				{
					TextNode = (TElXMLDOMText)
						findTextNode(nestedVars, DataNode, "ENCRYPTED_DATA_" + SBStrUtils.intToStr(i));
					// A missing placeholder means serialization did not keep it, so the decrypted
					// nodes would have no place and the transform fails.
					if (TextNode == null)
						throw new EElXMLTransformError(724993, "Transform internal error");
					TN = decryptXML((TElXMLDOMElement) D.getNode(i));
					if (TN != null)
					{
						// the same item is examined again until it holds no more encrypted data
						j = 0;
						// j advances only when item j has no encrypted descendants; after
						// splicing, the same item is searched again, so encrypted data revealed by
						// a decryption is itself decrypted.
						while (j <= (TN.getLength()) - (1))
						{
							TD2 = getEncryptedDataElements(TN.getItem(j));
							if ((TD2 != null) && (TD2.getCount() > 0))
							{
								for (k = 0; k <= (TD2.getCount()) - (1); k++)
								{
									TN2 = decryptXML((TElXMLDOMElement) TD2.getNode(k));
									// Only a hit whose node is the same object as the current item
									// at position j of TN ends the scan over
									// the nested encrypted elements; any other hit is spliced in
									// place, and the item is examined again.
									if (TN.getItem(j) == TD2.getNode(k))
									{
										// Here the item itself was encrypted: its decrypted nodes
										// go into the parent of TN's first item, just before the
										// encrypted node, which is then removed.
										if (TN.getLength() != 0)
										{
											//replace entire node with list of decrypted data
											TmpNode = TN.getItem(0).getParentNode();
											for (l = 0; l <= (TN2.getLength()) - (1); l++)
												TmpNode.insertBefore(TN2.getItem(l).cloneNode(true),
													TD2.getNode(k));
											TmpNode.removeChild(TD2.getNode(k));
											freed = new Object[] {TN2};
											SBUtils.freeAndNil(freed);
											TN2 = (TElXMLDOMNodeList) freed[0];
											break;
										}
										else
										{
											freed = new Object[] {TN};
											SBUtils.freeAndNil(freed);
											TN = (TElXMLDOMNodeList) freed[0];
											TN = TN2;
											break;
										}
									}
									else
									{
										//replace encrypted node with list of decrypted data
										for (l = 0; l <= (TN2.getLength()) - (1); l++)
											TD2.getNode(k).getParentNode().insertBefore(TN2.getItem(l).cloneNode(true),
												TD2.getNode(k));
										TD2.getNode(k).getParentNode().removeChild(TD2.getNode(k));
										freed = new Object[] {TN2};
										SBUtils.freeAndNil(freed);
										TN2 = (TElXMLDOMNodeList) freed[0];
									}
								}
							}
							else
								j++;
							freed = new Object[] {TD2};
							SBUtils.freeAndNil(freed);
							TD2 = (TElXMLNodeSet) freed[0];
						}
						// Otherwise the decrypted nodes are cloned in ahead of the placeholder,
						// which is then removed, so sibling order is kept. When the reparsed copy
						// is the placeholder itself, the decrypted list is returned directly.
						if (DataNode != TextNode)
						{
							//replace data placeholder with list of decrypted data
							for (j = 0; j <= (TN.getLength()) - (1); j++)
								TextNode.getParentNode().insertBefore(TN.getItem(j).cloneNode(true),
									TextNode);
							TextNode.getParentNode().removeChild(TextNode);
							freed = new Object[] {TN};
							SBUtils.freeAndNil(freed);
							TN = (TElXMLDOMNodeList) freed[0];
						}
						else
						{
							freed = new Object[] {DataNode};
							SBUtils.freeAndNil(freed);
							DataNode = (TElXMLDOMNode) freed[0];
							result = TN;
							return result;
						}
					}
				}
				result = SBXMLTransform.nodeToNodeList(DataNode);
			}
			else
			{
				if (!(Node instanceof TElXMLDOMElement))
					xml = Node.getOuterXMLCanonical((short) (1));
				else
					xml = ((TElXMLDOMElement)Node).getOuterXMLCanonical((short) (1),
						ReferenceNode);
				result = SBXMLUtils.parseNodeListFromXMLString(xml, Document);
				freed = new Object[] {D};
				SBUtils.freeAndNil(freed);
				D = (TElXMLNodeSet) freed[0];
			}
		}
		finally
		{
			// The serialized XML is passed to releaseString whether the method returns normally,
			// returns early or throws.
			String[] released = new String[] {xml};
			SBUtils.releaseString(released);
			xml = released[0];
		}
		return result;
	}

	/**
	 * Depth-first, preorder search for the first text node (DOM node type 3) whose data equals
	 * Text; children are visited in document order, the walk stops at the first match, and null is
	 * returned if none matches.
	 */
	public static final TElXMLDOMNode findTextNode(EncNestedVars parentFp,
		TElXMLDOMNode Node, String Text)
	{
		TElXMLDOMNode result = null;
		result = null;
		if ((Node.getNodeType() == (short) (3)) && (system.fpc_unicodestr_compare_equal
			(((TElXMLDOMText)Node).getData(), Text) == 0))
		{
			result = Node;
			return result;
		}
		Node = Node.getFirstChild();
		while ((Node != null) && (result == null))
		{
			result = findTextNode(parentFp, Node, Text);
			Node = Node.getNextSibling();
		}
		return result;
	}

	/**
	 * Returns the decrypted XML of one encrypted element as a node list, raising an error when
	 * decryption keeps failing or yields binary data.
	 */
	protected final TElXMLDOMNodeList decryptXML(TElXMLDOMElement EncryptedData)
	{
		TElXMLDOMNodeList result = null;
		TElXMLDecryptor Decryptor = null;
		TElXMLKeyInfoData NewKeyData = null;
		int Res = 0;
		TELXMLDecryptKeyDataEventParams Params = null;
		Object[] freed = null;
		result = null;
		NewKeyData = null;
		Decryptor = new TElXMLDecryptor(null);
		try
		{
			Decryptor.load(EncryptedData);
			// Without key data the first attempt is skipped and Res gets a nonzero code, which
			// leaves the event handler as the only way to supply a key.
			if (FKeyData == null)
				Res = 34303;
			else
			{
				// When the decryptor reports an encrypted key, FKeyData is set as the
				// key-encryption key; otherwise it is set as the data key.
				if (!Decryptor.getEncryptKey())
				{
					Decryptor.setKeyData(FKeyData);
				}
				else
					((TElXMLEncProcessor)Decryptor).setKeyEncryptionKeyData
						(FKeyData);
				Res = Decryptor.decrypt(((TElXMLDOMNode)EncryptedData).getOwnerDocument());
			}
			if (((TSBXMLDecryptKeyDataEvent)FOnKeyData).method.code != null)
			{
				// Each failed attempt passes its code to the handler. A handler that sets Result
				// to false stops the loop, and one that returns null KeyData leads to a retry with
				// the key already set.
				while (Res != 0)
				{
					Params = new TELXMLDecryptKeyDataEventParams();
					try
					{
						Params.KeyData = null;
						Params.Result = false;
						((TSBXMLDecryptKeyDataEvent)FOnKeyData).invoke(this,
							EncryptedData, Decryptor, Res, Params);
						if (Params.Result)
							NewKeyData = Params.KeyData;
						else
							break;
					}
					finally
					{
						freed = new Object[] {Params};
						SBUtils.freeAndNil(freed);
						Params = (TELXMLDecryptKeyDataEventParams) freed[0];
					}
					if (NewKeyData != null)
					{
						if (!Decryptor.getEncryptKey())
						{
							Decryptor.setKeyData(NewKeyData);
						}
						else
							((TElXMLEncProcessor)Decryptor).setKeyEncryptionKeyData
								(NewKeyData);
					}
					Res = Decryptor.decrypt(((TElXMLDOMNode)EncryptedData).getOwnerDocument());
				}
			}
			// The error code is put into the message in hex.
			if (Res != 0)
				throw new EElXMLTransformError(725515, "Decryption transform failed. Error code: 0x%x", Res);
			if (Decryptor.getDecryptedNode() == null)
			{
				if (Decryptor.getDecryptedNodeList() == null)
					throw new EElXMLTransformError(725517, "Decryption transform returned binary data");
				result = Decryptor.getDecryptedNodeList();
				// The decryptor's field is cleared before the finally block hands the decryptor to
				// freeAndNil, so the returned list is no longer held by it.
				Decryptor.setDecryptedNodeList(null);
			}
			else
			{
				result = SBXMLTransform.nodeToNodeList(Decryptor.getDecryptedNode());
				Decryptor.setDecryptedNode(null);
			}
		}
		finally
		{
			freed = new Object[] {Decryptor};
			SBUtils.freeAndNil(freed);
			Decryptor = (TElXMLDecryptor) freed[0];
		}
		return result;
	}

	/**
	 * The URI this class reports as its default algorithm.
	 */
	public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__
		(Class<? extends TElXMLTransform> Self)
	{
		String result = "";
		result = "http://www.w3.org/2002/07/decrypt#XML";
		return result;
	}

	/**
	 * Supported only when Algorithm exactly matches the XML decryption URI; compare_equal returns
	 * zero on equality.
	 */
	public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__
		(Class<? extends TElXMLTransform> Self, String Algorithm)
	{
		boolean result = false;
		if (system.fpc_unicodestr_compare_equal(Algorithm, "http://www.w3.org/2002/07/decrypt#XML")
			!= 0)
			result = false;
		else
			result = true;
		return result;
	}

	/**
	 * Binary input is never accepted: the output is cleared and an error is always raised, so the
	 * assigned result is never returned.
	 */
	@Override
	public short transformData(byte[] Data)
	{
		short result = 0;
		clearData();
		result = (short) (1);
		throw new EElXMLTransformError(725514, "Cann't apply {0} transform to binary data. ({1})",
			"Decryption", "");
	}

	/**
	 * Decrypts one node and gives every output node the same reference; with a null Node the
	 * output stays cleared and only the status is returned.
	 */
	@Override
	public short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference)
	{
		short result = 0;
		int i = 0;
		clearData();
		result = (short) (4);
		if (Node != null)
		{
			FTransformedNodes = decrypt(Node,
				Reference);
			// FReferenceNodes is sized to the number of transformed nodes so that index i of both
			// stays aligned.
			FReferenceNodes = (TElXMLDOMNode[])
				system.fpc_setlength_dynarr_generic(FReferenceNodes,
				new TElXMLDOMNode[FTransformedNodes.getLength()], false, true);
			for (i = 0; i
				<= ((FReferenceNodes != null
				? FReferenceNodes.length : 0)) - (1); i++)
				FReferenceNodes[i] = Reference;
		}
		return result;
	}

	/**
	 * Decrypts each node in turn and gathers all outputs under the first non-empty result. When
	 * Reference is non-empty, it must have at least as many entries as Nodes, since Reference[i]
	 * is read for each node.
	 */
	@Override
	public short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] Reference)
	{
		short result = 0;
		TElXMLDOMNodeList NodeList = null;
		TElXMLDOMNode TmpNode = null;
		Object[] freed = null;
		int i = 0;
		int j = 0;
		int k = 0;
		clearData();
		result = (short) (4);
		if (Nodes != null)
		{
			k = 0;
			for (i = 0; i <= (Nodes.getLength()) - (1); i++)
			{
				if ((Reference != null ? Reference.length : 0) <= 0)
					NodeList = decrypt(Nodes.getItem(i), null);
				else
					NodeList = decrypt(Nodes.getItem(i), Reference[i]);
				if (NodeList != null)
				{
					if (NodeList.getLength() != 0)
					{
						// Later results are cloned and appended to the parent of the first
						// transformed node, and then their own list is released.
						if (FTransformedNodes != null)
						{
							TmpNode = FTransformedNodes
								.getItem(0).getParentNode();
							for (j = 0; j <= (NodeList.getLength()) - (1); j++)
								TmpNode.appendChild(NodeList.getItem(j).cloneNode(true));
							freed = new Object[] {NodeList};
							SBUtils.freeAndNil(freed);
							NodeList = (TElXMLDOMNodeList) freed[0];
						}
						else
							FTransformedNodes = NodeList;
						if ((Reference != null ? Reference.length : 0) > 0)
						{
							// k counts the reference slots already filled, so only slots from k up
							// to the current length get Reference[i]. For example, if node 0
							// yields 2 nodes, slots 0 and 1 get Reference[0], k becomes 2, and the
							// next fill starts at slot 2.
							FReferenceNodes = (TElXMLDOMNode[])
								system.fpc_setlength_dynarr_generic(FReferenceNodes,
								new TElXMLDOMNode[FTransformedNodes.getLength()],
								false, true);
							for (j = k; j
								<= (FTransformedNodes.getLength()) - (1); j++)
								FReferenceNodes[j] = Reference[i];
							k = FTransformedNodes.getLength();
						}
					}
					else
					{
						// Empty results are released and leave the output and k unchanged.
						freed = new Object[] {NodeList};
						SBUtils.freeAndNil(freed);
						NodeList = (TElXMLDOMNodeList) freed[0];
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Runs the typed-constant initializer, whose body is empty, when the class loads.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}

	/**
	 * Delegates to the parent class's static method with the given class.
	 */
	public static String getDefaultTransformAlgorithmURI(Class<? extends TElXMLTransform> Self) {
		String result = "";
		result = TElXMLCustomDecryptionTransform.getDefaultTransformAlgorithmURI(Self);
		return result;
	}

	public static boolean isTransformAlgorithmSupported(Class<? extends TElXMLTransform> Self,
		String Algorithm) {
		boolean result = TElXMLCustomDecryptionTransform.isTransformAlgorithmSupported(Self, Algorithm);
		return result;
	}

	/**
	 * Class-level constructor body, reached by name through create.
	 */
	public static TElXMLDecryptionTransform create__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> Self) {
	    TElXMLDecryptionTransform result = null;
	    result =  new TElXMLDecryptionTransform();
		return result;
	}
	
	/**
	 * Procedure-variable wrapper that create uses to call a class method looked up by name and to
	 * cast the result to this type.
	 */
	private static final class VirtualClassMethodPv extends FpcBaseProcVarType {
		public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public VirtualClassMethodPv(TMethod meth) {
			super(meth);
		}

		public VirtualClassMethodPv() {
			super();
		}

		public final TElXMLDecryptionTransform invoke() {
			TElXMLDecryptionTransform result = null;
			Object[] args = new Object[] {}; 
			result = (TElXMLDecryptionTransform) this.invokeObjectFunc(args);
			return result;
		}		
	};

	/**
	 * Binds a procedure variable to Self and the name create__fpcvirtualclassmethod__, copies it
	 * into pv and invokes it, so creation is resolved on the class passed in.
	 */
	public static TElXMLDecryptionTransform create(Class<? extends TElXMLTransform> Self) 
	{
		VirtualClassMethodPv pv = new VirtualClassMethodPv();
		(new VirtualClassMethodPv(Self, "create__fpcvirtualclassmethod__", new Class[] {Class.class})).fpcDeepCopy(pv);
		TElXMLDecryptionTransform result = pv.invoke();
		return result;
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
}
