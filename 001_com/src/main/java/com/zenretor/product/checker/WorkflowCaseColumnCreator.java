package com.zenretor.product.checker;

import com.zenretor.model.CaseColumn;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.workflow.api.workflow.Variable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;

/**
 * Updates the {@link CaseColumn} to reference the variables of the workflow. If there are no {@link CaseColumn} created yet, they
 * are generated automatically from the variables.
 * If {@link CaseColumn} exist, variables which are no longer referenced by any {@code CaseColumn} are added and {@code CaseColumn}
 * which reference no longer existing variables are removed. Exception: Nested fields of the variables are not considered in this
 * update.
 */
public class WorkflowCaseColumnCreator {

  /**
   * A null case column list means none were ever created, whereas an empty list is kept as an
   * existing but empty set.
   */
  public void process(EditorWorkflow workflow) {
    if (workflow.getCaseColumns() != null) {  // CaseColumn exist
      updateCaseColumns(workflow);
    } else {  // No CaseColumn (yet)
      createCaseColumns(workflow);
    }
  }

  /**
   * Columns whose binding names a missing variable are removed. Variables without a plain column
   * get a new one appended.
   */
  private void updateCaseColumns(EditorWorkflow workflow) {
    if (workflow.getVariables() != null) {  // There are variables
      Map<String, Variable> varMap = new HashMap<>();  // The workflow-variables they are assigned by ID
      for (Variable var : workflow.getVariables()) {
        varMap.put(var.getId(), var);
      }
      Set<String> unreferencedVars = new HashSet<>(varMap.keySet());  // The variables not referenced by the case columns

      // If a column is found which does not have a referenced variable, the column is deleted and otherwise is long as the variable is
      // not referenced at all, the variables are filtered. Nested fields are exceptional, the referenced variables are left in place
      Iterator<CaseColumn> iterator = workflow.getCaseColumns().iterator();
      while (iterator.hasNext()) {
        CaseColumn column = iterator.next();
        String varId = parseVariableId(column);
        // A column with no binding or expression yields a null id and is removed as obsolete.
        if (varId != null && varMap.containsKey(varId)) {  // The column references an existing variable
          // A nested binding such as "v1.name" keeps its column but does not count as a reference,
          // so variable v1 still gets its own plain column.
          if (!referencesNestedField(column)) {  // The variable is referenced by at least one normal column
            unreferencedVars.remove(varId);
          }
        } else {
          iterator.remove();  // The column is obsolete
        }
      }

      if (!unreferencedVars.isEmpty()) {  // There are variables which are not referenced by a CaseColumn
        // The new column is generated
        for (String varId : unreferencedVars) {
          Variable var = varMap.get(varId);
          addCaseColumn(workflow, var);
        }
      }
    }
    else {  // There are no variables, the CaseColumns are deleted
      // Without variables, every column is dropped and the list becomes null, so the next call
      // goes through createCaseColumns.
      workflow.setCaseColumns(null);
    }
  }

  private void createCaseColumns(EditorWorkflow workflow) {
    if (workflow.getVariables() != null) {
      for (Variable var : workflow.getVariables()) {
        addCaseColumn(workflow, var);
      }
    }
  }

  private void addCaseColumn(EditorWorkflow workflow, Variable variable) {
    // Each column gets a new ObjectId, so calling this twice for one variable creates two columns.
    workflow.caseColumn(new CaseColumn() //
        .id(new ObjectId().toString()) //
        .name(variable.getName()) //
        .bindingExpression(variable.getId()));
  }

  private String parseVariableId(CaseColumn column) {
    if (column.getBinding() != null && column.getBinding().getExpression() != null) {
      // The binding "v1.address.city" gives the id "v1", and a binding without a dot is returned
      // whole.
      String[] parts = column.getBinding().getExpression().split("\\.");
      return parts[0]; // The variable ID is the first part of the binding path
    }
    return null;
  }

  private boolean referencesNestedField(CaseColumn column) {
    return (column.getBinding() != null) && (column.getBinding().getExpression() != null)
      && column.getBinding().getExpression().contains(".");
  }
}
