package com.zenretor.model.permissions;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.rest.Authorization;

/**
 * Permission that requires the actor to be both an admin and a system user of the organization.
 */
public abstract class SystemUserPermission extends Permission {

  /**
   * Subclasses inherit the admin requirement, so hasRequiredMembership below always applies the
   * combined check.
   */
  @Override
  public Authorization getRequiredMembership() {
    return Authorization.ORGANIZATION_ADMIN;
  }

  @Override
  public boolean hasRequiredMembership(User actor, Organization organization) {
    // Being an admin is not enough: the actor must also be a system user, and a null organization
    // always fails.
    if (getRequiredMembership() == Authorization.ORGANIZATION_ADMIN
        && (organization == null || !organization.hasAdmin(actor.id) || !organization.hasSystemUser(actor.id))) {
      return false;
    }
    return true;
  }
}
