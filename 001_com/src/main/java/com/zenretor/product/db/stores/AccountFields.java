/*
 * Package-private string constants naming document fields, shared within stores.
 */
package com.zenretor.product.db.stores;

interface AccountFields {
  
  String SERVICE_KEY = "serviceKey";
  String ACCESS = "access";
  String ORGANIZATION_ID = "organizationId";
}
