package com.zenretor.product.form;

import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.workflow.Binding;

/**
 * A field of a form definition. A field bound to a variable (or to a field of one) shows its value
 * and, unless it is read-only, writes changes back to it; a field without binding carries its own
 * value.
 */
public class FormField {

  public String id;
  /** Stable name of the field for code that reads or fills it, e.g. configuration forms. */
  public String key;
  public String name;
  public String description;
  public DataType type;
  public Object value;
  public Binding<Object> binding;
  public Boolean readOnly;
  public Boolean required;
  /** A choice shown as one button per option. */
  public Boolean asButtons;

  public String getId() {
    return id;
  }

  public FormField id(String id) {
    this.id = id;
    return this;
  }

  public String getKey() {
    return key;
  }

  public FormField key(String key) {
    this.key = key;
    return this;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public FormField name(String name) {
    this.name = name;
    return this;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public FormField description(String description) {
    this.description = description;
    return this;
  }

  public DataType getType() {
    return type;
  }

  public void setType(DataType type) {
    this.type = type;
  }

  public FormField type(DataType type) {
    this.type = type;
    return this;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public FormField value(Object value) {
    this.value = value;
    return this;
  }

  /** True when the field has no binding that could give it a value and no value of its own. */
  boolean isEmpty() {
    return (binding == null || binding.isEmpty()) && value == null;
  }

  /**
   * The binding follows the new variable ids (and is dropped when its variable is not in the
   * workflow); the type and the value are checked against the organization.
   */
  @SuppressWarnings("unchecked")
  public void checkReferences(WorkflowReferenceContext ctx) {
    binding = ctx.checkBinding(binding);
    ctx.checkType(type);
    value = checkValue(ctx, value);
  }

  /** The value as the context accepts it for this field's type; untyped values are kept. */
  public Object checkValue(WorkflowReferenceContext ctx, Object value) {
    if (type == null || value == null) {
      return value;
    }
    return ctx.checkTypedValue(type, value);
  }
}
