package com.zenretor.util;

public class ObjectUtil {

  /** false when a is null, even if b is null too */
  public static boolean equalsAndNotNull(Object a, Object b) {
    return a!=null && a.equals(b);
  }

  public static boolean equalsOrBothNull(Object a, Object b) {
    return a!=null ? a.equals(b) : b==null;
  }
}
