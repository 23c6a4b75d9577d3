/*
 * Carries a directory user's dn, GUID, principal name and SAM account name under the type name
 * activeDirectory. An instance is built empty and filled through setters or chained fluent
 * methods, or copied from an LdapUser; the GUID serves as its unique id.
 */
package com.zenretor.ldap;

import com.zenretor.controllers.model.LdapUser;
import com.zenretor.workflow.api.json.TypeName;

@TypeName("activeDirectory")
public class ADUserInfo extends LdapUserInfo {

  private String dn;
  private String guid;
  private String principal;
  private String samAccountName;

  public ADUserInfo() {
  }

  /**
   * The model's principalName lands in principal. All four values are copied as they stand, nulls
   * included.
   */
  public ADUserInfo(LdapUser ldapUser) {
    this.dn = ldapUser.dn;
    this.guid = ldapUser.guid;
    this.principal = ldapUser.principalName;
    this.samAccountName = ldapUser.samAccountName;
  }

  /**
   * Only guid counts, so the id stays null until guid is set, whatever the other fields hold.
   */
  @Override
  public String getUniqueId() {
    return guid;
  }

  public String getDn() { return dn; }

  public ADUserInfo dn(String dn) {
    this.dn = dn;
    return this;
  }

  public void setDn( String dn ) { this.dn = dn; }
  public String getGuid() { return guid; }
  public void setGuid( String guid ) { this.guid = guid;}
  public ADUserInfo guid(String guid) {
    this.guid = guid;
    return this;
  }

  public String getPrincipal() { return principal; }
  public void setPrincipal( String principal ) { this.principal = principal; }
  public ADUserInfo principal(String principal) {
    this.principal = principal;
    return this;
  }

  public String getSamAccountName() { return samAccountName; }
  public void setSamAccountName( String samAccountName ) { this.samAccountName = samAccountName; }
  public ADUserInfo samAccountName(String samAccountName) {
    this.samAccountName = samAccountName;
    return this;
  }


}
