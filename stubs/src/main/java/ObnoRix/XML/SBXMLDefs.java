// Stand-in for ObnoRix.XML's SBXMLDefs, which can't be had here: the XML units' constants, with the
// algorithm identifiers as URI lists (where several URIs name one algorithm, all are accepted and the
// first, the default one, is written).
package ObnoRix.XML;

public final class SBXMLDefs
{
	public static final String EmptyXMLString = "";

	/** The URIs of one algorithm; the first is the default. */
	public static final class TElXMLAlgorithmURI
	{
		final String[] FURIs;

		TElXMLAlgorithmURI(String... URIs)
		{
			FURIs = URIs;
		}

		public String getDefaultVersion()
		{
			return FURIs[0];
		}

		public boolean isEqual(String URI)
		{
			for (String u : FURIs)
				if (u.equals(URI))
					return true;
			return false;
		}
	}

	public static final TElXMLAlgorithmURI xmlCanonicalization = new TElXMLAlgorithmURI("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
	public static final TElXMLAlgorithmURI xmlCanonicalizationWithComments = new TElXMLAlgorithmURI("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
	public static final TElXMLAlgorithmURI xmlCanonicalization_v1_1 = new TElXMLAlgorithmURI("http://www.w3.org/2006/12/xml-c14n11");
	public static final TElXMLAlgorithmURI xmlCanonicalizationWithComments_v1_1 = new TElXMLAlgorithmURI("http://www.w3.org/2006/12/xml-c14n11#WithComments");
	public static final TElXMLAlgorithmURI xmlCanonicalizationExcl = new TElXMLAlgorithmURI("http://www.w3.org/2001/10/xml-exc-c14n#");
	public static final TElXMLAlgorithmURI xmlCanonicalizationExclWithComments = new TElXMLAlgorithmURI("http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
	public static final TElXMLAlgorithmURI xmlXPath = new TElXMLAlgorithmURI("http://www.w3.org/TR/1999/REC-xpath-19991116");
	public static final TElXMLAlgorithmURI xmlXPathFilter2 = new TElXMLAlgorithmURI("http://www.w3.org/2002/06/xmldsig-filter2");
	public static final TElXMLAlgorithmURI xmlSOAPEnvelopeNamespace_v1_2 = new TElXMLAlgorithmURI("http://www.w3.org/2003/05/soap-envelope");
	public static final TElXMLAlgorithmURI xmlDigestMethodGOSTR3411 = new TElXMLAlgorithmURI(
		"urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr3411",
		"http://www.w3.org/2001/04/xmldsig-more#gostr3411");
	public static final TElXMLAlgorithmURI xmlSignatureAlgorithmGOSTR34102001_GOSTR3411 = new TElXMLAlgorithmURI(
		"urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102001-gostr3411",
		"http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411");
	public static final TElXMLAlgorithmURI xmlSignatureAlgorithmGOSTR341094_GOSTR3411 = new TElXMLAlgorithmURI(
		"urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr341094-gostr3411",
		"http://www.w3.org/2001/04/xmldsig-more#gostr341094-gostr3411");

	private SBXMLDefs()
	{
	}
}
