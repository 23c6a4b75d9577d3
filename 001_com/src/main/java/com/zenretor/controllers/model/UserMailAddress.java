/*
 * Carries one email address; the fluent setter returns this for chaining.
 */
package com.zenretor.controllers.model;

public class UserMailAddress {
  
  public String emailAddress;

  public UserMailAddress emailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
    return this;
  }
}
