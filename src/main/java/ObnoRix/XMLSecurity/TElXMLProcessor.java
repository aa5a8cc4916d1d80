package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.SBXMLDefs;

import org.freepascal.rtl.TObject;

/**
 * Base of the signature and encryption processors: the key data and key name they work with and
 * the crypto provider manager they hand on. The key data is borrowed, never freed here.
 */
public class TElXMLProcessor extends TSBBaseObject
{
	protected TElXMLKeyInfoData FKeyData;
	protected String FKeyName;
	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	public TElXMLProcessor(TObject AOwner)
	{
		super();
		FKeyData = null;
		FKeyName = SBXMLDefs.EmptyXMLString;
		FCryptoProviderManager = null;
	}

	@Override
	public void Destroy()
	{
		// Key data and the provider manager are borrowed: they are only dropped here, never freed.
		FKeyData = null;
		String[] ss = new String[] { FKeyName };
		SBUtils.releaseString(ss);
		FKeyName = ss[0];
		FCryptoProviderManager = null;
		super.Destroy();
	}

	public void setCryptoProviderManager(TElCustomCryptoProviderManager value)
	{
		// Only the reference is stored. The manager is not owned and never freed.
		FCryptoProviderManager = value;
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
