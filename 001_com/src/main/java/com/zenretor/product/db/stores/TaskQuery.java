package com.zenretor.product.db.stores;

import java.util.HashSet;
import java.util.Set;

import org.bson.types.ObjectId;

/**
 * Filter for tasks, turned into a Mongo query by TaskStore.createDbQuery. Null values and an empty
 * set of due date filters do not filter.
 */
public class TaskQuery {

  public enum DueDateFilter {
    OVERDUE, TODAY, THIS_WEEK, LATER, NOT_DUE
  }

  public ObjectId taskId;
  /** a regular expression the task name must contain */
  public String taskName;
  public Boolean completed;
  public Set<DueDateFilter> dueDates = new HashSet<>();

  public ObjectId getTaskId() {
    return taskId;
  }

  public String getTaskName() {
    return taskName;
  }

  public Boolean getCompleted() {
    return completed;
  }

  /** never null */
  public Set<DueDateFilter> getDueDates() {
    if (dueDates==null) {
      dueDates = new HashSet<>();
    }
    return dueDates;
  }
}
