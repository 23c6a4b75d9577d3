/*
 * Joda-Time helpers that parse and print ISO timestamps, trim values to the precision of a date,
 * time or date-time type, look up a user's or organization's time zone, and format stored values
 * as localized text. The text conversion overloads pass those zone lookups into
 * convertInternalToText, which treats stored values as UTC.
 */
package com.zenretor.util;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.rest.RequestContext;
import com.zenretor.workflow.api.types.DateType;
import com.zenretor.workflow.impl.data.types.DateTypeImpl;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeUtil {
  
  private static final Logger log = LoggerFactory.getLogger(TimeUtil.class);

  /**
   * Durations in milliseconds.
   */
  public static final int SECOND = 1000;
  public static final int MINUTE = 60000; // 1000*60
  public static final int HOUR = 3600000; // 1000*60*60
  public static final int DAY = 86400000; // 1000*60*60*24

  /**
   * Null input gives null; text the ISO parser rejects is logged and also gives null, so callers
   * cannot tell the two cases apart.
   */
  public static LocalDateTime parseISODateTime(String timestamp) {
    try {
      DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
      return timestamp!=null ? parser.parseLocalDateTime(timestamp) : null;
    } catch (Exception e) {
      log.error("Couldn't parse ISO timestamp: " + timestamp, e);
      return null;
    }
  }
  
  public static String printISODateTime(LocalDateTime date) {
    if (date != null) {
      // Converted in the JVM default zone, so the printed text includes that zone's offset.
      return ISODateTimeFormat.dateTime().print(date.toDateTime());
    }
    return null;
  }

  /**
   * Expects exactly hour, minute, second and millisecond; any other length, or a null argument,
   * returns null rather than the unchanged date.
   */
  public static LocalDateTime applyTime(LocalDateTime date, Integer[] time) {
    if (date != null && time != null && time.length == 4) {
      return date.withTime(time[0], time[1], time[2], time[3]);
    }
    return null;
  }

  /**
   * Trims the value to the type's precision. A date is set to midnight, a time is moved to day 1
   * of month 1 of year 1 with zeroed seconds and millis, and a date-time at 14:37:22.500 becomes
   * 14:37:00.000. Other types and null arguments return the value unchanged.
   */
  public static LocalDateTime normalizeDateValue(DateType dateType, LocalDateTime value) {
    if (dateType != null && value != null) {
      if (dateType.isDate()) {
        value = value.withTime(0, 0, 0, 0);
      } else if (dateType.isTime()) {
        value = value.withDate(1, 1, 1).withSecondOfMinute(0).withMillisOfSecond(0);
      } else if (dateType.isDateTime()) {
        value = value.withSecondOfMinute(0).withMillisOfSecond(0);
      }
    }
    return value;
  }

  /**
   * Reads the timeZone preference: a non-string value fails the cast, an unknown ID makes forID
   * throw, and a missing or empty value returns null.
   */
  public static DateTimeZone getUserTimeZone(User user) {
    if (user != null && user.preferences != null) {
      String userTimeZone = (String)user.preferences.get("timeZone");
      if (StringUtil.isNonEmptyString(userTimeZone)) {
        return DateTimeZone.forID(userTimeZone);
      }
    }
    return null;
  }

  /**
   * A null organization falls back to the authenticated organization of the current request, and
   * an empty zone falls back to the fixed ID below.
   */
  public static DateTimeZone getOrganizationTimeZone(Organization organization) {
    String timeZone = null;
    if (organization == null) {
      organization = RequestContext.current().getAuthenticatedOrganization();
    }
    timeZone = organization.timeZone;
    if (StringUtil.isEmptyString(timeZone)) {
      timeZone = "Europe/Berlin";
    }
    return DateTimeZone.forID(timeZone);
  }

  /**
   * Null returns empty text. Time types use the long time style, date-times the long date-time
   * style, and anything else, including a null type, the long date style. The value must be a
   * LocalDateTime; it is read as UTC and shifted to the zone, so 12:00 with a +02:00 zone prints
   * as 14:00.
   */
  public static String convertInternalToText(Object value, Locale locale, DateTimeZone zone, DateTypeImpl dataType) {
    if (value == null) {
      return "";
    }
    DateTimeFormatter formatter;
    if (dataType != null && dataType.getDataType().isTime()) {
      formatter = DateTimeFormat.longTime();
    } else if (dataType != null && dataType.getDataType().isDateTime()) {
      formatter = DateTimeFormat.longDateTime();
    } else {
      formatter = DateTimeFormat.longDate();
    }
    formatter = formatter.withZone(zone).withLocale(locale);
    LocalDateTime localDateTime = (LocalDateTime) value;
    DateTime dateTime = localDateTime.toDateTime(DateTimeZone.UTC).withZone(zone);
    return formatter.print(dateTime);
  }

  public static String convertInternalToText(Object value, User user) {
    return convertInternalToText(value, user.getPreferredLocale(), getUserTimeZone(user), new DateTypeImpl());
  }

  public static String convertInternalToText(Object value, User user, Organization organization) {
    return convertInternalToText(value, user.getPreferredLocale(), getOrganizationTimeZone(organization), new DateTypeImpl());
  }
}
