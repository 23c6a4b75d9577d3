/*
 * Permission tied to one profile id, compared without regard to case.
 */
package com.zenretor.model.permissions;

import com.zenretor.model.Organization;
import com.zenretor.workflow.api.json.TypeName;

@TypeName("licenseProfile")
public class LicenseProfilePermission extends SystemUserPermission {

  public String profileId;

  public LicenseProfilePermission profileId(String profileId) {
    this.profileId = profileId;
    return this;
  }

  @Override
  public boolean permits(Permission requiredPermission, Organization organization) {
    if (this.getClass().equals(requiredPermission.getClass())) {
      LicenseProfilePermission required = (LicenseProfilePermission) requiredPermission;
      // Unlike the license permissions, a required permission with no profile id never matches. A
      // held null id fails too, because equalsIgnoreCase(null) is false.
      if (required.profileId != null) {
        return required.profileId.equalsIgnoreCase(this.profileId);
      }
    }
    return false;
  }
}
