package com.zenvolor.util.i18n;

import com.zenvolor.util.collections.unmodifiable.UnmodifiableMap;
import com.zenvolor.util.exception.InvalidLocaleException;
import com.zenvolor.util.tuple.Pair;

import java.util.List;
import java.util.Locale;

/**
 * Contains language dependant strings (for labels, descriptions,...). Localised strings can be accessed by their respective locale-object, language-code,
 * a pair out of locale and String (as a propose list) or the default value.
 */
public interface LocalizedString {
	
	/**
	 * Returns the language dependant string to the given locale. If there is no value defined
	 * for the requested locale the default value will be returned.
	 * 
	 * @param locale
	 * @return The language dependant string for the requested language
	 */
	String getValue(Locale locale);
	
	/**
	 * Returns the language dependant string to the language code that is a valid identifier according to the{@link Locale} class
	 * (e.g. en, en_US, de-ch...). If there is no value defined for the requested locale the default value will be returned.
	 * 
	 * @param languageCode
	 * @return The language dependant string for the requested language
	 */
	String getValue(String languageCode) throws InvalidLocaleException;
	

	/**
	 * Returns the string that is marked as the default value in this string object.
	 * 
	 * @return The default value
	 */
	String getDefaultValue();

	/**
	 * Returns the String of the first valid locale in the given list.
	 * 
	 * @param localeList
	 * @return The localised string of the first valid locale in the locale list
	 */
	String getFirstValidValue(List<Locale> localeList);

	/**
	 * Returns a tuple out of the first valid locale in the given list and the related value. If no value exists
	 * for the locales the default value will be returned.
	 * 
	 * @param localeList
	 * @return A pair with the locale and the related value of the first valid locale in the given list 
	 */
	Pair<Locale, String> getFirstValidValuePair(List<Locale> localeList);
	
	/**
	 * Returns an unmodifiable map filled with all locale-value pair contained in this objekt.
	 * 
	 * @return A map with all locales and their values stored in this object
	 */
	UnmodifiableMap<Locale, String> getAllValues();

	/**
	 * Return the Locale which is the default Locale.
	 * 
	 * @return The Locale which is the default Locale
	 */
	Locale getDefaultLocale();
	
}
