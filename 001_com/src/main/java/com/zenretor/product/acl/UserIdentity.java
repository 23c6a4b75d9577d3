/*
 * Access identity stored under the JSON type "user"; its reference check replaces the id with the
 * result of the context's user check, and its sanity check does nothing.
 */
package com.zenretor.product.acl;

import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.workflow.api.json.TypeName;

import org.bson.types.ObjectId;

@TypeName("user")
public class UserIdentity extends AccessIdentity {

  public UserIdentity() {
  }

  public UserIdentity(ObjectId id) {
    super(id);
  }

  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    this.id = ctx.checkUserId(id);
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }
}
