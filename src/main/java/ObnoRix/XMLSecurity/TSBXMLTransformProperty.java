package ObnoRix.XMLSecurity;

/**
 * Properties of a transform: tpConcatenate, it can be folded into the transform before it;
 * tpC14NCommutative, canonicalization may be moved across it.
 */
public enum TSBXMLTransformProperty
{
	/**
	 * Declaration order fixes each constant's ordinal().
	 */
	tpConcatenate,
	tpC14NCommutative
}
