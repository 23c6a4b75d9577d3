/*
 * Field names of event documents, used by the event store for its filters, its compound index and
 * the child-id set update.
 */
package com.zenretor.product.db.stores;

public interface EventFields {

  String CASE_ID = "caseId";
  String FORM = "form";
  String HAS_ATTACHMENTS = "hasAttachments";
  String ORGANIZATION_ID = "organizationId";
  String TASK_ID = "taskId";
  String TIME = "time";
  String TYPE = "type";
  String EMAIL_ID = "emailId";
  String PARENT_ID = "parentId";
  String CHILD_IDS = "childrenIds";
  
}
