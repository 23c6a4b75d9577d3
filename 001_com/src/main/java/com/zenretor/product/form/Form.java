package com.zenretor.product.form;

import com.zenretor.product.checker.WorkflowReferenceContext;

import java.util.List;

/**
 * A form definition, e.g. of a user task or of a form trigger: fields that are mostly bound to
 * workflow variables.
 */
public class Form extends AbstractForm {

  protected List<FormField> fields;

  public List<FormField> getFields() {
    return fields;
  }

  /** Removes the fields that have nothing to show, e.g. after their variable was removed. */
  public void removeEmptyFields() {
    if (fields != null) {
      fields.removeIf(field -> field == null || field.isEmpty());
    }
  }

  public void checkReferences(WorkflowReferenceContext ctx) {
    if (fields != null) {
      for (FormField field : fields) {
        if (field != null) {
          field.checkReferences(ctx);
        }
      }
    }
  }
}
