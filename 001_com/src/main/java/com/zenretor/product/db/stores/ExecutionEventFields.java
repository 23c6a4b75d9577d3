/*
 * Field names of execution event documents, covering the workflow, activity, case and task an
 * event belongs to, plus its user, type, time, duration and transition.
 */
package com.zenretor.product.db.stores;

public interface ExecutionEventFields {

  String _ID = "_id";
  String ACTIVITY_ID = "activityId";
  String ACTIVITY_INSTANCE_ID = "activityInstanceId";
  String CASE_ID = "caseId";
  String ORGANIZATION_ID = "organizationId";
  String SOURCE_WORKFLOW_ID = "sourceWorkflowId";
  String TASK_ID = "taskId";
  String TIME = "time";
  String TYPE = "type";
  String USER_ID = "userId";
  String WORKFLOW_ID = "workflowId";
  String WORKFLOW_INSTANCE_ID = "workflowInstanceId";

  String DURATION = "duration";

  String TRANSITION_ID = "transitionId";
  
}
