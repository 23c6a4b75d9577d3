/*
 * Counts tasks under one name: the name constructor sets the count to zero and each add call
 * raises it by one, whatever task is passed.
 */
package com.zenretor.controllers.model;

import com.zenretor.product.task.Task;

public class TaskGroup {

  public TaskGroup() {
  }

  public TaskGroup(String taskName) {
    this.name = taskName;
    this.count = 0L;
  }

  /**
   * Relies on count being non-null, which only the name constructor ensures.
   */
  public void add(Task task) {
    this.count++;
  }

  public String name;
  public Long count;

}
