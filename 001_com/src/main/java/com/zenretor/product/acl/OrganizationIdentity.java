package com.zenretor.product.acl;

import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.workflow.api.json.TypeName;

import org.bson.types.ObjectId;

/**
 * Organization entry in an access list, serialized under the type name "organization".
 */
@TypeName("organization")
public class OrganizationIdentity extends AccessIdentity {

  public OrganizationIdentity() {
  }

  public OrganizationIdentity(ObjectId id) {
    super(id);
  }

  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    // Client can pass an arbitrary organizationId; it is replaced by the one from the context.
    this.id = ctx.getOrganizationId();
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }
}
