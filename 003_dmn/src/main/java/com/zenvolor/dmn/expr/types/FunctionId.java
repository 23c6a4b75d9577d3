/*
 * Names the built-in functions that expressions can call, grouped by comments into utility,
 * date-time and other functions. Each constant stores only its camel-case name, which toString
 * returns. No lookup from a name back to a constant is defined here.
 */
package com.zenvolor.dmn.expr.types;

public enum FunctionId {

  /*
   * Utility
   */
  ELEMENT_OF("elementOf"), CONTAINS_ONLY("containsOnly"), NOT_CONTAINS_ANY("notContainsAny"), STARTS_WITH("startsWith"), ENDS_WITH(
          "endsWith"), CONTAINS("contains"),

  /*
   * Date Time
   */
  DAY("day"), DAY_ADD("dayAdd"), DAY_DIFF("dayDiff"), DATE("date"), DATETIME("dateTime"), HOUR("hour"), HOUR_DIFF(
          "hourDiff"), MINUTE("minute"), MINUTES_DIFF("minutesDiff"), MONTH("month"), MONTH_ADD("monthAdd"), MONTH_DIFF(
          "monthDiff"), NOW("now"), TODAY("today"), WEEKDAY("weekday"), YEAR("year"), YEAR_ADD("yearAdd"), YEAR_DIFF(
          "yearDiff"),

  /*
   * Human
   */
  ABS("abs"), CONCAT("concat"), COUNT("count"), IS_ALPHA("isAlpha"), IS_ALPHANUMERIC("isAlphanumeric"), IS_NUMERIC(
          "isNumeric"), IS_SPACES("isSpaces"), LEN("len"), LOWER("lower"), ROUND("round"), CEILING("ceiling"), FLOOR(
          "floor"), INTEGER("integer"), TRIM("trim"), UPPER("upper"), NUMBER("number"), AVG("avg"), MAX("max"), MEDIAN(
          "median"), MIN("min"), MODE("mode"), MODULO("modulo"), PERCENT("percent"), POWER("power"), PRODUCT("product"),
  ROUND_DOWN("roundDown"), ROUND_UP("roundUp"), SUM("sum"), MID("mid"), LEFT("left"), RIGHT("right"), TEXT("text"), TEXT_OCCURRENCES(
          "textOccurrences"), NOT("not"), APPEND("append"), APPEND_ALL("appendAll"), REMOVE("remove"), REMOVE_ALL(
          "removeAll"), ZIP("zip");

  /**
   * Camel-case spelling of the function, independent of the constant's own name.
   */
  private String name;

  FunctionId(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
