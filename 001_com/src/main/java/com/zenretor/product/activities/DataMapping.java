/*
 * Holds the left and right bindings of one data mapping. It checks both sides against a reference
 * context and reads and writes them as BPMN. isValid passes only when both sides are set and
 * non-empty.
 */
package com.zenretor.product.activities;

import com.zenretor.product.checker.Checkable;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.workflow.api.bpmn.BpmnReadable;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWritable;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.workflow.Binding;

public class DataMapping implements Checkable, BpmnReadable, BpmnWritable {

  protected Binding left;
  protected Binding right;

  public Binding getLeft() {
    return left;
  }
  public void setLeft(Binding left) {
    this.left = left;
  }
  public DataMapping left(Binding left) {
    this.left = left;
    return this;
  }
  public DataMapping leftExpression(String expression) {
    // Replaces any existing left binding with a new one built only from the given expression.
    this.left = new Binding().expression(expression);
    return this;
  }
  public Binding getRight() {
    return right;
  }
  public void setRight(Binding right) {
    this.right = right;
  }
  public DataMapping right(Binding right) {
    this.right = right;
    return this;
  }
  public DataMapping rightExpression(String expression) {
    this.right = new Binding().expression(expression);
    return this;
  }

  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    // Each side is reassigned to whatever the context returns, so the context may substitute a
    // different binding object.
    left = ctx.checkBinding(left);
    right = ctx.checkBinding(right);
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }

  @Override
  public void readBpmn(BpmnReader r) {
    // Both sides are read as untyped bindings under the names left and right, the same names
    // writeBpmn writes.
    left = r.readBinding("left", Object.class);
    right = r.readBinding("right", Object.class);
  }
  @Override
  public void writeBpmn(BpmnWriter w) {
    w.startElementZenretor("mapping");
    w.writeBinding("left", left);
    w.writeBinding("right", right);
    w.endElement();
  }

  public boolean isValid() {
    // A null side and a present but empty side both count as invalid.
    boolean leftBindingIsValid = left != null && !left.isEmpty();
    boolean rightBindingIsValid = right != null && !right.isEmpty();
    return leftBindingIsValid && rightBindingIsValid;
  }
}
