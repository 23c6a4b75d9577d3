/*
 * Collects, for one trigger descriptor id, the editor workflows found using it and a count of
 * other workflows that use it; every setter returns this so calls can chain.
 */
package com.zenretor.controllers.model;

import com.zenretor.product.engine.model.EditorWorkflow;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

public class TriggerDescriptorUsage {
  
  ObjectId descriptorId;
  List<EditorWorkflow> editorWorkflows = new ArrayList<>();
  /**
   * Starts at zero and grows by one on each incrementOtherWorkflowsUsingDescriptorCount call.
   */
  int otherWorkflowsUsingDescriptorCount = 0;

  public ObjectId getDescriptorId() {
    return descriptorId;
  }

  /**
   * Sets descriptorId, the value that getDescriptorId returns.
   */
  public TriggerDescriptorUsage triggerDescriptorId(ObjectId triggerDescriptorId) {
    this.descriptorId = triggerDescriptorId;
    return this;
  }

  public List<EditorWorkflow> getEditorWorkflows() {
    return editorWorkflows;
  }

  /**
   * Replaces the list object, so later addEditorWorkflow calls append to the list the caller
   * passed in.
   */
  public TriggerDescriptorUsage editorWorkflows(List<EditorWorkflow> editorWorkflows) {
    this.editorWorkflows = editorWorkflows;
    return this;
  }

  public TriggerDescriptorUsage addEditorWorkflow(EditorWorkflow editorWorkflow) {
    this.editorWorkflows.add(editorWorkflow);
    return this;
  }

  public int getOtherWorkflowsUsingDescriptorCount() {
    return otherWorkflowsUsingDescriptorCount;
  }

  public TriggerDescriptorUsage setOtherWorkflowsUsingDescriptorCount(int otherWorkflowsUsingDescriptorCount) {
    this.otherWorkflowsUsingDescriptorCount = otherWorkflowsUsingDescriptorCount;
    return this;
  }
  public TriggerDescriptorUsage incrementOtherWorkflowsUsingDescriptorCount() {
    this.otherWorkflowsUsingDescriptorCount++;
    return this;
  }
}
