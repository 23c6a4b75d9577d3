/*
 * Holds nested conditions of which at least one must be true, and prints them as one text in
 * parentheses.
 */
package com.zenretor.workflow.api.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.json.TypeName;

import java.util.List;
import java.util.stream.Collectors;

/**
 * True when any of the nested conditions is true.
 */
@TypeName("or")
@BpmnElement("or")
public class Or extends Condition {

  protected List<Condition> conditions;

  public List<Condition> getConditions() {
    return conditions;
  }

  @Override
  public boolean isEmpty() {
    // A null list and an empty list both count as empty, so an Or with nothing nested holds
    // nothing to test.
    return conditions == null || conditions.isEmpty();
  }

  @Override
  public String toString() {
    // Empty prints "()"; nested X and Y print "(X or Y)", and a null entry prints as "null"
    // through String.valueOf.
    return isEmpty() ? "()" : conditions.stream().map(String::valueOf).collect(Collectors.joining(" or ", "(", ")"));
  }
}
