/*
 * Workflow model element for a timer that holds the flow until a relative time, stored in BPMN as
 * an intermediateCatchEvent with a required timerEventDefinition child. The wait time is read from
 * and written to the extension elements under the key waitUntil. Reference checking replaces the
 * stored time with whatever the context returns for it.
 */
package com.zenretor.product.integration.time;

import com.zenretor.model.license.FeatureComponent;
import com.zenretor.product.checker.Checkable;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnTypeChildElement;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.model.RelativeTime;
import com.zenretor.workflow.api.workflow.Activity;

@BpmnElement("intermediateCatchEvent")
@BpmnTypeChildElement(value="timerEventDefinition", required=true)
@TypeName("intermediateTimerEvent")
public class IntermediateTimerEvent extends Activity implements FeatureComponent, Checkable {

  /**
   * Relative wait time; null until it is set, built fluently or read from BPMN.
   */
  protected RelativeTime executionTime;

  public RelativeTime getExecutionTime() {
    return executionTime;
  }
  public void setExecutionTime(RelativeTime executionTime) {
    this.executionTime = executionTime;
  }
  public IntermediateTimerEvent executionTime(RelativeTime executionTime) {
    this.executionTime = executionTime;
    return this;
  }
  
  /**
   * Overrides the fluent name setter only to return this subclass, so a chain can continue with
   * executionTime.
   */
  public IntermediateTimerEvent name(String name) {
    super.name(name);
    return this;
  }
  
  @Override
  public String getFeature() {
    return "Activity.IntermediateTimer";
  }

  @Override
  public void readBpmn(BpmnReader r) {
    super.readBpmn(r);
    r.startExtensionElements();
    this.executionTime = r.readRelativeTimeZenretor("waitUntil");
    r.endExtensionElements();
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    super.writeBpmn(w);
    w.startExtensionElements();
    w.writeRelativeTimeZenretor("waitUntil", executionTime);
    w.endExtensionElements();
    // The empty timerEventDefinition child is written after the extension elements; it carries no
    // data and marks the catch event as a timer.
    w.startElementBpmn("timerEventDefinition");
    w.endElement();
  }

  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    
    // Verify that a valid execution time has been specified
    this.executionTime = ctx.checkRelativeTime(this.executionTime);
    
  }

  /**
   * No sanity checks apply to this element.
   */
  @Override
  public void checkSanity(WorkflowSanityContext ctx) {    
  }

}
