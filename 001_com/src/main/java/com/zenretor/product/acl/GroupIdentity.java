/*
 * Access identity stored under the JSON type "group"; its reference check replaces the id with
 * whatever the context's group check returns, and its sanity check does nothing.
 */
package com.zenretor.product.acl;

import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.workflow.api.json.TypeName;

import org.bson.types.ObjectId;

@TypeName("group")
public class GroupIdentity extends AccessIdentity {

  public GroupIdentity() {
  }

  public GroupIdentity(ObjectId id) {
    super(id);
  }

  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    this.id = ctx.checkGroupId(id);
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }
}
