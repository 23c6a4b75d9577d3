package com.zenretor.ldap;

/**
 * Stores information about an LDAP source.
 */
public abstract class LdapUserInfo {

  /**
   * Lists the concrete implementations of this type.
   */
  public final static Class[] SUBCLASSES = new Class[] { ADUserInfo.class };

  public abstract String getUniqueId();

}
