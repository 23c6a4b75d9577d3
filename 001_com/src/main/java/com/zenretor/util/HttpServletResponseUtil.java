/*
 * Maps HTTP status codes to the names of the HttpServletResponse SC_ constants; the map is built
 * once, by reflection, at class load.
 */
package com.zenretor.util;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class HttpServletResponseUtil {
  
  static Map<Integer, String> statusNames = getStatusNames();
  
  private static Map<Integer, String> getStatusNames() {
    Map<Integer, String> statusNames = new HashMap<>();
    
    for (Field field : HttpServletResponse.class.getDeclaredFields()) {
      String fieldName = field.getName();
      if (fieldName.startsWith("SC_")) {
        try {
          Integer code = (Integer) field.get(null);
          // SC_NOT_FOUND maps 404 to "NOT_FOUND". When two constants share a code, the one visited
          // last wins, and reflection gives no fixed field order.
          statusNames.put(code, fieldName.substring(3));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }
    
    return statusNames;
  }
  
  /**
   * Null for a code with no constant.
   */
  public static String getStatusName(int statusCode) {
    return statusNames.get(statusCode);
  }

}
