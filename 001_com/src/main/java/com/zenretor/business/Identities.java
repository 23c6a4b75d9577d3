/*
 * Resolves user and group ids against an organization and picks random user colors.
 * getOneDistinctUserId and getKnownGroupIds read groupStore, which stays null until initialize has
 * run.
 */
package com.zenretor.business;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.db.stores.identity.GroupStore;
import com.zenretor.product.engine.EngineDependencies;
import com.zenretor.util.IllegalArgument;
import com.zenretor.workflow.impl.util.Time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.bson.types.ObjectId;

public class Identities {

  private static GroupStore groupStore;

  /**
   * Has to be called during engine startup.
   */
  public static void initialize(EngineDependencies dependencies) {
    Identities.groupStore = dependencies.get(GroupStore.class);
  }

  /**
   * Returns the single user the given users and groups resolve to, or null when they resolve to
   * none or to several. More than one distinct direct user returns null before the group store is
   * queried. Otherwise group members are added, so user A plus a group whose only member is A
   * yields A, while A plus a group containing B yields null.
   */
  public static ObjectId getOneDistinctUserId(ObjectId organizationId,
      List<ObjectId> userIds, List<ObjectId> groupIds) {

    Set<ObjectId> distinctUserIds = new HashSet<>();
    if (userIds != null) {
      distinctUserIds.addAll(userIds);
      if (distinctUserIds.size() > 1) {
        return null;
      }
    }
    if (groupIds != null) {
      List<ObjectId> groupUserIds = groupStore.findDistinctUserIdsByGroupIds(organizationId, groupIds);
      if (groupUserIds != null) {
        distinctUserIds.addAll(groupUserIds);
      }
    }

    if (distinctUserIds.size() == 1) {
      return distinctUserIds.iterator().next();
    }

    return null;
  }

  /**
   * Returns false for null or for a collection holding one id, even when that id is repeated.
   */
  public static boolean hasMoreThanOneDistinctIdentity(Collection<ObjectId> ids) {
    if (ids != null) {
      Set<ObjectId> distinctIds = new HashSet<>(ids);
      return distinctIds.size() > 1;
    }

    return false;
  }

  /**
   * Returns null for null input; otherwise returns the members among the ids, keeping their order
   * and duplicates.
   */
  public static List<ObjectId> getKnownUserIds(Organization organization, List<ObjectId> userIds) {
    IllegalArgument.checkNotNull(organization, "The organization must be provided.");
    if (userIds == null) {
      return null;
    }

    List<ObjectId> knownUserIds = new ArrayList<>();
    for (ObjectId userId : userIds) {
      if (organization.hasMember(userId)) {
        knownUserIds.add(userId);
      }
    }
    return knownUserIds;
  }

  public static List<ObjectId> getKnownGroupIds(Organization organization, List<ObjectId> groupIds) {
    IllegalArgument.checkNotNull(organization, "The organization must be provided.");
    if (groupIds == null) {
      return null;
    }

    List<ObjectId> knownGroupIds = new ArrayList<>();
    // Queries the store once for all group ids of the organization and keeps each requested id
    // found among them. A null result keeps nothing.
    List<ObjectId> orgGroupIds = groupStore.findIdsInOrganization(organization.getId());
    if (orgGroupIds != null) {
      for (ObjectId groupId : groupIds) {
        if (orgGroupIds.contains(groupId)) {
          knownGroupIds.add(groupId);
        }
      }
    }

    return knownGroupIds;
  }

  /**
   * Seeded once, when the class loads, with the milliseconds elapsed in the current day.
   */
  private static Random RANDOM = new Random();

  static {
    RANDOM.setSeed(Time.now().getMillisOfDay());
  }

  public static String getRandomUserColor() {
    return User.COLORS[RANDOM.nextInt(User.COLORS.length)];
  }
}
