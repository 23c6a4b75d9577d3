/*
 * Persists type descriptors in the "typeDescriptors" collection on the generic store base, with
 * organization-scoped finders, an update of the field list and bulk delete by ids. Insert also
 * puts the descriptor into the request cache. Each entity read through mongoToEntity gets the key
 * "custom" when its stored key is null. The three id finders differ only in their organization
 * filter: the no-argument organizationId() form, an explicit organization, or none.
 */
package com.zenretor.product.db.stores;

import com.zenretor.mongo.Index;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Update;
import com.zenretor.product.types.TypeDescriptor;
import com.zenretor.rest.RequestContext;
import com.zenretor.workflow.impl.util.Lists;
import com.mongodb.BasicDBList;

import java.util.List;

import org.bson.types.ObjectId;

public class TypeDescriptorStore extends AbstractGenericStore<TypeDescriptor> {

  public TypeDescriptorStore() {
    super("typeDescriptors");
  }

  @Override
  public List<Index> getIndexes() {
    return Lists.of(new Index()
      .ascending(TypeDescriptorFields.ORGANIZATION_ID));
  }

  @Override
  protected String getEntityName() {
    return "type-descriptor";
  }

  @Override
  protected Class<TypeDescriptor> getEntityClass() {
    return TypeDescriptor.class;
  }

  @Override
  public TypeDescriptor insert(TypeDescriptor typeDescriptor) {
    // The cache is filled only after super.insert returns, so an insert that throws leaves the
    // cache untouched.
    super.insert(typeDescriptor);
    RequestContext.cachePut(typeDescriptor);
    return typeDescriptor;
  }

  @Override
  protected <T> T mongoToEntity(Object obj, Class<T> clazz) {
    T entity = super.mongoToEntity(obj, clazz);
    // Applies to every conversion through this method, but only TypeDescriptor results are
    // changed. For example, a stored document with no key loads with getKey() returning "custom".
    if (entity instanceof TypeDescriptor && ((TypeDescriptor)entity).getKey()==null) {
      ((TypeDescriptor)entity).setKey("custom");
    }
    return entity;
  }
  
  public List<TypeDescriptor> findByOrganization(ObjectId organizationId) {
    return findEntities("find-type-descriptors", 
      createQuery()
      .organizationId(organizationId));
  }

  public List<ObjectId> findsIdsInOrganization(ObjectId organizationId) {
    return distinct("distinct-type-descriptor-ids", 
      "_id", 
      createQuery()
      .organizationId(organizationId), 
      ObjectId.class);
  }
  
  /**
   * Replaces the whole stored fields array with the converted typeDescriptor.getFields() and
   * changes nothing else. The match needs both the id and orgId.
   */
  public void updateSetFields(ObjectId orgId, TypeDescriptor typeDescriptor) {
    Query query = createQuery(typeDescriptor.getId())
      .organizationId(orgId);
    BasicDBList list = entitiesToMongo(typeDescriptor.getFields());
    Update update = createUpdate()
      .set(TypeDescriptorFields.FIELDS, list);
    update("update-type-descriptor", query, update);
  }

  @Override
  public TypeDescriptor findById(ObjectId typeDescriptorId) {
    return findEntity("find-type-descriptor-by-id", 
      createQuery(typeDescriptorId)
      .organizationId());
  }

  @SuppressWarnings("deprecation")
  public TypeDescriptor findById(ObjectId organizationId, ObjectId typeDescriptorId) {
    return findEntity("find-type-descriptor-by-id", 
      createQuery(typeDescriptorId)
      .organizationId(organizationId));
  }

  /**
   * No organization filter at all; the match is on the id only.
   */
  public TypeDescriptor findByIdUnchecked(ObjectId typeDescriptorId) {
    Query query = createQuery(typeDescriptorId);
    return findEntity("find-type-descriptor-by-id", query);
  }

  /** Finds the type descriptor of an organization by key and external type. */
  public TypeDescriptor findByKeyAndExternalType(ObjectId organizationId, String key, String externalType) {
    Query query = createQuery()
      .equal(TypeDescriptorFields.ORGANIZATION_ID, organizationId)
      .equal(TypeDescriptorFields.KEY, key)
      .equal(TypeDescriptorFields.EXTERNAL_TYPE, externalType); 
    return findEntity("find-type-descriptor-by-key-and-external-type", query);
  }
  
  /**
   * Deletes in one call every listed id that also belongs to the organization; listed ids of other
   * organizations are not matched.
   */
  public void deleteById(ObjectId organizationId, List<ObjectId> typeDescriptorIds) {
    Query query = createQuery()
      .equal(TypeDescriptorFields.ORGANIZATION_ID, organizationId)
      .in("_id", typeDescriptorIds);
    deleteEntity("delete-type-descriptors-by-ids", query);
  }
}
