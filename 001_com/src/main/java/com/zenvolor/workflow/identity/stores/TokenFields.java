/*
 * Field-name constants naming the stored token document keys used by queries and indexes.
 */
package com.zenvolor.workflow.identity.stores;

public interface TokenFields {
  public static final String _ID = "_id";
  public static final String SECRET = "secret";
  public static final String EXPIRATION_DATE = "expirationDate";
  public static final String ORGANIZATION_ID = "organizationId";
  public static final String CASE_ID = "caseId";
}
