package com.zenretor.rest;

import java.util.Map;

public class UrlPartMatcherVariable extends UrlPartMatcher {

  protected String variableName;

  public UrlPartMatcherVariable(String variableName) {
    this.variableName = variableName;
  }

  @Override
  public boolean matches(String requestPiece, Map<String,String> urlVariables) {
    urlVariables.put(variableName, requestPiece);
    return true;
  }
}
