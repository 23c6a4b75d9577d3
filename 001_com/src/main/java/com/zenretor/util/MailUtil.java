/*
 * Builds and checks javax.mail addresses: the address text is parsed by InternetAddress, and a
 * display name encoded as UTF-8 can be attached.
 */
package com.zenretor.util;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class MailUtil {
  
  public static InternetAddress createInternetAddress(String address) throws AddressException {
    return createInternetAddress(address, null);
  }

  /**
   * A null personal leaves the address without a display name; a malformed address throws
   * AddressException from the constructor.
   */
  public static InternetAddress createInternetAddress(String address, String personal) throws AddressException {
    InternetAddress internetAddress = new InternetAddress(address);
    if (personal != null) {
      try {
        internetAddress.setPersonal(personal, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException("Unsupported encoding UTF-8: " + e.getMessage(), e);
      }
    }
    return internetAddress;
  }

  /**
   * An address counts as valid only if the InternetAddress constructor accepts its text; a parse
   * failure returns false.
   */
  public static boolean isValidInternetAddress(String emailAddress) {
    try {
      new InternetAddress(emailAddress);
    } catch (AddressException e) {
      return false;
    }
    return true;
  }
}
