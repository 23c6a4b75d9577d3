/*
 * Builds the application's configuration as one layered Properties map and offers typed getters
 * over it. The constructor first finds and parses a license.xml, which fixes the mode unless the
 * builder names one. It then layers built-in defaults, the classpath resource for that mode,
 * builder values and "zenretor"-prefixed system properties, and each later layer overwrites
 * earlier keys. Next it expands ${name} references in place and derives a server name from the
 * base URL when none is set. Getters throw for absent required keys, and createEngineDependencies
 * publishes the configuration into static engine state.
 */
package com.zenretor;

import com.zenretor.controllers.DocsController;
import com.zenretor.controllers.model.About;
import com.zenretor.db.FileSystem;
import com.zenretor.model.timer.JobExecutor;
import com.zenretor.product.engine.EngineDependencies;
import com.zenretor.util.StringUtil;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.exceptions.Assert;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fields are public and mutable. Values written after the constructor returns skip variable
 * resolution and the server-name derivation.
 */
public class Configuration {

  static final private Logger log = LoggerFactory.getLogger(Configuration.class);

  /**
   * Shared by the system-property filter, the resolution loop and the per-class key builder. It
   * has no trailing dot, so it matches any key that begins with these letters.
   */
  public static final String CONFIGURATION_PROPERTY_PREFIX = "zenretor";
  private static final String ZENRETOR_DIR = ".zenretor";
  private static final String LICENSE_FILE_NAME = "license.xml";

  /**
   * The database name, base URL, server name and license location get no entry in
   * loadDefaultProperties. Their required getters throw unless a later layer supplies them; the
   * server name is the exception, because it is derived.
   */
  public static final String PROPERTY_DATABASE_NAME = "zenretor.mongodb.database";
  public static final String PROPERTY_DATABASE_SERVERS = "zenretor.mongodb.servers";
  public static final String PROPERTY_DATABASE_USERNAME = "zenretor.mongodb.username";
  public static final String PROPERTY_DATABASE_PASSWORD = "zenretor.mongodb.password";
  public static final String PROPERTY_DATABASE_AUTO_UNLOCK = "zenretor.mongodb.unlock";
  public static final String PROPERTY_DATABASE_SKIP_MIGRATIONS = "zenretor.db.skipmigration";
  public static final String PROPERTY_DATABASE_COMPATIBILITY_CHECK = "zenretor.db.compatibility.check";
  public static final String PROPERTY_JOB_ARCHIVE_LOGS = "zenretor.job.archive.logs";
  public static final String PROPERTY_JOB_CONSISTENCY = "zenretor.job.consistency";
  public static final String PROPERTY_JOB_DELETE_OLD_JOBS = "zenretor.job.delete.old.jobs";
  public static final String PROPERTY_JOB_BATCH_NOTIFICATIONS = "zenretor.job.batch.notifications";
  public static final String PROPERTY_JOB_LICENSE_REMINDER = "zenretor.job.license.reminder";
  public static final String PROPERTY_JOB_DELETE_OLD_WORKFLOW_INSTANCE_LOCKS = "zenretor.job.delete.old.workflowInstanceLocks";
  public static final String PROPERTY_MAIL_FROM = "zenretor.mail.from";
  public static final String PROPERTY_MAIL_REPLY_TO = "zenretor.mail.replyTo";
  public static final String PROPERTY_MAIL_DOMAIN = "zenretor.mail.domain";
  public static final String PROPERTY_MAIL_RECEIVER_DOMAIN = "zenretor.mail.receiver.domain";
  public static final String PROPERTY_SMTP_HOST = "zenretor.smtp.host";
  public static final String PROPERTY_SMTP_PORT = "zenretor.smtp.port";
  public static final String PROPERTY_SMTP_USER = "zenretor.smtp.user";
  public static final String PROPERTY_SMTP_PASSWORD = "zenretor.smtp.password";
  public static final String PROPERTY_SMTP_SSL = "zenretor.smtp.ssl";
  public static final String PROPERTY_SMTP_TLS = "zenretor.smtp.tls";
  public static final String PROPERTY_SMTP_MOCK = "zenretor.smtp.mock";

  public static final String PROPERTY_EXECUTOR_SYNCHRONOUS = "zenretor.executor.synchronous";
  public static final String PROPERTY_TEST_JOB_EXECUTOR = "zenretor.job.executor";

  public static final String PROPERTY_GRANDPA = "zenretor.grandpa";
  public static final String PROPERTY_BASE_URL = "zenretor.baseUrl";
  public static final String PROPERTY_SERVER_NAME = "zenretor.serverName";
  public static final String PROPERTY_CRASH_REPORT = "zenretor.crash.report";
  public static final String PROPERTY_LICENSE_LOCATION = "zenretor.license.location";
  public static final String PROPERTY_EXECUTION_THRESHOLD = "zenretor.execution.threshold";

  /**
   * Set by loadLicenseFile before any property layer is loaded, because the mode picks which
   * resource file loadPropertiesResourceForMode reads.
   */
  public String mode;
  /**
   * Holds the merged result of every layer. Keys are later iterated as Strings, so only String
   * keys and values should be put here.
   */
  public Properties properties = new Properties();
  /**
   * No code in this class assigns this field.
   */
  public JobExecutor jobExecutor;
  /**
   * Parsed from license.xml during construction. Its name is logged and its mode is the fallback
   * when the builder sets none.
   */
  public OnPremiseConfiguration onpremiseConfig;

  /**
   * Equivalent to new Builder().build(). The mode therefore always comes from the license, and
   * only defaults, the mode resource and system properties apply.
   */
  public Configuration() {
    this(new Builder());
  }

  protected Configuration(Builder builder) {
    // Runs first, so that everything created later, including the license parser, sees UTC as the
    // default zone.
    setJodaDefaultTimeZoneToUTC();
    // The license must be read before the mode resource, because it sets mode. With mode "test",
    // for example, the next load reads "zenretor-test.properties".
    loadLicenseFile(builder);
    loadDefaultProperties();
    // If this resource is missing from the classpath, construction fails, so every mode needs its
    // own "zenretor-<mode>.properties".
    loadPropertiesResourceForMode(); // must be loaded prior to builder properties and system properties
    // Builder values overwrite defaults and mode-resource entries for the same key.
    loadBuilderProperties(builder);
    // Runs after the builder step, so a prefixed system property beats a builder value for the
    // same key.
    loadSystemProperties();
    // Runs only after every layer is in place, so a ${...} reference can point to a key supplied
    // by any layer.
    resolveVariables();
    // The mode logged here is the final one, after any builder override of the license mode.
    log.info("name: "+onpremiseConfig.getName());
    log.info("mode: "+mode);
    log.info("version: "+ About.VERSION);
    log.info("build date: "+ About.BUILD_DATE);
  }

  /**
   * Changes the JVM-wide defaults for both Joda-Time and java.util. Every later default-zone date
   * computation in the process runs in UTC.
   */
  public static void setJodaDefaultTimeZoneToUTC() {
    DateTimeZone.setDefault(DateTimeZone.UTC);
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
  }

  private void loadDefaultProperties() {
    // Empty-string defaults, such as the username and password, count as present. getString
    // returns "" for them rather than throwing.
    properties.put(PROPERTY_DATABASE_SERVERS, "localhost");
    properties.put(PROPERTY_DATABASE_USERNAME, "");
    properties.put(PROPERTY_DATABASE_PASSWORD, "");
    properties.put(PROPERTY_DATABASE_AUTO_UNLOCK, "false");
    properties.put(PROPERTY_DATABASE_SKIP_MIGRATIONS, "false");
    properties.put(PROPERTY_DATABASE_COMPATIBILITY_CHECK, "true");
    properties.put(PROPERTY_SMTP_MOCK, "false");
    properties.put(PROPERTY_SMTP_HOST, "localhost");
    properties.put(PROPERTY_SMTP_PORT, "25");
    properties.put(PROPERTY_SMTP_SSL, "false");
    properties.put(PROPERTY_SMTP_TLS, "false");
    properties.put(PROPERTY_SMTP_USER, "");
    properties.put(PROPERTY_SMTP_PASSWORD, "");
    properties.put(PROPERTY_MAIL_FROM, "\"Process Hub\" <notifications@processhub.example>");
    properties.put(PROPERTY_MAIL_REPLY_TO, "\"Process Hub\" <feedback@processhub.example>");
    properties.put(PROPERTY_MAIL_DOMAIN, "processhub.example");
    properties.put(PROPERTY_MAIL_RECEIVER_DOMAIN, "mail.processhub.example");
    properties.put(PROPERTY_JOB_ARCHIVE_LOGS, "false");
    properties.put(PROPERTY_JOB_CONSISTENCY, "true");
    properties.put(PROPERTY_JOB_DELETE_OLD_JOBS, "true");
    properties.put(PROPERTY_JOB_BATCH_NOTIFICATIONS, "true");
    properties.put(PROPERTY_JOB_LICENSE_REMINDER, "true");
    properties.put(PROPERTY_JOB_DELETE_OLD_WORKFLOW_INSTANCE_LOCKS, "true");
    properties.put(PROPERTY_EXECUTOR_SYNCHRONOUS, "false");
    properties.put(PROPERTY_TEST_JOB_EXECUTOR, "false");
    properties.put(PROPERTY_GRANDPA, "false");
    properties.put(PROPERTY_CRASH_REPORT, "false");
    // Stored as a string. getExecutionThreshold parses it, so an override must be a plain decimal
    // integer.
    properties.put(PROPERTY_EXECUTION_THRESHOLD, "50");
  }

  private void loadPropertiesResourceForMode() {
    // The resource name is built from mode as it stands. If mode is null, the lookup is for
    // "zenretor-null.properties".
    load("zenretor-" + mode + ".properties");
  }

  private void loadBuilderProperties(Builder builder) {
    // Every builder entry is copied, including keys a caller put without the prefix, because
    // builder keys are not filtered.
    properties.putAll(builder.properties);
  }

  private void loadSystemProperties() {
    // Load the system properties
    Properties systemProperties = System.getProperties();
    // stringPropertyNames skips entries whose key or value is not a String, so only string-typed
    // system properties are considered.
    for (String systemPropertyName:systemProperties.stringPropertyNames()) {
      // Only system properties whose names start with "zenretor" are copied in. This check does
      // not require the dot, so "zenretorX" also matches.
      if (systemPropertyName.startsWith(CONFIGURATION_PROPERTY_PREFIX)) {
        String systemPropertyValue = systemProperties.getProperty(systemPropertyName);
        properties.put(systemPropertyName, systemPropertyValue);
      }
    }
  }

  private Properties resolveVariables() {
    // A sorted copy of the keys. Resolution runs in alphabetical order, the log output is stable,
    // and values can be replaced during the loop without iterating the live key set.
    Set<String> sortedKeys = Collections.unmodifiableSet(new TreeSet<String>((Set) properties.keySet()));

    // Resolve the variables
    for (String key: sortedKeys) {
      // Only prefixed keys are expanded. A non-prefixed key can still be referenced as a variable,
      // but its own value is left as loaded.
      if (key.startsWith(CONFIGURATION_PROPERTY_PREFIX)) {
        String value = properties.getProperty(key);
        value = resolveVariables(properties, key, value);
        // The check is case-sensitive. A key holding "password" or "secret" in lower case, or
        // "Secret", has its value masked in the log.
        if (key.contains("password") || key.contains("secret") || key.contains("Secret")) {
          log.info(key + "=*********");
        } else {
          log.info(key + "=" + value);
        }
      }
    }
    if (!properties.containsKey(PROPERTY_SERVER_NAME)) {
      try {
        String baseUrl = properties.getProperty(PROPERTY_BASE_URL);
        String serverName = new URL(baseUrl).getHost();
        properties.put(PROPERTY_SERVER_NAME, serverName);

      } catch (MalformedURLException e) {
        throw new RuntimeException(e);
      }
    }
    return properties;
  }

  /**
   * Replaces the first ${...} on each pass and writes the partial result back into properties
   * until no complete reference remains. Example: with value "a${x}b" and x=1, start=1 and end=4,
   * the variable is "x", and the result is "a1b". A resolved value that itself contains ${...} is
   * expanded on the next pass.
   */
  private static String resolveVariables(Properties properties, String key, String value) {
    int[] variablePosition = findFirstVariableReference(value);
    while (variablePosition != null) {
      int variableStartIndex = variablePosition[0];
      int variableEndIndex = variablePosition[1];

      String variable = value.substring(variableStartIndex + 2, variableEndIndex);
      String variableValue = getVariableValue(properties, variable);
      if (variableValue == null) {
        // Any reference that names neither a configuration key nor a system property aborts
        // construction. The message quotes the key and the value being resolved.
        throw new RuntimeException("Couldn't resolve variable ${" + variable + "} in " + key + "=" + value);
      }
      String pieceBeforeVariable = (variableStartIndex > 0 ? value.substring(0, variableStartIndex) : "");
      // The substring starts after the closing brace, so the brace is dropped along with the
      // variable name.
      String pieceAfterVariable = (variableEndIndex < value.length() ? value.substring(variableEndIndex + 1) : "");
      value = pieceBeforeVariable + variableValue + pieceAfterVariable;
      // The partial result is stored at once. A key resolved later in the sorted pass that
      // references this one then sees the expanded text.
      properties.put(key, value);

      variablePosition = findFirstVariableReference(value);
    }
    return value;
  }

  /**
   * Configuration keys take precedence over system properties. For example, ${user.home} resolves
   * to the JVM property unless a layer defines user.home.
   */
  private static String getVariableValue(Properties properties, String variable) {
    // Get value from properties first
    String variableValue = properties.getProperty(variable);
    // Get value from system properties second
    if (variableValue==null) {
      variableValue = System.getProperty(variable);
    }
    return variableValue;
  }

  /**
   * Returns the index of "${" and of the first "}" after it. Text with "${" but no closing brace
   * counts as having no reference and is left unchanged.
   */
  private static int[] findFirstVariableReference(String value) {
    if (value==null) {
      return null;
    }
    int start = value.indexOf("${");
    if (start==-1) {
      return null;
    }
    int end = value.indexOf("}", start+2);
    if (end==-1) {
      return null;
    }
    return new int[]{start, end};
  }

  /**
   * Reads the stream as UTF-8 rather than the ISO-8859-1 that Properties.load(InputStream)
   * assumes. Loaded entries overwrite existing keys. A missing resource throws instead of being
   * skipped.
   */
  void load(String resourceName) {
    InputStream inputStream = Configuration.class.getClassLoader().getResourceAsStream(resourceName);
    if (inputStream==null) throw new RuntimeException("Configuration file "+resourceName+" not available on the classpath");
    try {
      properties.load(new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)));
    } catch (IOException e) {
      throw new RuntimeException("Couldn't load configuration properties from " + resourceName + ": " + e.getMessage(), e);
    }
  }

  private static InputStream getLicenseFromLocation(String location) {
    // location is a directory. On Unix, for example, "/opt/z" becomes "/opt/z/license.xml".
    final File file = new File(location + File.separator + LICENSE_FILE_NAME);
    if (!file.exists()) {
      return null;
    }

    try {
      // The open stream is handed to the caller. Both "missing" and "cannot open" come back as
      // null, so the search moves on to the next location.
      return new FileInputStream(file);
    } catch (FileNotFoundException exception) {
      return null;
    }
  }

  /**
   * The mode from the builder wins over the mode named in the license. Any failure while parsing
   * becomes a single "Cannot load license." error. Package-private only for the test launcher's
   * subclass; new Configuration() always runs this check.
   */
  void loadLicenseFile(Builder builder) {
    // Null means all three locations came up empty. That case gets its own error message, separate
    // from parse failures.
    InputStream licenseFileInputStream = getLicenseFileInputStream();

    if (licenseFileInputStream == null) {
      throw new RuntimeException("Cannot find " + LICENSE_FILE_NAME + ".");
    }

    try {
      onpremiseConfig = OnPremiseConfiguration.parse(licenseFileInputStream);

      // A non-null builder mode is taken even if the license parsed with a different mode.
      if (builder.mode != null) {
        mode = builder.mode;
      } else {
        mode = onpremiseConfig.getMode();
      }
    } catch (Exception e) {
      throw new RuntimeException("Cannot load license.", e);
    }
  }

  /**
   * Locations are tried in this order: the directory named by the system property, then the
   * classpath, then ".zenretor" under the user's home directory. The first hit wins.
   */
  private InputStream getLicenseFileInputStream() {
    InputStream licenseFileInputStream = getLicenseFileInputStreamFromSystemPropertyLocation();

    if (licenseFileInputStream == null) {
      licenseFileInputStream = getLicenseFileInputStreamFromLocalDirectory();
    }

    if (licenseFileInputStream == null) {
      licenseFileInputStream = getLicenseFileInputStreamFromUserHomeLocation();
    }

    return licenseFileInputStream;
  }

  private InputStream getLicenseFileInputStreamFromSystemPropertyLocation() {
    InputStream licenseFileInputStream = null;
    // Reads the JVM system property directly. Values from builder properties or resource files do
    // not steer this lookup.
    String location = System.getProperty(PROPERTY_LICENSE_LOCATION, null);
    if (location != null) {
      licenseFileInputStream = getLicenseFromLocation(location);
      if (licenseFileInputStream != null) {
        log.debug("Found license in directory: " + location + File.separator + LICENSE_FILE_NAME );
      }
    }
    return licenseFileInputStream;
  }

  private InputStream getLicenseFileInputStreamFromLocalDirectory() {
    // Looks up the name at the classpath root through the class loader, not in the process's
    // working directory.
    final InputStream licenseFileInputStream =
      Configuration.class.getClassLoader().getResourceAsStream(LICENSE_FILE_NAME);
    if (licenseFileInputStream != null) {
      log.debug("Found license in local directory: " + LICENSE_FILE_NAME);
    }
    return licenseFileInputStream;
  }

  private InputStream getLicenseFileInputStreamFromUserHomeLocation() {
    InputStream licenseFileInputStream = null;
    // Yields <user.home>/.zenretor/license.xml. This is the only location whose success is logged
    // at info level instead of debug.
    String location = System.getProperty("user.home");
    if (location != null) {
      location = location + File.separator + ZENRETOR_DIR;
      log.debug("Trying to load license file from: " + location);
      licenseFileInputStream = getLicenseFromLocation(location);
      if (licenseFileInputStream != null) {
        log.info("Found license in home directory: " + location + File.separator + LICENSE_FILE_NAME);
      }
    }
    return licenseFileInputStream;
  }

  /**
   * Required lookup: an absent key throws. The stored value is returned as is, so an empty string
   * passes.
   */
  public String getString(String key) {
    return getString(key, null, true);
  }

  /**
   * Optional lookup: an absent key returns defaultValue, and a present empty string is still
   * returned.
   */
  public String getString(String key, String defaultValue) {
    return getString(key, defaultValue, false);
  }

  private String getString(String key, String defaultValue, boolean required) {
    String value = properties.getProperty(key);
    return checkValue(key, value, defaultValue, required);
  }

  /**
   * @return <code>null</code> when the value is null or whitespace, otherwise the value.
   */
  public String getNonEmptyStringOrNull(final String key) {
    // Unlike getString, never throws. Empty and whitespace-only values are treated like absence.
    final String value = properties.getProperty(key);
    return StringUtil.isNotNullOrWhitespace(value) ? value : null;
  }

  public Boolean getBoolean(String key) {
    return getBoolean(key, null, true);
  }

  public Boolean getBoolean(String key, Boolean defaultValue) {
    return getBoolean(key, defaultValue, false);
  }

  /**
   * Parsing is case-insensitive. "TRUE" and "False" are accepted, while values such as "yes", "1"
   * or "true " with a trailing space throw. A missing required key throws, so the
   * primitive-returning getters never unbox null.
   */
  private Boolean getBoolean(String key, Boolean defaultValue, boolean required) {
    // The key must start with "zenretor." including the dot, which is stricter than the prefix
    // check used for system properties.
    Assert.ensureTrue(key.startsWith("zenretor."), "Configuration keys must start with zenretor.");
    String value = getString(key, null, false);
    if (value==null) {
      return checkRequired(key, defaultValue, required);
    }
    if ("true".equalsIgnoreCase(value)) {
      return Boolean.TRUE;
    } else if ("false".equalsIgnoreCase(value)) {
      return Boolean.FALSE;
    } else {
      throw new RuntimeException("Invalid boolean value for configuration key "+key+": "+value);
    }
  }

  public Integer getInteger(String key) {
    return getInteger(key, null, true);
  }

  public Integer getInteger(String key, Integer defaultValue) {
    return getInteger(key, defaultValue, false);
  }

  private Integer getInteger(String key, Integer defaultValue, boolean required) {
    // Same prefix rule as getBoolean. A key without "zenretor." fails this assertion before any
    // lookup is made.
    Assert.ensureTrue(key.startsWith("zenretor."), "Configuration keys must start with zenretor.");
    String value = getString(key, null, false);
    if (value==null) {
      return checkRequired(key, defaultValue, required);
    }
    try {
      // Integer.parseInt takes no surrounding whitespace and no values beyond int range. Both
      // cases end in the RuntimeException below.
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new RuntimeException("Invalid integer value for configuration key "+key+": "+value);
    }
  }

  public String getString(Class<?> _class, String subkey, String defaultValue) {
    // Optional variant: an absent per-class key yields defaultValue. For nested classes,
    // Class.getName gives names such as "a.B$C".
    return getString(_class, subkey, defaultValue, false);
  }

  /**
   * Builds a per-class key. For a class named a.B with subkey "x", the key is "zenretor.a.B.x".
   */
  String getString(Class<?> _class, String subkey, String defaultValue, boolean required) {
    String key = CONFIGURATION_PROPERTY_PREFIX + "." + _class.getName() + "." + subkey;
    return getString(key, defaultValue, required);
  }

  /**
   * Only null counts as missing. Any present string, even an empty one, is returned unchanged.
   */
  private String checkValue(String key, String value, String defaultValue, boolean required) {
    if (value != null) return value;
    return checkRequired(key, defaultValue, required);
  }

  /**
   * Shared by the string, boolean and integer getters. The error names the key and never a value.
   */
  private <T> T checkRequired(String key, T defaultValue, boolean required) {
    if (required) {
      throw new RuntimeException("No configuration value configured for " + key);
    }
    return defaultValue;
  }

  /**
   * These mode checks compare exact lowercase strings and return false when mode is null.
   */
  public boolean isModeTest() {
    return "test".equals(mode);
  }

  public boolean isModeCi() {
    return "ci".equals(mode);
  }

  public boolean isModeProd() {
    return "prod".equals(mode);
  }

  public boolean isModeDev() {
    return "dev".equals(mode);
  }

  public boolean isModeOnPremise() {
    return "onpremise".equals(mode);
  }

  public OnPremiseConfiguration getOnpremiseConfig() {
    return onpremiseConfig;
  }

  public String getMode() {
    return mode;
  }

  public String getSalesRecipientAddress() {
    // Prod and onpremise modes get the plain address. Every other mode, including a null mode,
    // gets the "dev+" variant. getOrderRecipientAddress below follows the same rule.
    return (isModeProd() || isModeOnPremise()) ? "sales@processhub.example" : "dev+sales@processhub.example";
  }

  public String getOrderRecipientAddress() {
    return (isModeProd() || isModeOnPremise()) ? "order@processhub.example" : "dev+order@processhub.example";
  }

  public String getDatabaseServers() {
    return getString(PROPERTY_DATABASE_SERVERS);
  }

  public String getDatabaseUsername() {
    return getString(PROPERTY_DATABASE_USERNAME);
  }

  public String getDatabasePassword() {
    return getString(PROPERTY_DATABASE_PASSWORD);
  }

  public boolean isDatabaseAutoUnlock() {
    // Auto-unlock, the other boolean getters and the SMTP port all have defaults, so they fail
    // only if a layer sets an unparseable value.
    return getBoolean(PROPERTY_DATABASE_AUTO_UNLOCK);
  }

  public boolean isSmtpMock() {
    return getBoolean(PROPERTY_SMTP_MOCK);
  }

  public boolean isExecutorSynchronous() {
    return getBoolean(PROPERTY_EXECUTOR_SYNCHRONOUS);
  }

  public boolean isTestJobExecutor() {
    return getBoolean(PROPERTY_TEST_JOB_EXECUTOR);
  }

  public boolean isDatabaseSkipMigrations() {
    return getBoolean(PROPERTY_DATABASE_SKIP_MIGRATIONS);
  }

  public String getDatabaseName() {
    // No default exists for the database name. It must come from the mode resource, the builder or
    // a system property, or this getter throws.
    return getString(PROPERTY_DATABASE_NAME);
  }

  public boolean isDbCompatibilityCheckEnabled() {
    return getBoolean(PROPERTY_DATABASE_COMPATIBILITY_CHECK);
  }

  public boolean isJobArchivingEnabled() {
    return getBoolean(PROPERTY_JOB_ARCHIVE_LOGS);
  }

  public boolean isJobConsistencyEnabled() {
    return getBoolean(PROPERTY_JOB_CONSISTENCY);
  }

  public boolean isJobDeleteOldJobsEnabled() {
    return getBoolean(PROPERTY_JOB_DELETE_OLD_JOBS);
  }

  public boolean isJobBatchNotificationsEnabled() {
    return getBoolean(PROPERTY_JOB_BATCH_NOTIFICATIONS);
  }

  public boolean isJobLicenseReminderEnabled() {
    return getBoolean(PROPERTY_JOB_LICENSE_REMINDER);
  }

  public boolean isJobDeleteExpiredWorkflowInstanceLocksEnabled() {
    return getBoolean(PROPERTY_JOB_DELETE_OLD_WORKFLOW_INSTANCE_LOCKS);
  }

  public String getMailFrom() {
    return getString(PROPERTY_MAIL_FROM);
  }

  public String getMailReplyTo() {
    return getString(PROPERTY_MAIL_REPLY_TO);
  }

  public String getMailDomain() {
    return getString(PROPERTY_MAIL_DOMAIN);
  }

  public String getSmtpHost() {
    return getString(PROPERTY_SMTP_HOST);
  }

  public Integer getSmtpPort() {
    // Defaults to 25. A non-numeric override throws on each call, not during construction.
    return getInteger(PROPERTY_SMTP_PORT);
  }

  public boolean getSmtpSsl() {
    return getBoolean(PROPERTY_SMTP_SSL);
  }

  public boolean getSmtpTls() {
    return getBoolean(PROPERTY_SMTP_TLS);
  }

  public String getSmtpUser() {
    return getString(PROPERTY_SMTP_USER);
  }

  public String getSmtpPassword() {
    return getString(PROPERTY_SMTP_PASSWORD);
  }

  public boolean isGrandpaEnabled() {
    // Reads the same key as isGrandpa further down, so the two always agree.
    return getBoolean(PROPERTY_GRANDPA);
  }

  public boolean isCrashReportEnabled() {
    return getBoolean(PROPERTY_CRASH_REPORT);
  }

  public String getBaseUrl() {
    // Non-null by construction in practice: a missing base URL would already have aborted the
    // server-name derivation.
    return getString(PROPERTY_BASE_URL);
  }

  public String getServerName() {
    // Either the explicitly configured name or the host parsed from the base URL during
    // construction.
    return getString(PROPERTY_SERVER_NAME);
  }

  public boolean isGrandpa() {
    return getBoolean(PROPERTY_GRANDPA);
  }

  public String getRecipientMailDomain() {
    return getString(PROPERTY_MAIL_RECEIVER_DOMAIN);
  }

  public String getLicenseLocation() {
    // Required lookup against the merged properties. It is fed by the builder or by a prefixed
    // system property and has no default.
    return getString(PROPERTY_LICENSE_LOCATION);
  }

  public Integer getExecutionThreshold() {
    return getInteger(PROPERTY_EXECUTION_THRESHOLD);
  }

  /**
   * Publishes the dependencies into static fields. Anything that reads Zenretor.dependencies
   * during DocsController.initialize or brewery.beer relies on that assignment happening first.
   */
  public EngineDependencies createEngineDependencies() {
    // The dependencies receive this configuration. They supply the brewery, the database handle
    // and the file system used below.
    EngineDependencies dependencies = new EngineDependencies(this);

    Zenretor.dependencies = dependencies;
    DocsController.initialize(this);

    Brewery brewery = dependencies.getBrewery();

    // The same brewery receives the configuration first and the file system afterwards. Both calls
    // follow the publication of Zenretor.dependencies.
    brewery.beer(this);

    // Zenretor.db and Zenretor.fileSystem are static, so calling this a second time replaces the
    // instances published by the first call.
    Zenretor.db = dependencies.get(com.mongodb.DB.class);

    Zenretor.fileSystem = dependencies.get(FileSystem.class);
    brewery.beer(Zenretor.fileSystem);

    return dependencies;
  }

  /**
   * Values set here override the defaults and the mode resource, but system properties with the
   * "zenretor" prefix still override them.
   */
  public static class Builder {
    /**
     * Copied wholesale into the configuration by loadBuilderProperties. Only the setters below put
     * values here.
     */
    Properties properties = new Properties();
    /**
     * Null means the mode comes from the license. Any non-null string wins, and it also selects
     * the mode resource file.
     */
    String mode = null;

    public Builder databaseServers(String databaseServers) {
      properties.put(PROPERTY_DATABASE_SERVERS, databaseServers);
      return this;
    }

    public Builder databaseUsername(String databaseUsername) {
      properties.put(PROPERTY_DATABASE_USERNAME, databaseUsername);
      return this;
    }

    public Builder databasePassword(String databasePassword) {
      properties.put(PROPERTY_DATABASE_PASSWORD, databasePassword);
      return this;
    }

    public Builder enableDatabaseAutoUnlock() {
      properties.put(PROPERTY_DATABASE_AUTO_UNLOCK, "true");
      return this;
    }

    public Builder useSmtpMock() {
      properties.put(PROPERTY_SMTP_MOCK, "true");
      return this;
    }

    public Builder useExectorSynchronous() {
      properties.put(PROPERTY_EXECUTOR_SYNCHRONOUS, "true");
      return this;
    }

    public Builder useTestJobExecutor() {
      properties.put(PROPERTY_TEST_JOB_EXECUTOR, "true");
      return this;
    }

    public Builder skipDatabaseMigrations() {
      properties.put(PROPERTY_DATABASE_SKIP_MIGRATIONS, "true");
      return this;
    }

    public Builder skipDbCompatibilityCheck() {
      properties.put(PROPERTY_DATABASE_COMPATIBILITY_CHECK, "false");
      return this;
    }

    public Builder databaseName(String databaseName) {
      properties.put(PROPERTY_DATABASE_NAME, databaseName);
      return this;
    }

    /**
     * Stored only as a property for getLicenseLocation. The license search runs before builder
     * properties are merged and reads only the system property.
     */
    public Builder licenseLocation(String location) {
      properties.put(PROPERTY_LICENSE_LOCATION, location);
      return this;
    }

    public Builder enableJobArchiveLogs() {
      properties.put(PROPERTY_JOB_ARCHIVE_LOGS, "true");
      return this;
    }

    public Builder disableJobConsistency() {
      properties.put(PROPERTY_JOB_CONSISTENCY, "false");
      return this;
    }

    public Builder disableJobDeleteOldJobs() {
      properties.put(PROPERTY_JOB_DELETE_OLD_JOBS, "false");
      return this;
    }

    public Builder disableJobBatchNotifications() {
      properties.put(PROPERTY_JOB_BATCH_NOTIFICATIONS, "false");
      return this;
    }

    public Builder disableJobLicenseReminder() {
      properties.put(PROPERTY_JOB_LICENSE_REMINDER, "false");
      return this;
    }

    public Builder disableJobDeleteOldWorkflowInstanceLocks() {
      properties.put(PROPERTY_JOB_DELETE_OLD_WORKFLOW_INSTANCE_LOCKS, "false");
      return this;
    }

    public Builder mode(String mode) {
      this.mode = mode;
      return this;
    }

    public Configuration build() {
      // Each call creates a new Configuration: the license search and every property layer run
      // again.
      return new Configuration(this);
    }

  }
}
