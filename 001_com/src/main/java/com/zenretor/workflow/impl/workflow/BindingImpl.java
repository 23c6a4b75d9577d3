package com.zenretor.workflow.impl.workflow;

import com.zenretor.workflow.impl.data.DataTypeImpl;
import com.zenretor.workflow.impl.template.TextTemplate;

/**
 * A parsed binding: a fixed value, an expression on the variables or a text template. The first
 * one that is set gives the binding's value.
 */
public class BindingImpl<T> {

  public T value;
  public ExpressionImpl expression;
  public TextTemplate template;
  /** The declared type of the binding, or of its fixed value; may be null. */
  public DataTypeImpl<?> type;

  @Override
  public String toString() {
    if (value != null) {
      return String.valueOf(value);
    }
    return expression != null ? "${" + expression + "}" : String.valueOf(template);
  }
}
