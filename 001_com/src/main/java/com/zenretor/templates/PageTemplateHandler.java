/*
 * Builds the value maps for the application's HTML pages and renders each one through
 * TemplateLoader under a fixed template name. Every serve method starts from putDefaultValues,
 * then adds revision, title or page-specific values. A static initializer reads the version and
 * latest commits once, at class load. The revision is the first commit's hash, or a random id made
 * once per process when debug mode is on. The error page reads ZenretorServlet.serverStartupError
 * directly, so that field must hold an exception before it is served.
 */
package com.zenretor.templates;

import com.zenretor.Configuration;
import com.zenretor.ZenretorServlet;
import com.zenretor.controllers.model.About;
import com.zenretor.controllers.model.SystemConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class PageTemplateHandler {

  private static final String APPLICATION_NAME = "Zenvolor Workflow";
  /**
   * Made once per class load, so in debug mode REVISION stays the same for every page until the
   * process restarts.
   */
  private static final String uuid = UUID.randomUUID().toString();

  private static final String aboutVersion;
  private static final List<String> latestCommits;
  private static String revision;

  static {
    About about = new About();

    aboutVersion = about.version;
    latestCommits = new ArrayList<>(about.latestCommits);

    if (latestCommits == null || latestCommits.isEmpty()) {
      // With no commits, pages outside debug mode get an empty REVISION.
      revision = "";
    } else {
      // top commit hash: the part of the first entry before the first ';'
      revision = latestCommits.get(0).split(";")[0];
    }
  }

  /**
   * Only the index page gets the tracking, mode, tag and debug flags, and it also gets both the
   * revision and the title.
   */
  public static String serveRenderedIndex(Configuration configuration) {
    Map<String, Object> context = new HashMap<>();
    putDefaultValues(context);
    putRevisionValue(context);
    putTitleValue(context, configuration);
    context.put("CSS_ROBOTO_SLAB", SystemConfiguration.ROBOTO_SLAB);
    context.put("TRACKER_JS", SystemConfiguration.TRACKER_JS);
    context.put("MODE", SystemConfiguration.MODE);
    context.put("TAG", aboutVersion);
    context.put("DEBUG", SystemConfiguration.DEBUG);
    context.put("INCLUDE_TRACKING", SystemConfiguration.INCLUDE_TRACKING);
    return TemplateLoader.renderTemplate("indexTemplate", context);
  }

  /**
   * Gets only the default values: no revision and no title.
   */
  public static String serveRenderedEditor() {
    Map<String, Object> context = new HashMap<>();
    putDefaultValues(context);
    return TemplateLoader.renderTemplate("editorTemplate", context);
  }

  public static String serveRenderedEditorReadOnly() {
    Map<String, Object> context = new HashMap<>();
    putDefaultValues(context);
    putRevisionValue(context);
    return TemplateLoader.renderTemplate("editorReadOnlyTemplate", context);
  }

  /**
   * Expects ZenretorServlet.serverStartupError to be set; its message and stack frames make up the
   * page body.
   */
  public static String serveRenderedErrorPage(Configuration configuration) {
    Map<String, Object> context = new HashMap<>();
    putDefaultValues(context);
    putTitleValue(context, configuration);
    // A raw style block that defines the blink keyframes, handed to the template as a string.
    context.put("styleAndFonts", "<style>@keyframes blink {\n" +
        "0% {color: red}\n" +
        "50% {color: white}\n" +
        "}</style>");

    // Throwable.getMessage can be null, for example for an exception created without a message.
    context.put("errorMessage", ZenretorServlet.serverStartupError.getMessage());

    StringBuilder builder = getFramesString();
    context.put("stackTrace", builder.toString());
    return TemplateLoader.renderTemplate("errorTemplate", context);
  }

  /**
   * The first frame is the exception's own header line and follows the bold label; each later
   * frame is indented by four non-breaking spaces, and every line ends in <br />. For frames
   * ["IllegalStateException: x", "at A.b(A.java:1)"] the result is "<b>Caused by:</b><br
   * />IllegalStateException: x<br />&nbsp;&nbsp;&nbsp;&nbsp;at A.b(A.java:1)<br />".
   */
  static StringBuilder getFramesString() {
    String lineBreak = "<br />";
    String[] stackFrames = ExceptionUtils.getStackFrames(ZenretorServlet.serverStartupError);
    StringBuilder builder = new StringBuilder();
    builder.append("<b>Caused by:</b>").append(lineBreak);
    builder.append(stackFrames[0]).append(lineBreak);
    for (int i = 1; i < stackFrames.length; i++) {
      builder.append("&nbsp;&nbsp;&nbsp;&nbsp;").append(stackFrames[i]).append(lineBreak);
    }
    return builder;
  }

  static void putDefaultValues(Map<String, Object> context) {
    context.put("APPLICATION_NAME", "Zenvolor Workflow");
    context.put("STATICS_HOST", SystemConfiguration.STATICS_HOST);
    context.put("ZENVOLOR_STATICS_HOST", SystemConfiguration.ZENVOLOR_HOST);
    context.put("CSS_SOURCE_SANS_PRO", SystemConfiguration.SOURCE_SANS_PRO);
  }

  static void putRevisionValue(Map<String, Object> context) {
    // the revision value is used to clear the cache
    // in debug mode a random id is used, so it changes on every start
    if (SystemConfiguration.DEBUG) {
      context.put("REVISION", uuid);
    } else {
      context.put("REVISION", revision);
    }
  }

  /**
   * The title is "Zenvolor Workflow (dev mode)" in dev mode and "Zenvolor Workflow" otherwise; a
   * null configuration counts as not dev.
   */
  static void putTitleValue(Map<String, Object> context, Configuration configuration) {
    String zenretorString = APPLICATION_NAME;
    if (configuration != null && configuration.isModeDev()) {
      context.put("TITLE", zenretorString + " (dev mode)");
    } else {
      context.put("TITLE", zenretorString);
    }
  }
}
