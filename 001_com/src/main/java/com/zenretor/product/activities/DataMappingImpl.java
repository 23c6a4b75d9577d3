/*
 * Plain holder for the left and right BindingImpl of a mapping, with getters, setters and fluent
 * setters that return this for chaining; it performs no checks of its own.
 */
package com.zenretor.product.activities;

import com.zenretor.workflow.impl.workflow.BindingImpl;

public class DataMappingImpl {

  protected BindingImpl left;
  protected BindingImpl right;

  public DataMappingImpl() {
  }

  public BindingImpl getLeft() {
    return left;
  }
  public void setLeft(BindingImpl left) {
    this.left = left;
  }
  public DataMappingImpl left(BindingImpl left) {
    this.left = left;
    return this;
  }
  public BindingImpl getRight() {
    return right;
  }
  public void setRight(BindingImpl right) {
    this.right = right;
  }
  public DataMappingImpl right(BindingImpl right) {
    this.right = right;
    return this;
  }

}
