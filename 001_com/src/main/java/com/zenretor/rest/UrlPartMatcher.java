package com.zenretor.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/** matches one segment of a request path against one segment of a route */
public abstract class UrlPartMatcher {

  public abstract boolean matches(String requestPiece, Map<String,String> urlVariables);

  /**
   * Splits the route on '/' like RequestContext.getChoppedPath does, so empty segments disappear.
   * A segment "{name}" matches any piece and stores it as url variable name; any other segment
   * must match literally.
   */
  public static List<UrlPartMatcher> buildUrlPartMatchers(String route) {
    List<UrlPartMatcher> urlPartMatchers = new ArrayList<>();
    StringTokenizer tokenizer = new StringTokenizer(route, "/");
    while (tokenizer.hasMoreTokens()) {
      String urlPart = tokenizer.nextToken();
      if (urlPart.startsWith("{") && urlPart.endsWith("}")) {
        urlPartMatchers.add(new UrlPartMatcherVariable(urlPart.substring(1, urlPart.length()-1)));
      } else {
        urlPartMatchers.add(new UrlPartMatcherStatic(urlPart));
      }
    }
    return urlPartMatchers;
  }
}
