/*
 * Read-only view of a task's id, case, name and organization, implemented by Task.
 */
package com.zenretor.product.task;

import org.bson.types.ObjectId;

public interface TaskReference {

  ObjectId getCaseId();

  ObjectId getId();

  String getName();

  ObjectId getOrganizationId();
}
