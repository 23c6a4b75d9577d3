package com.zenretor.controllers.model;

import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.workflow.api.workflow.ParseIssue;

import java.util.List;

/**
 * Result of a workflow import: the parsed workflow together with any problems found while parsing
 * it.
 */
public class ImportResponse {

  EditorWorkflow editorWorkflow;
  List<ParseIssue> issues;

  public ImportResponse() {
  }

  public ImportResponse(EditorWorkflow editorWorkflow, List<ParseIssue> issues) {
    this.editorWorkflow = editorWorkflow;
    this.issues = issues;
  }

  public EditorWorkflow getEditorWorkflow() {
    return editorWorkflow;
  }

  /**
   * Setters return this so calls can be chained.
   */
  public ImportResponse setEditorWorkflow(EditorWorkflow editorWorkflow) {
    this.editorWorkflow = editorWorkflow;
    return this;
  }

  public List<ParseIssue> getIssues() {
    return issues;
  }

  public ImportResponse setIssues(List<ParseIssue> issues) {
    this.issues = issues;
    return this;
  }
}
