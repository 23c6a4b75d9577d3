/*
 * Deprecated license-creation permission that matches on an optional license type in the same way
 * as the assignment permission and holds its own copy of a package list. Unlike its siblings, it
 * lets a system user pass the membership check when the organization reports isNew().
 */
package com.zenretor.model.permissions;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.workflow.api.json.TypeName;

import java.util.ArrayList;
import java.util.List;

@Deprecated
@TypeName("licenseCreation")
public class LicenseCreationPermission extends SystemUserPermission {

  public String licenseType;
  public List<String> packages;

  public LicenseCreationPermission licenseType(String licenseType) {
    this.licenseType = licenseType;
    return this;
  }

  public LicenseCreationPermission packages(List<String> packages) {
    if (packages != null) {
      // Copies the list so later changes to the caller's list don't reach this permission; null
      // clears the field.
      this.packages = new ArrayList<String>(packages);
    } else {
      this.packages = null;
    }
    return this;
  }

  @Override
  public boolean hasRequiredMembership(User actor, Organization organization) {
    // When isNew() is true, a system user passes without the admin check; otherwise the inherited
    // rule needs the actor to be both admin and system user of the organization.
    if (organization != null && organization.isNew() && actor.isSystemUser()) {
      return true;
    }
    return super.hasRequiredMembership(actor, organization);
  }

  @Override
  public boolean permits(Permission requiredPermission, Organization organization) {
    if (this.getClass().equals(requiredPermission.getClass())) {
      LicenseCreationPermission required = (LicenseCreationPermission) requiredPermission;
      // A null required type matches any held type, including a held null.
      if (required.licenseType != null) {
        return required.licenseType.equals(this.licenseType);
      }
      return true;
    }
    return false;
  }
}
