/*
 * Base permission type whose hasRequiredMembership checks the actor against the organization
 * according to getRequiredMembership, which subclasses override to ask for more.
 */
package com.zenretor.model.permissions;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.rest.Authorization;

/**
 * Base permission. By default a permission permits any required permission of the same class.
 */
@SuppressWarnings("rawtypes")
public class Permission {

  /**
   * Lists four permission classes declared in this package.
   */
  public static final Class[] SUBCLASSES = {
    LicenseAssignmentPermission.class,
    LicenseCreationPermission.class,
    LicenseProfilePermission.class,
    OwnPackagePermission.class
  };

  public boolean permits(Permission requiredPermission, Organization organization) {
    return this.getClass().equals(requiredPermission.getClass());
  }

  public Authorization getRequiredMembership() {
    return Authorization.USER;
  }

  public boolean hasRequiredMembership(User actor, Organization organization) {
    // USER needs the actor to be a member or a system user, and ORGANIZATION_ADMIN needs admin
    // status. A null organization fails both, and any other membership value passes.
    if (getRequiredMembership() == Authorization.USER
        && (organization == null || (!organization.hasMember(actor.id) && !organization.hasSystemUser(actor.id)))) {
      return false;
    }
    if (getRequiredMembership() == Authorization.ORGANIZATION_ADMIN
        && (organization == null || !organization.hasAdmin(actor.id))) {
      return false;
    }
    return true;
  }
}
