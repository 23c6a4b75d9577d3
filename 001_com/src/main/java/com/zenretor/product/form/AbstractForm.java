package com.zenretor.product.form;

/**
 * What a form definition and the forms filled in from it have in common.
 */
public abstract class AbstractForm {

  /** Shown above the fields. */
  protected String description;

  public AbstractForm() {
  }

  public AbstractForm(AbstractForm form) {
    this.description = form.description;
  }
}
