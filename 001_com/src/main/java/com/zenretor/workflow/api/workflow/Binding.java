package com.zenretor.workflow.api.workflow;

import com.zenretor.workflow.api.types.DataType;

import java.util.Map;

/**
 * Where an input gets its value: a fixed value (with an optional type), an expression like
 * "${variable.field}" or a text template. Report columns may also name a transformation, and
 * descriptors may add metadata.
 */
public class Binding<T> {

  protected T value;
  protected DataType type;
  protected String expression;
  protected String template;
  protected String transformation;
  protected Map<String, Object> metadata;

  public T getValue() {
    return value;
  }

  @SuppressWarnings("unchecked")
  public void setValue(Object value) {
    this.value = (T) value;
  }

  public Binding<T> value(T value) {
    this.value = value;
    return this;
  }

  public DataType getType() {
    return type;
  }

  public void setType(DataType type) {
    this.type = type;
  }

  public Binding<T> type(DataType type) {
    this.type = type;
    return this;
  }

  public String getExpression() {
    return expression;
  }

  public void setExpression(String expression) {
    this.expression = expression;
  }

  public Binding<T> expression(String expression) {
    this.expression = expression;
    return this;
  }

  public String getTemplate() {
    return template;
  }

  public String getTransformation() {
    return transformation;
  }

  /** Returns the metadata with the given key, or null. */
  public Object getMetadataValue(String key) {
    return metadata != null ? metadata.get(key) : null;
  }

  /** True if the binding has neither a value, nor an expression, nor a template. */
  public boolean isEmpty() {
    return value == null && isBlank(expression) && isBlank(template);
  }

  static boolean isBlank(String text) {
    return text == null || text.trim().isEmpty();
  }
}
