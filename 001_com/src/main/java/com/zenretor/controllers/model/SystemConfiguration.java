/*
 * Holds the system settings sent to clients and, in static fields, the asset hosts, mode flags and
 * font stylesheet locations that are derived once from the engine's Configuration. The instance
 * part is a plain chainable bean. The static part is filled by initConfigObjects, which reads the
 * mode, decides debug and tracking, and sets hosts and fonts accordingly. Every static field
 * except TRACKER_JS stays at its default until that method has run, so readers rely on it being
 * called first.
 */
package com.zenretor.controllers.model;

import com.zenretor.Configuration;
import com.zenretor.model.license.configuration.LicenseType;
import com.zenretor.product.engine.EngineDependencies;

import java.util.List;

public class SystemConfiguration {

  public String baseUrl;
  public String mailDomain;
  public String recipientMailDomain;
  public Boolean registrationEnabled;
  public List<String> authenticationProviders;
  public List<LicenseType> licenseTypes;

  public SystemConfiguration baseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
    return this;
  }

  public SystemConfiguration mailDomain(String mailDomain) {
    this.mailDomain = mailDomain;
    return this;
  }

  public SystemConfiguration recipientMailDomain(String recipientMailDomain) {
    this.recipientMailDomain = recipientMailDomain;
    return this;
  }

  /**
   * Takes a primitive boolean, so once this is called the boxed field can no longer be null.
   */
  public SystemConfiguration registrationEnabled(boolean registrationEnabled) {
    this.registrationEnabled = registrationEnabled;
    return this;
  }

  public SystemConfiguration authenticationProviders(List<String> authenticationProviders) {
    this.authenticationProviders = authenticationProviders;
    return this;
  }

  public SystemConfiguration licenseTypes(List<LicenseType> licenseTypes) {
    this.licenseTypes = licenseTypes;
    return this;
  }

  /*
   The following static fields point to the asset locations and are lazily initialized once.
  */
  public static String TRACKER_JS = "//d2zah9y47r7bi2.cloudfront.net/releases/current/tracker.js";
  public static String STATICS_HOST;
  public static String ZENVOLOR_HOST;
  public static String MODE;
  public static boolean DEBUG;
  public static boolean INCLUDE_TRACKING;

  public static String SOURCE_SANS_PRO;
  public static String ROBOTO_SLAB;

  /**
   * Guards initConfigObjects so that only the first call fills the static fields.
   */
  static boolean isInitialized = false;
  /**
   * Port of the development statics host, used only when DEBUG is true.
   */
  static int port = 8082;
  // host name used for the development asset and backend URLs
  static String hostName = "localhost";
  /**
   * Set from the first call to initConfigObjects; later calls leave it unchanged.
   */
  public static int devBackendPort;

  static final Object mutex = new Object();

  public static void initConfigObjects(int devBackendPort, EngineDependencies dependencies) {

    if(!isInitialized) {
      synchronized (mutex) {
        if(!isInitialized) {
          Configuration configuration = dependencies.get(Configuration.class);
          MODE = configuration.getMode();
          DEBUG = configuration.isModeDev() || configuration.getOnpremiseConfig().isDevelopment();
          INCLUDE_TRACKING = !configuration.isModeDev() && !configuration.isModeOnPremise();
          SystemConfiguration.devBackendPort = devBackendPort;
          if (DEBUG) {
            STATICS_HOST = "http://" + hostName + ":" + port;
            ZENVOLOR_HOST = "http://" + hostName + ":" + SystemConfiguration.devBackendPort;
          } else {
            STATICS_HOST = "";
            ZENVOLOR_HOST = "";
          }
          // On-premise installs get empty font locations so that no remote stylesheet is
          // referenced; all other modes use the hosted font stylesheets.
          if (configuration.isModeOnPremise()) {
            SOURCE_SANS_PRO = "";
            ROBOTO_SLAB = "";
          } else {
            SOURCE_SANS_PRO = "//fonts.googleapis.com/css?family=Source+Sans+Pro:400,400italic,600";
            ROBOTO_SLAB = "//fonts.googleapis.com/css?family=Roboto+Slab:100";
          }
          // Set last, inside the lock, so that the outer check only skips once every field above
          // has been assigned.
          isInitialized = true;
        }
      }
    }
  }
}
