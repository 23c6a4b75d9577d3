/*
 * Renders Mustache templates through two libraries: a cached samskivert compiler for email text
 * and a mustache.java factory for named templates.
 */
package com.zenretor.util;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.MustacheFactory;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MustacheUtils {

  /**
   * HTML escaping is off, so values are inserted exactly as given.
   */
  static Mustache.Compiler compiler = Mustache.compiler().escapeHTML(false);
  static Map<String,Template> templates = Collections.synchronizedMap(new HashMap<String, Template>());

  /**
   * Compiled templates are cached by their full text, and the cache grows with each distinct text.
   * Lookup and insert are separate steps, so two threads can compile the same text and the later
   * put wins.
   */
  public static String resolveEmailTemplateFromString(String templateText, Map<String,? extends Object> context) {
    Template template = templates.get(templateText);
    if (template==null) {
      template = compiler.compile(templateText);
      templates.put(templateText, template);
    }
    return template.execute(context);
  }
  
  static MustacheFactory mf = new DefaultMustacheFactory();
  
  public static com.github.mustachejava.Mustache compile(String templateText, String name) {
    return mf.compile(new StringReader(templateText), name);
  }
}
