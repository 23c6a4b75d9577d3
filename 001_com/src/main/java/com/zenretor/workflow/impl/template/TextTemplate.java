package com.zenretor.workflow.impl.template;

import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.data.TypedValueImpl;
import com.zenretor.workflow.impl.workflow.ExpressionImpl;
import com.zenretor.workflow.impl.workflowinstance.ScopeInstanceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text with variable expressions in {@code {{ }}} or {@code ${ }}, e.g.
 * "Order {{ order.number }} for ${ customer.name }". Resolving replaces each expression with the
 * text of its value; a missing value gives an empty text.
 */
public class TextTemplate {

  static final Pattern EXPRESSION_PATTERN = Pattern.compile("\\{\\{(.*?)\\}\\}|\\$\\{(.*?)\\}");

  protected String text;
  /** Literal texts (String) and expressions (ExpressionImpl) in their order. */
  protected List<Object> parts = new ArrayList<>();
  protected Hints hints;

  public TextTemplate(String text, Hints hints, WorkflowParser parser) {
    this.text = text;
    this.hints = hints;
    Matcher matcher = EXPRESSION_PATTERN.matcher(text);
    int end = 0;
    while (matcher.find()) {
      if (matcher.start() > end) {
        parts.add(text.substring(end, matcher.start()));
      }
      String expressionText = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
      ExpressionImpl expression = new ExpressionImpl();
      expression.parse(expressionText, parser);
      parts.add(expression);
      end = matcher.end();
    }
    if (end < text.length()) {
      parts.add(text.substring(end));
    }
  }

  /** The text with the values of the scope instance; works for activity and workflow instances. */
  public String resolve(ScopeInstanceImpl scopeInstance) {
    StringBuilder resolved = new StringBuilder();
    for (Object part : parts) {
      if (part instanceof ExpressionImpl) {
        TypedValueImpl typedValue = scopeInstance.getTypedValue((ExpressionImpl) part);
        resolved.append(toText(typedValue));
      } else {
        resolved.append(part);
      }
    }
    return resolved.toString();
  }

  protected String toText(TypedValueImpl typedValue) {
    if (typedValue == null || typedValue.value == null) {
      return "";
    }
    String valueText = typedValue.type != null
      ? typedValue.type.convertInternalToText(typedValue.value, hints)
      : String.valueOf(typedValue.value);
    return valueText != null ? valueText : "";
  }

  @Override
  public String toString() {
    return text;
  }
}
