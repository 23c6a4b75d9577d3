/*
 * Holds nested conditions that must all be true, and prints them as one text in parentheses.
 */
package com.zenretor.workflow.api.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.json.TypeName;

import java.util.List;
import java.util.stream.Collectors;

/**
 * True when all of the nested conditions are true.
 */
@TypeName("and")
@BpmnElement("and")
public class And extends Condition {

  protected List<Condition> conditions;

  public List<Condition> getConditions() {
    return conditions;
  }

  @Override
  public boolean isEmpty() {
    // A null list and an empty list both count as empty, so an And with nothing nested holds
    // nothing to test.
    return conditions == null || conditions.isEmpty();
  }

  @Override
  public String toString() {
    // Empty prints "()"; nested X and Y print "(X and Y)", and a null entry prints as "null"
    // through String.valueOf.
    return isEmpty() ? "()" : conditions.stream().map(String::valueOf).collect(Collectors.joining(" and ", "(", ")"));
  }
}
