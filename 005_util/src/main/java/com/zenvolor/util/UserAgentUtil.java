package com.zenvolor.util;

/**
 * Tells browsers apart by their user agent string. Every check gives false for null.
 */
public class UserAgentUtil {

  private static boolean contains(final String userAgent, final String token) {
    return userAgent != null && userAgent.contains(token);
  }

  public static boolean isChrome(final String userAgent) {
    return (contains(userAgent, "Chrome/") || contains(userAgent, "CriOS/")) && !isOpera(userAgent)
        && !contains(userAgent, "Edg");
  }

  public static boolean isFirefox(final String userAgent) {
    return contains(userAgent, "Firefox/");
  }

  /**
   * A client that is no browser (browsers all start with "Mozilla/" or "Opera"), for example a
   * desktop or command line client fetching files.
   */
  public static boolean isThinClient(final String userAgent) {
    return userAgent != null && !userAgent.trim().isEmpty() && !userAgent.startsWith("Mozilla/")
        && !userAgent.startsWith("Opera");
  }

  public static boolean isIE6(final String userAgent) {
    return contains(userAgent, "MSIE 6.");
  }

  public static boolean isIE7(final String userAgent) {
    return contains(userAgent, "MSIE 7.");
  }

  public static boolean isIE8(final String userAgent) {
    return contains(userAgent, "MSIE 8.");
  }

  public static boolean isIE9(final String userAgent) {
    return contains(userAgent, "MSIE 9.");
  }

  public static boolean isIE10(final String userAgent) {
    return contains(userAgent, "MSIE 10.");
  }

  public static boolean isOpera(final String userAgent) {
    return contains(userAgent, "Opera") || contains(userAgent, "OPR/");
  }

  /**
   * Safari on any platform; Chrome and Opera also name Safari in their user agent and do not count.
   */
  public static boolean isSafari(final String userAgent) {
    return contains(userAgent, "Safari/") && !contains(userAgent, "Chrome/") && !contains(userAgent, "CriOS/")
        && !isOpera(userAgent);
  }

  public static boolean isSafari5Windows(final String userAgent) {
    return isSafari(userAgent) && contains(userAgent, "Windows") && contains(userAgent, "Version/5.");
  }
}
