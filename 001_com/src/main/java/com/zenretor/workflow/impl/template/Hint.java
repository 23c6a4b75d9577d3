package com.zenretor.workflow.impl.template;

/**
 * Tells the data types where a text template is used, so they can format values to fit.
 */
public enum Hint {
  CASE_NAME_TEMPLATE,
  EMAIL,
  EMAIL_SUBJECT,
  EMAIL_BODY_TEXT,
  EMAIL_BODY_HTML,
  HTML,
  SHORT
}
