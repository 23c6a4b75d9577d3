/*
 * Pairs a reset code with the new password. The setters return this, and the password setter's
 * parameter is named newPassword.
 */
package com.zenretor.controllers.model;

public class PasswordResetConfirmation {

  public String code;
  public String password;
  
  public PasswordResetConfirmation code(String code) {
    this.code = code;
    return this;
  }

  public PasswordResetConfirmation password(String newPassword) {
    this.password = newPassword;
    return this;
  }
}
