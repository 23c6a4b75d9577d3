/*
 * Carries one form field with the scope instance it belongs to, plus an error message that stays
 * null until set.
 */
package com.zenretor.product.form;

import com.zenretor.workflow.impl.workflowinstance.ScopeInstanceImpl;

public class FormFieldUpdate {

  // data
  protected FormInstanceField field;
  protected ScopeInstanceImpl scopeInstance;
  protected String errorMessage;
  
  public FormFieldUpdate(FormInstanceField field, ScopeInstanceImpl scopeInstance) {
    this.field = field;
    this.scopeInstance = scopeInstance;
  }
  
  public FormInstanceField getField() {
    return field;
  }
  public ScopeInstanceImpl getScopeInstance() {
    return scopeInstance;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

}
