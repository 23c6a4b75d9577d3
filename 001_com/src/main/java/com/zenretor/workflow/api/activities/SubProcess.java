package com.zenretor.workflow.api.activities;

import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.workflow.Activity;

/**
 * Starts a separate workflow, the latest published version of the editor workflow
 * subWorkflowSourceId, and waits until it ends. The inputs of the activity map onto the variables
 * of the called workflow, its outputs take values back.
 */
public class SubProcess extends Activity {

  private static final String ZENRETOR_NAMESPACE = "http://zenretor.com/bpmn20";
  private static final String ATTRIBUTE_SUB_WORKFLOW_SOURCE_ID = "subWorkflowSourceId";

  protected String subWorkflowSourceId;

  public String getSubWorkflowSourceId() {
    return subWorkflowSourceId;
  }

  public void setSubWorkflowSourceId(String subWorkflowSourceId) {
    this.subWorkflowSourceId = subWorkflowSourceId;
  }

  @Override
  public void readBpmn(BpmnReader r) {
    super.readBpmn(r);
    this.subWorkflowSourceId = r.readStringAttributeZenretor(ATTRIBUTE_SUB_WORKFLOW_SOURCE_ID);
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    super.writeBpmn(w);
    w.writeStringAttributeZenretor(ATTRIBUTE_SUB_WORKFLOW_SOURCE_ID, subWorkflowSourceId);
  }

  /**
   * Removes from the kept BPMN what readBpmn has turned into fields, so it is not written back a
   * second time as unparsed BPMN.
   */
  public void cleanUnparsedBpmn() {
    if (bpmn != null) {
      bpmn.removeAttribute(ZENRETOR_NAMESPACE, ATTRIBUTE_SUB_WORKFLOW_SOURCE_ID);
    }
  }
}
