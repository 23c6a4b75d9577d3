/*
 * Change for a modified field, tagged typeFieldChanged. Both checks record the workflow with
 * severity unknown whenever it has a variable of the changed type. fieldKey is not inspected, so
 * any use of the type counts, whether or not it touches that field.
 */
package com.zenretor.product.integration.connector.changes;

import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.ExecutableWorkflow;

import org.bson.types.ObjectId;

@TypeName("typeFieldChanged")
public class TypeFieldChanged extends AbstractTypeFieldChange {

  public TypeFieldChanged() {
  }

  public TypeFieldChanged(ObjectId typeId, String typeKey, String fieldKey) {
    super(typeId, typeKey, fieldKey);
  }

  @Override
  public void checkImpactEditorWorkflow(final ObjectId connectorId, EditorWorkflow editorWorkflow) {
    if (isUsingThisConnectorReferenceType(connectorId, editorWorkflow)) {
      addEditorWorkflowImpact(editorWorkflow, ChangeSeverity.unknown);
    }
  }

  @Override
  public void checkImpactExecutableWorkflowVersion(final ObjectId connectorId, ExecutableWorkflow workflow) {
    // The executable is checked as an AbstractWorkflow. Its impact goes under its source editor
    // workflow and adds a version entry.
    if (isUsingThisConnectorReferenceType(connectorId, workflow)) {
      addExecutableWorkflowImpact(workflow, ChangeSeverity.unknown);
    }
  }

}
