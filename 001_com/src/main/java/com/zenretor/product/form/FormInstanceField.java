package com.zenretor.product.form;

import com.zenretor.workflow.api.types.DataType;

/**
 * A field of a filled-in form: the field as defined, with its value and the type of the value.
 */
public class FormInstanceField extends FormField {

  public FormInstanceField() {
  }

  /** Copies the field without its binding, which only the definition needs. */
  public FormInstanceField(FormField field) {
    this.id = field.id;
    this.key = field.key;
    this.name = field.name;
    this.description = field.description;
    this.type = field.type;
    this.value = field.value;
    this.readOnly = field.readOnly;
    this.required = field.required;
    this.asButtons = field.asButtons;
  }

  public void setId(String id) {
    this.id = id;
  }

  public boolean isDisplayedAsButtons() {
    return Boolean.TRUE.equals(asButtons);
  }

  @Override
  public FormInstanceField id(String id) {
    super.id(id);
    return this;
  }

  @Override
  public FormInstanceField key(String key) {
    super.key(key);
    return this;
  }

  @Override
  public FormInstanceField name(String name) {
    super.name(name);
    return this;
  }

  @Override
  public FormInstanceField description(String description) {
    super.description(description);
    return this;
  }

  @Override
  public FormInstanceField type(DataType type) {
    super.type(type);
    return this;
  }

  @Override
  public FormInstanceField value(Object value) {
    super.value(value);
    return this;
  }
}
