/*
 * Field names of stored authentication handover documents; AuthenticationHandoverStore looks
 * handovers up by reference.
 */
package com.zenretor.product.db.stores.identity;

public interface AuthenticationHandoverFields {
  
  public static final String _ID = "_id";
  public static final String EXPIRES = "expires";
  public static final String REFERENCE = "reference";
  public static final String REDIRECT_TO = "redirectTo";
  public static final String USER_ID = "userId";
  public static final String ORGANIZATION_ID = "organizationId";
  
}
