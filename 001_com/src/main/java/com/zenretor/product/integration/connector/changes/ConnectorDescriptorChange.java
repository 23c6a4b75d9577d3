/*
 * Base of the connector change types, which collect the workflows each change affects into
 * impactedEditorWorkflows. Subclasses override the two checkImpact hooks, which are no-ops here.
 * When a workflow uses the changed type, they call addEditorWorkflowImpact or
 * addExecutableWorkflowImpact. Both helpers find or create one entry per editor workflow id and
 * raise its severity when the new one ranks higher. The executable variant also appends a version
 * entry.
 */
package com.zenretor.product.integration.connector.changes;

import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.workflow.api.workflow.ExecutableWorkflow;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

public class ConnectorDescriptorChange {

  /**
   * The five concrete change classes in this package, each tagged with a TypeName.
   */
  public static final Class[] SUBCLASSES = new Class[]{
    TypeAdded.class,
    TypeRemoved.class,
    TypeFieldAdded.class,
    TypeFieldRemoved.class,
    TypeFieldChanged.class
  };

  /**
   * Null until the first impact is added; holds one entry per editor workflow id as long as
   * entries arrive through the add...Impact helpers.
   */
  protected List<ImpactedEditorWorkflow> impactedEditorWorkflows;

  public ConnectorDescriptorChange() {
  }

  public List<ImpactedEditorWorkflow> getImpactedWorkflows() {
    return impactedEditorWorkflows;
  }

  public void setImpactedWorkflows(List<ImpactedEditorWorkflow> impactedEditorWorkflows) {
    this.impactedEditorWorkflows = impactedEditorWorkflows;
  }

  /**
   * No-op by default, so change types that do not override it report nothing.
   */
  public void checkImpactEditorWorkflow(final ObjectId connectorId, EditorWorkflow editorWorkflow) {
  }

  public void checkImpactExecutableWorkflowVersion(final ObjectId connectorId, ExecutableWorkflow workflow) {
  }

  /**
   * Files the impact under the executable's source editor workflow id and uses the executable's
   * name when a new entry has to be created.
   */
  protected void addExecutableWorkflowImpact(ExecutableWorkflow executableWorkflow, ChangeSeverity severity) {
    String editorWorkflowId = executableWorkflow.getSourceWorkflowId();
    // local impact
    ImpactedEditorWorkflow impactedWorkflow = findImpactedEditorWorkflow(editorWorkflowId);
    if (impactedWorkflow == null) {
      impactedWorkflow = new ImpactedEditorWorkflow()
        .id(editorWorkflowId)
        .name(executableWorkflow.getName())
        .severity(severity.toString());
      addImpactedEditorWorkflow(impactedWorkflow);
    }
    // Also runs for a freshly created entry, where both severities are equal and nothing changes.
    // An existing entry at unknown is raised by incompatible but kept by compatible. The stored
    // severity must be an exact constant name, or valueOf throws.
    if (severity.isHigher(impactedWorkflow.getSeverity())) {
      impactedWorkflow.setSeverity(severity.toString());
    }

    // version impact
    impactedWorkflow.version(new ImpactedExecutableWorkflow()
      .id(executableWorkflow.getId().toString())
      .severity(severity.toString()));
  }

  /**
   * Uses the editor workflow's own id as the key and adds no version entry.
   */
  protected void addEditorWorkflowImpact(EditorWorkflow editorWorkflow, ChangeSeverity severity) {
    String editorWorkflowId = editorWorkflow.getId().toString();
    // local impact
    ImpactedEditorWorkflow impactedWorkflow = findImpactedEditorWorkflow(editorWorkflowId);
    if (impactedWorkflow == null) {
      impactedWorkflow = new ImpactedEditorWorkflow()
        .id(editorWorkflowId)
        .name(editorWorkflow.getName())
        .severity(severity.toString());
      addImpactedEditorWorkflow(impactedWorkflow);
    } else {
      if (severity.isHigher(impactedWorkflow.getSeverity())) {
        impactedWorkflow.setSeverity(severity.toString());
      }
    }
  }

  /**
   * Appends without checking for an existing id, so calling it directly can create duplicates;
   * returns this for chaining.
   */
  public ConnectorDescriptorChange addImpactedEditorWorkflow(ImpactedEditorWorkflow impactedEditorWorkflow) {
    if (impactedEditorWorkflows==null) {
      impactedEditorWorkflows = new ArrayList<>();
    }
    impactedEditorWorkflows.add(impactedEditorWorkflow);
    return this;
  }

  /**
   * Linear search by id; every stored entry needs a non-null id, because equals is called on it.
   */
  private ImpactedEditorWorkflow findImpactedEditorWorkflow(String editorWorkflowId) {
    if (impactedEditorWorkflows!=null) {
      for (ImpactedEditorWorkflow impactedEditorWorkflow: impactedEditorWorkflows) {
        if (impactedEditorWorkflow.getId().equals(editorWorkflowId)) {
            return impactedEditorWorkflow;
        }
      }
    }
    return null;
  }
}
