package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * Maps RDN attribute OIDs to the descriptors used in the string form of a distinguished name
 * (X509IssuerName, X509SubjectName), as RFC 4514 names them. An attribute with order -1 has no
 * fixed place; with the reverse flag set such attributes are written last first, as RFC 4514
 * writes a name.
 */
public class TElXMLDescriptorMap extends TObject
{
	protected byte[][] FOIDs;
	protected String[] FDescriptors;
	protected int[] FOrders;
	protected String FSeparator;
	protected boolean FReverseOrder;

	public TElXMLDescriptorMap()
	{
		super();
		FSeparator = ",";
		FReverseOrder = true;
		// FDescriptors and the OID strings below are parallel arrays: entry i of one names entry i
		// of the other. Edit both together and keep their lengths equal.
		FDescriptors = new String[] { "CN", "L", "ST", "O", "OU", "C", "STREET", "DC", "UID", "E", "SERIALNUMBER", "T", "SN", "GIVENNAME" };
		String[] oids = new String[] { "2.5.4.3", "2.5.4.7", "2.5.4.8", "2.5.4.10", "2.5.4.11", "2.5.4.6", "2.5.4.9", "0.9.2342.19200300.100.1.25", "0.9.2342.19200300.100.1.1", "1.2.840.113549.1.9.1", "2.5.4.5", "2.5.4.12", "2.5.4.4", "2.5.4.42" };
		FOIDs = new byte[oids.length][];
		FOrders = new int[oids.length];
		for (int i = 0; i <= oids.length - 1; i++)
		{
			FOIDs[i] = SBStrUtils.strToOID(oids[i]);
			// Every attribute starts with order -1, that is, no fixed place.
			FOrders[i] = -1;
		}
	}

	protected final int indexOfOID(byte[] OID)
	{
		int result = -1;
		for (int i = 0; i <= FOIDs.length - 1; i++)
		{
			// OIDs are compared as encoded bytes, and the first match wins.
			if (SBUtils.compareMem(FOIDs[i], OID))
			{
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * The descriptor for OID, or an empty string when the map has none.
	 */
	public final String findDescriptor(byte[] OID)
	{
		String result = "";
		int i = indexOfOID(OID);
		if (i >= 0)
		{
			result = FDescriptors[i];
		}
		return result;
	}

	/**
	 * The OID for a descriptor, matched without regard to case; an empty array when unknown.
	 */
	public final byte[] findOID(String Descriptor)
	{
		byte[] result = new byte[0];
		for (int i = 0; i <= FDescriptors.length - 1; i++)
		{
			if (FDescriptors[i].equalsIgnoreCase(Descriptor))
			{
				// A copy is returned, so a caller cannot change the map's own OID.
				result = SBUtils.cloneArray(FOIDs[i]);
				break;
			}
		}
		return result;
	}

	public final int getOrder(byte[] OID)
	{
		// An unknown OID also gives -1, the same as a known OID without a fixed place.
		int result = -1;
		int i = indexOfOID(OID);
		if (i >= 0)
		{
			result = FOrders[i];
		}
		return result;
	}

	public String getSeparator()
	{
		String result = "";
		result = FSeparator;
		return result;
	}

	public boolean getReverseOrder()
	{
		boolean result = false;
		result = FReverseOrder;
		return result;
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
