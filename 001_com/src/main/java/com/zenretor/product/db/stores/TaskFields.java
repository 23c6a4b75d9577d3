/*
 * Field names of task documents. They cover the links to organization, workflow, workflow
 * instance, case and creator, the task's state such as completed, canceled, due date and priority,
 * and assignment to a user or group or to candidate lists. NAME_LOWER is kept as a separate field
 * beside NAME.
 */
package com.zenretor.product.db.stores;

public interface TaskFields {

  String _ID = "_id";
  String ORGANIZATION_ID = "organizationId";
  String WORKFLOW_ID = "workflowId";
  String WORKFLOW_INSTANCE_ID = "workflowInstanceId";
  String SUBTASK_IDS = "subtaskIds";
  String NAME = "name";
  String NAME_LOWER = "nameLower";
  String DESCRIPTION = "description";
  String PRIORITY = "priority";
  String CANCELED = "canceled";
  String COMPLETED = "completed";
  String DUE_DATE = "dueDate";
  String ASSIGNEE_ID = "assigneeId";
  String ASSIGNEE_GROUP_ID = "assigneeGroupId";
  String CANDIDATE_IDS = "candidateIds";
  String CANDIDATE_GROUP_IDS = "candidateGroupIds";
  String ACCESS = "access";
  String LAST_UPDATED = "lastUpdated";
  String ACTIVITY_INSTANCE_MESSAGE = "activityInstanceMessage";
  String SOURCE_WORKFLOW_ID = "sourceWorkflowId";
  String CASE_ID = "caseId";
  String CREATOR_ID = "creatorId";
  String FORM = "form";
  String HAS_FORM = "hasForm";
  String ROLE_VARIABLE_ID = "roleVariableId";

}
