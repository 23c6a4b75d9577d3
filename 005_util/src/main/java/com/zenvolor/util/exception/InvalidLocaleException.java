package com.zenvolor.util.exception;

import java.util.Locale;

/**
 * A locale, or the text naming one, that is not valid.
 */
public class InvalidLocaleException extends Exception {

  private static final long serialVersionUID = -4512932283017664580L;

  /**
   * @param locale
   *            the invalid locale, or null if the text did not give one
   * @param reason
   *            why it is not valid
   */
  public InvalidLocaleException(final Locale locale, final String reason) {
    super(locale == null ? reason : "Invalid locale '" + locale + "': " + reason);
  }
}
