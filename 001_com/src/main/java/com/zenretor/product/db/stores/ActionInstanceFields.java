/*
 * Names the MongoDB fields of action instance documents; SOURCE_WORKFLOW_ID maps to the stored
 * field editorWorkflowId, the same literal ActionInstanceStore queries.
 */
package com.zenretor.product.db.stores;

interface ActionInstanceFields {
  String ORGANIZATION_ID = "organizationId";
  String SERVICE_KEY = "serviceKey";
  String ACTION_KEY = "actionKey";
  String CASE_ID = "caseId";
  String SOURCE_WORKFLOW_ID = "editorWorkflowId";
  String WORKFLOW_INSTANCE_ID = "workflowInstanceId";
  String ACTIVITY_INSTANCE_ID = "activityInstanceId";
  String CONFIGURATION = "configuration";
  String PARAMETER_VALUES = "parameterValues";
  String LOCK = "lock";
}
