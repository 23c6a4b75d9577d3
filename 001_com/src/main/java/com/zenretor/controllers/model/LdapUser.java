/*
 * Describes a directory user, filled through fluent setters that return this. isValid reports
 * whether the four identifying fields are all present, and toString renders every field on one
 * line.
 */
package com.zenretor.controllers.model;

public class LdapUser {
  
  public String name;
  public String givenName;
  public String surname;
  public String emailAddress;
  public String dn;
  public String guid;
  public String samAccountName;
  public String principalName;
  
  @Override
  public String toString() {
    // Null fields print as the text null, because StringBuilder.append writes null that way. The
    // email address is labelled mail.
    StringBuilder s = new StringBuilder();
    s.append("{ guid=").append(guid);
    s.append(" name=").append(name);
    s.append(" givenName=").append(givenName);
    s.append(" surname=").append(surname);
    s.append(" mail=").append(emailAddress);
    s.append(" dn=").append(dn);
    s.append(" SAM=").append(samAccountName);
    s.append(" principal=").append(principalName).append(" }");
    return s.toString();
  }
  
  /**
   * Valid only when guid, dn, samAccountName and emailAddress are all non-null; name, givenName,
   * surname and principalName may be missing. Empty strings still count as present.
   */
  public boolean isValid() {
    return guid!=null &&
      dn!=null &&
      samAccountName!=null &&
      emailAddress!=null;
  }

  public LdapUser name(String name) {
    this.name = name;
    return this;
  }
  public LdapUser givenName(String givenName) {
    this.givenName = givenName;
    return this;
  }
  public LdapUser surname(String surname) {
    this.surname = surname;
    return this;
  }
  public LdapUser emailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
    return this;
  }
  public LdapUser dn(String dn) {
    this.dn = dn;
    return this;
  }
  public LdapUser guid(String guid) {
    this.guid = guid;
    return this;
  }
  public LdapUser samAccountName(String samAccountName) {
    this.samAccountName = samAccountName;
    return this;
  }
  public LdapUser principalName(String principalName) {
    this.principalName = principalName;
    return this;
  }
}
