package com.zenvolor.util.i18n;

import com.zenvolor.util.LocaleUtil;
import com.zenvolor.util.collections.unmodifiable.UnmodifiableMap;
import com.zenvolor.util.exception.InvalidLocaleException;
import com.zenvolor.util.tuple.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of the {@link LocalizedString} interface. Contains a mapping of a {@link Locale}
 * to a string.
 * 
 * The string that is marked as default string is linked to a default {@link Locale}. Therefore it is
 * possible to access this string directly by the default locale.
 * 
 * The default {@link Locale} is per default set to {@link Locale#ENGLISH}. This can be changed by
 * using one of the available constructors.
 */
public class LocalizedStringImpl implements LocalizedString {

	private static final Locale STANDARD_DEFAULT_LANG = Locale.ENGLISH;

	private final static Logger LOGGER = LoggerFactory.getLogger(LocalizedStringImpl.class);
	
	private final Map<Locale, String> map = new HashMap<Locale, String>();

	/*
	 * default language
	 */
	private final Locale defaultLang;

	/**
	 * Creates a new empty LocalizedStringImpl whose default locale is
	 * the standard locale {@link Locale#ENGLISH}.
	 */
	public LocalizedStringImpl() {
		this(STANDARD_DEFAULT_LANG);
	}
	
	/**
	 * Creates a new empty LocalizedStringImpl whose default locale is the given locale.
	 * The value stored for this locale can be retrieved as {@link #getDefaultValue()}.
	 * 
	 * @param defaultLanguage
	 */
	public LocalizedStringImpl(Locale defaultLanguage) {
		this.defaultLang = defaultLanguage;
	}
	
	/**
	 * Creates a new LocalizedStringImpl with the standard default locale {@link Locale#ENGLISH}
	 * and the given string as default value, which can be retrieved as {@link #getDefaultValue()}.
	 * 
	 * @param defaultValue
	 */
	public LocalizedStringImpl(String defaultValue) {
		this(STANDARD_DEFAULT_LANG);
		
		setDefaultValue(defaultValue);
	}

	@Override
	public String getValue(Locale locale) {
		if(locale == null) {
			return getDefaultValue();
		}
		
		String value = map.get(locale);
		
		// Fallback order: exact locale, then language only (de_CH to de), then any stored locale
		// with the same language, then the default value.
		if(value == null && !locale.getCountry().isEmpty()) {
			// maybe there is a localised value for the language of the locale
			Locale withoutCountry = new Locale(locale.getLanguage());
			value = map.get(withoutCountry);
		}
		
		if (value == null) {
			// we found no value, so try to find a value with the same language
			for(Map.Entry<Locale, String> entry: map.entrySet()) {
				if(entry.getKey().getLanguage().equals(locale.getLanguage())) {
					value = entry.getValue();
					break;
				}
			}
		}

		if (value == null) {
			LOGGER.debug("Could not find localized string for locale " + locale.toString());
			return getDefaultValue();
		}

		return value;
	}

	@Override
	public String getValue(String languageCode) throws InvalidLocaleException {
		return getValue(LocaleUtil.getLocale(languageCode));
	}

	@Override
	public String getDefaultValue() {
		// Null if no value was ever stored for the default locale.
		return map.get(defaultLang);
	}

	/**
	 * Method that iterates given locale list and returns the first valid locale in the string object.
	 * Otherwise, the default value is returned.
	 */
	@Override
	public String getFirstValidValue(List<Locale> localeList) {
		return getFirstValidValuePair(localeList).getValue();
	}

	/**
	 * Method that iterates given locale list and returns the first valid locale pair in the string object.
	 * Otherwise, the default value pair is returned.
	 */
	@Override
	public Pair<Locale, String> getFirstValidValuePair(List<Locale> localeList) {
		// The two passes keep list priority for exact and language-only matches. A loose
		// same-language match for any list entry is only tried after every entry has failed the
		// stricter checks.
		if (localeList == null || localeList.isEmpty()) {
			return Pair.of(getDefaultLocale(), getDefaultValue());
		}
		String value;
		// A null element in the list throws NullPointerException on getCountry.
		for (Locale loc : localeList) {
			value = map.get(loc);
			if (value != null) {
				return Pair.of(loc, value);
			} else if(!loc.getCountry().isEmpty()) {
				// maybe there is a localised value for the language of the locale
				Locale withoutCountry = new Locale(loc.getLanguage());
				value = map.get(withoutCountry);
				if(value != null) {
					return Pair.of(withoutCountry, value);
				}
			}
		}
		
		// second iteration to check for locales with the same language
		for (Locale loc : localeList) {
			for(Map.Entry<Locale, String> entry: map.entrySet()) {
				if(entry.getKey().getLanguage().equals(loc.getLanguage())) {
					return Pair.of(entry.getKey(), entry.getValue());
				}
			}
		}
		return Pair.of(getDefaultLocale(), getDefaultValue());
	}
	
	public void setValue(Locale locale, String value) {
		// Overwriting is allowed and only logged. A null locale is accepted as a key.
		String oldValue = this.map.put(locale, value);
		if(oldValue != null) {
			LOGGER.debug("Localized string already contained attribute for language code" + locale.toString()
						+ ". Old value: " + oldValue + ", new value: " + value);
		}
	}
	
	public void setValue(String languageCode, String value) throws InvalidLocaleException {
		setValue(LocaleUtil.getLocale(languageCode), value);
	}
	
	public void setDefaultValue(String value) {
		// Writes under the default locale, so it is also visible through getValue(defaultLang) and
		// getAllValues.
		String oldValue = this.map.put(defaultLang, value);
		if(oldValue != null) {
			LOGGER.debug("Localized string already contained attribute for default language."
					+ " Old value: " + oldValue + ", new value: " + value);
		}
	}

	@Override
	public UnmodifiableMap<Locale, String> getAllValues() {
		return UnmodifiableMap.create(map);
	}

	/**
	 * Return the Locale which is the default Locale.
	 * @return The Locale which is the default Locale
	 */
	@Override
	public Locale getDefaultLocale(){
		return defaultLang;
	}
}
