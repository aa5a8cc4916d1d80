/*
 * Keeps an indexed list of CRL reference entries and builds new entries from CRL objects. addCRL
 * serializes a CRL into a byte buffer and digests those bytes. It copies the issuer, this-update
 * time and CRL number into a new TElXMLCRLRef and appends it through add. The list owns its
 * entries: delete, clear and Destroy free them, so an entry passed to add or insert should not be
 * freed elsewhere. Index accessors reject anything outside 0..count-1 with an EElXMLAdESError.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAbstractCRL;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElXMLCRLRefs extends TObject
{
  protected ArrayList FCRLRefs = new ArrayList();
  
  public final int getCount()
  {
    int i = 0;
    int result = FCRLRefs.getCount();
    return result;
  }
  
  public final TElXMLCRLRef getCRLRef(int Index)
  {
    TElXMLCRLRef result = null;
    // Valid indexes run from 0 to getCount()-1; with 3 entries, Index 3 or -1 throws.
    if (Index < 0 || getCount() <= Index) {
      throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
    }
    result = (TElXMLCRLRef)FCRLRefs.getItem(Index);
    return result;
  }
  
  @Override
  public void Destroy()
  {
    // Entries are freed through clear before the list object itself is released.
    clear();
    Object[] localObject = new Object[1];
    localObject[0] = FCRLRefs;
    SBUtils.freeAndNil(localObject);
    FCRLRefs = ((ArrayList)localObject[0]);
    super.Destroy();
  }
  
  public final int addCRL(TElAbstractCRL ACRL, short AXAdESVersion)
  {
    int i = 0;
    // Delegates with digest method code 1.
    int result = addCRL(ACRL, (short)1, AXAdESVersion);
    return result;
  }
  
  public final int addCRL(TElAbstractCRL ACRL, short DigestMethod, short AXAdESVersion)
  {
    byte[] Buf = new byte[0];
    int result = 0;
    TElXMLCRLRef CRLRef = null;
    int Size = 0;
    if (ACRL != null)
    {
      try
      {
        // first call only queries the required buffer size
        Size = 0;
        int[] arrayOfInt = new int[1];
        arrayOfInt[0] = Size;
        // Passing the empty buffer makes saveToBuffer report the needed length in arrayOfInt[0].
        ACRL.saveToBuffer(Buf, arrayOfInt);
        Size = arrayOfInt[0];
        // Sizes the buffer to the reported length so the second call has room to write the
        // encoding.
        Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
        int[] arrayOfInt1 = new int[1];
        arrayOfInt1[0] = Size;
        ACRL.saveToBuffer(Buf, arrayOfInt1);
        Size = arrayOfInt1[0];
        // Trims the buffer to the length the second call actually wrote, so the digest covers only
        // the encoded bytes.
        Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
        CRLRef = new TElXMLCRLRef(AXAdESVersion);
        CRLRef.getDigestAlgAndValue().setDigestMethod(SBXMLSec.digestMethodToURI(DigestMethod));
        // The digest is computed over the serialized CRL bytes with the same method whose URI is
        // stored on the line above.
        CRLRef.getDigestAlgAndValue().setDigestValue(SBXMLSec.calculateDigest(Buf, DigestMethod));
        CRLRef.getCRLIdentifier().setIssuer(SBXMLSec.formatRDN(ACRL.getIssuer()));
        CRLRef.getCRLIdentifier().setIssueTimeUTC(ACRL.getThisUpdate());
        CRLRef.getCRLIdentifier().setNumber(ACRL.getExtensions().getCRLNumber().getNumber());
        // If any step above throws, nothing is added and the exception propagates once the finally
        // block has released Buf.
        result = add(CRLRef);
        int i = 0;
      }
      finally
      {
        byte[][] arrayOfByte = new byte[1][];
        system.fpc_initialize_array_dynarr(arrayOfByte, 0);
        arrayOfByte[0] = Buf;
        SBUtils.releaseArray(arrayOfByte);
        Buf = arrayOfByte[0];
      }
    }
    else {
      // A null CRL adds nothing and returns 0xffffffff, which as a Java int is -1.
      result = 0xffffffff;
    }
    return result;
  }
  
  public final int add(TElXMLCRLRef ACRLRef)
  {
    int result = 0;
    if (ACRLRef == null) {
      // A null entry is refused with -1; otherwise the list's new index is returned.
      result = 0xffffffff;
    } else {
      result = FCRLRefs.add(ACRLRef);
    }
    return result;
  }
  
  public final void insert(int Index, TElXMLCRLRef ACRLRef)
  {
    // Passes Index and the entry straight to the list, with none of the checks that add and delete
    // make.
    FCRLRefs.insert(Index, ACRLRef);
  }
  
  public final void delete(int Index)
  {
    if (Index < 0 || getCount() <= Index) {
      throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
    }
    // The entry is freed before its slot is removed, so any reference a caller still holds is no
    // longer usable.
    if (FCRLRefs.getItem(Index) != null)
      ((TElXMLCRLRef)FCRLRefs.getItem(Index)).Free();
    FCRLRefs.removeAt(Index);
  }
  
  public final void clear()
  {
    int i = 0;
    int j = FCRLRefs.getCount() - 1;
    // Each non-null entry is freed and its slot nulled; the list is then emptied in one step.
    for (i = 0; i <= j; i++)
    {
      if (FCRLRefs.getItem(i) != null)
        ((TElXMLCRLRef)FCRLRefs.getItem(i)).Free();
      FCRLRefs.setItem(i, null);
    }
    ((java.util.ArrayList)FCRLRefs).clear();
  }
  
  public static void fpc_init_typed_consts_helper() {}
  
  static
  {
    fpc_init_typed_consts_helper();
  }
}
