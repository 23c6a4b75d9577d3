/*
 * Hands out an LdapConnector for a configuration. In test mode it returns the preset connector
 * instead, which is null if none was given; brew does nothing.
 */
package com.zenretor.ldap;

import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;

public class LdapConnectionFactory implements Brewable {

  private boolean testMode = false;
  private LdapConnector testLdapConnector;

  @Override
  public void brew( Brewery brewery ) {
  }

  public LdapConnector createLdapConnector( LdapConfiguration ldapConfiguration){
    // In test mode the configuration is ignored and every call returns the same instance.
    if (testMode) {
      return  testLdapConnector;
    }
    return new LdapConnector(ldapConfiguration);
  }

  public LdapConnectionFactory testMode( boolean isTestMode ) {
    this.testMode = isTestMode;
    return this;
  }

  public LdapConnectionFactory testLdapConnector( LdapConnector ldapConnector) {
    this.testLdapConnector = ldapConnector;
    return this;
  }


}
