/*
 * Queries admin events in "adminEvents", indexed on organization id ascending and time descending
 * to serve newest-first listings per organization. findByFilter adds one condition for each
 * non-null filter, optionally records the unpaged total in the QueryContext, then pages and sorts
 * by time descending. findOrganizationsByClassInTimespan returns the distinct organization ids of
 * events in a time window, optionally limited to one event type.
 */
package com.zenretor.product.db.stores;

import com.zenretor.model.admin.AdminEvent;
import com.zenretor.mongo.Index;
import com.zenretor.product.db.Query;
import com.zenretor.workflow.impl.json.TypeField;

import java.util.Arrays;
import java.util.List;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class AdminEventStore extends AbstractGenericStore<AdminEvent> {
  public AdminEventStore() {
    super("adminEvents");
  }

  @Override
  public List<Index> getIndexes() {
    return Arrays.asList(new Index().ascending("organizationId").descending("time"));
  }

  @Override
  protected String getEntityName() {
    return "admin-event";
  }

  @Override
  protected Class<AdminEvent> getEntityClass() {
    return AdminEvent.class;
  }

  public List<AdminEvent> findByFilter(
    String category,
    ObjectId organizationId,
    ObjectId userId,
    ObjectId actorId,
    LocalDateTime after,
    LocalDateTime before,
    Long offset,
    Long pagesize,
    QueryContext ctx) {

    Query query = createQuery();

    if (category != null) {
      query.equal("category", category);
    }

    if (organizationId != null) {
      query.equal("organizationId", organizationId);
    }

    // When user and actor are the same id, an event matches if that person is either its subject
    // or its actor: with userId = actorId = X, events with userId X or actorId X both return.
    // Otherwise each given id must match its own field.
    if (userId != null && actorId != null && userId.equals(actorId)) {
      query.or(new Query().equal("userId", userId), new Query().equal("actorId", actorId));
    } else {
      if (userId != null) {
        query.equal("userId", userId);
      }

      if (actorId != null) {
        query.equal("actorId", actorId);
      }
    }

    filterTimespan(query, "time", after, before);

    if (ctx != null) {
      // Counted before paging is applied, so the result size is the total across all pages.
      ctx.setResultSize(count("count-admin-events", query));
    }

    query.page(offset, pagesize);
    query.orderDesc("time");

    return findEntities("find-admin-events", query);
  }

  public List<ObjectId> findOrganizationsByClassInTimespan(Class<? extends AdminEvent> clazz,
                                      LocalDateTime after,
                                      LocalDateTime before) {
    Query query = createQuery();

    if(clazz != null) {
      // Looks up the stored type name for the class in the mapper's type fields and matches it
      // against the "type" field.
      String typeName = ((TypeField) mongoMapper.getMappings().getTypeFields()
        .get(clazz))
        .getTypeName();

      query.equal("type", typeName);
    }

    filterTimespan(query, "time", after, before);

    return distinct("find-organization-ids-by-events-in-timespan", "organizationId", query, ObjectId.class);
  }
}
