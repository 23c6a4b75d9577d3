/*
 * Pairs a form instance with a description text, both set through chainable setters.
 */
package com.zenretor.controllers.model;

import com.zenretor.product.form.FormInstance;

public class StartInfo {

  public FormInstance form;
  public String description;

  public StartInfo form(FormInstance form) {
    this.form = form;
    return this;
  }

  public StartInfo description(String description) {
    this.description = description;
    return this;
  }
}
