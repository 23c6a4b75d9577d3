package com.zenvolor.dmn.utils;

import com.zenvolor.dmn.datatypes.Range;
import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.expr.types.LiteralDataType;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.ReadablePartial;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Joda helpers for the temporal analysis of decision tables: the value range of each temporal
 * column type, parsing of ISO literals and their text form.
 */
public class BaseLocalUtil {

  public static final ReadablePartial MIN_DATE = new LocalDate(1, 1, 1);
  public static final ReadablePartial MAX_DATE = new LocalDate(9999, 12, 31);
  public static final ReadablePartial MIN_TIME = new LocalTime(0, 0, 0, 0);
  public static final ReadablePartial MAX_TIME = new LocalTime(23, 59, 59, 999);
  public static final ReadablePartial MIN_DATE_TIME = new LocalDateTime(1, 1, 1, 0, 0, 0, 0);
  public static final ReadablePartial MAX_DATE_TIME = new LocalDateTime(9999, 12, 31, 23, 59, 59, 999);

  private static final DateTimeFormatter TIME_FORMAT = ISODateTimeFormat.hourMinuteSecond();
  private static final DateTimeFormatter DATE_TIME_FORMAT = ISODateTimeFormat.dateHourMinuteSecond();

  /**
   * Parses an ISO literal: "2020-01-31" gives a LocalDate, "2020-01-31T10:00:00" a LocalDateTime
   * and "10:00:00" (or "T10:00:00") a LocalTime. Null gives null.
   */
  public static ReadablePartial getBaseLocalFromString(String value) {
    if (value == null) {
      return null;
    }
    String text = value.trim();
    if (text.indexOf('T') > 0) {
      return ISODateTimeFormat.localDateOptionalTimeParser().parseLocalDateTime(text);
    }
    if (text.indexOf(':') >= 0) {
      return ISODateTimeFormat.localTimeParser().parseLocalTime(text);
    }
    return ISODateTimeFormat.localDateParser().parseLocalDate(text);
  }

  /**
   * @return the smallest value of a DATE, TIME or DATETIME column, null for other types
   */
  public static ReadablePartial getMinValueForColumnType(LiteralDataType type) {
    switch (type) {
    case DATE:
      return MIN_DATE;
    case TIME:
      return MIN_TIME;
    case DATETIME:
      return MIN_DATE_TIME;
    default:
      return null;
    }
  }

  /**
   * @return the largest value of a DATE, TIME or DATETIME column, null for other types
   */
  public static ReadablePartial getMaxValueForColumnType(LiteralDataType type) {
    switch (type) {
    case DATE:
      return MAX_DATE;
    case TIME:
      return MAX_TIME;
    case DATETIME:
      return MAX_DATE_TIME;
    default:
      return null;
    }
  }

  /**
   * ISO text without milliseconds, e.g. "2020-01-31", "10:00:00" or "2020-01-31T10:00:00".
   */
  public static String getStringRepresentation(ReadablePartial instant) {
    if (instant == null) {
      return "";
    }
    if (instant instanceof LocalTime) {
      return TIME_FORMAT.print(instant);
    }
    if (instant instanceof LocalDateTime) {
      return DATE_TIME_FORMAT.print(instant);
    }
    return instant.toString();
  }

  /**
   * A literal gives its ISO text, a reference the name of the referenced item definition.
   */
  public static String getStringRepresentation(Value<ReadablePartial> value) {
    if (value.isLiteral()) {
      return getStringRepresentation(value.getLiteral());
    }
    return value.getReference().getName();
  }

  /**
   * FEEL interval notation, e.g. "[2020-01-01..2020-12-31)".
   */
  public static String getStringRepresentation(Range<ReadablePartial> range) {
    return (range.getLeftBound().isOpen() ? "(" : "[") + getStringRepresentation(range.getLeftBound().getValue()) + ".."
        + getStringRepresentation(range.getRightBound().getValue()) + (range.getRightBound().isOpen() ? ")" : "]");
  }
}
