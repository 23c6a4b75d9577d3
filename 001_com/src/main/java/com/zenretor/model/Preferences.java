/*
 * Keeps a registry of known user preferences, keyed by string, and uses it to validate incoming
 * preference maps. The static block registers eleven preference types into ITEMS when the class
 * loads. clean and cleanAndAdd look up each key, drop unknown keys, keep null values, and pass
 * other values through the matching cleanValue. A value is stored only if cleanValue returns
 * non-null, so invalid input is silently left out.
 */
package com.zenretor.model;

import com.zenretor.business.Cases;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.LocaleUtils;
import org.bson.types.ObjectId;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Preferences {

  private static final Logger log = LoggerFactory.getLogger(Preferences.class);

  /**
   * Public, mutable map from getKey() to its preference; cleanAndAdd treats any key missing here
   * as unknown.
   */
  public static final Map<String,Preference> ITEMS;

  static {
    // Runs at class load, so every preference below is in ITEMS before the first clean call; a
    // duplicate key here would throw inside the static initializer and fail class initialization.
    ITEMS = new HashMap<String, Preference>();

    registerPreference(new Preferences.NotificationsPreference());
    registerPreference(new Preferences.BatchNotificationsPreference());
    registerPreference(new Preferences.LanguagePreference());
    registerPreference(new Preferences.TasksTabPreference());
    registerPreference(new Preferences.TaskFilterIdsPreference());
    registerPreference(new Preferences.NewsletterPreference());
    registerPreference(new Preferences.CasesProcessIdPreference());
    registerPreference(new Preferences.CaseSortingPreference());
    registerPreference(new Preferences.TimeZonePreference());
    registerPreference(new Preferences.TaskFiltersPreference());
    registerPreference(new Preferences.EmailSignaturePreference());
  }
  
  /**
   * Rejects null keys and duplicates so each key maps to exactly one preference; registering
   * another NotificationsPreference throws because "notifications" is already taken.
   */
  public static void registerPreference(Preference pref) {
    if (pref.getKey() == null) {
      throw new IllegalArgumentException("The preference needs to define a key other than 'null'.");
    }
    if (ITEMS.containsKey(pref.getKey())) {
      throw new IllegalArgumentException("The preference with the key " + pref.getKey() + " is already defined.");
    }
    ITEMS.put(pref.getKey(), pref);
  }

  public static boolean isAvailable(String key) {
    return ITEMS.containsKey(key);
  }

  /**
   * Null input returns null; otherwise a new map is built and the argument is left unchanged, e.g.
   * {"notifications":"TRUE","foo":1} becomes {"notifications":true}.
   */
  public static Map<String, Object> clean(Map<String, Object> prefs) {
    if (prefs == null) {
      return null;
    }
    Map<String, Object> cleanedPrefs = new HashMap<>();
    for (Map.Entry<String, Object> pref : prefs.entrySet()) {
      cleanAndAdd(cleanedPrefs, pref.getKey(), pref.getValue());
    }
    return cleanedPrefs;
  }

  /**
   * A null value is stored as null without validation, while a non-null value that cleanValue
   * rejects is skipped, so any entry already in prefs under that key stays as it was.
   */
  public static void cleanAndAdd(Map<String, Object> prefs, String key, Object value) {
    Preference pref = Preferences.ITEMS.get(key);
    if (pref != null) {
      if (value == null) {
        prefs.put(key, value);
      } else {
        Object cleanedValue = pref.cleanValue(value);
        if (cleanedValue != null) {
          prefs.put(key, cleanedValue);
        }
      }
    }
  }
  
  /**
   * cleanValue returns the normalized value, or null to reject it; cleanAndAdd calls it only with
   * non-null values.
   */
  public static interface Preference {
    public String getKey();
    public Object cleanValue(Object value);
  }

  /**
   * Accepts any value unchanged; subclasses override cleanValue to add validation.
   */
  public static abstract class DefaultPreference implements Preference {
    public Object cleanValue(Object value) {
      return value;
    }
  }

  /**
   * Accepts a Boolean, or a String equal to "true" or "false" in any case, converted to Boolean;
   * "FALSE" gives false, "yes" or 1 gives null.
   */
  public static abstract class BooleanPreference implements Preference {
    public Object cleanValue(Object value) {
      if (value instanceof Boolean) {
        return value;
      } else if (value instanceof String) {
        if (!"true".equalsIgnoreCase((String) value) && !"false".equalsIgnoreCase((String) value)) {
          return null;
        }
        return Boolean.parseBoolean((String) value);
      }
      return null;
    }
  }

  public static class NotificationsPreference extends BooleanPreference {

    public static final String KEY = "notifications";
    
    public String getKey() {
      return KEY;
    }
  }

  public static class BatchNotificationsPreference extends BooleanPreference {

    public static final String KEY = "batchNotifications";
    
    public String getKey() {
      return KEY;
    }
  }


  public static class LanguagePreference implements Preference {
    
    public static final String KEY = "language";
    public static final String VALUE_EN = "en_US";
    public static final String VALUE_DE = "de_DE";
    public static final String VALUE_FR = "fr_FR";
    public static final String VALUE_ES = "es_ES";
    /**
     * Immutable set of codes returned exactly as given.
     */
    private static final Set<String> LANGUAGES;
    
    static {
      Set<String> languages = new HashSet<String>();
      languages.add(VALUE_EN);
      languages.add(VALUE_DE);
      languages.add(VALUE_FR);
      languages.add(VALUE_ES);
      LANGUAGES = Collections.unmodifiableSet(languages);
    }
    
    public String getKey() {
      return KEY;
    }
    
    /**
     * Codes in LANGUAGES are returned as given. Any other string is parsed as a locale, where
     * German maps to de_DE and every other language to en_US, so "de_AT" gives de_DE and "fr"
     * gives en_US. An unparseable string also gives en_US, so a String value is never rejected.
     */
    public Object cleanValue(Object value) {
      if (!(value instanceof String)) {
        return null;
      }
      
      try {
        // Use the static list for our supported languages
        if (LANGUAGES.contains(value)) {
          return value;
        }
        
        // Use a locale for other languages.
        // If the locale is a german one, display german.
        // Otherwise show English
        final Locale loc = LocaleUtils.toLocale((String) value);
        if (!"de".equals(loc.getLanguage())) {
          return VALUE_EN;
        } else {
          return VALUE_DE;
        }
      } catch (IllegalArgumentException e) {
        // Not a valid value, return the default value
        return VALUE_EN;
      }
    }
  }

  public static class TasksTabPreference implements Preference {

    public static final String VALUE_ALL = "all";
    public static final String VALUE_INBOX = "inbox";

    public String getKey() {
      return "tasksTab";
    }
    
    public Object cleanValue(Object value) {
      // Only the exact, case-sensitive strings "all" and "inbox" are kept; "Inbox" is rejected.
      if (!VALUE_ALL.equals(value) && !VALUE_INBOX.equals(value)) {
        return null;
      }
      return value;
    }
  }

  /**
   * Still registered in ITEMS, so clean keeps accepting any value under "taskFilterIds".
   */
  @Deprecated
  public static class TaskFilterIdsPreference extends DefaultPreference {

    public String getKey() {
      return "taskFilterIds";
    }
  }

  /**
   * Passes any value through unchanged.
   */
  public static class TaskFiltersPreference extends DefaultPreference {

    public String getKey() {
      return "taskFilters";
    }
  }

  public static class NewsletterPreference extends BooleanPreference {

    public static final String KEY = "newsletter";
    
    public String getKey() {
      return KEY;
    }
  }

  public static class CasesProcessIdPreference implements Preference {

    public String getKey() {
      return "casesProcessId";
    }

    @Override
    public Object cleanValue(Object value) {
      // Both accepted forms are stored as an ObjectId; a string that ObjectId cannot parse throws
      // IllegalArgumentException, is caught, and falls through to null.
      if (value instanceof ObjectId) {
        return value;
      } else if (value instanceof String) {
        try {
          return new ObjectId((String)value);
        } catch(IllegalArgumentException e) {
          // not a valid object id
        }
      }
      return null;
    }
  }

  public static class CaseSortingPreference extends DefaultPreference {

    public String getKey() {
      return "caseSorting";
    }

    @Override
    public Object cleanValue(Object value) {
      // Replaces the inherited pass-through, so only strings that Cases.isValidCaseSorting accepts
      // are kept.
      if (value instanceof String) {
        if (Cases.isValidCaseSorting((String)value)) {
          return value;
        }
      }
      
      return null;
    }
  }

  public static class TimeZonePreference implements Preference {

    public static final String KEY = "timeZone";
    
    public String getKey() {
      return KEY;
    }

    @Override
    public Object cleanValue(Object value) {
      if (value != null && value instanceof String) {
        try {
          // Stores the ID of the zone Joda resolves, not the raw input; an unknown ID throws, is
          // logged, and is rejected.
          DateTimeZone dateTimeZone = DateTimeZone.forID((String) value);
          return dateTimeZone.getID();
        } catch (IllegalArgumentException e) {
          log.error("Couldn't parse time zone: " + value, e);
          return null;
        } 
      }
      
      return null;
    }
  }

  public static class EmailSignaturePreference implements Preference {

    public static final String KEY = "emailSignature";
    
    public String getKey() {
      return KEY;
    }

    @Override
    public Object cleanValue(Object value) {
      // Keeps any string unchanged, including an empty one; other types are rejected.
      if (value != null && value instanceof String) {
        return value;
      } else {
        return null;
      }
    }
  }
}
