/*
 * Gathers the system settings shown to an administrator: the inherited public fields plus mode,
 * server and database names, build information, and lists of admin and regular users. Callers fill
 * the user lists and About through chainable setters. They call init with a Dependencies that
 * holds a Configuration to copy the settings in.
 */
package com.zenretor.controllers.model;

import com.zenretor.Configuration;
import com.zenretor.Zenretor;
import com.zenretor.model.User;
import com.zenretor.workflow.api.Dependencies;

import java.util.List;

public class AdminSystemConfiguration extends SystemConfiguration {


  public String mode;
  public String serverName;
  public String dbName;
  public About about;

  public List<User> systemAdmins;
  public List<User> systemUsers;

  /**
   * These setters return this, so a caller can chain them, e.g. new
   * AdminSystemConfiguration().about(a).systemAdmins(x).
   */
  public AdminSystemConfiguration about(About about) {
    this.about = about;
    return this;
  }

  public AdminSystemConfiguration systemAdmins(List<User> systemAdmins) {
    this.systemAdmins = systemAdmins;
    return this;
  }

  public AdminSystemConfiguration systemUsers(List<User> systemUsers) {
    this.systemUsers = systemUsers;
    return this;
  }

  /**
   * Requires a Configuration among the dependencies; dbName comes from the global Zenretor.db, not
   * from the configuration.
   */
  public void init(Dependencies dependencies) {
    Configuration configuration  = dependencies.get(Configuration.class);
    // registrationEnabled, authenticationProviders, baseUrl, mailDomain and recipientMailDomain
    // are not declared here and come from SystemConfiguration. The first two are read from the
    // on-premise section of the configuration.
    this.registrationEnabled = configuration.getOnpremiseConfig().isRegistrationEnabled();
    this.authenticationProviders = configuration.getOnpremiseConfig().getAuthenticationProviders();
    this.baseUrl = configuration.getBaseUrl();

    this.mode = configuration.getMode();
    this.serverName = configuration.getServerName();
    this.dbName = Zenretor.db.getName();
    this.mailDomain = configuration.getMailDomain();
    this.recipientMailDomain = configuration.getRecipientMailDomain();
  }

}
