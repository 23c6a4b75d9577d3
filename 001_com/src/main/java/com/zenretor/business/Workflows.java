/*
 * Gives a user the full set of workflow permissions on a workflow's access object: view, edit,
 * start, viewing and editing cases, and creating reports.
 */
package com.zenretor.business;

import com.zenretor.model.User;
import com.zenretor.product.acl.UserIdentity;
import com.zenretor.product.engine.model.EditorWorkflow;

import org.bson.types.ObjectId;

public class Workflows {
  
  /** does nothing if user is null; if workflow.access isn't set, it remains unchanged */
  public static void ensureAccess(EditorWorkflow workflow, User user) {
    if (user != null) {
      ensureAccess(workflow, user.getId());
    }
  }
  
  public static void ensureAccess(EditorWorkflow workflow, ObjectId userId) {
    // A null access object or a null user id makes this a no-op, so a workflow with no access
    // object does not get one here.
    if (workflow.getAccess() != null && userId != null) {
      UserIdentity userIdentity = new UserIdentity(userId);
      workflow.getAccess()
              .permission(userIdentity, "view")
              .permission(userIdentity, "edit")
              .permission(userIdentity, "start")
              .permission(userIdentity, "casesView")
              .permission(userIdentity, "casesEdit")
              .permission(userIdentity, "createReports");
    }
  }

}
