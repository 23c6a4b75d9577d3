/*
 * Change for a type removed from the connector, tagged typeRemoved. Any editor workflow or
 * executable version with a variable of that type is recorded as incompatible.
 */
package com.zenretor.product.integration.connector.changes;

import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.ExecutableWorkflow;

import org.bson.types.ObjectId;

@TypeName("typeRemoved")
public class TypeRemoved extends AbstractTypeChange {

  public TypeRemoved() {
  }

  public TypeRemoved(ObjectId typeId, String typeKey) {
    super(typeId, typeKey);
  }

  @Override
  public void checkImpactEditorWorkflow(final ObjectId connectorId, EditorWorkflow editorWorkflow) {
    if (isUsingThisConnectorReferenceType(connectorId, editorWorkflow)) {
      // incompatible is the highest constant, so a later isHigher check never raises an entry
      // above it.
      addEditorWorkflowImpact(editorWorkflow, ChangeSeverity.incompatible);
    }
  }


  @Override
  public void checkImpactExecutableWorkflowVersion(final ObjectId connectorId, ExecutableWorkflow workflow) {
    if (isUsingThisConnectorReferenceType(connectorId, workflow)) {
      // Each matching executable version adds its own incompatible version entry under the shared
      // editor workflow entry.
      addExecutableWorkflowImpact(workflow, ChangeSeverity.incompatible);
    }
  }

}
