package com.zenvolor.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for URL-specific operations.
 * Currently it provides methods for handling and querying frequently used
 * values from the servername used in a request. 
 * 
 *
 */
public class UrlUtil {
  
  /**
   * Returns the modelId of the model addressed within the given url for 
   * retrieving a model this service. 
   * 
   * @param url
   * @return
   */
  public static String parseModelIdOfUrl(final String url) {
    if (url == null) {
      return "";
    }
    // Takes the word characters after the last "model/", since the first group is greedy; e.g.
    // ".../model/abc123?x" gives "abc123".
    Pattern p = Pattern.compile("(.*)model/(\\w+)(.*)");
    Matcher m = p.matcher(url);
    if (m.matches()) {
      return m.group(2);
    } else {
      return "";
    }
  }   
  
  public static String getServerPort(final String serverName) {
    String port = "";
    try {
      // Returns an empty string for a malformed URL or one without an explicit port; otherwise a
      // string like ":8080".
      URL url = new URL(serverName);
      if (url.getPort() != -1) {
        port = ":" + url.getPort();
       }
    } catch (MalformedURLException e) {}
    return port;
  }

}
