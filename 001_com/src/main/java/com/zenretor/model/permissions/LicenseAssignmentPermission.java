/*
 * Grants the right to assign licenses, optionally limited to one license type, and carries a
 * priority used as 100 when unset; fields are set through chaining setters that return this.
 */
package com.zenretor.model.permissions;

import com.zenretor.model.Organization;
import com.zenretor.workflow.api.json.TypeName;

@TypeName("licenseAssignment")
public class LicenseAssignmentPermission extends SystemUserPermission {

  private static final int DEFAULT_PRIORITY = 100;
  public String licenseType;
  public Integer priority;

  public LicenseAssignmentPermission licenseType(String licenseType) {
    this.licenseType = licenseType;
    return this;
  }

  public LicenseAssignmentPermission priority(Integer priority) {
    this.priority = priority;
    return this;
  }

  @Override
  public boolean permits(Permission requiredPermission, Organization organization) {
    // Only an exact class match counts, so a subclass instance is refused. A required permission
    // with no license type is met by any held one (required null, held "x" gives true), while
    // required "x" against held null gives false.
    if (this.getClass().equals(requiredPermission.getClass())) {
      LicenseAssignmentPermission required = (LicenseAssignmentPermission) requiredPermission;
      if (required.licenseType != null) {
        return required.licenseType.equals(this.licenseType);
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  /**
   * Returns the configured priority, or the default priority when none is set.
   */
  public int getPriority() {
    // Unboxes the stored value; null yields 100.
    return (priority != null) ? priority : DEFAULT_PRIORITY;
  }
}
