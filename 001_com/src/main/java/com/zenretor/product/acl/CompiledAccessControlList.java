/*
 * Turns an access control list into a yes/no flag per action for one caller. The caller is a set
 * of identity ids built from the organization id, the user id and the user's group ids. An action
 * is granted when any identity listed under it is in that set. The old "implicitView" entry is
 * merged into "view" and then dropped, and hasPermission reads the resulting map.
 */
package com.zenretor.product.acl;

import com.zenretor.model.Organization;
import com.zenretor.model.User;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;

public class CompiledAccessControlList {

  /**
   * Maps each action name to whether it is granted; the no-argument constructor leaves it null.
   */
  private Map<String, Boolean> permissions;

  /**
   * A null organization, a null user or a null id is skipped, and the set removes repeats, so the
   * result may be empty and then grants nothing.
   */
  public static Set<ObjectId> resolveIdentityIds(Organization organization, User user) {
    Set<ObjectId> identityIds = new HashSet<>();
    if (organization != null && organization.getId() != null) {
      identityIds.add(organization.getId());
    }
    if (user != null && user.getId() != null) {
      identityIds.add(user.getId());
    }
    if (user != null && user.groupIds != null) {
      identityIds.addAll(user.groupIds);
    }
    return identityIds;
  }

  public CompiledAccessControlList() {
  }

  public CompiledAccessControlList(AccessControlList access, Organization organization, User user) {
    this(access, resolveIdentityIds(organization, user));
  }

  public CompiledAccessControlList(AccessControlList access, Collection<ObjectId> identityIds) {
    this.permissions = new HashMap<>();

    // With no list or no identities the map stays empty, so every action reads as denied.
    if (access == null || identityIds == null) {
      return;
    }

    for (Map.Entry<String, List<AccessIdentity>> permissionEntry : access.getPermissions().entrySet()) {
      List<AccessIdentity> accessIdentities = permissionEntry.getValue();
      // An action with a null identity list is left out of the map, which hasPermission treats the
      // same as denied.
      if (accessIdentities == null) {
        continue;
      }

      // Example: identities {org A, user U}; "edit" -> [group G, user U] gives true, "delete" ->
      // [group G] gives false, and an empty list gives false.
      permissions.put(permissionEntry.getKey(),
        accessIdentities.stream().anyMatch(ai -> identityIds.contains(ai.getId())));
    }

    // 'implicitView' has been superseded by 'view'.
    if (permissions.containsKey("implicitView")) {
      // copy implicitView value to view while eventually merging both so that they are in a consistent state.
      boolean newValue = permissions.get("implicitView");
      // Either key grants view: implicitView true with view false stores view true; implicitView
      // false with no view entry stores view false.
      if (permissions.containsKey("view")) {
        newValue = newValue || permissions.get("view");
      }
      permissions.put("view", newValue);

      // 'implicitView' is discarded so that the result map only contains the accepted permissions.
      permissions.remove("implicitView");
    }
  }

  public boolean hasPermission(String action){
    // The key check comes first because get returns null for an absent action and unboxing null
    // would throw.
    return permissions.containsKey(action) && permissions.get(action);
  }

  public Map<String, Boolean> getPermissions(){
    return permissions;
  }
}
