/*
 * Keeps an ordered list of V2 certified roles together with a parallel cache of X.509 certificates
 * parsed from their attribute certificates. FCertifiedRoles holds the roles and FCerts holds the
 * parsed certificates. FCerts may be shorter than the role list and grows with null slots only
 * when getCertificate asks for an index past its end. insert and delete shift both lists at the
 * same index, so cache slot i stays paired with role i. clear frees every role and cached
 * certificate, and Destroy also frees both lists.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.TObject;

public class TElXMLCertifiedRolesListV2 extends TObject
{
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	protected ArrayList FCertifiedRoles = new ArrayList();
	protected ArrayList FCerts = new ArrayList();
	/* property getters/setters */
	public final int getCount()
	{
		int result = 0;
		result = FCertifiedRoles.getCount();
		return result;
	}
	
	public final TElXMLCertifiedRoleV2 getCertifiedRole(int Index)
	{
		TElXMLCertifiedRoleV2 result = null;
		// Valid indices run from 0 to getCount()-1; for example, with 3 roles, index 3 throws.
		if (Index < 0 || getCount() <= Index)
		{
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		}
		
		result = (TElXMLCertifiedRoleV2) FCertifiedRoles.getItem(Index);
		return result;
	}
	
	public final TElX509Certificate getCertificate(int Index)
	{
		TElX509Certificate result = null;
		TElXMLCertifiedRoleV2 Role = null;
		TElX509Certificate Cert = null;
		if (Index >= 0 && getCount() > Index)
		{
			// The cache is padded with nulls up to Index. For example, with 5 roles, 1 cached slot
			// and Index 3, FCerts ends with length 4.
			if (FCerts.getCount() <= Index)
			{
				while (FCerts.getCount() <= Index)
				{
					FCerts.add(null);
				}
				
			}
			
			result = (TElX509Certificate) FCerts.getItem(Index);
			// A null slot means either not yet parsed or a role with no non-empty X.509 attribute
			// certificate. In the latter case null is returned, and the check runs again on the
			// next call.
			if (result == null)
			{
				Role = getCertifiedRole(Index);
				if (Role.FX509AttributeCertificate != null && !Role.FX509AttributeCertificate.isEmpty())
				{
					Cert = new TElX509Certificate(null);
					try
					{
						// The whole encoded buffer is parsed. If parsing throws, the half-built
						// certificate is freed and the error is passed on, leaving the cache slot
						// null.
						Cert.loadFromBuffer(Role.FX509AttributeCertificate.getData(), 0, (Role.FX509AttributeCertificate.getData() != null)?Role.FX509AttributeCertificate.getData().length:0);
						FCerts.setItem(Index, Cert);
						result = Cert;
					}
					catch (Throwable e)
					{
						{
							Object[] tempVar_a0 = new Object[]{Cert};
							SBUtils.freeAndNil(tempVar_a0);
							Cert = (TElX509Certificate) tempVar_a0[0];
						}
						throw e;
					}
					
				}
				
			}
			
		}
		else
		{
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		}
		
		return result;
	}
	
	public void Destroy()
	{
		// clear frees the entries before the list objects themselves are freed.
		clear();
		{
			Object[] tempVar_a0 = new Object[]{FCertifiedRoles};
			SBUtils.freeAndNil(tempVar_a0);
			FCertifiedRoles = (ArrayList) tempVar_a0[0];
		}
		{
			Object[] tempVar_a1 = new Object[]{FCerts};
			SBUtils.freeAndNil(tempVar_a1);
			FCerts = (ArrayList) tempVar_a1[0];
		}
		super.Destroy();
	}
	
	public final void assign(TElXMLCertifiedRolesListV2 Source, short AVersion)
	{
		TElXMLCertifiedRoleV2 Role = null;
		int i = 0;
		// Copies are built with AVersion rather than each source role's version. Because clear
		// emptied the cache, certificates are parsed again on demand.
		clear();
		for (i = 0; i <= Source.FCertifiedRoles.getCount() - 1; i++)
		{
			Role = new TElXMLCertifiedRoleV2(AVersion);
			Role.assign((TElXMLCertifiedRoleV2) Source.FCertifiedRoles.getItem(i));
			FCertifiedRoles.add(Role);
		}
		
	}
	
	public final int addCertificate(TElX509Certificate ACert, short AXAdESVersion)
	{
		int result = 0;
		byte[] Buf = new byte[0];
		// The certificate's binary form becomes the attribute certificate data, set together with
		// encoding value 1. The new role's index comes back from add.
		Buf = ACert.getCertificateBinary();
		TElXMLCertifiedRoleV2 Role = new TElXMLCertifiedRoleV2(AXAdESVersion);
		Role.getX509AttributeCertificate().setData(Buf);
		Role.getX509AttributeCertificate().setEncoding((short) 1);
		result = add(Role);
		return result;
	}
	
	public final int add(TElXMLCertifiedRoleV2 ARole)
	{
		int result = 0;
		if (ARole == null)
		{
			// A null role is not stored, and -1 is returned instead of an index.
			result = -1;
		}
		else
		{
			result = FCertifiedRoles.add(ARole);
		}
		
		return result;
	}
	
	/**
	 * Inserting shifts the role indices and FCerts alike, so cached certificates keep lining up
	 * with their roles.
	 */
	public final void insert(int Index, TElXMLCertifiedRoleV2 ARole)
	{
		FCertifiedRoles.insert(Index, ARole);
		if (Index < FCerts.getCount())
		{
			FCerts.insert(Index, null);
		}
	}
	
	/**
	 * Frees the role before removing it; FCerts is shifted to match.
	 */
	public final void delete(int Index)
	{
		if (Index < 0 || getCount() <= Index)
		{
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		}
		
		if (FCertifiedRoles.getItem(Index) != null)
			((TElXMLCertifiedRoleV2) FCertifiedRoles.getItem(Index)).Free();
		FCertifiedRoles.removeAt(Index);
		// Only an existing cache slot is freed and removed; an index beyond the cache needs no
		// change there.
		if (Index < FCerts.getCount())
		{
			if (FCerts.getItem(Index) != null)
			{
				((TElX509Certificate) FCerts.getItem(Index)).Free();
			}
			FCerts.removeAt(Index);
		}
	}
	
	public void clear()
	{
		int i = 0;
		if (FCertifiedRoles != null)
		{
			// Each role is freed and its slot nulled before the list is emptied.
			for (i = 0; i <= FCertifiedRoles.getCount() - 1; i++)
			{
				if (FCertifiedRoles.getItem(i) != null)
					((TElXMLCertifiedRoleV2) FCertifiedRoles.getItem(i)).Free();
				FCertifiedRoles.setItem(i, null);
			}
			
			FCertifiedRoles.clear();
		}
		
		if (FCerts != null)
		{
			for (i = 0; i <= FCerts.getCount() - 1; i++)
			{
				if (FCerts.getItem(i) != null)
				{
					((TElX509Certificate) FCerts.getItem(i)).Free();
					FCerts.setItem(i, null);
				}
				
			}
			
			FCerts.clear();
		}
		
	}
	public static void fpc_init_typed_consts_helper()
	{
	}
}
