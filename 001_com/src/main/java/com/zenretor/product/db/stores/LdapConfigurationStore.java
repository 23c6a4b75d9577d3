/*
 * Persists LDAP configurations per organization in the ldapConfigurations collection. Changes go
 * through two steps: createPatch turns a client PatchUpdate into a Patch whose query is fixed to
 * the original document's id, then update applies that patch with findAndModify. Validity is
 * changed by its own narrow update without a patch.
 */
package com.zenretor.product.db.stores;

import com.zenretor.ldap.LdapConfiguration;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Update;
import com.zenretor.rest.PatchUpdate;

import org.bson.types.ObjectId;

public class LdapConfigurationStore extends AbstractGenericStore<LdapConfiguration> {

  public LdapConfigurationStore() {
    super("ldapConfigurations");
  }

  @Override
  protected String getEntityName() {
    return "ldapConfiguration";
  }

  @Override
  protected Class<LdapConfiguration> getEntityClass() {
    return LdapConfiguration.class;
  }

  public LdapConfiguration findByOrganizationId(ObjectId organizationId) {
    Query query = createQuery().organizationId(organizationId);
    // Sorting by _id makes the pick deterministic when an organization has several configurations:
    // the lowest ObjectId, which carries the earliest creation second, is returned.
    query.orderAsc(LdapConfigurationFields.ID);
    return findEntity("find-ldapConfiguration-by-organizationId", query);
  }

  public Patch createPatch(LdapConfiguration original, PatchUpdate<LdapConfiguration> patchUpdate) {
    Query query = createQuery(original.getId());
    Patch patch = new Patch(mongoMapper, patchUpdate.jsonUpdates, original, query);
    // The query is bound to original's id before the client changes fill in the patch's update.
    patchUpdate.updates.applyPatches(patch);
    return patch;
  }

  public LdapConfiguration update(Patch patch) {
    return findAndModify("update-ldapConfiguration",patch.getQuery(), patch.getUpdate());
  }
  
  // updates only the validity field, without a patch
  public void updateSetValidity(ObjectId organizationId, ObjectId configurationId, boolean valid) {
    // The query requires both ids, so a configuration id belonging to another organization matches
    // nothing and no field changes.
    Query query = createQuery(configurationId).organizationId(organizationId);
    Update update = createUpdate().set(LdapConfigurationFields.VALID, valid);
    findAndModify("modify-ldapConfiguration-set-validity",query, update);
  }
}
