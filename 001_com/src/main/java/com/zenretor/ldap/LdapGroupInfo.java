/*
 * Abstract group descriptor exposing a unique id; SUBCLASSES lists ADGroupInfo.
 */
package com.zenretor.ldap;

public abstract class LdapGroupInfo {
  public static final Class[] SUBCLASSES = new Class[]{ADGroupInfo.class};

  public abstract String getUniqueId();
}
