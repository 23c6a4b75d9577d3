/*
 * Names the MongoDB fields of admin event documents that AdminEventStore filters and sorts on.
 */
package com.zenretor.product.db.stores;

public interface AdminEventFields {
  String ACTOR_ID = "actorId";
  String CATEGORY = "category";
  String ORGANIZATION_ID = "organizationId";
  String TIME = "time";
  String USER_ID = "userId";
}
