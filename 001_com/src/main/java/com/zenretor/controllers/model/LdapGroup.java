/*
 * Describes a directory group, with fluent setters that return this for chaining.
 */
package com.zenretor.controllers.model;

import java.util.ArrayList;
import java.util.List;

public class LdapGroup {
  
  public String name;
  public Integer memberCount;
  public List<String> memberDns;
  public String dn;
  public String guid;
  
  public LdapGroup name(String name) {
    this.name = name;
    return this;
  }
  public LdapGroup memberCount(Integer memberCount) {
    this.memberCount = memberCount;
    return this;
  }
  public LdapGroup memberDns(List<String> memberDns) {
    this.memberDns = memberDns;
    return this;
  }
  /**
   * Appends one member DN and creates the list on first use. A list passed to memberDns is
   * appended to in place, so it must be modifiable. memberCount is not changed here.
   */
  public LdapGroup memberDn(String memberDn) {
    if (this.memberDns==null) {
      this.memberDns = new ArrayList<>();
    }
    this.memberDns.add(memberDn);
    return this;
  }
  public LdapGroup dn(String dn) {
    this.dn = dn;
    return this;
  }
  public LdapGroup guid(String guid) {
    this.guid = guid;
    return this;
  }
  
}
