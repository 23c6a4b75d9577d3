/*
 * Describes one column of a case view: an id, a display name, a hidden flag and a Binding whose
 * expression supplies the values. A column is built either from a Variable or through chained
 * setters. During reference checking, its id and its binding are both replaced by what the context
 * returns.
 */
package com.zenretor.model;

import com.zenretor.product.checker.Checkable;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.workflow.Binding;
import com.zenretor.workflow.api.workflow.Extensible;
import com.zenretor.workflow.api.workflow.Variable;

public class CaseColumn extends Extensible implements Checkable {

  protected String id;
  /** defines the source of the values for this column as an expression of this case' variables */
  public Binding binding;
  public String name;
  public Boolean hidden;

  public CaseColumn() {
  }

  public CaseColumn(Variable variable) {
    // Binds straight to the variable's id and type; for a variable with id amount and a null name,
    // both the expression and the name become amount.
    this.binding = new Binding()
      .expression(variable.getId())
      .type(variable.getType());
    String name = variable.getName();
    this.name = name != null ? name : variable.getId();
  }

  public String getId() {
    return id;
  }
  public void setId(String id) {
    this.id = id;
  }
  public CaseColumn id(String id) {
    this.id = id;
    return this;
  }
  public Binding getBinding() {
    return binding;
  }
  public void setBinding(Binding binding) {
    this.binding = binding;
  }
  public CaseColumn binding(Binding binding) {
    this.binding = binding;
    return this;
  }
  /**
   * Replaces the whole binding and drops any type set earlier, so call it before bindingType, not
   * after.
   */
  public CaseColumn bindingExpression(String bindingExpression) {
    this.binding = new Binding().expression(bindingExpression);
    return this;
  }
  /**
   * Creates an empty binding if none exists, and otherwise keeps the existing expression while
   * changing only the type.
   */
  public CaseColumn bindingType(DataType type) {
    if (binding==null) {
      binding = new Binding();
    }
    binding.setType(type);
    return this;
  }
  public boolean hasBindingType(){
    return (binding!= null && binding.getType()!=null);
  }
  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }
  public CaseColumn name(String name) {
    this.name = name;
    return this;
  }
  /**
   * A null hidden counts as visible.
   */
  public boolean isHidden() {
    return Boolean.TRUE.equals(hidden);
  }
  public void setHidden(Boolean hidden) {
    this.hidden = hidden;
  }
  public CaseColumn hidden(Boolean hidden) {
    this.hidden = hidden;
    return this;
  }

  /**
   * Requires only id and binding; a column with a null name still counts as valid.
   */
  public boolean isValid() {
    return id!=null
      && binding!=null;
  }

  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    // Both fields are reassigned from the context's results, so the column keeps whatever the
    // context hands back.
    this.id = ctx.createReplacementId(this.id);
    this.binding = ctx.checkBinding(binding);
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }
}
