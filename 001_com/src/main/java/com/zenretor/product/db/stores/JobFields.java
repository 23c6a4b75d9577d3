/*
 * Names the job document fields that JobStore queries, updates and indexes, such as the lock
 * written when a job is claimed and the due date that the store's index covers.
 */
package com.zenretor.product.db.stores;

public interface JobFields {
  String ACTIVITY_INSTANCE_ID = "activityInstanceId";
  String DONE = "done";
  String DUE_DATE = "dueDate";
  String EXECUTIONS = "executions";
  String LOCK = "lock";
  String ORGANIZATION_ID = "organizationId";
  String EDITOR_WORKFLOW_ID = "editorWorkflowId";
  String WORKFLOW_ID = "workflowId";
  String WORKFLOW_INSTANCE_ID = "workflowInstanceId";
  String RETRIES = "retries";
  String TASK_ID = "taskId";
  String CASE_ID = "caseId";
  String ERROR = "error";
  String TYPE = "type";
  String RECIPIENT = "recipient";
  String CREATION_TIME = "createTime";
}
