/*
 * Holds a directory group's dn and GUID under the type name activeDirectory, and uses the GUID as
 * the group's unique id.
 */
package com.zenretor.ldap;

import com.zenretor.controllers.model.LdapGroup;
import com.zenretor.workflow.api.json.TypeName;

@TypeName("activeDirectory")
public class ADGroupInfo extends LdapGroupInfo {

  private String dn;
  private String guid;

  public ADGroupInfo() {
  }

  /**
   * Copies dn and guid from the controller model as they stand, nulls included.
   */
  public ADGroupInfo(LdapGroup ldapGroup) {
    this.dn = ldapGroup.dn;
    this.guid = ldapGroup.guid;
  }

  /**
   * Identity rests on guid alone, so two instances with the same guid but different dn share one
   * id.
   */
  @Override
  public String getUniqueId() {
    return guid;
  }

  public String getDn() { return dn; }

  public void setDn( String dn ) { this.dn = dn; }
  public ADGroupInfo dn( String dn ) {
    this.dn = dn;
    return this;
  }

  public String getGuid() { return guid; }
  public void setGuid( String guid ) { this.guid = guid; }
  public ADGroupInfo guid( String guid ) {
    this.guid = guid;
    return this;
  }
}
