/*
 * Decodes and encodes query-string text as UTF-8 form encoding and passes null through as null.
 * For example, "a b&c" encodes to "a+b%26c", and decoding turns "+" back into a space.
 */
package com.zenretor.rest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class UrlEncoding {
  
  public static String decodeQueryString(String queryString) {
    try {
      return queryString==null ? null : URLDecoder.decode(queryString, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Java always supports UTF-8, so in practice this branch does not run.
      throw new RuntimeException("Unsupported encoding UTF-8: "+e.getMessage(), e);
    }
  }

  public static String encodeQueryString(String queryString) {
    try {
      return queryString==null ? null : URLEncoder.encode(queryString, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("Unsupported encoding UTF-8: "+e.getMessage(), e);
    }
  }

}
