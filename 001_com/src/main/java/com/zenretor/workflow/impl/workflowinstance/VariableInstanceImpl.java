package com.zenretor.workflow.impl.workflowinstance;

import com.zenretor.workflow.api.json.JsonIgnore;
import com.zenretor.workflow.impl.data.DataTypeImpl;
import com.zenretor.workflow.impl.workflow.VariableImpl;

/**
 * The value of one variable in a workflow or activity instance. Only the variable id and the
 * value are stored; the declaration and type come from the parsed workflow.
 */
public class VariableInstanceImpl extends BaseInstanceImpl {

  public String variableId;
  public Object value;

  @JsonIgnore
  public VariableImpl variable;
  @JsonIgnore
  public DataTypeImpl<?> type;

  public DataTypeImpl getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public VariableImpl getVariable() {
    return variable;
  }

  @Override
  public String toString() {
    return variableId + "=" + value;
  }
}
