/*
 * What checkSanity receives: the workflow under check, its access list and an addError sink.
 */
package com.zenretor.product.checker;

import com.zenretor.product.acl.AccessControlList;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;

public interface WorkflowSanityContext {

  void addError(String message);

  AbstractWorkflow getWorkflow();

  AccessControlList getAccess();

}
