package com.zenvolor.util;

import java.util.Locale;

/**
 * A TemplateFactory returns the text template for a given language.
 * 
 */
public interface TextTemplateFactory {

	/**
	 * Returns the text template for the given locale.
	 */
	public abstract String getTemplateForLanguage(Locale locale);

}
