/*
 * Keeps, per action name, a list of user, group and organization identities allowed that action,
 * stored as the "access" property of workflows and elements. Chainable methods add or remove
 * identities, and the hasPermission overloads test one identity, a list of identities, or the
 * current request's user, organization and groups against an action's list. The inherited variants
 * record source ids on an identity, so an identity gained from several sources is dropped only
 * when its last source is removed. Static helpers build MongoDB updates that change stored access
 * lists directly; they use the shared mongoMapper, so initialize must run before them.
 */
package com.zenretor.product.acl;

import com.zenretor.model.Group;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.checker.Checkable;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Update;
import com.zenretor.product.db.stores.AbstractStore;
import com.zenretor.product.engine.EngineDependencies;
import com.zenretor.product.engine.MongoMapper;
import com.zenretor.rest.RequestContext;
import com.zenretor.workflow.api.bpmn.BpmnReadable;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWritable;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.bpmn.XmlElement;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.api.workflow.Element;
import com.zenretor.workflow.impl.workflow.WorkflowImpl;
import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

public class AccessControlList implements BpmnReadable, BpmnWritable, Checkable {

  /**
   * Shared by every instance and set only by initialize; the static database helpers write
   * identities through it and throw a NullPointerException if called before initialize.
   */
  static MongoMapper mongoMapper;
  
  public static final String KEY_ACCESS = "access";
  
  /** maps an action to a list of identities that should be allowed that action.
   * Valid actions are defined in {@link Access} */
  protected Map<String, List<AccessIdentity>> permissions;

  
  public static void initialize(EngineDependencies dependencies) {
    mongoMapper = dependencies.get(MongoMapper.class);
  }

  /**
   * Returns null for a null workflow or an unset property; any other object stored under
   * KEY_ACCESS makes the cast throw ClassCastException.
   */
  public static AccessControlList getAccess(AbstractWorkflow workflow) {
    if (workflow==null) return null;
    Object access = workflow.getProperty(KEY_ACCESS);
    return (AccessControlList) access;
  }

  public static AccessControlList getAccess(WorkflowImpl workflow) {
    if (workflow==null) return null;
    Object access = workflow.getProperty(KEY_ACCESS);
    return (AccessControlList) access;
  }

  public static AccessControlList getAccess(Element element) {
    if (element==null) return null;
    Object access = element.getProperty(KEY_ACCESS);
    return (AccessControlList) access;
  }

  /**
   * A null element is ignored, so callers need no null check of their own.
   */
  public static void setAccess(Element element, AccessControlList access) {
    if (element!=null) {
      element.setProperty(KEY_ACCESS, access);
    }
  }

  public Map<String, List<AccessIdentity>> getPermissions() {
    return permissions;
  }
  /**
   * Stores the caller's map itself, not a copy, so later changes to that map show up in this list.
   */
  public void setPermissions(Map<String, List<AccessIdentity>> identitiesByAction) {
    this.permissions = identitiesByAction;
  }
  public AccessControlList permissions(Map<String, List<AccessIdentity>> identitiesByAction) {
    this.permissions = identitiesByAction;
    return this;
  }

  /**
   * Does nothing and still returns this when the user, its id or the action is null, so a chain of
   * calls keeps going.
   */
  public AccessControlList permissionUser(User user, String action) {
    if (user!=null && user.id!=null && action!=null) {
      permission(new UserIdentity(user.id), action);
    }
    return this;
  }

  public AccessControlList permissionGroup(Group group, String action) {
    if (group!=null && group.getId()!=null && action!=null) {
      permission(new GroupIdentity(group.getId()), action);
    }
    return this;
  }

  public AccessControlList permissionOrganization(Organization organization, String action) {
    if (organization!=null && organization.id!=null && action!=null) {
      permission(new OrganizationIdentity(organization.id), action);
    }
    return this;
  }

  /**
   * Creates the map and the action's list on first use; the contains check keeps each equal
   * identity once per action, so granting the same user "view" twice leaves one entry.
   */
  public AccessControlList permission(AccessIdentity identity, String action) {
    if (permissions==null) permissions = new HashMap<>();
    List<AccessIdentity> identities = permissions.get(action);
    if (identities==null) {
      identities = new ArrayList<>();
      permissions.put(action, identities);
    }
    if (!identities.contains(identity)) {
      identities.add(identity);
    }
    return this;
  }

  /**
   * Matches on id alone, so a user and a group sharing an id are not told apart; the first entry
   * in list order with that id wins.
   */
  public AccessIdentity getPermission(ObjectId identityId, String action) {
    if (permissions != null &&
        identityId != null &&
        action != null) {
      List<AccessIdentity> identities = permissions.get(action);
      if (identities != null) {
        for (AccessIdentity id : identities) {
          if (identityId.equals(id.getId())) {
            return id;
          }
        }
      }
    }

    return null;
  }

  /**
   * Returns the live list held by this object, so changes to it change the permissions.
   */
  public List<AccessIdentity> getPermissions(String action) {
    return permissions != null
            ? permissions.get(action)
            : null;
  }

  // Adds an identity marked as inherited from a flow with the given access identity
  // If the access identity already exists it also marks it as inherited
  public AccessControlList inheritedPermission(AccessIdentity accessIdentity, String action, ObjectId source) {
    // if identity doesn't exist in permissions list for the action, add it
    if (!hasPermission(accessIdentity, action)) {
      // The presence check uses identity equality, but the lookup below goes by id, so
      // accessIdentity must not be null and the source lands on the first entry carrying that id.
      permission(accessIdentity, action);
    }

    // mark the new or existing identity as inherited
    AccessIdentity ai = getPermission(accessIdentity.id, action);
    if (ai != null &&
            source != null) {
      ai.addInheritedFrom(source);
    }

    return this;
  }

  /**
   * Removes one source from the entry; the entry stays while other sources remain. With sources
   * [F1, F2], removing F1 keeps it with [F2], then removing F2 drops it. An entry with no source
   * list at all is dropped as well.
   */
  public void removeInheritedPermission(ObjectId accessIdentityId, String action, ObjectId source) {
    AccessIdentity ai = getPermission(accessIdentityId, action);

    if (ai != null) {
      if (ai.getInheritedFrom() != null) {
        ai.getInheritedFrom().remove(source);
      }

      // remove ai from the action permissions list
      // if it is empty (meaning it is not being used for any other
      // purpose besides inheritance)
      if (ai.getInheritedFrom() == null ||
              ai.getInheritedFrom().isEmpty()) {
        // Safe to read here because a non-null ai was found in this same action's list.
        permissions.get(action).remove(ai);
      }
    }
  }

  public boolean hasPermissionUser(User user, String action) {
    return user!=null && hasPermission(new UserIdentity(user.id), action);
  }

  public boolean hasPermissionGroup(Group group, String action) {
    return group!=null && hasPermission(new GroupIdentity(group.getId()), action);
  }
  
  public boolean hasPermissionOrganization(Organization organization, String action) {
    return organization!=null && hasPermission(new OrganizationIdentity(organization.id), action);
  }

  /**
   * Returns true on the first identity holding any of the actions; a null list or no actions gives
   * false.
   */
  public boolean hasPermission(List<AccessIdentity> accessIdentities, String... actions) {
    if (accessIdentities != null &&
            actions.length > 0) {
      for (AccessIdentity ai : accessIdentities) {
        for (String action : actions) {
          if (hasPermission(ai, action)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Relies on AccessIdentity equality; a missing map or action list means no permission.
   */
  public boolean hasPermission(AccessIdentity accessIdentity, String action) {
    List<AccessIdentity> identitiesHavingAction = permissions != null 
            ? permissions.get(action)
            : null;
    return identitiesHavingAction != null
            ? identitiesHavingAction.contains(accessIdentity)
            : false;
  }

  /**
   * With no current request there is no actor, so the check denies.
   */
  public boolean hasPermission(String action) {
    RequestContext requestContext = RequestContext.current();
    if (requestContext==null) return false; 
    User actor = requestContext.getAuthenticatedUser();
    Organization organization = requestContext.getAuthenticatedOrganization();
    return hasPermission(organization, actor, action);
  }
  
  /**
   * Tries the actor's own id, then the organization, then each of the actor's group ids, and stops
   * at the first match. An actor in groups [G1, G2] against a list holding only G2 passes on the
   * second group; a null actor or organization just skips its checks.
   */
  public boolean hasPermission(Organization organization, User actor, String action) {
    ObjectId actorId = actor!=null ? actor.id : null;
    ObjectId organizationId = organization!=null ? organization.id : null;
    List<ObjectId> groupIds = actor!=null ? actor.groupIds : null;
    
    List<AccessIdentity> identitiesHavingAction = permissions!=null ? permissions.get(action) : null;
    if (identitiesHavingAction!=null) {
      if (actorId!=null && identitiesHavingAction.contains(new UserIdentity(actorId))) {
        return true;
      }
      if (organizationId!=null && identitiesHavingAction.contains(new OrganizationIdentity(organizationId))) {
        return true;
      }
      if (groupIds!=null) {
        for (ObjectId groupId : groupIds) {
          if (identitiesHavingAction.contains(new GroupIdentity(groupId))) {
            return true;
          }
        }
      }
    }

    return false;
  }

  public AccessControlList removePermissionUser(User user, String action) {
    if (user!=null && user.id!=null && action!=null) {
      removePermission(new UserIdentity(user.id), action);
    }
    return this;
  }

  public AccessControlList removePermissionGroup(Group group, String action) {
    if (group!=null && group.getId()!=null && action!=null) {
      removePermission(new GroupIdentity(group.getId()), action);
    }
    return this;
  }

  public AccessControlList removePermissionOrganization(Organization organization, String action) {
    if (organization!=null && organization.id!=null && action!=null) {
      removePermission(new OrganizationIdentity(organization.id), action);
    }
    return this;
  }

  /**
   * Removes a matching entry but leaves the action's list in the map even when it becomes empty,
   * so isEmpty can still return false afterwards.
   */
  public AccessControlList removePermission(AccessIdentity identity, String action) {
    if (permissions!=null) {
      List<AccessIdentity> identities = permissions.get(action);
      if (identities!=null && identities.contains(identity)) {
        identities.remove(identity);
      }
    }
    return this;
  }

  /** @return null or the list of identities for the given action. Expect not mutable!!! */
  public List<AccessIdentity> getIdentities(String action) {
    return permissions!=null ? permissions.get(action) : null;
  }

  /** if null identities list, the current list is kept.  if there is no access control list yet, 
   * a new one is created. */
  public static void setAccessIdentities(AccessControlledObject accessControlled, String action, List<AccessIdentity> identities) {
    // A null list keeps the current identities; otherwise an access list is created when missing
    // and the action's list is replaced.
    if (identities==null) return;

    AccessControlList access = accessControlled.getAccess();
    if (access==null) {
      access = new AccessControlList();
      accessControlled.setAccess(access);
    }
    access.setIdentities(action, identities);
  }

  /** replaces the identities for the given action; null removes them. */
  public void setIdentities(String action, List<AccessIdentity> identities) {
    // The given list is stored by reference, not copied.
    if (permissions==null) {
      permissions = new HashMap<>();
    }
    if (identities!=null) {
      permissions.put(action, identities);
    } else {
      permissions.remove(action);
    }
  }

  // Checks if we have any permissions set
  public boolean isEmpty() {
    // Only counts action keys: an action whose list is empty still makes this return false.
    return permissions == null || permissions.isEmpty();
  }  
  
  @Override
  public void readBpmn(BpmnReader r) {
    for (XmlElement nestedElement : r.readElementsZenretor("permission")) {
      r.startElement(nestedElement);
      r.readStringAttributeZenretor("action");
      r.endElement();
    }
  }
  
  @Override
  public void writeBpmn(BpmnWriter w) {
    // Writes one permission element per identity per action inside a single access element, with
    // the action as an attribute and the identity's own attributes added by the identity; output
    // order follows the map's key iteration.
    w.startElementZenretor("access");
    if (permissions!=null) for (String action: permissions.keySet()) {
      for (AccessIdentity identity: permissions.get(action)) {
        w.startElementZenretor("permission");
        w.writeStringAttributeZenretor("action", action);
        identity.writeBpmn(w);
        w.endElement();
      }
    }
    w.endElement();
  }

  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    if (this.permissions == null) {
      return;
    }

    // Only the actions named here are cleaned; any other key in the map is left as it is.
    this.checkReferences(ctx, Access.VIEW);
    this.checkReferences(ctx, Access.EDIT);
    this.checkReferences(ctx, Access.START);
    this.checkReferences(ctx, Access.CASES_VIEW);
    this.checkReferences(ctx, Access.CASES_EDIT);
    this.checkReferences(ctx, Access.RESTRICTED);
    this.checkReferences(ctx, Access.IMPLICIT_VIEW);
    this.checkReferences(ctx, Access.CREATE_REPORT);
  }

  /**
   * Replaces the action's list with the cleaned copy, or removes the action when nothing survives,
   * so no empty list is left behind.
   */
  protected void checkReferences(WorkflowReferenceContext ctx, String permission) {
    if (this.permissions.containsKey(permission)) {
      List<AccessIdentity> ais = checkReferences(ctx, this.permissions.get(permission));
      if (ais != null) {
        this.permissions.put(permission, ais);
      } else {
        this.permissions.remove(permission);
      }
    }
  }

  /**
   * Builds a new list instead of editing the old one in place. Entries without an id are skipped
   * both before and after their own reference check, since the check is followed by a second id
   * test. Equal entries are merged into the first one kept: [U1, U1, no id] becomes one merged U1,
   * and an empty result returns null.
   */
  protected List<AccessIdentity> checkReferences(WorkflowReferenceContext ctx, List<AccessIdentity> identities) {
    if (identities == null) {
      return null;
    }

    List<AccessIdentity> copy = Lists.newArrayList();
    for (AccessIdentity ai : identities) {
      if (ai.id == null) {
        // Identity without id, so ignore it
        continue;
      }
      ai.checkReferences(ctx);
      if (ai.id != null) {
        int index = copy.indexOf(ai);
        if (index > -1) {
          // Duplicate AI, so merge from the original
          copy.get(index).merge(ai);
        } else {
          copy.add(ai);
        }
      }
    }

    return copy.isEmpty()
            ? null
            : copy;
  }
  
  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }

  /**
   * Each copied action gets its own new LinkedList, so adding or removing entries does not touch
   * the original, but the identity objects inside are shared. Only the actions tested below are
   * copied.
   */
  public AccessControlList copy() {
    AccessControlList acl = new AccessControlList();

    if (this.permissions != null) {
      if (permissions.containsKey(Access.VIEW)) {
        acl.setIdentities(Access.VIEW,
                new LinkedList<>(this.permissions.get(Access.VIEW)));
      }
      if (permissions.containsKey(Access.EDIT)) {
        acl.setIdentities(Access.EDIT,
                new LinkedList<>(this.permissions.get(Access.EDIT)));
      }
      if (permissions.containsKey(Access.START)) {
        acl.setIdentities(Access.START,
                new LinkedList<>(this.permissions.get(Access.START)));
      }
      if (permissions.containsKey(Access.CASES_VIEW)) {
        acl.setIdentities(Access.CASES_VIEW,
                new LinkedList<>(this.permissions.get(Access.CASES_VIEW)));
      }
      if (permissions.containsKey(Access.CASES_EDIT)) {
        acl.setIdentities(Access.CASES_EDIT,
                new LinkedList<>(this.permissions.get(Access.CASES_EDIT)));
      }
      if (permissions.containsKey(Access.RESTRICTED)) {
        acl.setIdentities(Access.RESTRICTED,
                new LinkedList<>(this.permissions.get(Access.RESTRICTED)));
      }
      if (permissions.containsKey(Access.CREATE_REPORT)) {
        acl.setIdentities(Access.CREATE_REPORT,
                new LinkedList<>(this.permissions.get(Access.CREATE_REPORT)));
      }
    }

    return acl;
  }

  /**
   * Adds the organization, then the user, then one identity per group id, skipping a null
   * organization or user id; the result can be passed to hasPermission(List, String...).
   */
  public static List<AccessIdentity> createAllIdentities(ObjectId organizationId,
                                                         ObjectId userId,
                                                         List<ObjectId> groupIds) {
    List<AccessIdentity> identities = new LinkedList<>();

    if (organizationId != null) {
      identities.add(new OrganizationIdentity(organizationId));
    }

    if (userId != null) {
      identities.add(new UserIdentity(userId));
    }

    if (groupIds != null &&
        !groupIds.isEmpty()) {
      for (ObjectId groupId : groupIds) {
        identities.add(new GroupIdentity(groupId));
      }
    }

    return identities;
  }

  /**
   * Adds one pull of the mapped user identity for each name in Access.ALL_ACCESS_TYPES under the
   * given prefix, and returns the same update for chaining.
   */
  public static Update removeUserAccess(Update update, ObjectId userId, String prefix) {
    BasicDBObject identity = (BasicDBObject) mongoMapper.write(new UserIdentity(userId));
    for (String accessType : Access.ALL_ACCESS_TYPES) {
      update.pull(accessType, identity, prefix);
    }
    return update;
  }

  /**
   * Same as removeUserAccess, pulling the mapped group identity instead.
   */
  public static Update removeGroupAccess(Update update, ObjectId groupId, String prefix) {
    BasicDBObject identity = (BasicDBObject) mongoMapper.write(new GroupIdentity(groupId));
    for (String accessType : Access.ALL_ACCESS_TYPES) {
      update.pull(accessType, identity, prefix);
    }
    return update;
  }

  public static void updateAddInheritedAccess(AbstractStore store,
                                              Query query,
                                              String action,
                                              AccessIdentity accessIdentity,
                                              ObjectId source) {
    // Add the access Identity
    Query clonedQuery = query.copy();
    // Matches only documents that already have an access field and no entry with this id in the
    // action's list, e.g. "access.view.id" for action "view", so an existing entry is not added
    // again.
    clonedQuery.and(new Query()
                            .exists(KEY_ACCESS),
                    new Query()
                            .notEqual(KEY_ACCESS + "." + action + "." + "id", accessIdentity.id));
    Update update = new Update()
            .addToSet(KEY_ACCESS + "." + action, mongoMapper.write(accessIdentity));

    store.update("ensure-" + action + "-access",
            clonedQuery,
            update);

    // Apply the source id to the Access Identity, to record how it was acquired
    clonedQuery = query.copy();
    // Runs after the first update so a just-added entry also gets its source; the positional $
    // writes to the first array element whose id matched the query.
    clonedQuery.and(new Query()
                            .exists(KEY_ACCESS),
                    new Query()
                            .equal(KEY_ACCESS + "." + action + "." + "id", accessIdentity.id));
    update = new Update()
            .addToSet(KEY_ACCESS + "." + action + ".$." + "inheritedFrom", source);
    store.update("update-add-" + action + "-access-to-source",
            clonedQuery,
            update);
  }


  /**
   * Two steps in order: first remove the source from the matched entry, then remove the entry if
   * that left its source list empty. Reversing them would check the list before the source is
   * gone.
   */
  public static void updateDeleteInheritedAccess(AbstractStore store,
                                                 Query query,
                                                 String action,
                                                 ObjectId accessIdentityId,
                                                 ObjectId source) {
    // first, clear the inheritedFrom field
    Query clonedQuery = query.copy();
    clonedQuery.and(new Query()
                    .exists(KEY_ACCESS),
            new Query()
                    .equal(KEY_ACCESS + "." + action + "." + "id", accessIdentityId));
    Update update = new Update()
            .pull(KEY_ACCESS + "." + action + ".$.inheritedFrom", source);
    store.update("delete-" + action + "-access-from-source",
            clonedQuery,
            update);

    // then, delete an actor if its 'inheritedFrom' list is completely empty
    clonedQuery = query.copy();
    // $size 0 matches only an existing empty array, so entries without an inheritedFrom field are
    // kept by this step.
    clonedQuery.and(new Query()
                    .exists(KEY_ACCESS),
            new Query()
                    .elemMatch(KEY_ACCESS + "." + action,
                            new BasicDBObject()
                                    .append("id", accessIdentityId)
                                    .append("inheritedFrom", new BasicDBObject("$size", 0))));
    update = new Update()
            .pull(KEY_ACCESS + "." + action,
                    new BasicDBObject("id", accessIdentityId));
    store.update("delete-" + action + "-access",
            clonedQuery,
            update);
  }
}
