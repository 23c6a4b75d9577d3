/*
 * Stores group documents in the "groups" collection on top of the generic store. Queries can be
 * narrowed by organization, group id and member user id. Most reads, deletes and membership edits
 * build their filter with the private createQuery helper, while a few build a Query by hand. Each
 * then calls an inherited find, distinct, update or findAndModify operation. Changes to a group
 * take two steps: createPatch binds a PatchUpdate to the original group's id, and update(Patch)
 * runs that query and update through findAndModifyEntity.
 */
package com.zenretor.product.db.stores.identity;

import com.zenretor.model.Group;
import com.zenretor.mongo.Index;
import com.zenretor.product.db.Fields;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Update;
import com.zenretor.product.db.stores.AbstractGenericStore;
import com.zenretor.rest.PatchUpdate;
import com.zenretor.workflow.impl.util.Exceptions;
import com.zenretor.workflow.impl.util.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

public class GroupStore extends AbstractGenericStore<Group> {

  public GroupStore() {
    super("groups");
  }

  @Override
  public List<Index> getIndexes() {
    // The compound index leads with organization id and then member ids, matching the filters used
    // by the membership lookups such as findDistinctGroupIds and deleteUserFromGroups.
    return Lists.of(new Index()
        .ascending(GroupFields.ORGANIZATION_ID)
        .ascending(GroupFields.USER_IDS));
  }

  @Override
  protected String getEntityName() {
    return "group";
  }

  @Override
  protected Class<Group> getEntityClass() {
    return Group.class;
  }
  
  private Fields getStubFields() {
    return new Fields()
        .include(GroupFields._ID, GroupFields.NAME);
  }

  /**
   * The query starts id-specific when groupId is given and unconstrained otherwise. Each null
   * argument is simply left out, so passing three nulls matches every group. Because members are
   * kept in an array (see addToSet and pull below), equality on USER_IDS matches groups whose list
   * contains that user.
   */
  private Query createQuery(ObjectId organizationId, ObjectId groupId, ObjectId userId) {
    Query query = null;
    if (groupId == null) {
      query = createQuery();
    } else {
      query = createQuery(groupId);
    }
    
    if (organizationId != null) {
      query.equal(GroupFields.ORGANIZATION_ID, organizationId);
    }
    if (userId != null) {
      query.equal(GroupFields.USER_IDS, userId);
    }
    return query;
  }

  public Patch createPatch(Group original, PatchUpdate<Group> patchUpdate) {
    Query groupQuery = createQuery(original.getId());
    // The patch query matches on the original's id alone, with no organization filter;
    // applyPatches then fills the patch from the typed updates.
    Patch patch = new Patch(mongoMapper, patchUpdate.jsonUpdates, original, groupQuery);
    patchUpdate.updates.applyPatches(patch);
    return patch;
  }

  public boolean delete(ObjectId organizationId, ObjectId id) {
    return deleteEntity("delete-group", createQuery(organizationId, id, null));
  }

  public Group update(Patch patch) {
    return findAndModifyEntity("modify-group", patch.getQuery(), patch.getUpdate(), Group.class);
  }

  public Group findById(ObjectId organizationId, ObjectId groupId) {
    return findEntity("find-group", createQuery(organizationId, groupId, null));
  }

  public void deleteUserFromGroups(ObjectId organizationId, ObjectId userId){
    // The filter already requires membership, so the pull only touches groups in this organization
    // that contain the user.
    update("update-group-remove-user", createQuery(organizationId, null, userId),createUpdate().pull(GroupFields.USER_IDS,userId), true);
  }

  public Map<ObjectId, Group> getGroupMap(List<ObjectId> groupIds) {
    // Only stubs are loaded, so map values carry just id and name; a null or empty id list yields
    // an empty map.
    List<Group> groups = findStubsByIds(groupIds);
    Map<ObjectId, Group> groupMap = new HashMap<>();
    if (groups != null) {
      for (Group group : groups) {
        groupMap.put(group.getId(), group);
      }
    }
    return groupMap;
  }

  @SuppressWarnings("deprecation")
  public List<Group> findByIds(ObjectId organizationId, Collection<ObjectId> groupIds) {
    // Null or empty ids return an empty list without querying. A null organizationId drops the
    // organization filter, which is how the single-argument overload searches across
    // organizations.
    if ((groupIds != null) && !groupIds.isEmpty()) {
      return findEntities("find-groups", createQuery(organizationId, null, null)._ids(groupIds));
    }
    return Collections.emptyList();
  }
  
  public List<Group> findByIds(Collection<ObjectId> groupIds) {
    return findByIds(null, groupIds);
  }
  
  public List<Group> findStubsByIds(Collection groupIds) {
    if ((groupIds != null) && !groupIds.isEmpty()) {
      // Unlike findByIds, this has no organization filter and projects stub fields only.
      return findEntities("find-groups-stubs", createQuery()._ids(groupIds), getStubFields());
    }
    return Collections.emptyList();
  }
  
  public List<ObjectId> findDistinctGroupIds(ObjectId organizationId, ObjectId userId) {
    // Returns ids of the organization's groups containing the user; a null userId returns every
    // group id in the organization.
    return distinct(GroupFields._ID, createQuery(organizationId, null, userId), ObjectId.class);
  }

  public List<ObjectId> findDistinctUserIdsByGroupIds(ObjectId organizationId, Collection<ObjectId> groupIds) {
    if ((groupIds != null) && !groupIds.isEmpty()) {
      // Gathers the distinct member ids across the given groups, so a user in two of them appears
      // once.
      return distinct(GroupFields.USER_IDS, createQuery(organizationId, null, null)._ids(groupIds), ObjectId.class);
    }
    return Collections.emptyList();
  }

  public List<Group> findInOrganization(ObjectId organizationId) {
    // Results are sorted by name ascending, and findIdsInOrganization keeps that order.
    return findEntities("find-groups-in-org", createQuery(organizationId, null, null).orderAsc(GroupFields.NAME));
  }
  
  public List<ObjectId> findIdsInOrganization(ObjectId organizationId) {
    List<Group> groups = findInOrganization(organizationId);
    if (groups!=null && !groups.isEmpty()) {
      List<ObjectId> groupIds = new ArrayList<>(groups.size());
      for (Group group : groups) {
        groupIds.add(group.getId());
      }
      return groupIds;
    }
    return Collections.emptyList();
  }

  public List<ObjectId> findGroupIdsWithoutLdapGuids(ObjectId organizationId, List<String> ldapGuids) {
    // Selects LDAP-linked groups whose guid is absent from the list. For example, with guids
    // ["a","b"], a group with guid "c" is returned, while groups lacking LDAP info are excluded by
    // the exists check.
    Query query = new Query()
        .equal(GroupFields.ORGANIZATION_ID, organizationId)
        .exists(GroupFields.LDAP_INFO)
        .nin(GroupFields.LDAP_INFO + "." + GroupFields.LdapGroupInfoFields.GUID, ldapGuids);
    return distinct(GroupFields._ID, query, ObjectId.class);
  }

  public Group findGroupByLdapGuid(ObjectId organizationId, String guid) {
    Query query = createQuery(organizationId, null, null)
        .exists(GroupFields.LDAP_INFO)
        .equal(GroupFields.LDAP_INFO + "." + GroupFields.LdapGroupInfoFields.GUID, guid);
    return findEntity("find-group-by-ldap-guid", query);
  }

  public void addGroupMember(ObjectId groupId, ObjectId memberId){
    Exceptions.checkNotNullArgument(groupId, "groupId");
    Exceptions.checkNotNullArgument(memberId, "memberId");
    
    // The filter uses the id alone with no organization check, and addToSet leaves the list
    // unchanged when the member is already present.
    Query query = new Query().equal(GroupFields._ID, groupId);
    Update update = new Update().addToSet(GroupFields.USER_IDS, memberId);
    update("add-group-member", query,update);
  }
  
  public Group removeGroupMember(ObjectId organizationId, ObjectId groupId, ObjectId memberId){
    Exceptions.checkNotNullArgument(groupId, "groupId");
    Exceptions.checkNotNullArgument(memberId, "memberId");
    // Matches by group id within the organization.
    Query query= createQuery(organizationId, groupId, null);
    // Pull removes every occurrence of the member id from the list.
    Update update = new Update().pull(GroupFields.USER_IDS,memberId);
    return findAndModify("delete-group-member", query, update);
  }
  
  public List<Group> findAllGroupNames(ObjectId organizationId) {
    com.zenretor.product.db.Query query = new com.zenretor.product.db.Query()
        .equal(GroupFields.ORGANIZATION_ID, organizationId);

    // Only the name is requested, and, unlike findInOrganization, no sort order is applied.
    Fields fields = new Fields()
        .include(GroupFields.NAME);

    return findEntities("find-group-names", query,  fields);
  }
}
