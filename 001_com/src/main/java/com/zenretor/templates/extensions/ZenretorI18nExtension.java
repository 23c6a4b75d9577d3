package com.zenretor.templates.extensions;

import com.mitchellbosecke.pebble.extension.AbstractExtension;
import com.mitchellbosecke.pebble.extension.Function;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the translation function available in the templates as i18n(key, params...).
 */
public class ZenretorI18nExtension extends AbstractExtension {

  @Override
  public Map<String, Function> getFunctions() {
    Map<String, Function> functions = new HashMap<>();
    functions.put("i18n", new ZenretorI18nFunction());
    return functions;
  }
}
