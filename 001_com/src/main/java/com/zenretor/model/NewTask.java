/*
 * Narrows the return type of the inherited chained setters of Task to NewTask, so a chain of calls
 * started on a NewTask stays typed as NewTask. Every override calls the superclass version, so any
 * logic in Task still runs, and then returns this.
 */
package com.zenretor.model;

import com.zenretor.product.task.Task;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class NewTask extends Task {

  @Override
  public NewTask name(String name) {
    super.name(name);
    return this;
  }
  @Override
  public NewTask assigneeId(ObjectId assigneeId) {
    super.assigneeId(assigneeId);
    return this;
  }
  @Override
  public NewTask candidateId(ObjectId candidateId) {
    super.candidateId(candidateId);
    return this;
  }
  @Override
  public NewTask id(ObjectId id) {
    super.id(id);
    return this;
  }
  @Override
  public NewTask parentId(ObjectId parentId) {
    super.parentId(parentId);
    return this;
  }
  @Override
  public NewTask dueDate(LocalDateTime dueDate) {
    super.dueDate(dueDate);
    return this;
  }
  /**
   * Both property variants pass the key and value straight to Task. Any difference between them
   * comes from the superclass.
   */
  @Override
  public NewTask property(String key, Object value) {
    super.property(key, value);
    return this;
  }
  @Override
  public NewTask propertyOpt(String key, Object value) {
    super.propertyOpt(key, value);
    return this;
  }
  @Override
  public NewTask caseId(ObjectId caseId) {
    super.caseId(caseId);
    return this;
  }
}
