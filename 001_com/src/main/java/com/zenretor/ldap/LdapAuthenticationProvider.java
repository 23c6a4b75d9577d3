/*
 * Checks a mail address and password against an LDAP server with a simple bind, using a DN built
 * from a format template. It then loads the matching user from the user store. Missing input and
 * any bind failure both end in UnauthorizedException.
 */
package com.zenretor.ldap;

import com.zenretor.controllers.AuthenticationProvider;
import com.zenretor.model.User;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.workflow.impl.exceptions.UnauthorizedException;

import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapAuthenticationProvider implements AuthenticationProvider {
  private static final Logger log = LoggerFactory.getLogger(LdapAuthenticationProvider.class);
  private UserStore userStore;
  String ldapUrl;
  private String dnTemplate;

  /**
   * dnTemplate is a String.format pattern with one %s slot that receives the escaped mail address.
   */
  public LdapAuthenticationProvider(
    UserStore store,
    String ldapUrl,
    String dnTemplate) {

    this.userStore = store;
    this.ldapUrl = ldapUrl;
    this.dnTemplate = dnTemplate;

  }

  @Override
  public User authenticateAndGetUser(String mailAddress, String password) {
    // An empty password is rejected because an LDAP simple bind with an empty password is an
    // unauthenticated bind, which servers may accept without checking credentials.
    if (mailAddress == null || password == null || password.isEmpty()) {
      log.info("authentication failed: missing mail address or password");
      throw new UnauthorizedException();
    }
    try {
      String userDn = String.format(dnTemplate, Rdn.escapeValue(mailAddress));
      Properties authProperties = new Properties();
      authProperties.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
      authProperties.put("java.naming.provider.url", ldapUrl);
      authProperties.put("java.naming.security.authentication", "simple");
      authProperties.put("java.naming.security.principal", userDn);
      authProperties.put("java.naming.security.credentials", password);

      log.info(String.format("authenticate user ‘%s’ at %s",  userDn, ldapUrl));
      // Only the bind matters: creating the context throws NamingException on bad credentials, and
      // the context is closed right after that.
      InitialDirContext context = new InitialDirContext(authProperties);
      try {
        context.close();
      } catch (NamingException e) {
        log.info("closing directory context failed: " + e.getMessage());
      }
      // The lookup uses the raw, unescaped address and ignores case, and runs only after a
      // successful bind.
      return userStore.findByMailAddressIgnoreCase(mailAddress);

    } catch (NamingException e) {
      log.info("authentication failed: "+e.getMessage());
      throw new UnauthorizedException();
    }
  }
}
