/*
 * Constants naming the top-level fields of a stored workflow document, for use wherever a query or
 * update names one.
 */
package com.zenretor.mongo;

/**
 * Document field names of stored workflows.
 */
public interface WorkflowFields {

  String ACTIVITIES = "activities";
  String CREATE_TIME = "createTime";
  String NAME = "name";
  String ORGANIZATION_ID = "organizationId";
  String SOURCE_WORKFLOW_ID = "sourceWorkflowId";
  String TRIGGER = "trigger";
  String VARIABLES = "variables";
}
