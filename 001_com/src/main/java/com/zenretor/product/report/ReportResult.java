/*
 * Carries one report query's output: rows of cell values, a row count, the report and selection
 * ids, a timestamp, the report name, and maps of users and workflows keyed by string. rowsCount is
 * set on its own and isn't derived from rows. getUsers creates an empty map on first access so
 * callers can add to it, whereas getWorkflows returns null until set. setRows and setRowsCount
 * return the result for chaining.
 */
package com.zenretor.product.report;

import com.zenretor.model.User;
import com.zenretor.product.engine.model.EditorWorkflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

/**
 * Value object to be serialized as a result from a report query.
 */
public class ReportResult {
  protected ObjectId reportId;
  protected String selectionId;
  protected LocalDateTime timestamp;
  /**
   * Each inner list is one row of cell values.
   */
  protected List<List<Object>> rows;
  protected int rowsCount;
  protected Map<String, User> users;
  protected Map<String, EditorWorkflow> workflows;

  private String reportName;

  public ObjectId getReportId() {
    return reportId;
  }

  public void setReportId(ObjectId reportId) {
    this.reportId = reportId;
  }

  public ReportResult reportId(ObjectId reportId) {
    this.reportId = reportId;
    return this;
  }

  public String getSelectionId() {
    return selectionId;
  }

  public void setSelectionId(String selectionId) {
    this.selectionId = selectionId;
  }

  public ReportResult selectionId(String selectionId) {
    this.selectionId = selectionId;
    return this;
  }

  public LocalDateTime getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(LocalDateTime timestamp) {
    this.timestamp = timestamp;
  }

  public ReportResult timestamp(LocalDateTime timestamp) {
    this.timestamp = timestamp;
    return this;
  }

  public List<List<Object>> getRows() {
    return rows;
  }

  public ReportResult setRows(List<List<Object>> rows) {
    this.rows = rows;
    return this;
  }

  /**
   * Never returns null: a missing map, including one cleared by setUsers(null), is replaced by a
   * new empty map that later calls return.
   */
  public Map<String, User> getUsers() {
    if (users == null) {
      users = new HashMap<>();
    }
    return users;
  }

  public void setUsers(Map<String, User> users) {
    this.users = users;
  }

  public Map<String, EditorWorkflow> getWorkflows() {
    return workflows;
  }

  public void setWorkflows(Map<String, EditorWorkflow> workflows) {
    this.workflows = workflows;
  }

  public int getRowsCount() {
    return rowsCount;
  }

  public ReportResult setRowsCount(int rowsCount) {
    this.rowsCount = rowsCount;
    return this;
  }

  public void setReportName(String reportName) {
    this.reportName = reportName;
  }

  public String getReportName() {
    return reportName;
  }
}
