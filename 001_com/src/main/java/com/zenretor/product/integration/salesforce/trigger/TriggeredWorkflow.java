/*
 * Plain holder linking a source workflow id, a Trigger and the id of an executable workflow, with
 * getters and setters and no logic; the string constants repeat the three field names.
 */
package com.zenretor.product.integration.salesforce.trigger;

import com.zenretor.workflow.api.workflow.Trigger;

import org.bson.types.ObjectId;

public class TriggeredWorkflow {

  /**
   * The types differ: the source id is a String while the executable id is an ObjectId.
   */
  public static final String SOURCE_WORKFLOW_ID = "sourceWorkflowId";

  public static final String TRIGGER = "trigger";

  public static final String EXECUTABLE_WORKFLOW_ID = "executableWorkflowId";

  protected String sourceWorkflowId;

  protected Trigger trigger;

  protected ObjectId executableWorkflowId;

  public String getSourceWorkflowId() {
    return sourceWorkflowId;
  }

  public void setSourceWorkflowId(String sourceWorkflowId) {
    this.sourceWorkflowId = sourceWorkflowId;
  }

  public Trigger getTrigger() {
    return trigger;
  }

  public void setTrigger(Trigger trigger) {
    this.trigger = trigger;
  }

  public ObjectId getExecutableWorkflowId() {
    return executableWorkflowId;
  }

  public void setExecutableWorkflowId(ObjectId executableWorkflowId) {
    this.executableWorkflowId = executableWorkflowId;
  }

}
