/*
 * Keeps one shared Pebble loader and engine in static fields and renders named templates to
 * strings. init(ServletContext) builds, once, a delegating loader over the mail and page template
 * folders; init(Loader) swaps in another loader for tests, and reset clears both fields. The
 * engine is built lazily on first use from the current loader; without a loader, loading throws a
 * RuntimeException. loadTemplate logs Pebble errors and returns null, while evaluation errors are
 * logged and replaced by a fixed failure text.
 */
package com.zenretor.templates;

import com.zenretor.templates.extensions.ZenretorI18nExtension;
import com.mitchellbosecke.pebble.PebbleEngine;
import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.loader.DelegatingLoader;
import com.mitchellbosecke.pebble.loader.Loader;
import com.mitchellbosecke.pebble.loader.ServletLoader;
import com.mitchellbosecke.pebble.template.PebbleTemplate;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateLoader {

    public static final Logger log = LoggerFactory.getLogger(TemplateLoader.class);

    public static Loader loader;
    public static PebbleEngine engine;
    /**
     * Set only by the servlet init; init(Loader) does not set it and reset does not clear it.
     */
    public static boolean isLoaderInitialized = false;
    
    private TemplateLoader() {}

    public static void init(ServletContext servletContext) {
      // A second call is ignored while a loader is set, so the engine built on it stays valid.
      if (loader == null) {
        loader = new DelegatingLoader(createLoaders(servletContext));
        log.debug("Initialized template loader.");
        isLoaderInitialized = true;
      }
    }

    /**
     * DelegatingLoader tries these loaders in list order, so a name is looked for in the mails
     * folder, with the .peb suffix, before the pages folder.
     */
    private static List<Loader> createLoaders(ServletContext servletContext) {
      List<Loader> loaders = new ArrayList<>();

      Loader loader = new ServletLoader(servletContext);
      loader.setPrefix("/WEB-INF/templates/mails");
      loader.setSuffix(".peb");
      loaders.add(loader);

      loader = new ServletLoader(servletContext);
      loader.setPrefix("/WEB-INF/templates/pages");
      loader.setSuffix(".peb");
      loaders.add(loader);

      return loaders;
    }

    public static void init(Loader loader) {
      // An engine that was already created keeps its old loader; call reset first so the next
      // render builds an engine on this loader.
      TemplateLoader.loader = loader;
      log.debug("Initialized template loader for test.");
    }

    public static void reset() {
      TemplateLoader.loader = null;
      TemplateLoader.engine = null;
    }

    private static PebbleEngine createEngine() {
      if (loader == null) {
        throw new RuntimeException("Template loader is not initialized!");
      }

      // Cached after the first call; the i18n extension is added so templates can call its
      // translation function.
      if (engine == null) {
        engine = new PebbleEngine(loader);
        engine.addExtension(new ZenretorI18nExtension());
      }

      return engine;
    }

    public static String renderSummaryTemplate(String templateName, Map<String, Object> context) {
      if (templateName == null) {
        throw new IllegalArgumentException("Cannot render null template");
      }

      // For "order" this tries "orderSummary" and otherwise renders "orderInner".
      String additionalTemplateName = templateName + "Summary";

      if (templateExists(additionalTemplateName)) {
        return renderTemplate(additionalTemplateName, context);
      } else {
        return renderTemplate(templateName + "Inner", context);
      }
    }

    /**
     * This compiles the template as a side effect. A PebbleException, such as one for a missing
     * template, counts as absent; any other exception propagates.
     */
    private static boolean templateExists(String templateName)  {
      try {
        PebbleEngine engine = createEngine();
        PebbleTemplate template = engine.getTemplate(templateName);

        return template != null;
      } catch (PebbleException e) {
        return false;
      }
    }

    public static String renderTemplate(String templateName, Map<String, Object> context) {
      PebbleTemplate template = loadTemplate(templateName);
      return renderTemplate(template, context);
    }

    public static String renderTemplate(PebbleTemplate template, Map<String, Object> context) {
      String content;

      try {
        if (template == null) {
          // Only Pebble and IO exceptions are caught below, so this RuntimeException reaches the
          // caller instead of turning into the failure text.
          throw new RuntimeException("Could not find template with name '" + template + "'");
        }

        Writer writer = new StringWriter();
        template.evaluate(writer, context);
        content = writer.toString();
      } catch (PebbleException|IOException e) {
        // Callers get this text in place of the page and see no exception.
        content = "Failed to render template!";
        log.error(content, e);
      }

      return content;
    }

    public static PebbleTemplate loadTemplate(String templateName) {
      PebbleTemplate compiledTemplate = null;

      try {
        PebbleEngine engine = createEngine();
        compiledTemplate = engine.getTemplate(templateName);

        if (compiledTemplate == null) {
          // Not caught by the PebbleException handler, so it propagates to the caller.
          throw new RuntimeException("Could not find template with name '" + templateName + "'");
        }
      } catch (PebbleException e) {
        log.error("Could not load template!", e);
      }

      return compiledTemplate;
    }
}
