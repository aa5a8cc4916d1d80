// Stand-in for ObnoRix.Base's DC request factory, which can't be had here: it starts an
// asynchronous (DC) operation by putting a request message into a new state.
package ObnoRix.Base;

import ObnoRix.DC.TElDCParameters;

import org.freepascal.rtl.TObject;

public class TElDCRequestFactory extends TObject
{
	/**
	 * A state holding a request to sign Hash (of algorithm HashAlgorithm) with PKCS#1 v1.5.
	 * TransactionID receives the new operation's ID. OperationID, IncludeKey, AdditionalData and
	 * Pars are for the server's side of the exchange, which the stand-in server doesn't use.
	 */
	public TElDCAsyncState createPKCS1SignRequest(String OperationID, byte[] Hash, int HashAlgorithm, boolean IncludeKey,
		byte[] AdditionalData, TElDCParameters Pars, TSBString TransactionID)
	{
		TElDCAsyncState result = new TElDCAsyncState();
		byte[] id = new byte[16];
		new java.security.SecureRandom().nextBytes(id);
		if (TransactionID != null)
			TransactionID.value = org.bouncycastle.util.encoders.Hex.toHexString(id);
		result.addMessage(new TElDCOperationRequestMessage(Hash, HashAlgorithm));
		return result;
	}
}
