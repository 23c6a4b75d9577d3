/*
 * Converts Markdown text to HTML with pegdown, building a new processor with the MARKDOWN_STYLE
 * flags on every call.
 */
package com.zenretor.util;

import org.pegdown.PegDownProcessor;

public class MarkdownUtil {

  // pegdown extension flags
  public static int MARKDOWN_STYLE = 1049337;

  public static String markdownToHtml(String bodyText) {
    return getInstance().markdownToHtml(bodyText);
  }

  public static PegDownProcessor getInstance() {
    return new PegDownProcessor(MARKDOWN_STYLE);
  }
}
