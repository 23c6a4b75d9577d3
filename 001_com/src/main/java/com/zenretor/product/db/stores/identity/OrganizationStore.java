/*
 * Reads and writes organization documents in the "organizations" collection, building each lookup,
 * count and update from the inherited query and update builders and passing them to the inherited
 * find, count, distinct and update methods. Lookups select by id, key, membership, a name or key
 * pattern, admin, LDAP connector or certificate, and the list stub lookups load only _id and name
 * and then compact each result. Updates add or remove ids in the member, admin, system user,
 * invitation and license profile arrays, toggle the disabled flag, or apply a Patch that
 * createPatch builds and updateOrganization runs. Static helpers read, set and remove the
 * organization id that other objects carry as a property under KEY_ORGANIZATION_ID.
 */
package com.zenretor.product.db.stores.identity;

import com.zenretor.Configuration;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.license.LicenseManager;
import com.zenretor.mongo.Index;
import com.zenretor.mongo.MongoHelper;
import com.zenretor.product.db.Fields;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Update;
import com.zenretor.product.db.stores.AbstractGenericStore;
import com.zenretor.product.db.stores.QueryContext;
import com.zenretor.rest.PatchUpdate;
import com.zenretor.workflow.api.workflow.Extensible;
import com.zenretor.workflow.impl.workflowinstance.BaseInstanceImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;

public class OrganizationStore extends AbstractGenericStore<Organization> {

  /**
   * Property name under which the static helpers below store an organization id on Extensible and
   * BaseInstanceImpl objects.
   */
  public static final String KEY_ORGANIZATION_ID = "organizationId";

  public OrganizationStore() {
    super("organizations");
  }
  
  @Override
  public List<Index> getIndexes(){
    // Compound index with key first, so it serves plain key lookups and the key plus memberIds
    // lookup in findByKeyAndMember.
    return Arrays.asList(
      // find organization by key
      new Index().ascending("key", "memberIds")
    );
  }
  
  @Override
  protected String getEntityName() {
    return "organization";
  }
  
  @Override
  protected Class<Organization> getEntityClass() {
    return Organization.class;
  }
  
  private Query createQuery(String key) {
    // Matches the "key" field exactly, not the document id.
    return createQuery().equal("key", key);
  }
  
  private Fields getStubFields() {
    // Stub projection: only the id and display name are loaded, so stub results have every other
    // field unset.
    return new Fields().include("_id", "name");
  }
  
  public Patch createPatch(Organization original, PatchUpdate<Organization> patchUpdate) {
    Query organizationQuery = createQuery(original.getId());
    // The patch carries the query for the original document; applyPatches records update
    // operations on it, and nothing is written until the patch is passed to updateOrganization.
    Patch patch = new Patch(mongoMapper, patchUpdate.jsonUpdates, original, organizationQuery);
    patchUpdate.updates.applyPatches(patch);
    return patch;
  }
  
  @Override
  public List<Organization> findAll(){
    return findEntities("find-organizations-all", createQuery(), null);
  }

  public List<Organization> findByIds(Collection<ObjectId> ids) {
    // Null or empty input returns an immutable empty list without querying the database.
    if (ids == null || ids.isEmpty()) {
      return Collections.emptyList();
    }
    Query query = createQuery()._ids(ids);
    return findEntities("find-organizations-id", query, null);
  }
  
  public Organization findStubById(ObjectId organizationId) {
    return findEntity("find-organization-stub-id", createQuery(organizationId), getStubFields());
  }

  public List<Organization> findStubsByIds(Collection<ObjectId> organizationIds) {
    if (organizationIds == null || organizationIds.isEmpty()) {
      return Collections.emptyList();
    }
    Query query = createQuery()._ids(organizationIds);
    // Stubs in the list are compacted in place before they are returned.
    return compact(findEntities("find-organizations-stub-id", query, getStubFields()));
  }

  public Organization findByKey(String key) {
    return findEntity("find-organization-key", createQuery(key));
  }

  public Organization findByKeyAndMember(String organizationKey, ObjectId memberId) {
    // The key must match and the user id must appear in either memberIds or systemUserIds; a user
    // found only in adminIds does not match.
    Query query = createQuery(organizationKey)
      .or(createQuery().equal("memberIds", memberId), 
          createQuery().equal("systemUserIds", memberId));
    
    return findEntity("find-organization-key-member", query);
  }

  public List<Organization> findByFilter(String filter, Long offset, Long pagesize, QueryContext ctx){
    Query query = createQuery();
    if (filter != null && !filter.isEmpty()) {
      filter = filter.trim();

      // Pattern.quote makes the filter literal and the match is case-insensitive and unanchored,
      // so " acme " is trimmed to "acme" and matches a name such as "Big ACME Ltd".
      Pattern namePattern = Pattern.compile(Pattern.quote(filter), Pattern.CASE_INSENSITIVE);
      
      // Match by name or key, and also by id if the filter is a valid id
      if (ObjectId.isValid(filter)) {
    	  // A 24-character hex filter also matches the document with that id, in addition to name
    	  // and key matches.
    	  query.or(new Query()._id(new ObjectId(filter)), new Query().equal("name", namePattern), new Query().equal("key", namePattern));
      } else {
    	  query.or(new Query().equal("name", namePattern), new Query().equal("key", namePattern));
      }
    }
    
    if (ctx != null) {
      // Counted before paging is applied, so the context gets the total number of matches, not the
      // size of one page.
      ctx.setResultSize(count("count-organizations", query));
    }
    query.page(offset, pagesize);
    query.orderAsc("name");
    // Results are name-sorted stubs, compacted in place.
    return compact(findEntities("find-organizations-filter", query, getStubFields()));
  }
  
  /**
   * Find all IDs that appear in the "adminIds" array of at least one document in the organizations collection.
   */
  public List<ObjectId> findDistinctAdminIds(){
    Query query = createQuery();
    return distinct("adminIds", query, ObjectId.class);
  }
  
  public List<Organization> findLDAPOrganizations() {
    Query query = createQuery().exists("ldapConnector");
    return findEntities("find-organizations-ldap", query, null);
  }

	/**
	 * Compacts each organization of the list in place.
	 */
	private List<Organization> compact(List<Organization> orgs) {
		for (Organization org : orgs) {
			// Mutates each element, so callers see compacted objects in the same list that is
			// returned.
			org.compact();
		}
		return orgs;
	}
  
	public boolean existsByKey(String organizationKey) {
		// Any count other than zero, such as two documents sharing a key, yields true.
		return count("count-organization-key", createQuery(organizationKey)) != 0;
	}
	
  public boolean existsByName(String organizationName) {
    return count("count-organization-name", createQuery().equal("name", organizationName)) !=0 ;
  }

  public List<Organization> findOrganizationsResolveAdmin(User authenticatedUser) {
    if(authenticatedUser.organizationIds==null) {
      // A new mutable list is returned for users with no organization ids, with no query made.
      return new LinkedList<>();
    }
    
    Query query = createQuery()._ids(authenticatedUser.organizationIds);
    List<Organization> organizations = findEntities("find-organizations-id", query, null);
    
    for ( Organization organization : organizations ) {
      // Each organization is resolved against the requesting user and the LicenseManager
      // dependency before being returned.
      organization
        .resolveAdmin(authenticatedUser)
        .resolveLicenseRequired(authenticatedUser, resolve(LicenseManager.class));
    }

    return organizations;
  }

  public boolean existsAsAdmin(ObjectId organizationId, ObjectId userId) {
    return count("count-organization-admin", createQuery(organizationId).equal("adminIds", userId)) != 0;
  }

  public boolean existsAsSystemUser(ObjectId organizationId, ObjectId userId) {
    return count("count-organization-system-user", createQuery(organizationId).equal("systemUserIds", userId)) != 0;
  }
  
  public Organization updateOrganization(Patch patch) {
    // Runs the query and update that createPatch recorded on the patch and returns the entity the
    // find-and-modify call yields.
    return findAndModifyEntity("modify-organization", patch.getQuery(), patch.getUpdate(), Organization.class);
  }
  
  public void updateAddMember(ObjectId organizationId, ObjectId userId) {
    update("update-organization-add-member", createQuery(organizationId), createUpdate().push("memberIds", userId));
  }
  
  public void updateAddMember(List<ObjectId> organizationIds, ObjectId userId) {
    // Pushes the user id into memberIds of every organization in the list in one update call.
    update("update-organizations-add-member", createQuery()._ids(organizationIds), createUpdate().push("memberIds", userId), true);
  }
  
  public void updateAddSystemUser(ObjectId organizationId, ObjectId systemUserId) {
    update("update-organization-add-system-user", createQuery(organizationId), createUpdate().push("systemUserIds", systemUserId));
  }
  
  public void updateAddInvitation(ObjectId organizationId, String inviteeMailAddress) {
	 update("update-organization-add-invitation", createQuery(organizationId), createUpdate().push("invitations", inviteeMailAddress)); 
  }

  public void updateRemoveInvitation(ObjectId organizationId, String inviteeMailAddress) {
	 update("update-organization-delete-invitation", createQuery(organizationId), createUpdate().pull("invitations", inviteeMailAddress)); 
  }

  public void removeUserFromOrganization(ObjectId organizationId, ObjectId userId){
    // Clears the user from both memberIds and adminIds in one update; systemUserIds is left
    // untouched.
    update("update-organization-remove-user", createQuery(organizationId), createUpdate()
    		.pull("memberIds", userId)
    		.pull("adminIds", userId));
  }

  public void updateSetDisabled(ObjectId organizationId, boolean disabled) {
    Update ops = createUpdate();
    // Enabling removes the field instead of storing false, so enabled organizations have no
    // "disabled" field.
    if (disabled) {
      ops.set("disabled", true);
    }
    else {
      ops.unset("disabled");
    }
    update("update-organization-disable", createQuery(organizationId), ops);
  }

  public void updateAddLicenseProfile(ObjectId organizationId, String profileId) {
    // A null profile id makes this a no-op.
    if ( profileId !=null ) {
      update("update-organization-add-license-profile", createQuery(organizationId), createUpdate().push("licenseProfileIds", profileId));
    }
  }
  
  public boolean hasMaximumOrganizations() {
    Configuration config = dependencies.get(Configuration.class);

    Long maxOrganizations = config.getOnpremiseConfig().getAvailableOrganizations();
    // No configured limit means there is never a maximum; with a limit of 5 and 5 stored
    // organizations the result is true.
    if (maxOrganizations != null) {
      long currentOrganizations = count("count-organizations", createQuery());
      return (currentOrganizations >= maxOrganizations.longValue());
    }
    return false;
  }

  // organization id helpers
  
  private static Object getOrganizationIdObject(Extensible extensible) {
    return extensible!=null ? extensible.getProperty(KEY_ORGANIZATION_ID) : null;
  }

  public static ObjectId getOrganizationIdObjectId(Extensible extensible) {
    Object organizationId = getOrganizationIdObject(extensible);
    return MongoHelper.toObjectId(organizationId);
  }
  
  public static Object getOrganizationIdObject(BaseInstanceImpl baseInstanceImpl) {
    return baseInstanceImpl!=null ? baseInstanceImpl.getProperty(KEY_ORGANIZATION_ID) : null;
  }

  public static ObjectId getOrganizationIdObjectId(BaseInstanceImpl baseInstanceImpl) {
    Object organizationId = getOrganizationIdObject(baseInstanceImpl);
    return MongoHelper.toObjectId(organizationId);
  }

  public static void setOrganizationId(Extensible extensible, ObjectId organizationId) {
    if (extensible!=null) {
      // A null id removes the property rather than storing null.
      if (organizationId!=null) {
        extensible.setProperty(KEY_ORGANIZATION_ID, organizationId);
      } else {
        extensible.removeProperty(KEY_ORGANIZATION_ID);
      }
    }
  }
  
  public static void setOrganizationId(BaseInstanceImpl baseInstanceImpl, ObjectId organizationId) {
    if (baseInstanceImpl!=null) {
      if (organizationId!=null) {
        baseInstanceImpl.setProperty(KEY_ORGANIZATION_ID, organizationId);
      } else {
        baseInstanceImpl.removeProperty(KEY_ORGANIZATION_ID);
      }
    }
  }

  public static ObjectId removeOrganizationId(Extensible extensible) {
    // Returns the removed value converted to an ObjectId; a null extensible skips the removal.
    Object organizationId = extensible!=null ? extensible.removeProperty(KEY_ORGANIZATION_ID) : null;
    return MongoHelper.toObjectId(organizationId);
  }

  /**
   * Returns true if the given certificate is allowed to be used for authenticating the user with given memberId
   */
  public boolean validateCertificate(ObjectId memberId , String certificate) {

    // The certificate must match on an organization where the user is a member or a system user.
    Query query = createQuery().and(
      createQuery().equal("certificate", certificate), 
      createQuery().or(
        createQuery().equal("memberIds", memberId), 
        createQuery().equal("systemUserIds", memberId)));

    return count(query) > 0 ;
  }

}
