/*
 * Holds a copied package list and does not override permits, so matching falls back to the base
 * same-class check and ignores the packages.
 */
package com.zenretor.model.permissions;

import com.zenretor.workflow.api.json.TypeName;

import java.util.ArrayList;
import java.util.List;

@TypeName("ownPackage")
public class OwnPackagePermission extends SystemUserPermission {

  public List<String> packages;

  public OwnPackagePermission packages(List<String> packages) {
    if (packages != null) {
      // Stores a copy; null clears the field.
      this.packages = new ArrayList<String>(packages);
    } else {
      this.packages = null;
    }
    return this;
  }
}
