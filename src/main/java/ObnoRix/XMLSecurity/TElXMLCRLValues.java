/*
 * Adds CRL handling to the encapsulated PKI data list. addCRL serializes a CRL and stores the
 * bytes as an encapsulated CRL value. getCRL parses the stored bytes back into a CRL object on
 * first request and caches it. FCRLs is that cache, aligned by index with the base list; it may be
 * shorter than the list and is padded with nulls on demand. Cached CRL objects belong to this list
 * and are freed by clear and Destroy.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBCRL;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAbstractCRL;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.system;

public class TElXMLCRLValues
  extends TElXMLEncapsulatedPKIDataList
{
  /**
   * Index-aligned cache of parsed CRLs; a null slot means the entry has not been parsed yet.
   */
  protected ArrayList FCRLs = new ArrayList();
  
  public final TElAbstractCRL getCRL(int Index)
  {
    TElAbstractCRL result = null;
    TElXMLEncapsulatedPKIData PKIData = null;
    TElAbstractCRL CRL = null;
    // Bounds come from the base list's count, not from the cache, which can lag behind it.
    if (Index < 0 || getCount() <= Index) {
      throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
    }
    if (FCRLs.getCount() <= Index) {
      // Pads the cache so Index is addressable; with 1 cached slot and Index 3, three nulls are
      // added and the cache count becomes 4.
      while (FCRLs.getCount() <= Index) {
        FCRLs.add(null);
      }
    }
    result = (TElAbstractCRL)FCRLs.getItem(Index);
    if (result == null)
    {
      // CRL objects are parsed lazily from the encapsulated data and cached
      PKIData = getPKIData(Index);
      CRL = SBCRL.crlObjectFactory().createDefaultCRLObject();
      try
      {
        CRL.loadFromBuffer(PKIData.getData());
        FCRLs.setItem(Index, CRL);
        result = CRL;
      }
      catch (Throwable e)
      {
        // On a parse failure the new CRL object is freed and the error rethrown; the slot stays
        // null, so a later call parses again.
        Object[] localObject = new Object[1];
        localObject[0] = CRL;
        SBUtils.freeAndNil(localObject);
        CRL = (TElAbstractCRL)localObject[0];
        throw e;
      }
    }
    return result;
  }
  
  @Override
  public void Destroy()
  {
    // clear frees the cached CRLs before the cache list itself is released.
    clear();
    Object[] localObject = new Object[1];
    localObject[0] = FCRLs;
    SBUtils.freeAndNil(localObject);
    FCRLs = ((ArrayList)localObject[0]);
    super.Destroy();
  }
  
  public final int addCRL(TElAbstractCRL ACRL, short AXAdESVersion)
  {
    byte[] Buf = new byte[0];
    int result = 0;
    TElXMLEncapsulatedCRLValue PKIData = null;
    int Size = 0;
    try
    {
      // first call only queries the required buffer size
      Size = 0;
      int[] arrayOfInt = new int[1];
      arrayOfInt[0] = Size;
      ACRL.saveToBuffer(Buf, arrayOfInt);
      Size = arrayOfInt[0];
      // Sizes the buffer to the length reported by the first call, and the later resize trims it
      // to what was actually written.
      Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
      int[] arrayOfInt1 = new int[1];
      arrayOfInt1[0] = Size;
      ACRL.saveToBuffer(Buf, arrayOfInt1);
      Size = arrayOfInt1[0];
      Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
      PKIData = new TElXMLEncapsulatedCRLValue(AXAdESVersion);
      PKIData.setData(Buf);
      // Any version other than 1 sets the value's encoding to code 1; at version 1 the encoding is
      // left as constructed.
      if (AXAdESVersion != 1) {
        PKIData.setEncoding((short)1);
      }
      // Only the encoded bytes are stored and ACRL is not kept, so the caller still owns it;
      // getCRL later builds its own parsed copy.
      result = add(PKIData);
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
    return result;
  }
  
  @Override
  public void clear()
  {
    int i = 0;
    super.clear();
    // The null check lets clear run even after FCRLs has been released.
    if (FCRLs != null)
    {
      int j = FCRLs.getCount() - 1;
      for (i = 0; i <= j; i++)
      {
        if (FCRLs.getItem(i) != null)
        {
          ((TElAbstractCRL)FCRLs.getItem(i)).Free();
          FCRLs.setItem(i, null);
        }
      }
      ((java.util.ArrayList)FCRLs).clear();
    }
  }
  
  public static void fpc_init_typed_consts_helper() {}
  
  static
  {
    fpc_init_typed_consts_helper();
  }
}
