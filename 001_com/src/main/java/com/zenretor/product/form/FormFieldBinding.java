package com.zenretor.product.form;

import com.zenretor.workflow.impl.workflow.ExpressionImpl;

/**
 * A form field bound to a variable, as parsed for a workflow.
 */
public class FormFieldBinding {

  public FormField field;
  /** The id of the variable that the field's binding refers to. */
  public String binding;
  /** The parsed binding expression: the variable and the fields followed into its value. */
  public ExpressionImpl expression;
}
