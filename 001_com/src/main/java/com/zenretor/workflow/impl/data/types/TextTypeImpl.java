package com.zenretor.workflow.impl.data.types;

import com.zenretor.workflow.api.types.TextType;
import com.zenretor.workflow.impl.data.AbstractDataType;
import com.zenretor.workflow.impl.template.Hint;
import com.zenretor.workflow.impl.template.Hints;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Text values. In HTML templates the text is escaped, and multi-line text keeps its line breaks.
 */
public class TextTypeImpl extends AbstractDataType<TextType> {

  public TextTypeImpl() {
    super(TextType.INSTANCE);
  }

  public TextTypeImpl(TextType textType) {
    super(textType);
  }

  @Override
  public String convertInternalToText(Object value, Hints hints) {
    if (value == null) {
      return null;
    }
    String text = value.toString();
    if (isHtml(hints)) {
      text = StringEscapeUtils.escapeHtml(text);
      if (type != null && type.isMultiLine()) {
        text = text.replace("\r\n", "\n").replace("\n", "<br/>");
      }
    }
    return text;
  }

  @Override
  public boolean isStatic() {
    return true;
  }

  /** True when the text goes into HTML. */
  static boolean isHtml(Hints hints) {
    return hints != null && (hints.contains(Hint.HTML) || hints.contains(Hint.EMAIL_BODY_HTML));
  }
}
