/*
 * Wraps a list of case summaries for a response, built from a CaseSummaryCache by flattening its
 * user and file maps into lists.
 */
package com.zenretor.controllers.model;

import com.zenretor.model.CaseColumn;
import com.zenretor.model.User;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.util.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class CaseSummaries {

  public List<CaseSummary> result;
  public EditorWorkflow editorWorkflow;
  public List<User> users;
  public List<File> files;
  public List<CaseColumn> caseColumns;

  public CaseSummaries() {
  }

  public CaseSummaries(CaseSummaryCache caseSummaryCache) {
    // cases is assigned as the same list object, while users, files and caseColumns are new lists.
    // Each of those three stays null when CollectionUtil.isNotEmptyAndNotNull rejects its source.
    this.result = caseSummaryCache.cases;
    if (CollectionUtil.isNotEmptyAndNotNull(caseSummaryCache.userMap)) {
      users = new ArrayList<>(caseSummaryCache.userMap.values());
    }
    if (CollectionUtil.isNotEmptyAndNotNull(caseSummaryCache.fileMap)) {
      files = new ArrayList<>(caseSummaryCache.fileMap.values());
    }
    if (CollectionUtil.isNotEmptyAndNotNull(caseSummaryCache.caseColumns)) {
      caseColumns = new ArrayList<>(caseSummaryCache.caseColumns);
    }
  }

}
