/*
 * Holds the platform settings for the SMTP server, platform host, mailing JMX, Quartz job store
 * and database connection as one value object. The public constructor passes every value to
 * setAll, and the getters then expose them read-only; platformHost is the only field that also has
 * its own setter. Subclasses can use the protected no-arg constructor and then fill the fields
 * through setAll or setPlatformHost.
 */
package com.zenvolor.util.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zenvolor.util.UrlUtil;

/**
 * Unknown JSON fields are skipped rather than failing the read, so input that carries extra
 * settings still maps onto this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlatformPropertiesExchange extends AbstractExchangeObject {

  private String smtpServerHost;

  private String smtpServerSenderEmailAddress;

  private String smtpServerUsername;

  private String smtpServerPassword;

  /**
   * A plain int, so it reads 0 when the object was built through the no-arg constructor and never
   * filled.
   */
  private int smtpServerPort;

  private boolean smtpServerSecure;

  private boolean isEmailTestSystem;

  private String platformHost;

  private boolean enableMailingServiceJmx;

  private int mailingServiceJmxPort;

  private boolean usePersistentQuartzJobStore;

  private String databaseDriverClass;

  private String databaseUrl;

  private String databaseUsername;

  private String databasePassword;

  private String databaseDialect;

  /**
   * The sixteen arguments are positional and of repeated types, several Strings, two ints and
   * several booleans, so swapping two of them compiles but stores the values under the wrong
   * settings.
   */
  public PlatformPropertiesExchange(String smtpServerHost, String smtpServerSenderEmailAddress,
          String smtpServerUsername, String smtpServerPassword, int smtpServerPort,
          boolean smtpServerSecure, boolean isEmailTestSystem, String platformHost,
          boolean enableMailingServiceJmx, int mailingServiceJmxPort,
          boolean usePersistentQuartzJobStore, String databaseDriverClass, String databaseUrl,
          String databaseUsername, String databasePassword, String databaseDialect) {
    this.setAll(smtpServerHost, smtpServerSenderEmailAddress, smtpServerUsername,
            smtpServerPassword, smtpServerPort, smtpServerSecure, isEmailTestSystem, platformHost,
            enableMailingServiceJmx, mailingServiceJmxPort, usePersistentQuartzJobStore,
            databaseDriverClass, databaseUrl, databaseUsername, databasePassword, databaseDialect);
  }

  /**
   * Assigns every field in one call and checks nothing, so nulls and any int values are stored as
   * given.
   */
  protected void setAll(String smtpServerHost, String smtpServerSenderEmailAddress,
          String smtpServerUsername, String smtpServerPassword, int smtpServerPort,
          boolean smtpServerSecure, boolean isEmailTestSystem, String platformHost,
          boolean enableMailingServiceJmx, int mailingServiceJmxPort,
          boolean usePersistentQuartzJobStore, String databaseDriverClass, String databaseUrl,
          String databaseUsername, String databasePassword, String databaseDialect) {
    this.smtpServerHost = smtpServerHost;
    this.smtpServerSenderEmailAddress = smtpServerSenderEmailAddress;
    this.smtpServerUsername = smtpServerUsername;
    this.smtpServerPassword = smtpServerPassword;
    this.smtpServerPort = smtpServerPort;
    this.smtpServerSecure = smtpServerSecure;
    this.isEmailTestSystem = isEmailTestSystem;
    this.platformHost = platformHost;
    this.enableMailingServiceJmx = enableMailingServiceJmx;
    this.mailingServiceJmxPort = mailingServiceJmxPort;
    this.usePersistentQuartzJobStore = usePersistentQuartzJobStore;
    this.databaseDriverClass = databaseDriverClass;
    this.databaseUrl = databaseUrl;
    this.databaseUsername = databaseUsername;
    this.databasePassword = databasePassword;
    this.databaseDialect = databaseDialect;
  }

  /**
   * Leaves all fields at their Java defaults, null, 0 or false, until setAll or setPlatformHost
   * fills them.
   */
  protected PlatformPropertiesExchange() {
  }

  public String getDatabaseDriverClass() {
    return this.databaseDriverClass;
  }

  public String getDatabaseUrl() {
    return this.databaseUrl;
  }

  public String getDatabaseUsername() {
    return this.databaseUsername;
  }

  public String getDatabasePassword() {
    return this.databasePassword;
  }

  public String getDatabaseDialect() {
    return this.databaseDialect;
  }

  protected void setPlatformHost(String platformHost) {
    this.platformHost = platformHost;
  }

  public String getPlatformHost() {
    return this.platformHost;
  }

  /**
   * Derived on each call rather than stored, so it always follows the current platformHost; what
   * it returns for a host with no port, or for a null host, is decided by UrlUtil.getServerPort.
   */
  public String getPlatformPort() {
    return UrlUtil.getServerPort(getPlatformHost());
  }

  public boolean isSmtpServerSecure() {
    return this.smtpServerSecure;
  }

  public int getSmtpServerPort() {
    return this.smtpServerPort;
  }

  public String getSmtpServerPassword() {
    return this.smtpServerPassword;
  }

  public String getSmtpServerUsername() {
    return this.smtpServerUsername;
  }

  public String getSmtpServerSenderEmailAddress() {
    return this.smtpServerSenderEmailAddress;
  }

  public String getSmtpServerHost() {
    return this.smtpServerHost;
  }

  public boolean isEmailTestSystem() {
    return this.isEmailTestSystem;
  }

  public boolean isUsePersistentQuartzJobStore() {
    return this.usePersistentQuartzJobStore;
  }

  public boolean isEnableMailingServiceJmx() {
    return this.enableMailingServiceJmx;
  }

  public int getMailingServiceJmxPort() {
    return this.mailingServiceJmxPort;
  }
}
