/*
 * Joins the string forms of list elements with a separator, skipping nulls.
 */
package com.zenretor.util;

import java.util.List;

public class Strings {

  /**
   * A null list gives null and an empty list gives empty text; [a, null, b] with glue "," gives
   * "a,b".
   */
  public static String stitch(List<? extends Object> things, String glue) {
    if (things==null) return null;
    StringBuilder result = new StringBuilder();
    String activeGlue = null;
    for (Object thing: things) {
      if (thing!=null) {
        if (activeGlue==null) {
          result.append(thing.toString());
          activeGlue = glue;
        } else {
          result.append(activeGlue)
                .append(thing.toString());
        }
      }
    }
    return result.toString();
  }

}
