/*
 * Pairs a reset code with the time it was sent, both set through chained setters returning this.
 */
package com.zenretor.model;

import org.joda.time.LocalDateTime;

public class PasswordReset {

  public String code;
  public LocalDateTime sent;
  
  public PasswordReset code(String code) {
    this.code = code;
    return this;
  }
  public PasswordReset sent(LocalDateTime sent) {
    this.sent = sent;
    return this;
  }
}
