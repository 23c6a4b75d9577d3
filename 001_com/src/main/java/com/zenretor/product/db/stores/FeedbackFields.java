/*
 * Names the document fields that feedback queries filter and sort on.
 */
package com.zenretor.product.db.stores;

public interface FeedbackFields {

  String SUBJECT = "subject";
  String ORGANIZATION_ID = "organizationId";
  String USER_ID = "userId";
  String CREATED = "created";
}
