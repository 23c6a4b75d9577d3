/*
 * Change for a field removed from a type, tagged typeFieldRemoved. Like a field change, it marks
 * any workflow holding a variable of that type as unknown and does not look at which field went
 * away.
 */
package com.zenretor.product.integration.connector.changes;

import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.ExecutableWorkflow;

import org.bson.types.ObjectId;

@TypeName("typeFieldRemoved")
public class TypeFieldRemoved extends AbstractTypeFieldChange {

  public TypeFieldRemoved() {
  }

  public TypeFieldRemoved(ObjectId typeId, String typeKey, String fieldKey) {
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
    if (isUsingThisConnectorReferenceType(connectorId, workflow)) {
      addExecutableWorkflowImpact(workflow, ChangeSeverity.unknown);
    }
  }

}
