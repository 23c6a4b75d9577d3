/*
 * Persists trigger descriptors in the "triggerDescriptors" collection on the generic store base,
 * with organization-scoped lookups and soft deletion. Delete sets a "deleted" flag instead of
 * removing the document. Most finders add a does-not-exist condition on that flag so flagged
 * descriptors drop out; findByIdIgnoreDeleted does not. findById and findByServiceKey attach the
 * store's dependencies to what they return. Patching takes two calls: createPatch builds the
 * update against the stored original, then updateTriggerDescriptor applies it.
 */
package com.zenretor.product.db.stores;

import com.zenretor.mongo.Index;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Update;
import com.zenretor.product.triggers.TriggerDescriptor;
import com.zenretor.rest.PatchUpdate;
import com.zenretor.workflow.impl.configuration.Startable;

import java.util.Arrays;
import java.util.List;

import org.bson.types.ObjectId;

public class TriggerDescriptorStore extends AbstractGenericStore<TriggerDescriptor> 
                                    implements Startable {

  public TriggerDescriptorStore() {
    super("triggerDescriptors");
  }

  @Override
  protected String getEntityName() {
    return "trigger-descriptor";
  }

  @Override
  protected Class<TriggerDescriptor> getEntityClass() {
    return TriggerDescriptor.class;
  }

  @Override
  public List<Index> getIndexes() {
    // One ascending index on organizationId, the field most finders here filter on.
    return Arrays.asList(
      new Index().ascending(TriggerDescriptorFields.ORGANIZATION_ID)
    );
  }

  /**
   * The patch query matches the original's id only. Dependencies are set on the updates before
   * applyPatches runs, so they are in place while the patches are applied.
   */
  public Patch createPatch(TriggerDescriptor original, PatchUpdate<TriggerDescriptor> patchUpdate) {
    Query userQuery = new Query()._id(original.getId());
    Patch patch = new Patch(mongoMapper, patchUpdate.jsonUpdates, original, userQuery);
    patchUpdate.updates.setDependencies(dependencies);
    patchUpdate.updates.applyPatches(patch);
    return patch;
  }

  public TriggerDescriptor updateTriggerDescriptor(Patch patch) {
    return findAndModifyEntity("update-trigger-descriptor", patch.getQuery(), patch.getUpdate(), TriggerDescriptor.class);
  }

  public TriggerDescriptor findById(ObjectId organizationId, ObjectId triggerDescriptorId) {
    Query query = createQuery(triggerDescriptorId)
      .organizationId(organizationId)
      .doesNotExist(TriggerDescriptorFields.DELETED);
    // findEntity can yield null when nothing matches, so dependencies are attached only to a found
    // descriptor.
    TriggerDescriptor descriptor = findEntity("find-trigger-descriptor", query);
    if (descriptor!=null) {
      descriptor.setDependencies(dependencies);
    }
    return descriptor;
  }

  /**
   * Matches by id alone, with no organization or deleted filter, so flagged descriptors are
   * returned too.
   */
  public TriggerDescriptor findByIdIgnoreDeleted(ObjectId triggerDescriptorId) {
    Query query = createQuery(triggerDescriptorId);
    return findEntity("find-trigger-descriptor-ignore-deleted", query);
  }

  public List<TriggerDescriptor> findByOrganizationId(ObjectId organizationId) {
    Query query = createQuery()
      .organizationId(organizationId)
      .doesNotExist(TriggerDescriptorFields.DELETED)
      .orderAsc("_id");
    return findEntities("find-trigger-descriptors-by-organization", query, null, TriggerDescriptor.class);
  }

  /**
   * Soft delete: it matches by id and organization, so a descriptor of another organization is
   * left untouched, and a repeated call only sets the flag again.
   */
  public void delete(ObjectId organizationId, ObjectId triggerDescriptorId) {
    Query query = createQuery(triggerDescriptorId)
      .organizationId(organizationId);
    Update update = createUpdate().set(TriggerDescriptorFields.DELETED, true);
    update("delete-trigger-descriptor", query, update);
  }

  public List<ObjectId> findIdsInOrganization(ObjectId organizationId) {
    Query query = createQuery()
      .equal(TriggerDescriptorFields.ORGANIZATION_ID, organizationId)
      .doesNotExist(TriggerDescriptorFields.DELETED);
    // Returns the _id values of the organization's descriptors that are not flagged deleted.
    return distinct("find-trigger-descriptor-ids-by-organization", "_id", query, ObjectId.class);
  }

  public List<TriggerDescriptor> findByServiceKey(ObjectId organizationId, String serviceKey) {
    Query query = createQuery()
        .organizationId(organizationId)
        .equal(TriggerDescriptorFields.SERVICE_KEY, serviceKey)
        .doesNotExist(TriggerDescriptorFields.DELETED)
        .orderAsc("_id");
      // Results come back in ascending _id order. Each descriptor in the list gets the
      // dependencies; an empty list is returned unchanged.
      List<TriggerDescriptor> descriptors = findEntities("find-trigger-descriptors-by-service-key", query);
      descriptors.stream()
        .forEach(descriptor -> descriptor.setDependencies(dependencies));
      return descriptors;
  }
}
