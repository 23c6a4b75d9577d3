/*
 * Unchecked exception raised when the LDAP connection, naming contexts or schema types cannot be
 * set up.
 */
package com.zenretor.ldap;

public class LdapInitializationException extends RuntimeException {

  public LdapInitializationException(String message, Throwable t) {
    super(message, t);
  }

  public LdapInitializationException(String message) {
    super(message);
  }

}
