/*
 * Names the MongoDB fields of case documents; PARTICIPANT_EVENTS is stored as "events", and
 * NAME_LOWER, HAS_DUE_DATE and HAS_PRIORITY are separate fields beside NAME, DUE_DATE and
 * PRIORITY.
 */
package com.zenretor.product.db.stores;

public interface CaseFields {
  String ACCESS = "access";
  String PARTICIPANT_EVENTS = "events";
  String CANCELED = "canceled";
  String CLOSED = "closed";
  String CREATOR_ID = "creatorId";
  String CREATE_TIME = "createTime";
  String CLOSE_TIME = "closeTime";
  String DESCRIPTION = "description";
  String DUE_DATE = "dueDate";
  String HAS_DUE_DATE = "hasDueDate";
  String HAS_PRIORITY = "hasPriority";
  String LAST_UPDATED = "lastUpdated";
  String NAME = "name";
  String NAME_LOWER = "nameLower";
  String ORGANIZATION_ID = "organizationId";
  String PARTICIPANT_IDS = "participantIds";
  String PARTICIPANTS = "participants";
  String PRIORITY = "priority";
  String SOURCE_WORKFLOW_ID = "sourceWorkflowId";
  String TASK_IDS = "taskIds";
  String WORKFLOW_ID = "workflowId";
  String WORKFLOW_INSTANCE_ID = "workflowInstanceId";
}
