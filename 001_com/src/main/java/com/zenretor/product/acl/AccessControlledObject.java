/*
 * Contract for objects that carry an AccessControlList and answer access checks, either for one
 * identity or for an organization and user against one or more actions.
 */
package com.zenretor.product.acl;

import com.zenretor.model.Organization;
import com.zenretor.model.User;

public interface AccessControlledObject {

  AccessControlList getAccess();
  
  void setAccess(AccessControlList access);

  boolean hasAccess(AccessIdentity accessIdentity, String action);

  boolean hasAccess(Organization organization, User actor, String... actions);
  
  boolean hasViewAccess(Organization organization, User actor);
}
