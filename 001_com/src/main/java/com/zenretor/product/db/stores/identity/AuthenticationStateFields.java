/*
 * Field names of stored authentication state documents. AuthenticationStateStore queries on
 * reference and state; the other names cover further fields of the same document, such as nonce,
 * path and expires.
 */
package com.zenretor.product.db.stores.identity;

public interface AuthenticationStateFields {
  
  public static final String _ID = "_id";
  public static final String REFERENCE = "reference";
  public static final String REDIRECT_TO = "redirectTo";
  public static final String USER_ID = "userId";
  public static final String ORGANIZATION_ID = "organizationId";
  public static final String ACCOUNT_ID = "accountId";
  public static final String SERVICE_KEY = "serviceKey";
  public static final String STATE = "state";
  public static final String NONCE = "nonce";
  public static final String PATH = "path";
  public static final String EXPIRES = "expires";
  
}
