/*
 * Picks message translations per thread. i18n uses the first source available: the locale set on
 * this thread through setLocale, then the current RequestContext's, then the US default. It then
 * translates the key, with parameters if any are given. A thread's locale stays in place until
 * clearLocale runs or setLocale receives an unsupported locale.
 */
package com.zenretor.util;

import com.zenretor.model.User;
import com.zenretor.rest.RequestContext;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class I18nUtil {

  private static ThreadLocal<I18n> CURRENT_I18N = new ThreadLocal<>();

  public static final Locale DEFAULT_LOCALE = Locale.US;

  private static final Locale SPAIN = new Locale("es", "ES");
  /**
   * isSupported needs an exact match, so a locale with no country, such as Locale.GERMAN, is not
   * supported.
   */
  private static final List<Locale> AVAILABLE_LOCALES =
      Collections.unmodifiableList(Lists.newArrayList(Locale.US, Locale.GERMANY, Locale.FRANCE, SPAIN));

  public static I18n getDefaultI18n() {
    return getI18n(DEFAULT_LOCALE);
  }

  public static List<Locale> getAvailableLocales() {
    return AVAILABLE_LOCALES;
  }

  public static I18n getI18n(Locale locale) {
    return I18nFactory.getI18n(I18nUtil.class, "com.zenvolor.workflow.i18n.Messages", locale, I18nFactory.FALLBACK);
  }

  public static boolean isSupported(Locale locale) {
    return AVAILABLE_LOCALES.contains(locale);
  }

  public static String i18n(String key, Object... params) {
    I18n i18n;

    if (CURRENT_I18N.get() != null) {
      // a locale was set for this thread
      i18n = CURRENT_I18N.get();
    } else {
      RequestContext ctx = RequestContext.current();
      if (ctx != null) {
        // no thread locale yet: use the request's
        i18n = ctx.getI18n();
      } else {
        // no request context: fall back to the default locale
        i18n = I18nUtil.getDefaultI18n();
      }
    }

    // With no parameters, the one-argument tr is used.
    if (params.length > 0) {
      return i18n.tr(key, params);
    } else {
      return i18n.tr(key);
    }
  }

  public static void setLocale(User user) {
    setLocale(user.getPreferredLocale());
  }

  /**
   * A null or unsupported locale, for example Locale.ITALY, removes any earlier thread locale, so
   * lookups fall back to the request or the default.
   */
  public static void setLocale(Locale locale) {
    if (locale != null && isSupported(locale)) {
      CURRENT_I18N.set(I18nUtil.getI18n(locale));
    } else {
      clearLocale();
    }
  }

  public static void clearLocale() {
    CURRENT_I18N.remove();
  }

}
