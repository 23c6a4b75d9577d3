package com.zenretor.workflow.api.workflowinstance;

import com.zenretor.workflow.api.types.DataType;

/**
 * The value a variable has in one workflow instance.
 */
public class VariableInstance {

  protected String variableId;
  protected DataType type;
  protected Object value;
}
