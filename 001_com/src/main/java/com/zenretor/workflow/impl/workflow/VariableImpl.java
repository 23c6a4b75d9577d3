package com.zenretor.workflow.impl.workflow;

import com.zenretor.workflow.api.workflow.Variable;
import com.zenretor.workflow.impl.data.DataTypeImpl;

/**
 * A parsed variable declaration with its runtime type.
 */
public class VariableImpl {

  public String id;
  public Variable variable;
  public DataTypeImpl<?> type;

  public VariableImpl() {
  }

  @Override
  public String toString() {
    return id;
  }
}
