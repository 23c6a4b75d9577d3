/*
 * Null-safe equality: two nulls are equal; otherwise the first object's equals decides.
 */
package com.zenretor.util;

public class EqualsUtil {
  
  public static boolean isEqualNull(Object object1,Object object2) {
    return object1==null ? object2==null : object1.equals(object2);
  }

}
