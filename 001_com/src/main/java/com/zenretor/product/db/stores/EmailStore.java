/*
 * Stores email entities in the mails collection through the generic store, and adds an
 * organization-scoped lookup, bulk deletion by id and a distinct query over attachment ids.
 */
package com.zenretor.product.db.stores;

import com.zenretor.model.Email;
import com.zenretor.product.db.Query;

import java.util.Collection;
import java.util.List;

import org.bson.types.ObjectId;

public class EmailStore extends AbstractGenericStore<Email> {
  
  public EmailStore() {
    super("mails");
  }

  protected String getEntityName() {
    return "email";
  }

  protected Class<Email> getEntityClass() {
    return Email.class;
  }

  public Email findByIdInOrganization(ObjectId organizationId, ObjectId emailId) {
    Query query = createQuery(emailId).organizationId(organizationId);
    return findEntity("find-email-by-id-organization", query);
  }
  
  public void deleteByIds(Collection<ObjectId> emailIds) {
    // A null or empty id collection returns without any delete call, so no query with an empty id
    // filter is sent.
    if (emailIds!=null && !emailIds.isEmpty()) {
      deleteEntity("delete-email-by-ids", createQuery()._ids(emailIds));
    }
  }

  public List<ObjectId> findDistinctAttachmentIds(ObjectId organizationId, Collection<ObjectId> _ids) {
    Query query = createQuery().organizationId(organizationId)._ids(_ids);
    return distinct("distinct-email-attachment-ids", EmailFields.ATTACHMENT_IDS, query, ObjectId.class);
  }
}
