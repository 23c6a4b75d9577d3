package com.zenvolor.util;

import com.zenvolor.util.formatting.StringUtil;

import java.text.SimpleDateFormat;

/**
 * Date format for the rest api, frontend and backend
 *
 */
public class ZenvolorDateFormat extends SimpleDateFormat {

  /**
   * Example output: "2024-01-31 13:05:00 +0100".
   */
  private static final String PATTERN = "yyyy-MM-dd HH:mm:ss Z";
  private static final long serialVersionUID = 1L;

  public ZenvolorDateFormat() {
    super(PATTERN);
  }

  /**
   * <p>convert external (internal from ext) to java
   *
   * format = j-M-y | d-m-Y
   * weekday = ignore in jquery it can be |l->EEEE |j,S F Y|D
   *
   * <a href="http://www.unicode.org/reports/tr35/#Date_Format_Patterns">java</a>
   * <a href="http://docs.oracle.com/cd/E29542_01/apirefs.1111/e12048/tagdoc/af_convertDateTime.html#pattern">ext</a>
   * </p>
   *
   * <p>TODO zenvolor additions
   * Y	full year
   * PatternX	ISO8061 complete
   * g	12hr without 0
   * i	min
   * U	unix timestamp</p>
   *
   * TODO complete
   *
   * @param extDatePattern
   * @return
   */
  public static String convertExtToJavaDatePattern(String extDatePattern) {
    // A blank pattern falls back to the default pattern instead of being converted.
    if (StringUtil.isNullOrWhitespace(extDatePattern))
      return PATTERN;

    StringBuilder pattern = new StringBuilder();
    for(int i=0; i<extDatePattern.length(); i++) {
      char c = extDatePattern.charAt(i);
      // Converts one character at a time, e.g. "d.m.Y" becomes "dd.MM.yyyy".
      switch(c) {
      // jQuery additions
      case 'A': case 'a': pattern.append('a'); break;
      case 'j': pattern.append('d'); break; // d jQuery day no leading zero
      case 'd': pattern.append("dd"); break; // d jQuery day of the month two digit
      case 'z': pattern.append('D'); break; // z jQuery day of the year (starting from 0)
      case 'D': pattern.append("EE"); break; // D jQuery day name short
      case 'l': pattern.append("EEEE"); break; // l jQuery day of week
      case 'n': pattern.append('M'); break; // n jQuery month wo leading 0
      case 'm': pattern.append("MM"); break; // m jQuery two digit month
      case 'M': pattern.append("MMM"); break; // M jQuery short month
      case 'F': pattern.append("MMMM"); break; // F full month name
      case 'y': pattern.append("yy"); break;
      case 'Y': case 'o': pattern.append("yyyy"); break;
      case 'H': pattern.append("HH"); break;
      case 'G': pattern.append('H'); break;
      case 'h': pattern.append("hh"); break; // h jQuery with leading 0
      case 'g': pattern.append('h'); break; // g jQuery no leading 0
      case 'i': pattern.append("mm"); break;
      case 's': pattern.append("ss"); break;
      case 'c': pattern.append("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"); break; // not iso8061 complete
      case 'P': pattern.append("XXX"); break;
      case 'T': pattern.append("z"); break;
      case 'u': pattern.append("SSS"); break; // u jQuery millisec
      case 'N': pattern.append('u'); break; // N ISO-8601 numeric representation of day
      // These codes have no Java equivalent here and are dropped without output.
      case 'w': break; // w day of week numeric
      case 'W': pattern.append("ww"); break; // W week number (e.g. 42)
      case 'U': break;
      case 't': break;
      case 'L': break;
      case 'S': break; // S english ordinal suffix for day
      case 'O': pattern.append('Z'); break; // jQuery diff to GMT but without the colon
      case 'Z': break;
      // escaped
      case '\\': pattern.append("'" + extDatePattern.charAt(++i) + "'"); break;
      // let    Date or Time Component             Presentation    Examples
      // G      Era designator                     (Text)          AD
      // y      Year                               (Number)        1996
      // Y      Week year                          (Number)        2009
      // M      Month in year                      (Text & Number) July & 07
      // d      Day in month                       (Number)        10
      // h      Hour in am/pm (1~12)               (Number)        12
      // H      Hour in day (0~23)                 (Number)        0
      // m      Minute in hour                     (Number)        30
      // s      Second in minute                   (Number)        55
      // S      Millisecond                        (Number)        978
      // E      Day in week                        (Text)          Tuesday
      // D      Day in year                        (Number)        189
      // F      Day of week in month               (Number)        2 (2nd Wed in July)
      // w      Week in year                       (Number)        27
      // W      Week in month                      (Number)        2
      // a      Am/pm marker                       (Text)          PM
      // k      Hour in day (1~24)                 (Number)        24
      // K      Hour in am/pm (0~11)               (Number)        0
      // z      Time zone                          (Text)          Pacific Standard Time
      // Z      Time zone                          (RFC 822)       -800
      // X      Time zone                          (ISO 8601)      -08; -0800; -08:00
      default:
        // Unmapped letters are quoted so SimpleDateFormat does not read them as pattern letters.
        if (Character.isLetter(c)) {
          pattern.append("'" + c + "'");
        } else {
          pattern.append(c);
        }
      }
    }
    return pattern.toString();
  }
}
