package com.zenvolor.util;

import com.ibm.icu.util.TimeZone;
import com.zenvolor.util.exception.InvalidLocaleException;
import com.zenvolor.util.formatting.StringUtil;
import com.zenvolor.util.tuple.Pair;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.regex.Pattern;

import org.apache.commons.lang.NullArgumentException;

public class LocaleUtil {
  private static final String LOCALE_SEPARATOR = "_";

  private static final String MATCH_COUNTRY_CODE = "[A-Za-z]{2}(" + LOCALE_SEPARATOR + "[A-Za-z]{2})?";
  private static final String MATCH_LOCALE_COMPLETE = "([A-Za-z]{2}" + 
      LOCALE_SEPARATOR + "[A-Za-z]{2})?";

  
  /*
   * Returns a locale for a given string.
   * Returns null if anything went wrong.
   */
  public static Locale getLocaleNonThrowing(String localeString) {
    // Stays null for null, empty or whitespace-only input, so callers can treat null as "no
    // locale".
    Locale createdLocale = null;
    if (StringUtil.isNonWhitespace(localeString)) {
      // Only the first two parts are used; "de_DE_x" gives de_DE and the variant is dropped.
      String[] codes = localeString.split(LOCALE_SEPARATOR);
      if(codes.length == 1) {
        createdLocale = new Locale(codes[0]);
      } else {
        createdLocale = new Locale(codes[0],codes[1]);
      }
    }
    return createdLocale;
  }

  public static Locale getLocale(final String localeString) throws InvalidLocaleException {
    Locale locale = getLocaleNonThrowing(localeString);
    if (locale == null) {
      // Reached for null or blank input, since the non-throwing parse returns null only then.
      throw new InvalidLocaleException(null, "Locale string was null");
    }
    String validation = LocaleUtil.validateLocale(locale);
    if (validation != null) {
      throw new InvalidLocaleException(locale, validation);
    }
    return locale;
  }
  
 
  /**
   * Unlike getLocale, a null or blank string yields null, while a malformed non-blank string still
   * throws.
   */
  public static Locale getLocaleAcceptingNull(final String localeString) throws InvalidLocaleException {
    Locale locale = getLocaleNonThrowing(localeString);
    if (locale == null) {
      return null;
    }
    String validation = LocaleUtil.validateLocale(locale);
    if (validation != null) {
      throw new InvalidLocaleException(locale, validation);
    }
    return locale;
  }

  /**
   * <p>Return a locale object which only has set the language of the given locale string
   * (e.g. "de" for "de_DE").</p>
   * 
   * @param language a locale string whose language part is used
   * @return A valid locale object of Locale class.
   * @throws InvalidLocaleException if the given string or its language is no valid locale
   */
  public static Locale getLanguageOnlyLocale(final String language) throws InvalidLocaleException {
    // Validating twice means the language alone must also pass validation, e.g. "de_DE" gives
    // "de".
    Locale l = LocaleUtil.getLocale(language);
    String newLang = l.getLanguage();
    return LocaleUtil.getLocale(newLang);
  }

  /**
   * Returns a locale name in "en_US" notation without any iso3 information.
   */
  public static String getLocaleString(Locale locale) {
    if (locale == null) {
      return null;
    } else {
      
      // "de_DE" becomes "de_de"; a language-only locale becomes just "de".
      if (locale.getVariant().isEmpty()) {
        return locale.toString().toLowerCase();
      } else {
        // then exclude variant part of locale (use only country and language)
        return locale.toString().toLowerCase().substring(0,5);
      }
      
    }
  }

  /** 
   * Takes something like propName_en_US and splits the locale as well from the prop name
   * Also verifies that propName is not something like "hello" (where "llo" would be falsely taken 
   * as a country code)
   */
  public static Pair<String, Locale> splitLocalizedPropertyName(final String name) throws InvalidLocaleException {
    // A leading separator leaves an empty first part, and such names are returned unchanged below.
    String[] split = name.split(LOCALE_SEPARATOR);
    if (split.length > 1 && split[0].length() > 0) {
      int num = split.length;
      Locale loc = null;
      String newName = null;
      // Non-null so the language-only check below still runs when the last two parts are not both
      // two letters long.
      String validation = "random not null string";
      // First tries the last two parts as language and country, e.g. "title_de_DE" gives ("title",
      // de_DE).
      if (split[num-2].length() == 2 && split[num-1].length() == 2) {
        loc = new Locale(split[num-2], split[num-1]);
        newName = split[0];
        for (int i = 1; i < num-2; i++) {
          newName = newName + '_' + split[i];
        }
        validation = LocaleUtil.validateLocale(loc);
      }
      // Falls back to the last part as language alone, e.g. "title_de" gives ("title", de); if
      // language plus country was valid this is skipped.
      if (validation != null && split[num-1].length() == 2) {
        loc = new Locale(split[num-1]);
        newName = split[0];
        for (int i = 1; i < num-1; i++) {
          newName = newName + '_' + split[i];
        }
        validation = LocaleUtil.validateLocale(loc);
      } else if (validation != null && split[num-1].equals("eng")) {
        loc = new Locale("eng");
        newName = split[0];
        for (int i = 1; i < num-1; i++) {
          newName = newName + '_' + split[i];
        }
        validation = null;
      }
      // A failing locale-shaped suffix throws, while a name without one, such as "hello", comes
      // back with a null locale.
      if(loc != null) {
        if (validation != null) {
          throw new InvalidLocaleException(loc, validation);
        } else {
          return Pair.of(newName,loc);
        }
      }
    }
    return Pair.of(name,null);
  }

  public static String createLocalizedPropertyName(String propName, Locale locale) {
    if (locale == null) {
      return propName;
    } 
    return propName + '_' + getLocaleString(locale);
  }

  public static String createLocalizedNonDefaultPropertyName(String propName, Locale locale, Locale defaultlocale) {
    // Null-aware comparison, so two null locales also yield the bare property name.
    if (ObjectUtils.equals(defaultlocale, locale)) {
      return propName;
    } else {
      return LocaleUtil.createLocalizedPropertyName(propName, locale);
    }
  }
  
  /**
   * <p>Returns null if the locale is valid, a detailed message otherwise.</p>
   * 
   * <p>English is an exception as this name is based on the english-based transcription of the
   * name of the languages.</p>
   * 
   * @param locale the locale to validate
   * @return null if the locale is valid, a detailed message otherwise.
   */
  public static String validateLocale(Locale locale) {
    if (locale == null) {
      return "Locale is null";
    }
    try {
      // Languages without an ISO 3 code throw MissingResourceException here instead of returning.
      String lang = locale.getISO3Language();
      if (lang == null || lang.isEmpty()) {
        return "No language defined";
      }
    } catch (MissingResourceException e) {
      // "eng" is let through; all other unknown languages are rejected.
      if (!"eng".equals(locale.getLanguage())) { 
        // eng is not included in getISO3Language so getLanguage is compared
        // after this check
        return "No valid language: " + locale.getLanguage();
      }
    }
    try {
      // An empty country passes this check; only an unknown country code fails.
      locale.getISO3Country();
    } catch(MissingResourceException e) {
      return "No valid country: " + locale.getCountry();
    }
    String variant = locale.getVariant();
    // Any variant makes the locale invalid, even when language and country are valid.
    if (variant != null && !variant.isEmpty()) {
      return "Variant defined although not allowed: " + variant;
    }
    return null;
  }

  /**
   * Take a list of locale strings and return a List of corresponding Locales
   * @param localeStrings
   * @return the locales of all non-blank strings; an empty list if the given collection is null or empty
   */
  public static List<Locale> getLocales(Collection<String> localeStrings) {
    List<Locale> locales = new LinkedList<Locale>();
    if(localeStrings != null && !localeStrings.isEmpty()) {
      Locale tmp;
      for(String locString : localeStrings) {
        // Blank entries give null and are skipped, never reported.
        tmp = getLocaleNonThrowing(locString);
        if(tmp != null) {
          locales.add(tmp);
        }
      }
    }
    return locales;
  }

  /** @param name name of property which should be matched regardless of locale
   * @return a pattern matching the property name followed by a locale code
   */
  public static Pattern getLocalizedPropertyMatchingPattern(String name) {
    // The country part is optional here, so "name_de" and "name_de_DE" both match.
    return Pattern.compile(name + LOCALE_SEPARATOR + MATCH_COUNTRY_CODE);
  }

  /** @param name name of property which should be matched with proper locale code if there is one
   * @return a pattern matching the property name followed by an optional complete locale code
   */
  public static Pattern getLocalizedPropertyMatchingPatternComplete(String name) {
    // The whole locale suffix is optional, but the separator is still required, so "name_" matches
    // and "name" does not.
    return Pattern.compile(name + LOCALE_SEPARATOR + MATCH_LOCALE_COMPLETE);
  }
  /**
   * Different format lengths of date used.
   */
  public static enum DateLength {
    SHORT, MEDIUM, LONG
  }
  
  
  /**
   * Returns a formatted date in the locale specific format.
   * 
   * @param date
   *            The date to format
   * @param l
   *            The locale determining the format
   * @param dateLength
   *            the {@link DateLength}
   * @param includeDate
   *            if true the general date information is included
   * @param includeTime
   *            if true the time information is included
   * @return a formatted date string
   */
  public static String formatDate(Date date, Locale l, DateLength dateLength, boolean includeDate,
                                  boolean includeTime) {
    // Stays 0 if dateLength matches no case; a null dateLength throws in the switch.
    int length = 0;
    switch (dateLength) {
    case SHORT:
      length = DateFormat.SHORT;
      break;
    case MEDIUM:
      length = DateFormat.MEDIUM;
      break;
    case LONG:
      length = DateFormat.LONG;
      break;
    }
    if (includeDate && includeTime) {
      return DateFormat.getDateTimeInstance(length, length, l).format(date);
    } else if (includeTime) {
      return DateFormat.getTimeInstance(length, l).format(date);
    } else {
      return DateFormat.getDateInstance(length, l).format(date);
    }
  }

  /**
   * @return a list of all TimeZones existing for a given country code, or throws an
   *         exception if the code was null
   */
  public static List<TimeZone> getTimeZonesForCountryCode(String countryCode /* NOTNULL */)
                                                                                            throws NullArgumentException {
    ObjectUtils.checkNonNull(countryCode);
    // netherland antilles, bouvetoya, serbia & mengenegro, heard and mcdonald islands
    if (countryCode.toUpperCase().matches("AN|BV|CS|HM")) {
      return getTimeZonesForCountryCode("DE"); // return germans because it is the best fit
    }
    List<TimeZone> timezones = new LinkedList<TimeZone>();
    for (String id : TimeZone.getAvailableIDs(countryCode)) {
      timezones.add(TimeZone.getTimeZone(id));
    }
    return timezones;
  }

  /**
   * @param countryCode
   * @return The timezone with the lowest offset in the given country, or null if none exists
   * @throws NullArgumentException on null values
   */
  public static TimeZone getEarliestTimeZoneForCountryCode(String countryCode /* NOTNULL */)
                                                                                            throws NullArgumentException {
    List<TimeZone> timezones = getTimeZonesForCountryCode(countryCode);
    TimeZone min = null;
    for (TimeZone tz : timezones) {
      // Ties keep the first zone found, and only raw offsets are compared, not daylight saving.
      if (min == null || tz.getRawOffset() < min.getRawOffset()) {
        min = tz;
      }
    }
    return min;
  }

  /**
   * @param countryCode
   * @return The timezone with the highest offset in the given country, or null if none exists
   * @throws NullArgumentException on null values
   */
  public static TimeZone getLatestTimeZoneForCountryCode(String countryCode /* NOTNULL */)
                                                                                           throws NullArgumentException {
    List<TimeZone> timezones = getTimeZonesForCountryCode(countryCode);
    TimeZone max = null;
    for (TimeZone tz : timezones) {
      // Ties keep the first zone found, and only raw offsets are compared.
      if (max == null || tz.getRawOffset() > max.getRawOffset()) {
        max = tz;
      }
    }
    return max;
  }

  public static boolean areEqualIgnoreCase(Locale locale1, Locale locale2) {
      // Two null locales count as not equal.
      if (locale1 == null || locale2 == null) {
          return false;
      }
    // Compares the full string forms, variant included.
    return locale1.toString().equalsIgnoreCase(locale2.toString());
  }


  /**
   * Valid means that language and country information is available, variants will be ignored.
   */
  public static boolean isValidMultiLangLocale(Locale loc) {
    // Variants are ignored; an empty language or country makes it invalid.
    return loc != null && StringUtil.isNonEmpty(loc.getLanguage()) && StringUtil.isNonEmpty(loc.getCountry());
  }

  /**
   * Test if a locale holds a country code
   */
  public static boolean hasCountryCode(Locale locale) {
    // Throws NullPointerException for a null locale.
    return !StringUtil.isNullOrEmpty(locale.getCountry());
  }

 }
