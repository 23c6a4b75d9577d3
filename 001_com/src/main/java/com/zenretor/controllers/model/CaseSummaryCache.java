/*
 * Holds loaded case summaries and lookup maps keyed by ObjectId. CaseSummaries reads cases,
 * caseColumns and the values of userMap and fileMap from it.
 */
package com.zenretor.controllers.model;

import com.zenretor.model.CaseColumn;
import com.zenretor.model.User;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.product.task.Task;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

public class CaseSummaryCache {

  public List<CaseColumn> caseColumns;
  public List<CaseSummary> cases;
  public EditorWorkflow editorWorkflow;
  public Map<ObjectId, User> userMap;
  public Map<ObjectId, Task> taskMap;
  public Map<ObjectId, File> fileMap;

}
