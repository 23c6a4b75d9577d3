package com.zenretor.workflow.impl.activity.types;

import com.zenretor.product.form.FormField;
import com.zenretor.workflow.impl.activity.InputDescriptor;

/**
 * The input descriptor of a form field, for activities whose inputs are defined by a form. The
 * input's key is the field's id, so input values and form fields match up by id.
 */
public class BindingLessInputDescriptor extends InputDescriptor {

  public BindingLessInputDescriptor(FormField field) {
    this.key = field.getId();
    this.name = field.getName();
    this.description = field.description;
    this.type = field.type;
  }
}
