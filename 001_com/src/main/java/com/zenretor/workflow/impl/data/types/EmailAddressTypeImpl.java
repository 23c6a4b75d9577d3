/*
 * Checks and renders email addresses held as strings. Validation lets null through and accepts
 * only a string that, once trimmed, has a single @ with no whitespace, text before it and a dot
 * with text on both sides after it. For HTML output the address is escaped.
 */
package com.zenretor.workflow.impl.data.types;

import com.zenretor.workflow.api.types.EmailAddressType;
import com.zenretor.workflow.impl.data.AbstractDataType;
import com.zenretor.workflow.impl.template.Hints;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Email addresses as text, e.g. "john@example.com".
 */
public class EmailAddressTypeImpl extends AbstractDataType<EmailAddressType> {

  /** One @ with text before it and a domain with a dot after it, no whitespace. */
  static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

  public EmailAddressTypeImpl() {
    super(EmailAddressType.INSTANCE);
  }

  @Override
  public String validateInternalValue(Object value) {
    if (value == null) {
      return null;
    }
    if (!(value instanceof String) || !EMAIL_ADDRESS_PATTERN.matcher(((String) value).trim()).matches()) {
      return "Invalid email address '" + value + "'";
    }
    return null;
  }

  @Override
  public String convertInternalToText(Object value, Hints hints) {
    if (value == null) {
      return null;
    }
    // isHtml is true for the HTML and HTML email-body hints.
    return TextTypeImpl.isHtml(hints) ? StringEscapeUtils.escapeHtml(value.toString()) : value.toString();
  }

  @Override
  public boolean isStatic() {
    return true;
  }
}
