// Stand-in for ObnoRix.Base's TElX509CertificateValidateResult, which can't be had here: what
// TElX509CertificateValidator.validate found (the validity and the TElX509CertificateValidator
// reason bits).
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElX509CertificateValidateResult extends TObject
{
	public TSBCertificateValidity Validity = TSBCertificateValidity.cvChainUnvalidated;
	public int Reason;

	public TElX509CertificateValidateResult()
	{
	}
}
