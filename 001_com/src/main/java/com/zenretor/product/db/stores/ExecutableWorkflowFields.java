/*
 * Workflow field names added for executable workflows, extending the shared workflow field
 * constants.
 */
package com.zenretor.product.db.stores;

import com.zenretor.mongo.WorkflowFields;

public interface ExecutableWorkflowFields extends WorkflowFields {

  String ACCESS = "access";
  String COMMIT_MESSAGE = "commitMessage";
  String CREATOR_ID = "creatorId";
  String DESCRIPTION = "description";
  
}
