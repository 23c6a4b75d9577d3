/*
 * Field names of extended mail documents, used by the extended mail store for its recipient, lock
 * and creation-time filters.
 */
package com.zenretor.product.db.stores;

public interface ExtendedMailFields {

  String _ID = "_id";
  String EMAIL = "email";
  String USER = "user";
  String TASK_ID = "taskId";
  String ORGANIZATION_ID = "organizationId";
  String LOCKED = "locked";
  String RECIPIENT = "recipient";
  String CREATION_TIME = "createTime";
  
}
