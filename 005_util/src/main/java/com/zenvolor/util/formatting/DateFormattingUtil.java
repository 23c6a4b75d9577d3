/*
 * Formats a date as text for display. It uses the first locale in a preference list, falls back to
 * a given default locale, and as a last resort uses a fixed day.month.year pattern.
 */
package com.zenvolor.util.formatting;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helper class to format a date based on the locale of the user.
 */
public class DateFormattingUtil {
	
	public static String formatDate(Date date, List<Locale> languageOrder, Locale defaultLanguageOrFrontEndLanguage){
		// A null date gives an empty string instead of an exception.
		if (date == null){
			return "";
		}
		DateFormat df = null;
		if (languageOrder != null && !languageOrder.isEmpty()){
			// Only the first locale is used; any later entries in the list are ignored.
			df = DateFormat.getDateInstance(DateFormat.MEDIUM, languageOrder.get(0));
		} else if (defaultLanguageOrFrontEndLanguage == null){
			// With no locale at all, the output has a two-digit day and month and a four-digit
			// year, separated by dots.
			df = new SimpleDateFormat("dd.MM.yyyy");
		} else {
			df = DateFormat.getDateInstance(DateFormat.MEDIUM, defaultLanguageOrFrontEndLanguage);
		}
		
		return df.format(date);
	}
}
