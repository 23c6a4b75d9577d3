/*
 * Carries the data submitted to register a new account: credentials, personal and organisation
 * details, and locale and preference settings, on top of the email address held by
 * UserMailAddress. Each field is public and can be set directly or through the chainable setters,
 * which assign one field and return the same instance. A request can therefore be built in one
 * expression, in any order of calls.
 */
package com.zenretor.controllers.model;

public class RegistrationRequest extends UserMailAddress {
  public String password;
  public String firstName;
  public String lastName;
  public String phone;
  public String organizationName;
  public String color;
  /**
   * Boxed so that an unset choice stays null and can be told apart from an explicit false.
   */
  public Boolean newsletter;
  public String country;
  public String language;
  public String edition;
  public String timeZone;
  public String industry;

  public RegistrationRequest password(String password) {
    this.password = password;
    return this;
  }

  public RegistrationRequest firstName(String firstName) {
    this.firstName = firstName;
    return this;
  }

  public RegistrationRequest lastName(String lastName) {
    this.lastName = lastName;
    return this;
  }

  public RegistrationRequest phone(String phone) {
    this.phone = phone;
    return this;
  }

  public RegistrationRequest organizationName(String organizationName) {
    this.organizationName = organizationName;
    return this;
  }

  public RegistrationRequest color(String color) {
    this.color = color;
    return this;
  }

  public RegistrationRequest newsletter(Boolean newsletter) {
    this.newsletter = newsletter;
    return this;
  }

  public RegistrationRequest country(String country) {
    this.country = country;
    return this;
  }

  public RegistrationRequest language(String language) {
    this.language = language;
    return this;
  }

  /**
   * Overridden with the narrower return type so that chaining can go on with this class's setters
   * after the email, e.g. new RegistrationRequest().emailAddress(a).password(b) compiles only
   * because this returns RegistrationRequest.
   */
  @Override
  public RegistrationRequest emailAddress(String mailAddress) {
    this.emailAddress = mailAddress;
    return this;
  }

  public RegistrationRequest edition(String edition) {
    this.edition = edition;
    return this;
  }

  public RegistrationRequest timeZone(String timeZone) {
    this.timeZone = timeZone;
    return this;
  }

  public RegistrationRequest industry(String industry) {
    this.industry = industry;
    return this;
  }
}
