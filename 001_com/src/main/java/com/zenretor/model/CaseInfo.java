/*
 * Fluent holder of summary values for a case: adhoc and deleted flags, open and closed Long values
 * and an editor workflow, each stored exactly as given.
 */
package com.zenretor.model;

import com.zenretor.product.engine.model.EditorWorkflow;

public class CaseInfo {

  public Boolean adhoc;
  public Long closed;
  /** only true if the case was soft-deleted, otherwise null */
  public Boolean deleted;
  /**
   * Has no fluent setter and is not filled from editorWorkflow; assign it directly.
   */
  public String editorWorkflowId;
  public EditorWorkflow editorWorkflow;
  public Long open;

  public CaseInfo adhoc(Boolean isAdhoc) {
    this.adhoc = isAdhoc;
    return this;
  }
  public CaseInfo closed(Long diff) {
    this.closed = diff;
    return this;
  }
  public CaseInfo deleted(Boolean isDeleted) {
    this.deleted = isDeleted;
    return this;
  }
  public CaseInfo editorWorkflow(EditorWorkflow editorWorkflow) {
    this.editorWorkflow = editorWorkflow;
    return this;
  }
  public CaseInfo open(Long diff) {
    this.open = diff;
    return this;
  }
}
