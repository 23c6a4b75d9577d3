package com.zenretor.ldap;

/**
 * Active Directory objectGUID values: the 16 raw bytes are stored with the first three groups in
 * little-endian order, so the dashed text form swaps them.
 */
public class ObjectGUIDTools {

  /** byte positions of the 16 bytes in the text form xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx */
  private static final int[] DASHED_ORDER = {3, 2, 1, 0, -1, 5, 4, -1, 7, 6, -1, 8, 9, -1, 10, 11, 12, 13, 14, 15};

  /** null for a missing value */
  public static String convertToDashedString(byte[] objectGUID) {
    if (objectGUID==null) {
      return null;
    }
    if (objectGUID.length!=16) {
      throw new IllegalArgumentException("An objectGUID has 16 bytes, not "+objectGUID.length);
    }
    StringBuilder dashed = new StringBuilder();
    for (int position: DASHED_ORDER) {
      if (position<0) {
        dashed.append('-');
      } else {
        dashed.append(String.format("%02x", objectGUID[position] & 0xff));
      }
    }
    return dashed.toString();
  }

  /** the name Active Directory resolves to the object with this GUID, e.g. &lt;GUID=...&gt; */
  public static String createGUIDBindingString(String dashedGuid) {
    return "<GUID="+dashedGuid+">";
  }
}
