/*
 * Matches one URL path segment by exact, case-sensitive string equality.
 */
package com.zenretor.rest;

import java.util.Map;

public class UrlPartMatcherStatic extends UrlPartMatcher {
  
  protected String urlPart;

  public UrlPartMatcherStatic(String urlPart) {
    this.urlPart = urlPart;
  }
  
  @Override
  public boolean matches(String requestPiece, Map<String,String> urlVariables) {
    return urlPart.equals(requestPiece);
  }
}
