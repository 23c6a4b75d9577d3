/*
 * Formats a translation with ICU MessageFormat named arguments, so plural and select patterns
 * choose their form for the locale.
 */
package com.zenvolor.util.formatting;

import com.ibm.icu.text.MessageFormat;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluralizationUtil {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(PluralizationUtil.class);
	
	public static String pluralize(Locale l, String rawTranslation, Object... objects) {
		return pluralize(ULocale.forLocale(l), rawTranslation, objects);
	}
	
	public static String pluralize(ULocale locale, String rawTranslation, Object... objects) {
		String result;
	    try{
	        Map<String, Object> args = new HashMap<String, Object>();
	        // Objects are read as name, value pairs: a pair whose name is not a String is skipped
	        // and a trailing unpaired element is ignored; ("count", 3) turns {count, plural, one{#
	        // item} other{# items}} into "3 items" in English.
	        for (int i = 1; i < objects.length; i+=2) {
	        	if (objects[i-1] instanceof String) {
	        		args.put((String) objects[i-1], objects[i]);
	        	}
	        }
	        result = new MessageFormat(rawTranslation, locale).format(args);
	    } catch (Exception e){
	        LOGGER.warn(e.getMessage(), e);
	        result = rawTranslation;
	    }
	    return result;
	}	

}
